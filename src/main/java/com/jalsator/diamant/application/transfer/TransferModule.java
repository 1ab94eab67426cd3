/*
 * Holds the configuration of one call transfer: its module name, type, flags, field lists,
 * optional telephony provider and omIVR transfer type. The constructor splits the comma- or
 * space-separated parameter and required-field strings into lists, getCopy rebuilds an instance
 * from joined strings and a copied provider, and toString renders a log description. The string
 * constants name the transfer modules, and the nested OmIVRTransferType maps the external values
 * "Transfer" and "Dial".
 */
package com.jalsator.diamant.application.transfer;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TransferModule {
	/**
	 * Known transfer module names; within this class only TRANSFER_MODULE_OMIVR_BASIC is checked,
	 * against the name field in toString.
	 */
	public static final String TRANSFER_MODULE_VXML = "plainVXML";
	public static final String TRANSFER_MODULE_TROMBONE = "TROMBONE";
	public static final String TRANSFER_MODULE_NETMERGE = "NETMERGE";
	public static final String TRANSFER_MODULE_OMDC = "OmDC";
	public static final String TRANSFER_MODULE_XFER = "XFER";
	public static final String TRANSFER_MODULE_XFER_CAS = "XFER_CAS";
	public static final String TRANSFER_MODULE_GVP_XML = "GVP_XML";
	public static final String TRANSFER_MODULE_STATETABLE = "STATE_TABLE";
	public static final String TRANSFER_MODULE_STABLE_CONSULTATION = "STATE_TABLE_CONSULTATION";
	public static final String TRANSFER_MODULE_GVP_HOL_MODULE = "GVP_HOL_MODULE";
	public static final String TRANSFER_MODULE_GVP_CONSULTATION = "GVP_CONSULTATION";
	public static final String TRANSFER_MODULE_EXIT_FORM = "EXIT_FORM";
	public static final String TRANSFER_MODULE_VXML_GVP8 = "PlainVXML_GVP8";
	public static final String TRANSFER_MODULE_VXML_GVP8_S = "PlainVXML_GVP8_Send";
	public static final String TRANSFER_MODULE_STABLE_VLENGTH = "STATE_TABLE_VLENGTH";
	public static final String TRANSFER_MODULE_SUBMIT_FORM = "SUBMIT_FORM";
	public static final String TRANSFER_MODULE_CALL_CUSTOM_MODULE = "CALL_CUSTOM_MODULE";
	public static final String TRANSFER_MODULE_RETURN_FORM = "RETURN_FORM";
	public static final String TRANSFER_MODULE_OMIVR_BASIC = "basicOmIVR";
	public static final String TRANSFER_MODULE_OMIVR_FAR_HUP = "OMIVR_FAR_HUP";
	public static final String TRANSFER_MODULE_WHISPER_TRANSFER =  "WHISPER_TRANSFER";
	public static final String TRANSFER_MODULE_D_SUBDIALOG = "D_SUBDIALOG";
	public static final String TRANSFER_MODULE_APP_TO_APP_TRANSFER = "APP_TO_APP_TRANSFER";	

	private String            id;
	private String            name;
	private String            transferType;
	private boolean           transferBack;
	/**
	 * This list and requiredFields come from Arrays.asList, so they are fixed-size and adding or
	 * removing elements throws UnsupportedOperationException.
	 */
	private List<String>      parameters2;
	private List<String>      requiredFields;
	private boolean           closeSessionAfterTransfer;
	private String            customModuleMethod;

	private boolean  monitorTransferCall;
	private String customSIPHeaderPrefix;
	private OmIVRTransferType omIVRTransferType;

	private TelephonyProvider telephonyProvider;

	public TransferModule(final String id, final String name, final String transferType,
			final String parameters2String, final boolean transferBack, final boolean closeSession,
			final TelephonyProvider telephonyProvider, final String customModuleMethod,
			final String presentCallKey, final boolean monitorTransferCall, final String customSIPHeaderPrefix,
			OmIVRTransferType omIVRTransferType) {
		this.id = id;
		this.name = name;
		this.transferType = transferType;
		// StringUtils.split treats each comma and each space as a separator and merges adjacent
		// ones, so "a, b,c" gives [a, b, c] and an empty string gives an empty list.
		this.parameters2 = Arrays.asList(StringUtils.split(parameters2String, ", "));

		this.transferBack = transferBack;
		this.closeSessionAfterTransfer = closeSession;
		this.telephonyProvider = telephonyProvider;
		this.customModuleMethod = customModuleMethod;
		this.requiredFields = Arrays.asList(StringUtils.split(presentCallKey, ", "));

		this.monitorTransferCall = monitorTransferCall;
		this.customSIPHeaderPrefix = customSIPHeaderPrefix;
		this.omIVRTransferType = omIVRTransferType;
	}

	public TransferModule getCopy() {
		// Lists are joined with ", " and re-split by the constructor, which restores the same
		// elements because split elements contain no commas or spaces; a non-null provider is
		// copied, while the enum type is shared.
		return new TransferModule(this.id, this.name, this.transferType,
				this.parameters2.stream().map(String::toString).collect(Collectors.joining(", ")),
				this.transferBack,
				this.closeSessionAfterTransfer,
				telephonyProvider != null ? this.telephonyProvider.getCopy() : null,
				this.customModuleMethod,
				this.requiredFields.stream().map(String::toString).collect(Collectors.joining(", ")),
				this.monitorTransferCall,
				this.customSIPHeaderPrefix,
				this.omIVRTransferType);
	}

	public String getCustomSIPHeaderPrefix() {
		return customSIPHeaderPrefix;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTransferType() {
		return transferType;
	}

	public List<String> getParameters2() {
		return parameters2;
	}

	public List<String> getRequiredFields() {
		return requiredFields;
	}

	/**
	 * Joins with ", ", so [a, b] becomes "a, b", the same format the constructor accepts.
	 */
	public String getParameter2String() {
		return StringUtils.join(parameters2, ", ");
	}

	private String joinRequiredFields() {
		return StringUtils.join(requiredFields, ", ");
	}

	public boolean isTransferBackEnabled() {
		return transferBack;
	}

	public boolean isCloseSessionAfterTransfer() {
		return closeSessionAfterTransfer;
	}

	public TelephonyProvider getTelephonyProvider() {
		return telephonyProvider;
	}

	public String getCustomModuleMethod() {
		return customModuleMethod;
	}

	public boolean hasMonitorTransferCall() {
		return monitorTransferCall;
	}	

	@Override
	public String toString() {
		// Optional parts (type, parameters, provider, method, fields, SIP header prefix) appear
		// only when set and non-empty, while the two booleans and the recording note always
		// appear.
		String retValue = "";

		retValue = retValue + "ID: '" + id + "'";
		retValue = retValue + ", Name: '" + name + "'";
		if ((transferType != null) && !transferType.isEmpty())
			retValue = retValue + ", Transfer Type: '" + transferType + "'";
		if ((parameters2 != null) && !parameters2.isEmpty())
			retValue = retValue + ", Second Parameter: '" + getParameter2String() + "'";
		retValue = retValue + ", Transfer Back: '" + transferBack + "'";
		retValue = retValue + ", Close Session After Transfer '" + closeSessionAfterTransfer + "'";
		if (telephonyProvider != null) {
			retValue = retValue + ", TelephonyProvider '" + telephonyProvider.toString() + "'";
		}
		if ((customModuleMethod != null) && !customModuleMethod.isEmpty())
			retValue = retValue + ", Custom Module Method '" + customModuleMethod + "'";
		if ((requiredFields != null) && !requiredFields.isEmpty())
			retValue = retValue + ", Required Fields: '" + joinRequiredFields() + "'";
		
		if (monitorTransferCall)
			retValue = retValue + ", Transfer Call will be recorded'";		
		else
			retValue = retValue + ", Transfer Call will NOT be recorded'";
		
		if ((customSIPHeaderPrefix !=null) && !customSIPHeaderPrefix.isEmpty())
			retValue = retValue + ", customSIPHeaderPrefix: '"+customSIPHeaderPrefix+"'";
		
		// Only basic omIVR transfers show their omIVR type.
		if (TRANSFER_MODULE_OMIVR_BASIC.equals(name)) {
			// Going through the getter means a null type is stored as Transfer as a side effect of
			// building this text.
			retValue = retValue + ", omIVRTransferType: " + getOmIVRTransferType().name();
		}

		return retValue;
	}

	/**
	 * Defaults a null type to Transfer and keeps it, so this never returns null.
	 */
	public OmIVRTransferType getOmIVRTransferType() {
		
		if (omIVRTransferType == null)
			omIVRTransferType = OmIVRTransferType.Transfer;
		
		return this.omIVRTransferType;
	}

	/**
	 * Each constant carries the template string returned by getTypeTemplate: "transfer" for
	 * Transfer and "Dial" for Dial.
	 */
	public enum OmIVRTransferType {
		Transfer("transfer"),
		Dial("Dial");

		private String template;
		private static final Map<OmIVRTransferType, String> templateByType = new HashMap<OmIVRTransferType, String>();

		static {
			for (OmIVRTransferType type : EnumSet.allOf(OmIVRTransferType.class))
				templateByType.put(type, type.getTypeTemplate());
		}

		private OmIVRTransferType(String label) {
			this.template = label;
		}

		public String getTypeTemplate() {
			return this.template;
		}

		/**
		 * Returns the template from the table filled when the enum loads, so Transfer gives
		 * "transfer"; a null type gives null.
		 */
		public static String getExternalValueFromType(OmIVRTransferType type) {
			return templateByType.get(type);
		}

		/**
		 * Matching is exact: "Transfer" and "Dial" give their constants, null gives Transfer, and
		 * any other string such as "transfer" or "dial" gives null, which getOmIVRTransferType
		 * turns into Transfer once stored by the constructor.
		 */
		public static OmIVRTransferType getTypeFromExternalValue(String externalValue) {

			OmIVRTransferType retValue = null;

			if (externalValue != null) {
				if (externalValue.equals("Transfer"))
					retValue = Transfer;
				else if (externalValue.equals("Dial"))
					retValue = Dial;
			} else {
				retValue = Transfer;
			}

			return retValue;
		}
	}
}
