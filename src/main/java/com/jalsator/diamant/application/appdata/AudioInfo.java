/*
 * Holds one audio entry (text, file name, user and update time) that Gson serializes with explicit
 * key names. The setters let the entry be changed after it is built.
 */
package com.jalsator.diamant.application.appdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AudioInfo {

	/**
	 * The constructor takes text before filename, which is not the order the fields are assigned
	 * in; callers must pass them in this order.
	 */
	public AudioInfo(String text, String filename, String user, long updateTime) {
		super();
		this.filename = filename;
		this.text = text;
		this.user = user;
		this.updateTime = updateTime;
	}

	@Expose
	@SerializedName("updateTime")
	private long updateTime;
	@Expose
	@SerializedName("user")
	private String user;
	@Expose
	@SerializedName("text")
	private String text;
	@Expose
	@SerializedName("filename")
	private String filename;
	
	
	public long getUpdateTime() {
		return updateTime;
	}
	public String getUser() {
		return user;
	}
	public String getText() {
		return text;
	}
	public String getFilename() {
		return filename;
	}
	
	
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
}
