/*
 * Gates profile loading, saving and expiry cleanup on a cached profilingActive flag taken from the
 * platform ProfileOptions. The flag is false from construction until initialize() or
 * reloadPlatformConfig() reads it, so the gated calls are refused until then. loadProfile copies
 * stored ApiField values into matching fields, saveProfile stores one ApiField per storable field,
 * and clearProfileFields resets fields that hold restored values. All storage goes through the
 * LoggingAndProfileService.
 */
package com.jalsator.diamant.managers.profiles;

import com.jalsator.diamant.dialog.components.fields.ApiField;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.Manager;
import com.jalsator.diamant.managers.ManagerReload;
import com.jalsator.diamant.managers.ManagerType;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ProfilesManager extends Manager implements ManagerReload {

	private static final String logPrefix = "ProfileManager:> ";
	private boolean profilingActive;

	public ProfilesManager() {
		this.profilingActive = false;
		// Passes this instance to DialogManager under ManagerType.PROFILES during construction,
		// before initialize() has read the flag.
		DialogManager.getInstance().attachManager(ManagerType.PROFILES, this);
	}

	@Override
	public void initialize() {
		this.profilingActive = DialogManager.getInstance()
				.getConfigurationManager()
				.getPlatformConfigurationParser()
				.getProfileOptions()
				.isProfilingActive();
		if (!this.isActive()) {
			return;
		}
		DialogManager.getInstance().logInfo(logPrefix + "initialized");
	}

	@Override
	public boolean reloadPlatformConfig() {
		this.profilingActive = DialogManager.getInstance()
				.getConfigurationManager()
				.getPlatformConfigurationParser()
				.getProfileOptions()
				.isProfilingActive();
		// Always reports true, and any exception from the configuration chain propagates instead
		// of producing false.
		return true;
	}

	@Override
	public void close() {
		DialogManager.getInstance().logGreen(ProfilesManager.logPrefix + "Closed!");
	}

	public void clearExpiredKeys() {
		// Does nothing while profiling is inactive and logs nothing, unlike loadProfile and
		// saveProfile.
		if (!this.isActive())
			return;
		DialogManager.getInstance().getLoggingAndProfileService().deleteExpiredKeysFromProfile();
	}

	public void loadProfile(String apiName, String id, FieldsContainer fieldsContainer, DialogLogger dlog) {
		if (!this.isActive()) {
			dlog.logError(logPrefix + "ProfileManager is not active!!!");
			DialogManager.getInstance().logError(logPrefix + "ProfileManager is not active!!!");
			return;
		}
		Iterator<ApiField> profileEntityIterator = DialogManager.getInstance()
				.getLoggingAndProfileService()
				.loadProfile(apiName, id, dlog)
				.iterator();
		while (profileEntityIterator.hasNext()) {
			ApiField profileEntity = profileEntityIterator.next();
			// Fields are matched by name, and a stored entry with no field of that name is skipped
			// without a log line.
			Field field = fieldsContainer.getField(profileEntity.getName());
			if (field == null) {
				continue;
			}
			// Only fields that allow restoring take the stored value and are marked as coming from
			// the profile. clearProfileFields later uses that mark to pick them out.
			if (field.isRestoreValueFromProfile()) {
				field.updateInstanceValue(profileEntity.getValue());
				field.setValueFromProfile(true);
				dlog.logInfo("Restored value for entityName: " + profileEntity.getName()
						+ ": " + profileEntity.getValue());
				continue;
			}
			dlog.log("Ignored value for entitt: " + profileEntity.getName() + " (flaged as notToRestore)");
		}
	}

	public void saveProfile(String apiName, String identifier, FieldsContainer fieldsContainer, DialogLogger dlog) {
		if (!this.isActive()) {
			dlog.logError(logPrefix + "SaveProfile called, but ProfileManager is not active!!!");
			DialogManager.getInstance()
					.logError(logPrefix + "SaveProfile called, but ProfileManager is not active!!!");
			return;
		}
		Map<String, Field> allFields = fieldsContainer.getAllFields();
		for (Entry<String, Field> f : allFields.entrySet()) {
			Field field = f.getValue();
			// Fields not flagged for storing are skipped. Each remaining field is stored by its
			// own storeProfile call, with its current value and its profile expiry string.
			if (!field.hasToStoreValueToProfile()) {
				continue;
			}
			ApiField apiField = ApiField.builder()
					.name(field.getName())
					.value(field.getFieldInstanceValue())
					.profileExpireString(field.getProfileExpireStr())
					.build();
			DialogManager.getInstance()
					.getLoggingAndProfileService()
					.storeProfile(apiName, identifier, apiField, dlog);
		}
	}

	public void clearProfileFields(FieldsContainer fieldsContainer, GenericLogger dlog) {
		// Not gated on isActive. A field is reset to UNDEFINED only if it both allows restoring
		// and is marked as holding a profile value, and peek logs each such field just before
		// forEach resets it.
		fieldsContainer
				.getAllFields()
				.entrySet()
				.stream()
				.map(Map.Entry::getValue)
				.filter((Field::isRestoreValueFromProfile))
				.filter((Field::isValueFromProfile))
				.peek(baseFieldNode -> dlog.logInfo(logPrefix + "Cleared value for field: " + baseFieldNode.getName()))
				.forEach(baseFieldNode -> baseFieldNode.changeStatus(FieldStatus.UNDEFINED));
	}

	public boolean isActive() {
		return this.profilingActive;
	}
	
}
