/*
 * Extends Reply with an audio path and a list of AudioInfo entries, both sent through Gson's
 * @Expose.
 */
package com.jalsator.diamant.application.appdata;

import com.google.gson.annotations.Expose;

public class AudioReply extends Reply{

	@Expose
	private String audioPath = null;
	@Expose
	private AudioInfo[] audioList = null;
	
	/**
	 * A null or empty description means success; any other text marks the reply as failed and
	 * stores the text as its description.
	 */
	public AudioReply(String errorDescription){
		if (errorDescription!=null && errorDescription.isEmpty() == false){
			this.success = false;
			this.description = errorDescription;
		}else{
			this.success = true;
		}
	}

	public void setAudioList(AudioInfo[] data) {
		this.audioList = data;
	}

	public AudioInfo[] getAudioList() {
		return audioList;
	}
	
	public void setAudioPath(String path){
		this.audioPath = path;
	}
}
