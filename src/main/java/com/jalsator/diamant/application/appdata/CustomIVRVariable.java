/*
 * Describes one custom IVR variable: a name, an expression, a raw value expected to hold a JSON
 * object, and a list of CustomIVRParam mappings. parse copies values from that JSON into dialog
 * fields through the FieldsContainer, but only when the application's attached-data module is
 * GVP_XGENESYS. Each param is handled on its own, and a failure on one param does not stop the
 * rest.
 */
package com.jalsator.diamant.application.appdata;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.transfer.AttachedDataModule;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomIVRVariable {
	private String name;
	private String expr;
	private List<CustomIVRParam> ivrParams;
	/**
	 * parse expects this raw text to be a JSON object and reads the params' keys from it.
	 */
	private String value;
	
	
	public CustomIVRVariable(String name, String expr, List<CustomIVRParam> ivrParams, String value) {
		this.name = name;
		this.expr = expr;
		this.ivrParams = ivrParams;
		this.value = value;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getExpr() {
		return expr;
	}


	public void setExpr(String expr) {
		this.expr = expr;
	}


	public List<CustomIVRParam> getIvrParams() {
		return ivrParams;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\tCustomIVRVariable --> ").append("\n");
		sb.append("\t\tname: ").append(name);
		sb.append("\n\t\texpr: ").append(expr);
		sb.append("\n\t\tparams: ");
		// Builds the same per-param lines as CustomIVRParam.toString inline, using the
		// package-private simulated value.
		for (CustomIVRParam ivrParam : ivrParams) {

			String key = ivrParam.getKey();
			String toField = ivrParam.getToField();
			String simValue = ivrParam.getSimValue();

			sb.append("\n\t\t\tkey: ").append(key).append(", toField: ").append(toField);
			if (StringUtils.isNotEmpty(simValue)) {
				sb.append(", simValue: ").append(simValue);
			}
		}
		return sb.toString();
	}


	public void parse(GenericLogger logger, Application application, FieldsContainer fc) {
		// The value must begin with "{" as its very first character; text with leading whitespace
		// such as " {...}" is skipped.
		if (StringUtils.isEmpty(value) || !value.startsWith("{")) {
			logger.log("CustomIVRVariable value is not a JSON object. Return without parsing");
			return;
		}
		// Under any other attached-data module, parse returns without changing any field.
		if (application.getAttachedDataModule() == AttachedDataModule.GVP_XGENESYS) {
			logger.log("into platform built-in custom variable parser... (AD module is: X-Genesys)");
			for (CustomIVRParam ivrParam : ivrParams) {
				String key = ivrParam.getKey();
				String toField = ivrParam.getToField();
				String paramValue = "";
				try {
					// A non-empty simulated value wins over the JSON: with simValue "123" the
					// field gets "123" whatever the JSON holds.
					if (StringUtils.isNotEmpty(ivrParam.getSimValue())) {
						paramValue = ivrParam.getSimValue();
					} else {
						// The JSON text is parsed again for each param; a malformed value
						// therefore logs one exception per param.
						JSONObject json = new JSONObject(this.value);
						if(json.has(key)) {
							paramValue = json.getString(key);
						}
						else {
							logger.logWarning("Dialog:> There is NOT key '" + key + "'. Ignoring param variable..");
						}
					}
				} catch (JSONException e) {
					// After an exception paramValue stays "", and the code still goes on to write
					// it to the field.
					logger.logError("CustomIVRVariable parsing exception: " + DiaManTUtils.getStackTrace(e));
				}	
				// The write happens even when the key was absent or parsing failed: in those cases
				// the field is set to "".
				if (fc.getField(toField) != null) {
					fc.getField(toField).updateInstanceValue(paramValue);
					logger.log("Dialog:> Field '" + toField + "' changed value to " + paramValue);
				} else {
					logger.logWarning("Dialog:> Field '" + toField + "' does not exist. Custom's IVR Variable " + key + " will not be applied");
				}
			}
		} 
	}
	
}
