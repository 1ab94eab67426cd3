/*
 * Describes one extension entry of the XML report, with JAXB binding the fields directly so that
 * name, number and description appear as attributes of the element; a null field produces no
 * attribute.
 */
package com.jalsator.diamant.application.reporting;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class ExtensionReport {
	@XmlAttribute(name = "name")
	private String name;
	
	@XmlAttribute(name = "number")
	private String number;
	
	@XmlAttribute(name = "description")
	private String description;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}		
}
