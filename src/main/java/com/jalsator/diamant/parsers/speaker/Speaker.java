/*
 * JAXB-bound holder for one speaker entry; field access binds the public fields directly, so the
 * speakerId attribute and the identifier elements are filled without the getters or setters.
 */
package com.jalsator.diamant.parsers.speaker;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Class for identifier used in xml speaker file
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Speaker
{
	@XmlAttribute(name = "speakerId")
	public String 				speakerId;

	/**
	 * Each identifier child element adds one string to this list, in document order.
	 */
	@XmlElement(name="identifier")
	public ArrayList<String>	identifierList;

	/**
	 * @return speakerId
	 */
	public String getSpeakerId() { return speakerId; }
	
	/**
	 * @param speakerId
	 */
	public void setSpeakerId(String speakerId) { this.speakerId = speakerId; }

	/**
	 * @return ArrayList&lt;String&gt;
	 */
	public ArrayList<String> getIdentifierList() { return this.identifierList; }
	
	/**
	 * @param identifierList
	 */
	
	public void setIdentifierList(ArrayList<String> identifierList)	{ this.identifierList = identifierList; }
}
