package com.jalsator.diamant.dialog.output.printers;

/**
 * An enumeration which defines the printer type
 */
public enum Printer {

	/**
	 * Adding or reordering constants changes their ordinal() values and the order of values().
	 */
	VXML, JSON, SMART, OMIVR;

}
