/*
 * Collects optional SSML settings for a TTS prompt and renders them around the prompt text. Each
 * setter records one attribute and marks the object as no longer plain text when its value is
 * non-empty. print wraps the text in nested tags for the attributes that are set. printOptions
 * gives a one-line summary used for descriptions. With no non-empty value set, both output the
 * text unchanged or "plain txt".
 */
package com.jalsator.diamant.dialog.promptlibrary;

import org.apache.commons.lang3.StringUtils;

public class SsmlTagProperties {

  // <voice name="..." gender="..." age="...">text</voice>
  // <prosody rate="..." volume="..." pitch="..." range="...">text</prosody>
  // <emphasis level="...">text</emphasis>
  // <say-as interpret-as="...">text</say-as>


  private boolean plainText=true;
  private String rate;
  private String volume;
  private String pitch;
  private String range;
  private String voiceName;
  private String gender;
  private String age;
  private String xmlLang;
  private String sayAs;
  private String emphasisLevel;

  public SsmlTagProperties() {
    this.plainText = true;
  }

  /**
   * Each setter clears plainText once it gets a non-empty value. Setting a field back to empty or
   * null later does not restore plainText.
   */
  public void setRate(String rate) {
    if (!StringUtils.isEmpty(rate)) {
      this.plainText=false;
    }
    this.rate =rate;
  }

  public void setVolume(String volume) {
    if (!StringUtils.isEmpty(volume)) {
      this.plainText=false;
    }
    this.volume =volume;
  }

  public void setPitch(String pitch) {
    if (!StringUtils.isEmpty(pitch)) {
      this.plainText=false;
    }
    this.pitch =pitch;
  }

  public void setRange(String range) {
    if (!StringUtils.isEmpty(range)) {
      this.plainText=false;
    }
    this.range =range;
  }

  public void setXmlLang(String xmlLang) {
    if (!StringUtils.isEmpty(xmlLang)) {
      this.plainText=false;
    }
    this.xmlLang =xmlLang;
  }

  public void setSayAs(String sayAs) {
    if (!StringUtils.isEmpty(sayAs)) {
      this.plainText=false;
    }
    this.sayAs =sayAs;
  }

  public void setVoiceName(String voiceName) {
    if (!StringUtils.isEmpty(voiceName)) {
      this.plainText=false;
    }
    this.voiceName =voiceName;
  }

  public void setGender(String gender) {
    if (!StringUtils.isEmpty(gender)) {
      this.plainText=false;
    }
    this.gender =gender;
  }

  public void setAge(String age) {
    if (!StringUtils.isEmpty(age)) {
      this.plainText=false;
    }
    this.age =age;
  }

  public void setEmphasisLevel(String emphasisLevel) {
    if (!StringUtils.isEmpty(emphasisLevel)) {
      this.plainText=false;
    }
    this.emphasisLevel =emphasisLevel;
  }

  public boolean isPlainText() {
    return this.plainText;
  }

  public void print(StringBuilder builder, String prompt) {
    String tx = prompt;
    // In plain text no tag is added and the prompt is appended as is.
    if (!plainText) {
      // Tags nest from the inside out: emphasis, say-as, prosody, voice, then the xml:lang
      // paragraph. Emphasis "strong" with xmlLang "X" on "hi" gives <p xml:lang="X"><emphasis
      // level="strong">hi</emphasis></p>.
      if (!StringUtils.isEmpty(emphasisLevel)) {
        tx="<emphasis level=\""+emphasisLevel+"\">"+tx+"</emphasis>";
      }
      if (!StringUtils.isEmpty(sayAs)) {
        tx="<say-as interpret-as=\""+sayAs+"\">"+tx+"</say-as>";
      }
      boolean prosody = !StringUtils.isEmpty(rate) || !StringUtils.isEmpty(volume) || !StringUtils.isEmpty(pitch) || !StringUtils.isEmpty(range);
      if (prosody) {

        // The opening already ends in a space and each attribute adds another, so rate "slow" with
        // pitch "high" gives <prosody  rate="slow" pitch="high">.
        String ptx = "<prosody ";
        if (!StringUtils.isEmpty(rate)) ptx+=" rate=\""+rate+"\"";
        if (!StringUtils.isEmpty(volume)) ptx+=" volume=\""+volume+"\"";
        if (!StringUtils.isEmpty(pitch)) ptx+=" pitch=\""+pitch+"\"";
        if (!StringUtils.isEmpty(range)) ptx+=" range=\""+range+"\"";
        ptx += ">";
        ptx += (tx + "</prosody>");
        tx = ptx;
      }
      // Any of name, gender or age creates one voice tag that carries only the attributes that are
      // set.
      boolean voice = !StringUtils.isEmpty(voiceName) || !StringUtils.isEmpty(gender) || !StringUtils.isEmpty(age);
      if (voice) {
        String vtx = "<voice ";
        if (!StringUtils.isEmpty(voiceName)) vtx+=" name=\""+voiceName+"\"";
        if (!StringUtils.isEmpty(gender)) vtx+=" gender=\""+gender+"\"";
        if (!StringUtils.isEmpty(age)) vtx+=" age=\""+age+"\"";
        vtx += ">";
        vtx += (tx + "</voice>");
        tx = vtx;
      }
      if (!StringUtils.isEmpty(xmlLang)) {
        tx="<p xml:lang=\""+xmlLang+"\">"+tx+"</p>";
      }

    }
    builder.append(tx);
  }

  /**
   * Lists set options in a fixed order, each followed by ", " except xml:lang, so emphasis
   * "strong" alone gives "emphasis.level='strong', ".
   */
  public String printOptions() {
    if (plainText) return "plain txt";
    StringBuilder sb = new StringBuilder();
    if (!StringUtils.isEmpty(emphasisLevel)) sb.append("emphasis.level='").append(emphasisLevel).append("', ");
    if (!StringUtils.isEmpty(sayAs)) sb.append("say-as='").append(sayAs).append("', ");

    if (!StringUtils.isEmpty(rate)) sb.append("rate='").append(rate).append("', ");
    if (!StringUtils.isEmpty(volume)) sb.append("volume='").append(volume).append("', ");
    if (!StringUtils.isEmpty(pitch)) sb.append("pitch='").append(pitch).append("', ");
    if (!StringUtils.isEmpty(range)) sb.append("range='").append(range).append("', ");

    if (!StringUtils.isEmpty(voiceName)) sb.append("name='").append(voiceName).append("', ");
    if (!StringUtils.isEmpty(gender)) sb.append("gender='").append(gender).append("', ");
    if (!StringUtils.isEmpty(age)) sb.append("age='").append(age).append("', ");

    if (!StringUtils.isEmpty(xmlLang)) sb.append("xml:lang='").append(xmlLang).append("'");


    return sb.toString();
  }
}
