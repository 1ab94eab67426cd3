package com.jalsator.diamant.simulations;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.ApiField;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.hubot.exception.ApplicationApiException;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Class that handles the simulation service of Diamant
 *
 */
public class Simulations {

	/**
	 * Enumeration to store all possible simulation prefixes
	 */
	public enum SimulationPrefixes {
		/**
		 * Key prefixes. A key is the prefix, one separator character and the field name, e.g.
		 * InitialValue_city for field city.
		 */
		InitialValue,
		AttachedData
	}

	private static final String RUNTIME_SUFFIX = ".runtime";

	/**
	 * Enabled is true only while properties holds a table that was loaded; isSimulationsModeOn
	 * still checks both.
	 */
	private boolean enabled = false;
	/**
	 * Null when simulations were never requested or after deactivate(). After a failed load it can
	 * instead be an empty or partly read table.
	 */
	private Properties properties = null;

	/**
	 * Constructor of Simulations
	 */
	public Simulations() {
		this.enabled = false;
	}

	/**
	 * Constructor of Simulations
	 * @param logger Application logger
	 * @param app Application
	 * @param simFilePath Simulations filepath
	 * @param mode Simulations mode
	 */
	public Simulations(GenericLogger logger, Application app, String simFilePath, String mode) {
		// Any mode other than "on" (any case), including null, leaves simulations off and
		// properties null.
		this.enabled = "on".equalsIgnoreCase(mode);

		if(this.enabled) {
			try {
				// Resolves $DIAMANT_HOME, $APP_HOME and relative paths before the file is opened.
				simFilePath = DiaManTUtils.replaceVariablesAtFilePath(app, simFilePath);
				loadProperties(new File(simFilePath));
				logger.log("Simulations:> loaded " + this.properties.size() + " simulation props from sim file.");

			} catch (IOException e) {
				logger.logError("Simulations:> Exception loading simulationsProperties file. "
						+ DiaManTUtils.getStackTrace(e));
				// A load failure only turns simulations off; the constructor does not throw.
				enabled = false;
			}
		}
	}

	/**
	 * Gets a copy of the simulations
	 * @return Copy of Simulations
	 */
	public Simulations getCopy() {
		// A disabled copy gets no table at all, even if this instance holds one.
		return new Simulations(enabled, this.properties);
	}

	/**
	 * Constructor of Simulations
	 * @param mode Simulations mode
	 * @param properties Simulations properties
	 */
	private Simulations(boolean mode, Properties properties) {
		this.enabled = mode;
		if(this.enabled) {
			// Each copy gets its own table, so later puts or removes on one do not show in the
			// other.
			this.properties =  (Properties)properties.clone();
		}
	}

	/**
	 * Load the simulations property file
	 * @param file Simulations properties file
	 * @throws IOException
	 */
	private void loadProperties(File file) throws IOException {
		// Replaced before the file is opened, so a missing file leaves an empty table rather than
		// the previous one.
		this.properties = new Properties();
		try (FileInputStream streamToLoadProperties = new FileInputStream(file)) {
		    properties.load(streamToLoadProperties);
		}
	}

	/**
	 * Initial values of the dialog according to the simulations
	 * @param fields Field Container
	 * @param dialogLogger Dialog logger
	 */
	public void simulateInitialValues(FieldsContainer fields, DialogLogger dialogLogger) {
		dialogLogger.log("Simulations:> Simulating initial values.");
		if(properties == null) {
			dialogLogger.logWarning("Simulations:> Simulations table is null. Aborting initial values simulationsProperties.");
			return;
		}

		// Simulate initial values
		for(Map.Entry<Object, Object> entry : properties.entrySet()) {
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();

			if(key.startsWith(SimulationPrefixes.InitialValue.name())) {
				// Skips the prefix plus one separator: InitialValue_city gives city.
				String fieldName = key.substring(SimulationPrefixes.InitialValue.name().length()+1);
				Field field = fields.getField(fieldName);
				if( field != null ) {
					field.updateInstanceValue(value); // updates the value
					dialogLogger.logInfo("Simulations:> Field "+ fieldName + " changed initial value to " + value + " from simulation.");
				}else {
					dialogLogger.logWarning("Simulations:> Cannot find Field " + fieldName + ". Simulation will not be applied.");
				}
			}
		}
	}

