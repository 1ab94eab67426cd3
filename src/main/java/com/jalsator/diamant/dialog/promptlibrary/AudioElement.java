/*
 * Holds one prompt-library entry: a prompt text for a locale, plus how it is rendered as a file, a
 * pause, TTS with SSML properties, or plain text. The package-private setters switch the rendering
 * kind, and describe, printSSML and the is* checks read it. Identity depends only on prompt and
 * locale, so a changed rendering does not change equality. serialize and read share a four-line
 * text layout of user, time with locale, prompt and file. read always yields a FILE element.
 */
package com.jalsator.diamant.dialog.promptlibrary;

import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AudioElement {

  /**
   * Starts as PLAIN_TXT. setFile, setPause and setTts each overwrite it, so the last of them
   * called decides the kind.
   */
  private AudioElementType type=AudioElementType.PLAIN_TXT;
  private Locale locale;
  private String fileUrl, pauseTime, prompt, filename, relativeFilePath; // filename: file name without path
  private SsmlTagProperties ssmlProperties;
  private boolean ssmlFlag;
  private String note;
  private boolean forcePlay;
  private List<String> alternates;
  private String user;
  private long updateTime;


  public AudioElement(Locale locale, String prompt) {
    this(locale, prompt, "", false, new ArrayList<>());
  }

  /**
   * fileUrl and filename start empty, not null. relativeFilePath, pauseTime and ssmlProperties
   * stay null until their setter runs.
   */
  public AudioElement(Locale locale, String prompt, String note, boolean forcePlay, List<String> alternates) {
    this.locale = locale;
    this.prompt = prompt;
    this.fileUrl = ""; this.filename = "";
    this.note = note;
    this.forcePlay = forcePlay;
    this.alternates = alternates;
  }

  /**
   * Copies only the rendering fields, so this element keeps its own prompt, note, forcePlay,
   * alternates and update info. The ssmlProperties object is shared, not cloned.
   */
  void copyFrom(AudioElement org) {
    this.type = org.type;
    this.locale = org.locale;
    this.fileUrl = org.fileUrl;  this.filename = org.filename;  this.relativeFilePath = org.relativeFilePath;
    this.pauseTime = org.pauseTime;
    this.ssmlFlag = org.ssmlFlag;
    this.ssmlProperties = org.ssmlProperties;
  }


  /**
   * Uses prompt plus locale, matching equals, with locale compared by reference there.
   */
  @Override
  public int hashCode() {
      return Objects.hash(prompt, locale);
  }

  @Override
  public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      AudioElement other = (AudioElement) obj;
      if (prompt != null && !prompt.equals(other.prompt)) return false;
      if (locale != other.locale) return false;
      return true;
  }


   /**
    * Takes the text after the last '/', or else after the last '\', so "dir/a.wav" gives "a.wav".
    * A separator at index 0 is not counted, so "/a.wav" comes back whole, and null gives "".
    */
   private static String baseName(String filePath) {
      if(filePath==null) return "";
      // accepts both '/' and '\' as path separators
      int i= filePath.lastIndexOf('/');
      if (i>0) return filePath.substring(i+1);
      i= filePath.lastIndexOf('\\');
      if (i>0) return filePath.substring(i+1);
      return filePath;
   }


void setFile(String file, String arpath) {
  this.type=AudioElementType.FILE;
  this.fileUrl = file;
  this.filename = baseName(file);
  this.relativeFilePath = arpath; // may be null
  // read passes null, so such elements use the bare file name as their relative path.
  if (relativeFilePath==null) relativeFilePath=filename;
}

void setPause(String pause) {
  this.type=AudioElementType.PAUSE;
  this.pauseTime=pause;
}

void setTts(SsmlTagProperties props) {
  this.type=AudioElementType.TTS;
  this.ssmlProperties=props;
}

public AudioElementType getType() {
  return this.type;
}

  public Locale getLocale() {
    return locale;
  }

  public String getPrompt() {
    return prompt;
  }

  public String getFileUrl() {
    return fileUrl;
  }

  public String getPauseTime() {
    return pauseTime;
  }

  boolean isPlainTxt() { return type==AudioElementType.PLAIN_TXT; }

String describe() {
  switch (type) {
    case PLAIN_TXT: return "-";
    case FILE: return fileUrl;
    case PAUSE: return "pause:"+pauseTime;
    case TTS: return "TTS:"+ssmlProperties.printOptions();
    default: return "-";
  } // switch
}

public boolean isPauseTag(){
  return (type == AudioElementType.PAUSE);
}

 public boolean isFile(){
  return (type == AudioElementType.FILE);
}

public boolean isTTS(){
  return (type == AudioElementType.TTS);
}



void setSsmlFlag(boolean f) {
  this.ssmlFlag = f;
}
boolean hasSsmlFlag() {
   return ssmlFlag;
}

/** utilized for including this prompt as part of the SSML <p></p> block
 *
 * @param builder the builder the SSML text is appended to
 */
public void printSSML(StringBuilder builder) {
  // ssmlProperties is dereferenced, so this must only run after setTts has stored properties.
  if (this.ssmlProperties.isPlainText()) builder.append(prompt); // txt only
  else this.ssmlProperties.print(builder, prompt);
}

public String getRelativeFilePath() { return this.relativeFilePath; }

public String getFilename() { return this.filename; }

String getNote() { return this.note; }
void setNote(String note) { this.note = note; }

public boolean isForcePlay() { return this.forcePlay; }

List<String> getAlternates() { return this.alternates; }

void setUpdateInfo(String user, long updateTime) {  this.user = user; this.updateTime=updateTime;  }

public String getUser() { return this.user; }

public String getUpdateTime() { return DiaManTUtils.printDateTime(this.updateTime); }

long getUpdateMillis() { return this.updateTime; }

/**
 * Writes the layout read consumes: user, formatted time joined to the locale value by "::",
 * prompt, then file URL.
 */
String serialize() {
  return user + "\n" + getUpdateTime() + "::" + locale.getValue() + "\n"+ prompt + "\n" + fileUrl;
}


  /** Creates a new file element from four lines of the stream:
   * user, update time (optionally followed by "::" and a locale), prompt and file name.
   * @param default_locale locale used when the stream names none
   * @param reader the stream to read from
   * @return the new element
   * @throws Exception if reading or parsing fails
   */
  static AudioElement read(Locale default_locale, BufferedReader reader) throws Exception {
    String user = reader.readLine();
    String updateTime = reader.readLine();
    Locale locale = default_locale;
    // A line "T::X" gives time T and locale X. Without "::" the default locale is kept.
    if (updateTime.contains("::")) {
      String[] ret = updateTime.split("::");
      if (ret.length>0) updateTime = ret[0];
      if (ret.length>1) locale = Locale.getLocale(ret[1]);
    }

    long utime = DiaManTUtils.parse(updateTime);
    String prompt = reader.readLine();
    String fnm = reader.readLine();
    AudioElement e = new AudioElement(locale, prompt);
    e.setNote("Updated online");
    e.setUpdateInfo(user, utime);
    // The fourth line becomes fileUrl and, through baseName, filename.
    e.setFile(fnm, null);
    return e;
  }
}
