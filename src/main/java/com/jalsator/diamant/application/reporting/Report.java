/*
 * Root element of the XML report, holding lists of intent and extension entries that JAXB writes
 * inside Intents and Extensions wrapper elements.
 */
package com.jalsator.diamant.application.reporting;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Report", namespace="")
@XmlAccessorType(XmlAccessType.FIELD)
public class Report {
	@XmlElementWrapper(name = "Intents")
	@XmlElement(name = "Intent")
	private List<IntentReport> intents;

	@XmlElementWrapper(name = "Extensions")
	@XmlElement(name = "Extension")
	private List<ExtensionReport> extensions;
	
	/**
	 * Both lists start empty, so a freshly built report marshals with empty Intents and Extensions
	 * wrappers, and the getters return null only after a setter has passed null.
	 */
	public Report() {
		this.intents = new ArrayList<>();
		this.extensions = new ArrayList<>();
	}
	
	public List<IntentReport> getIntents() {
		return this.intents;
	}
	public void setIntents(List<IntentReport> intents) {
		this.intents = intents;
	}
	
	public List<ExtensionReport> getExtensions() {
		return this.extensions;
	}
	public void setExtensions(List<ExtensionReport> extensions) {
		this.extensions = extensions;
	}
}
