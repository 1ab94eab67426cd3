/*
 * Maps the external strings used in configuration, such as "omCTI", to module constants through a
 * lookup table filled once when the enum loads.
 */
package com.jalsator.diamant.application.transfer;

import java.util.EnumSet;
import java.util.HashMap;

public enum AttachedDataModule {
	GVP("Genesys_Object"),
	GVP_OCS("Genesys_OCS"),
	GVP_XGENESYS("X-Genesys"),
	CUSTOM_MODULE("CustomModule"),
	OM_CTI("omCTI");

	private String externalValue;
	private static final HashMap<String, AttachedDataModule> byExternalValue = new HashMap<String, AttachedDataModule>();

	static {
		for (AttachedDataModule type : EnumSet.allOf(AttachedDataModule.class))
			AttachedDataModule.byExternalValue.put(type.getExternalValue(), type);
	}

	private AttachedDataModule(String label) {
		externalValue = label;
	}

	public String getExternalValue() {
		return this.externalValue;
	}

	/**
	 * Lookup is exact and case-sensitive; any unmatched or null value falls back to GVP, so
	 * "OMCTI" yields GVP.
	 */
	public static AttachedDataModule getRecognitionResultType(String externalValue) {
		AttachedDataModule module = AttachedDataModule.byExternalValue.get(externalValue);
		if (module == null) {
			module = AttachedDataModule.GVP;
		}
		return module;
	}
}
