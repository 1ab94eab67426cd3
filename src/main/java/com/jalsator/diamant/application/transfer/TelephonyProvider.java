/*
 * Turns a transfer extension and its attached data into a destination string and leftover data for
 * a given telephony provider type. The public constructor picks a type-specific address prefix,
 * addCase fills a table that SIP uses to choose a host from a dialog field's value, and
 * cookExtension builds the result per type. getCopy gives a duplicate with its own case table, and
 * verifyTelephonyProvider rejects the UNKNOWN type.
 */
package com.jalsator.diamant.application.transfer;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TelephonyProvider {
	private TelephonyProviderType type;
	private final String host;
	private String prefix;
	private final String lookupFieldName;
	private final Map<String, String> caseMappings;
	/**
	 * Set by cookExtension for AVAYA_SIP_BRIDGE when attached data is present and stays set on
	 * this instance; copies made by getCopy start with it false.
	 */
	private boolean attachDataToHeader;
	private String context;

	/**
	 * Used by getCopy; the prefix is taken as given, without the type defaults the public
	 * constructor applies.
	 */
	private TelephonyProvider(final Map<String, String> caseMappings, final TelephonyProviderType type,
			final String host, final String prefix, final String lookupFieldName, String context) {
		this.caseMappings = caseMappings;
		this.type = type;
		this.host = host;
		this.lookupFieldName = lookupFieldName;
		this.context = context;
		this.prefix = prefix;
	}

	public TelephonyProvider(final TelephonyProviderType type, final String host, final String prefix,
			final String lookupFieldName, final String context) {
		this.type = type;
		this.host = host;

		this.lookupFieldName = lookupFieldName;
		this.context = context;

		caseMappings = new HashMap<String, String>();
		switch (type) {
		case TEL:
			this.prefix = "tel:";
			break;
		case SIP:
			this.prefix = "sip:";
			break;
		case AVAYA_SIP:
		case AVAYA_SIP2:
		case AVAYA_SIP_NO_ATTACHED_DATA:
			this.prefix = "dial:SIP/";
			break;
		case AVAYA_SIP_BRIDGE:
		case OMIVR_SIP:
			this.prefix = "SIP/";
			break;
		default:
			this.prefix = "";
		}
		// A non-empty prefix argument overrides the type default; for example SIP with prefix
		// "sips:" keeps "sips:", while SIP with "" or null keeps "sip:".
		if (StringUtils.isNotEmpty(prefix)) {
			this.prefix = prefix;
		}
	}

	public TelephonyProvider getCopy() {
		// The case table is copied into a separate map so that addCase on the copy leaves the
		// original unchanged.
		Map<String, String> casesCopy = this.caseMappings.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

		return new TelephonyProvider(casesCopy, this.type, this.host, this.prefix, this.lookupFieldName, this.context);
	}

	@Override
	public String toString() {
		return getName();
	}

	public String getName() {
		return type.name();
	}

	public void addCase(final String key, final String value) {
		caseMappings.put(key, value);
	}

	/**
	 * Returns a two-element array: index 0 is the destination and index 1 the attached data still
	 * to be sent, both starting as the inputs, so RAW and UNKNOWN return them unchanged.
	 */
	public String[] cookExtension(final String originalExtension, final String originalAttachedData,
			final FieldsContainer fieldManager) {
		final String[] res = new String[] { originalExtension, originalAttachedData };
		switch (type) {
		case TEL:
			res[0] = prefix + originalExtension;
			break;
		case SIP:
			// The host is replaced only when a lookup field is set and its current value has a
			// case entry; with "gold" mapped to "pbx2", extension "100" gives "sip:100@pbx2".
			String finalHost = host;
			if (lookupFieldName != null) {
				final String referenceFieldValue = fieldManager.getFieldInstanceValueByName(lookupFieldName);
				final String mappedHost = caseMappings.get(referenceFieldValue);
				if (mappedHost != null) {
					finalHost = mappedHost;
				}
			}
			res[0] = prefix + originalExtension + "@" + finalHost;
			break;
			
		// attached data travels hex-encoded in the User-to-User part of the destination
		case AVAYA_SIP:
			// The ";encoding=hex" suffix is URL-escaped here as %3B and %3D, unlike AVAYA_SIP2;
			// both types empty index 1, so no data is passed on separately.
			if ((originalAttachedData != null) && (originalAttachedData.length() > 0)) {
				res[0] = prefix + originalExtension + "@" + host + "?User-to-User=04"
						+ DiaManTUtils.toHex(originalAttachedData) + "%3Bencoding%3Dhex";
			} else {
				res[0] = prefix + originalExtension + "@" + host;
			}
			res[1] = "";
			break;
		case AVAYA_SIP2:
			if ((originalAttachedData != null) && (originalAttachedData.length() > 0)) {
				res[0] = prefix + originalExtension + "@" + host + "?User-to-User=04"
						+ DiaManTUtils.toHex(originalAttachedData) + ";encoding=hex";
			} else {
				res[0] = prefix + originalExtension + "@" + host;
			}
			res[1] = "";
			break;
		// like AvayaSIP, but the attached data is not sent in the uui header
		case AVAYA_SIP_NO_ATTACHED_DATA:
			// Non-empty data is dropped by emptying index 1; null or empty data is returned as
			// given.
			if ((originalAttachedData != null) && (originalAttachedData.length() > 0)) {
				res[1] = "";
			}
			res[0] = prefix + originalExtension + "@" + host;
			break;
		case AVAYA_SIP_BRIDGE:
			if ((originalAttachedData != null) && (originalAttachedData.length() > 0)) {
				// Index 1 becomes a VXML transfer element that adds the hex-encoded User-to-User
				// header through SIPAddHeader, and the flag reports this through
				// sendAttachDataToTheheader.
				res[1] = "<transfer name=\"setHeader\" bridge=\"true\" destexpr=\"'exec:SIPAddHeader(User-to-User:04"
						+ DiaManTUtils.toHex(originalAttachedData) + "%3Bencoding%3Dhex)'\" />";
				attachDataToHeader = true;
			}
			res[0] = prefix + originalExtension + "@" + host;
			break;
			
		case OMIVR_SIP:
			res[0] = prefix + originalExtension + "@" + context;
			break;
		default:
			break;
		}
		return res;
	}

	public void verifyTelephonyProvider() throws ApplicationException {
		if (this.type == TelephonyProviderType.UNKNOWN) {
			throw new ApplicationException("Unknown type: '" + this.type.name() + "' in TelephonyProvider!");
		}

	}

	public static TelephonyProvider getDefault() {
		return new TelephonyProvider(TelephonyProviderType.RAW, "", "", null, "");
	}

	public boolean isRaw() {
		return type == TelephonyProviderType.RAW;
	}

	public boolean sendAttachDataToTheheader() {
		return attachDataToHeader;
	}

	public String getContext() {
		return context;
	}

	public enum TelephonyProviderType {

		RAW("RAW"), TEL("TEL"), SIP("SIP"), AVAYA_SIP("AvayaSIP"), AVAYA_SIP2("AvayaSIP2"),
		AVAYA_SIP_BRIDGE("AvayaSIPBridge"), AVAYA_SIP_NO_ATTACHED_DATA("AvayaSIPNoAttachedData"), OMIVR_SIP("OmIVRSIP"),
		UNKNOWN("Unknown");

		private String value;
		private static final Map<String, TelephonyProviderType> valueToType = new HashMap<>();

		static {
			for (TelephonyProviderType type : EnumSet.allOf(TelephonyProviderType.class))
				valueToType.put(type.value, type);
		}

		private TelephonyProviderType(String s) {
			value = s;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Matches the external value exactly, e.g. "AvayaSIP" gives AVAYA_SIP; anything else,
		 * including null, gives UNKNOWN, which verifyTelephonyProvider rejects.
		 */
		public static TelephonyProviderType getTelephonyProviderTypeFromValue(String value) {
			TelephonyProviderType result = TelephonyProviderType.valueToType.get(value);
			if (result == null) {
				result = TelephonyProviderType.UNKNOWN;
			}
			return result;
		}
	}

	public String getPrefix() {
		return this.prefix;
	}
}
