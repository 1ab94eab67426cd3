/*
 * Holds a flat map of string settings and hands out views of it: single lookups, a read-only view,
 * a detached copy, and subsets picked by the "asr." or "nlu." key prefix. Every view reads
 * whichever map setProperties last stored.
 */
package com.jalsator.diamant.application.appdata;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ApplicationProperties {

	/**
	 * setProperties stores the caller's map itself, not a copy, so the caller's later edits show
	 * through every getter here.
	 */
	private Map<String, String> properties = new HashMap<>();

	public String getProperty(String name) {
		// An absent key yields "" rather than null, so callers can test isEmpty() without a null
		// check.
		return this.properties.getOrDefault(name, "");
	}
	
	public Map<String, String> getProperties() {
		// A read-only view over the live map: it reflects later changes to the map but rejects
		// writes.
		return Collections.unmodifiableMap(properties);
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public Map<String, String> getPropertiesCopy() {
		// Builds a new map, so edits to the result do not reach this object; Collectors.toMap
		// throws NullPointerException if any stored value is null.
		return this.properties.entrySet().stream().collect(
				Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}
	
	public Map<String, String> getAsrProperties() {
		// Keys lose their prefix, so "asr.timeout" comes back as "timeout"; String.replace drops
		// every "asr." in the key, not only the leading one.
		return properties.entrySet().stream()
				.filter(x -> x.getKey().startsWith("asr."))
				.collect(Collectors.toMap(x -> x.getKey().replace("asr.", ""), Map.Entry::getValue));
	}

	
	/**
	 * Unlike the ASR subset, keys keep their prefix: "nlu.maxnbest" stays "nlu.maxnbest".
	 */
	public Map<String, String> getNluProperties() {
		return properties.entrySet().stream()
				.filter(x -> x.getKey().startsWith("nlu."))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}
}
