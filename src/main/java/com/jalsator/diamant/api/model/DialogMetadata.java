package com.jalsator.diamant.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Metadata of a dialog: set from the dialog at every step header, with the end-of-dialog values
 * (duration, direction, counters, end type) added when the dialog exits or transfers.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class DialogMetadata implements Serializable {

	private static final long serialVersionUID = -2290374183659012472L;

	@JsonProperty("connection_id")
	private String connectionId;

	@JsonProperty("destination_uri")
	private String destinationUri;

	@JsonProperty("origin_uri")
	private String originUri;

	@JsonProperty("hashed_origin_uri")
	private String hashedOriginUri;

	@JsonProperty("channel")
	private String channel;

	@JsonProperty("device_type")
	private String deviceType;

	@JsonProperty("app")
	private String app;

	@JsonProperty("app_version")
	private long appVersion;

	@JsonProperty("dialog_timestamp")
	private long dialogTimestamp;

	@JsonProperty("diamant_instance")
	private String diamantInstance;

	@JsonProperty("diamant_version")
	private String diamantVersion;

	/**
	 * Milliseconds from the start of the dialog to its end.
	 */
	@JsonProperty("duration")
	@Setter
	private long duration;

	/**
	 * "inbound" or "outbound".
	 */
	@JsonProperty("dialog_direction")
	@Setter
	private String dialogDirection;

	@JsonProperty("no_match_cnt")
	@Setter
	private int noMatchCnt;

	@JsonProperty("no_input_cnt")
	@Setter
	private int noInputCnt;

	@JsonProperty("rejections_cnt")
	@Setter
	private int rejectionsCnt;

	@JsonProperty("exit_attached_data")
	@Setter
	private String exitAttachedData;

	/**
	 * TRANSFER, TEARDOWN, ERROR_SESSION_TIMEOUT, FAR_HUP, SYSTEM_ERROR or NEAR_HUP.
	 */
	@JsonProperty("end_type")
	@Setter
	private String endType;
}
