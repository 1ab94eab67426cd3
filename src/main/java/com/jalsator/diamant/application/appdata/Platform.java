/*
 * Lists the supported platforms, each with a number from getSerializeType; several share one, for
 * example IBM and GENERIC both give 1.
 */
package com.jalsator.diamant.application.appdata;

public enum Platform {
	IBM(1),
	AVAYA(2),
	GENERIC(1),
	VOXEO(2),
	GVP(3),
	GVP8(3),
	CISCO(1),
	VXI(1),
	CONVERGYS(1),
	OMIVR(0);
	
	private int serializeType;
	
	private Platform(int serializeType) {
		this.serializeType = serializeType;
	}
	
	public int getSerializeType() {
		return serializeType;
	}

}
