/*
 * Base reply carrying a success flag and a description, annotated so that both Jackson and Gson
 * write the keys "success" and "description".
 */
package com.jalsator.diamant.application.appdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Reply {

	@JsonProperty(value = "success")
	@Expose
	@SerializedName("success")
	protected boolean success = false;

	@JsonProperty(value = "description")
	@Expose
	@SerializedName("description")
	protected String description = null;
	
	/**
	 * Setting an error always clears success, while setSuccessResult clears the description.
	 */
	public void setErrorDescription(String desc){
		this.description = desc;
		this.success = false;
	}
	
	/**
	 * Unlike setErrorDescription, this changes only the text and leaves success as it was.
	 */
	public void setDescription(String desc){
		this.description = desc;
	}

	public void setSuccessResult(){
		this.description = null;
		this.success = true;
	}
	
}