	/**
	 * Simulate backend action values
	 * @param dialogLogger Dialog logger
	 * @param returnedFields Returned fields
	 * @param actionIDname Name of the action 
	 * @param instanceCounter The current instance counter
	 * @return Map with the ApiField values
	 */
	public Map<String, ApiField> simulateBackendActionValues(DialogLogger dialogLogger, List<String> returnedFields,
			String actionIDname, int instanceCounter) {
		dialogLogger.log("Simulations:> Simulating backend action fields (call counter: "+ instanceCounter +")");
		Map<String, ApiField> toReturn = new HashMap<>();
		if(properties == null) {
			// Without a table, every requested field comes back empty and UNDEFINED. With a table,
			// fields that have no simulated value are left out of the map.
			dialogLogger.logWarning("Simulations:> Simulations table is null. Fields for backend acion will have empty values.");
			// no simulations, just put dummy empty fields
			for(String fname : returnedFields) {
				ApiField f = ApiField.builder().name(fname).value("").status(FieldStatus.UNDEFINED).build();
				toReturn.put(fname, f);
			}
		}else {
			// Simulate fields from backend action 
			for(String fname : returnedFields) {
				ApiField field = null;
				String newKey = actionIDname + "_" + fname;
				// Lookup order is the exact instance key, then the highest numbered key at or
				// below instanceCounter, then the plain key. With keys act_f, act_f_1 and act_f_3,
				// counter 2 uses act_f_1, counter 4 uses act_f_3 and counter 0 uses act_f.
				String simulatedValue = properties.getProperty(newKey);

				// search property for the specific instance of this action
				String instanceKey = newKey + "_" + instanceCounter;
				if(properties.containsKey(instanceKey)) {
					simulatedValue = properties.getProperty(instanceKey);
				}
				else {
					// the property for this specific instance does not exists... try to use the previous instance (if exists)
					String prevKey = null;
					// Keeps the last match, which is the highest index present. A counter below 1
					// skips the loop.
					for(int i=1; i<=instanceCounter; i++) {
						if(properties.containsKey(actionIDname + "_" + fname + "_" + i)) {
							prevKey = actionIDname + "_" + fname + "_" + i;
						}
					}
					if( prevKey != null ) {
						simulatedValue = properties.getProperty(prevKey);
					}
				}

				// check to apply
				if( simulatedValue == null ) {
					dialogLogger.logWarning("BackendAction:> Cannot find simulated value for field " + fname
							+ " for action " + actionIDname + ". Define a simulated field like " 
							+newKey+" in order to simulate a field.");
					continue; // cannot find simulated property
				} else {
					dialogLogger.logInfo("Simulations:> Simulation will be applied to field "+ fname + " with value " + simulatedValue);
				}

				// value field status handling
				FieldStatus status;
				// Empty or the literal "undefined" gives UNDEFINED, and any '#' gives OPTIONED.
				// Only the exact text "#Optioned" is stripped, so "yes#Optioned" becomes "yes".
				if(StringUtils.isEmpty(simulatedValue) || "undefined".equals(simulatedValue)) {
					status = FieldStatus.UNDEFINED;
				}else if(simulatedValue.contains("#")) {
					// Fields #Optioned
					status = FieldStatus.OPTIONED;
				}else {
					status = FieldStatus.DEFINED;
				}
				field = ApiField.builder().name(fname).value(simulatedValue.replace("#Optioned", "")).status(status).build();
				toReturn.put(fname, field);
			}
		}
		return toReturn;
	}

	/**
	 * Simulate Attached data
	 * @param dialogLogger Dialog logger
	 * @param fields Fields of the dialog
	 */
	public void simulateAttachedData(DialogLogger dialogLogger, FieldsContainer fields) {
		dialogLogger.log("Simulations:> Simulating attached data.");
		if(properties == null) {
			dialogLogger.logWarning("Simulations:> Simulations table is null. Aborting attached data simulationsProperties.");
			return;
		}

		// Simulate attached data
		for(Map.Entry<Object, Object> entry : properties.entrySet()) {
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();

			if(key.startsWith(SimulationPrefixes.AttachedData.name())) {
				// Same key layout as initial values: AttachedData_city updates field city.
				String fieldName = key.substring(SimulationPrefixes.AttachedData.name().length()+1);
				Field field = fields.getField(fieldName);
				if( field != null ) {
					field.updateInstanceValue(value); // updates the value
					dialogLogger.logInfo("Simulations:> Field "+ fieldName + " changed value to " + value + " from attached data simulation.");
				}else {
					dialogLogger.logWarning("Simulations:> Cannot find Field " + fieldName + ". Simulation will not be applied.");
				}
			}
		}
	}

