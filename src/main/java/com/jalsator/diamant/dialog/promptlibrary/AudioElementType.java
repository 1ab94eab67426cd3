/*
 * Rendering kinds of an audio element, which starts as PLAIN_TXT.
 */
package com.jalsator.diamant.dialog.promptlibrary;

public enum AudioElementType {

  PLAIN_TXT, FILE, TTS, PAUSE;

}
