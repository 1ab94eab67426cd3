package com.jalsator.diamant.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * ASR data of one dialog step: recognition timings, the MRCP session, the URIs of the recording
 * services and the step audio. Audio and its URI are the parts the encrypters and maskers rewrite.
 */
@Getter
@Setter
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class AsrData implements Serializable {

	private static final long serialVersionUID = 4581934257102734653L;

	@JsonProperty("rec_start")
	private int recStart;

	@JsonProperty("speech_start")
	private int speechStart;

	@JsonProperty("speech_duration")
	private int speechDuration;

	@JsonProperty("mrcp_session_id")
	private String mrcpSessionId;

	@JsonProperty("vad_uri")
	private String vadUri;

	@JsonProperty("mrs_uri")
	private String mrsUri;

	@JsonProperty("rec_uri")
	private String recUri;

	@JsonProperty("bio_uri")
	private String bioUri;

	@JsonProperty("audio_uri")
	private String audioUri;

	/**
	 * Raw (or encrypted) step audio; Jackson writes a byte array as Base64 text.
	 */
	@JsonProperty("audio")
	private byte[] audio;

	@JsonProperty("prompt_timeout")
	private String promptTimeout;
}
