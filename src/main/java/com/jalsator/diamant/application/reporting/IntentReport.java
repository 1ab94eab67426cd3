/*
 * Describes one intent entry of the XML report, with JAXB reading and writing the fields as
 * attributes; isSelfService is a primitive boolean, so it is always written.
 */
package com.jalsator.diamant.application.reporting;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class IntentReport {
	@XmlAttribute(name = "name")
	private String name;
	@XmlAttribute(name = "group")
	private String group;
	@XmlAttribute(name = "logName")
	private String logName;
	@XmlAttribute(name = "isSelfService")
	private boolean selfService;
	
	/**
	 * Each string getter replaces a null field with an empty string and keeps it, so after a
	 * getter call that field serializes as an empty attribute instead of being left out.
	 */
	public String getName() {
		if (this.name == null)
			this.name = "";
		
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getGroup() {
		if (this.group == null)
			this.group = "";
		
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public String getLogName() {
		if (this.logName == null)
			this.logName = "";
		
		return logName;
	}
	public void setLogName(String logName) {
		this.logName = logName;
	}
	public boolean isSelfService() {
		return this.selfService;
	}
	public void setIsSelfService(boolean isSelfService) {
		this.selfService = isSelfService;
	}	
}