	/**
	 * Simulate attached data
	 * @param dialogLogger Dialog logger
	 * @param key Key to simulate
	 * @return Value of the attached data
	 */
	public String simulateAttachedData(DialogLogger dialogLogger, String key) {
		dialogLogger.log("Simulations:> Simulating attached data for key " + key
				+". Searching for property "+ SimulationPrefixes.AttachedData.name() + "_" + key);
		// Needs a loaded table, because properties is dereferenced without a null check.
		return this.properties.getProperty(SimulationPrefixes.AttachedData.name() + "_" + key);
	}

	/**
	 * Check if the Back end Action has simulations
	 * @param dialogLogger Dialog Logger
	 * @param backEndActionName Back end action name
	 * @return True if the backend action has simulations, false otherwise.
	 */
	public boolean backEndActionHasSimulations(DialogLogger dialogLogger, String backEndActionName) {
		if( !this.isSimulationsModeOn()) return false;

		boolean toReturn = false;
		// properties is non-null here because isSimulationsModeOn checked it. Matching is by
		// substring, so '<name>_' anywhere in a key counts. A lone '<name>.runtime' key does not
		// count.
		for(Map.Entry<Object, Object> entry : properties.entrySet()) {
			String key = (String)entry.getKey();

			// if contains action_name_ ... this mean that there is at least one return value of this action
			// that will be simulated....
			if(key.contains(backEndActionName+"_")) {
				if(dialogLogger != null)
					dialogLogger.log("Simulations:> Found Simulations for action "+ backEndActionName);
				toReturn = true;
				break;
			}
		}

		return toReturn;
	}

	/**
	 * Method that gets fields for a backend action from the simulations
	 * @param backEndActionName Name of the backend action
	 * @return A Map with {@code field: value}
	 */
	public Map<String,String> getSimulationsForBackEndAction(String backEndActionName) {
		Map<String,String> fields = new HashMap<>();
		// Needs a loaded table. Keys are stored whole, e.g. act_f_2, not reduced to field names.
		for(Map.Entry<Object, Object> entry : properties.entrySet()) {
			String key = (String)entry.getKey();
			String val = (String)entry.getValue();

			// if contains action_name_ ... this mean that there is at least one return value of this action
			// that will be simulated....
			if(key.contains(backEndActionName+"_")) {
				fields.put(key, val);
			}
		}

		return fields;
	}

	/**
	 * Gets the simulated runtime for a specific backend action
	 * @param backEndActionName Name of the backend action
	 * @return runtime of the backend action 
	 */
	public String getSimulatedRunTimeForBackEndAction(String backEndActionName) {
		// Needs a loaded table. Returns null when no '<name>.runtime' key exists.
		return this.properties.getProperty(backEndActionName + RUNTIME_SUFFIX);
	}

	/**
	 * Gets the properties for the simulations
	 * @return Properties of simulations
	 */
	public Properties getSimulationsProperties() {
		// Returns the live table, so changes made by the caller affect this instance.
		return this.properties;
	}

	/**
	 * Method to check if the simulations mode is enabled
	 * @return True if simulations mode is enabled, false otherwise.
	 */
	public boolean isSimulationsModeOn() {
		return enabled && properties != null;
	}

	/**
	 * Deactivates the simulations properties
	 */
	public void deactivate() {
		enabled = false;
		this.properties = null;
	}
	
	/**
	 * Activates the simulations properties
	 * @param simsFile Simulations properties file 
	 * @param logger Application logger
	 * @throws ApplicationApiException 
	 */
	public void activate(File simsFile, GenericLogger logger) throws ApplicationApiException {
		// Cleared first so that any failure below leaves simulations off.
		enabled = false;
		try {
			loadProperties(simsFile);
			logger.logInfo("Simulations:> loaded " + this.properties.size() + " simulation props from sim file.");
			// An empty file throws. The empty table stays loaded, but simulations remain off.
			if(properties.size() > 0) {
				enabled = true;
			}else {
				logger.logError("Simulations:> No sim property found on simulationsProperties file! Simulations will not get enabed.");
				throw new ApplicationApiException("No property found on simulationsProperties file!");
			}
		} catch (IOException e) {
			logger.logError("Simulations:> Exception loading simulationsProperties file. "
					+ DiaManTUtils.getStackTrace(e));
			throw new ApplicationApiException("Failed to load simulations file");
		}
	}
}
