/*
 * Carries a prompt as display text plus the ids of the library entries it was built from. postAdd
 * and appendId join other prompts onto this object in place, while preAdd returns a new one.
 * Markers are stored as special ids and also as text. Equality treats ids as a set. setPromptUrls
 * resolves ids to audio file URLs through a PromptLibrary, and getPromptUrls returns them later,
 * or an empty list before that.
 */
package com.jalsator.diamant.dialog.promptlibrary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The PromptID class implements a data structure storing prompt information.
 */

public class PromptID{
  public static final String MARKER = "MARKER_";

  public static final String ANCHOR = "ANCHOR_";
  public static final String DEFAULT_ANCHOR_VALUE = "UNREACHED";


  private String text;
  private boolean sensitive;
  /**
   * Ordered ids of the pieces that make up this prompt; joining prompts adds more.
   */
  private List<String> ids;
  private List<String> promptUrls;
  private boolean visualize = true;
  private boolean voice = true;

  public PromptID() {
    ids = new ArrayList<>();
    text = "";
    sensitive = false;
  }

  public PromptID(String id, boolean ignoreID) {
    this(id);
  }

  public PromptID(String id){
    this(id, id);
  }

  public PromptID(String id, String text){
    ids = new ArrayList<>();
    ids.add(id);
    this.text = text;
    sensitive=false;
  }

  private PromptID(List<String> ids, String text, boolean visualize, boolean voice) {
    this.ids = ids;
    this.text = text;

    this.visualize = visualize;
    this.voice = voice;
    sensitive=false;
  }

  void appendId(PromptID second) {
    // A space is added only when the text is non-empty, so "Hi" plus "there" gives "Hi there" and
    // "" plus "there" gives "there".
    text = text +(StringUtils.isNotEmpty(text) ? " "+second.getString() : second.getString());
    ids.addAll(second.getListOfIDs());
  }

/**
 * Pasting a prompt in the end of the current string.
 * Used to construct text in SRGC while echoing.
 */

  public void postAdd(PromptID pi, boolean append_space){
    if(append_space&& StringUtils.isNotEmpty(text)){
      text+=" ";
    }
    text+=pi.getString();
    for(int i=0;i< pi.getListOfIDs().size(); i++){
      String id=pi.getListOfIDs().get(i);
      // Null ids from the added prompt are skipped, and the others keep their order after the
      // existing ids.
      if(id==null){
        continue;
      }
      ids.add(id);
    }
  }


/**
 * Instead of modifying the current object,
 * it creates a new version of PromptID; pasting a prompt
 * in the beginning of the current string.
 * Used to construct text in SRGC while echoing.
 */

  public PromptID preAdd(PromptID pi, boolean append_space){
    // Leaves this object unchanged: text "B" with pi "A" and append_space gives "A B", and pi's
    // ids come first.
    PromptID ret = new PromptID();

    String tx;
    if(append_space) tx=pi.getString()+" ";
    else tx=pi.getString();
    tx+=text;
    ret.setString(tx);

    List<String> retIds=ret.getListOfIDs();
    for(int i=0;i< pi.getListOfIDs().size(); i++){
      String id=pi.getListOfIDs().get(i);
      if(id==null){
        continue;
      }
      retIds.add(id);
    }
    for(int i=0;i< getListOfIDs().size(); i++){
      String id=getListOfIDs().get(i);
      if(id==null){
        continue;
      }
      retIds.add(id);
    }
    return ret;
  }


  @Override
  public String toString(){
    return "(pid: " + ids + ") " + text;
  }

  public String getId() {
    // ids ["a","b"] give "a_b".
    return StringUtils.join(ids, "_");
  }


  public List<String> getListOfIDs(){
    return this.ids;
  }

  public String getString(){
    return this.text;
  }

  public PromptID getCopy() {
    // Copies ids, text, visualize and voice; sensitive starts false and promptUrls are not carried
    // over.
    return new PromptID(ids.stream().map(String::new).collect(Collectors.toList()), text, visualize, voice);
  }

  /**
   * Prompt equality is judged only considering their string representation text and ids parts.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || o.getClass() != PromptID.class) return false;

    PromptID p = (PromptID) o;
    // Ids are compared as sets, so order and repeats are ignored. hashCode hashes a HashSet of ids
    // for the same reason.
    if (!text.equals(p.getString())) return false;
    if (ids==null || p.getListOfIDs()==null) return false;

    for (String s : ids) {
      if (!p.getListOfIDs().contains(s)) return false;
    }
    for (String s : p.getListOfIDs()) {
      if (!ids.contains(s)) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(text, ids == null ? null : new HashSet<>(ids));
  }

  public void setString(String tx) {
    this.text=tx;
  }

  public void addMarker(int value) {
    // addMarker(3) adds id "MARKER_3" and appends " [MARKER: 3]" to the text, and countMarkers
    // counts ids with that prefix.
    ids.add(MARKER+value);
    text+=" [MARKER: " + value + "]";
  }

  public int countMarkers() {
    return (int) ids.stream().filter(s->s.startsWith(MARKER)).count();
  }

  public boolean isDynamic() {
    // Any '#' counts, including those PromptPart appends for DYNAMIC parts.
    return text.contains("#");
  }

  public boolean isVisualize() {
    return visualize;
  }

  public boolean isVoice() {
    return voice;
  }

  public void setVisualize(boolean visualize) { this.visualize = visualize; }

  public void setVoice(boolean voice) { this.voice = voice; }

  /**
   *
   * @param promptLibrary the prompt library to be referenced for setting the prompt urls
   */
  public void setPromptUrls(PromptLibrary promptLibrary) {
    if(CollectionUtils.isEmpty(ids)) promptUrls=new ArrayList<>();

    // Each id is looked up in the library, and only FILE elements with a non-empty URL are kept,
    // in id order.
    promptUrls = ids.stream()
            .map(promptLibrary::getAudio)
            .filter(Objects::nonNull)
            .filter(AudioElement::isFile) // keep only file elements
            .map(AudioElement::getFileUrl)
            .filter(StringUtils::isNotEmpty)
            .collect(Collectors.toList());
  }

  public List<String> getPromptUrls() {
    // Creates an empty list on first use, so callers get a list even before setPromptUrls.
    if(promptUrls==null) promptUrls = new ArrayList<>();
    return promptUrls;
  }

  public void setSensitivityLevel(boolean sensitiveLevel) {
    sensitive=sensitiveLevel;
  }

  public boolean isSensitive(){
    return sensitive;
  }

}
