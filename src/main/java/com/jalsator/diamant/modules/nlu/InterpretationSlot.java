package com.jalsator.diamant.modules.nlu;

/**
 * Model
 * An {@link InterpretationSlot} object represents an Entity/Field instance and is
 * comprised of the name of the Entity,
 * the textual value, the covered text and its position to the utterance as defined from
 * semantic intepretation process as well as current confidence level for the
 * value of that Field instance
 */
public class InterpretationSlot {

	/**
	 * Field instance found in the utterance. Positions are word positions from semantic
	 * interpretation.
	 */
	private String name;
	private String value;
	private String coveredText;
	private int begin;
	private int end;
	/**
	 * -1 means no confidence was given. Any value of 0 or more counts as a confidence.
	 */
	private int conf;

	/**
	 *
	 * @param name     the name of the Entity
	 * @param value    the value associated with the interpretation process
	 * @param coveredText the covered text
	 * @param begin    the first word's position to the utterance from semantic
	 * interpretation process
	 * @param end      the last word's position to the utterance from semantic
	 * interpretation process
	 */
	public InterpretationSlot(String name, String value, String coveredText, int begin, int end) {
		this.name = name;
		this.value = value;
		this.coveredText = coveredText;
		this.begin = begin;
		this.end = end;
		// The five-argument form always leaves the slot without a confidence.
		this.conf = -1;
	}

	/**
	 *
	 * @param name     the name of the Entity
	 * @param value    the value associated with the interpretation process
	 * @param coveredText the covered text
	 * @param begin    the first word's position to the utterance from semantic interpretation
	 * process
	 * @param end      the last word's position to the utterance from semantic interpretation
	 * process
	 * @param conf     the confidence level for the value of that Entity
	 * instance
	 */
	public InterpretationSlot(String name, String value, String coveredText, int begin, int end, int conf) {
		this(name, value, coveredText, begin, end);
		this.conf = conf;
	}

	// --------------------
	// public methods
	// --------------------
	public boolean hasConf() {
		// True for 0 and above. Passing -1 or lower to the constructor or setConf marks the slot
		// as having no confidence.
		return this.conf > -1;
	}

	// --------------------
	// getters / setters
	// --------------------
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the begin
	 */
	public int getBegin() {
		return begin;
	}

	/**
	 * @param begin the begin to set
	 */
	public void setBegin(int begin) {
		this.begin = begin;
	}

	/**
	 * @return the end
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * @param end the end to set
	 */
	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * @return the conf
	 */
	public int getConf() {
		return conf;
	}

	/**
	 * @param conf the conf to set
	 */
	public void setConf(int conf) {
		this.conf = conf;
	}

	/**
	 * @return the coveredText
	 */
	public String getCoveredText() {
		return coveredText;
	}

	/**
	 * @param coveredText the coveredText to set
	 */
	public void setCoveredText(String coveredText) {
		this.coveredText = coveredText;
	}
}
