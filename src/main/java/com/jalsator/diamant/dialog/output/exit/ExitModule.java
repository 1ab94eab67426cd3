/*
 * Holds an exit type, PLAIN_EXIT unless the type-taking constructor sets another, and an optional
 * map of string properties read by key.
 */
package com.jalsator.diamant.dialog.output.exit;

import java.util.HashMap;

public class ExitModule {

	public static enum ExitModuleType {
		PLAIN_EXIT, DFS_EXIT
	}
	
	private ExitModuleType moduleType;
	private HashMap<String, String> properties;

	public ExitModule() {
		moduleType = ExitModuleType.PLAIN_EXIT;
	}

	public ExitModule(ExitModuleType moduleType) {
		this.moduleType = moduleType;
	}

	public void setProperties(HashMap<String, String> properties) {
		this.properties = properties;
	}

	public String getProperty(String key) {
		// Until setProperties is called the map is null, so every lookup returns null instead of
		// throwing.
		if (properties == null) {
			return null;
		}
		return properties.get(key);
	}
	
	/**
	 * @return the moduleType
	 */
	public ExitModuleType getType() {
		return moduleType;
	}

	@Override
	public String toString() {
		return "ExitModule:" + moduleType;
	}
}
