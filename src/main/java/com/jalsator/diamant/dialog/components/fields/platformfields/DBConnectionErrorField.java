package com.jalsator.diamant.dialog.components.fields.platformfields;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.exceptions.LoggingServiceException;
import com.jalsator.diamant.loggers.GenericLogger;

import org.apache.commons.collections.CollectionUtils;

/**
 * Class for DBConnectionError platform field
 */
public class DBConnectionErrorField extends Field {

	public static final String FIELD_NAME = "DBConnectionError";
	
	public DBConnectionErrorField(Application app) {
		super(FIELD_NAME, null, app, "None");
	}

	@Override
	public DBConnectionErrorField getCopy() {
		return new DBConnectionErrorField(this.app);
	}

	/**
	 * Updates the value of the field
	 * @param error the error
	 * @param logger the logger
	 */
	public void updateDBConnectionErrorField(LoggingServiceException.LoggingServiceError error, GenericLogger logger) {
		// Recovery maps to "CDR_TMP" and every failure maps to "NO_CDR". Any other error value
		// leaves the empty string.
		String fieldValue = "";
		switch (error) {
			case LOGGING_SERVICE_ERROR_RECOVERED:
				fieldValue = "CDR_TMP";
				break;
			case DATABASE_ERROR:
			case SERIALIZTION_ERROR:
			case SERIALIZTION_NO_DISK_ERROR:
			case OTHER:
				fieldValue = "NO_CDR";
				break;
		}

		//no instances yet: always set the value
		if (CollectionUtils.isEmpty(this.fieldInstances)) {
			this.updateInstanceValue(fieldValue);
			logger.logInfo("Dialog:> 'DBConnectionError' field changed value to " + this.getFieldInstanceValue());
			return;
		}

		//change value only if the fieldValue is new
		if(!fieldValue.equals(this.getFieldInstanceValue())) {
			this.updateInstanceValue(fieldValue);
			logger.logInfo("Dialog:> 'DBConnectionError' field changed value to " + this.getFieldInstanceValue());
		}
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
