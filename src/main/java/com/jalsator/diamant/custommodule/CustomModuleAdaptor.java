/*
 * Base implementation of CustomModule with a default for every method, so a concrete module
 * overrides only the hooks it needs. Setters store the logger, the ANI and DNIS fields with their
 * values, attached data, simulations and dialog events in protected fields for subclasses.
 * Overloads chain: the config-file start parses XML into a map and reaches
 * onApplicationStart(Map), the dialog close with container and id reaches onDialogClose(), and the
 * three-argument custom action wraps the two-argument result. For adaptors, CustomModuleHandler
 * calls these hooks instead of DataPooler's init, close, prepare and shutdown.
 */
package com.jalsator.diamant.custommodule;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.custommodule.response.BackendReponse;
import com.jalsator.diamant.custommodule.response.WebServiceStatus;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.fields.ApiField;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.platformfields.AniField;
import com.jalsator.diamant.dialog.components.fields.platformfields.DnisField;
import com.jalsator.diamant.dialog.components.targets.TargetChange;
import com.jalsator.diamant.dialog.eventlogger.EventLogger;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntity;
import com.jalsator.diamant.parsers.XMLPropertiesParser;
import com.jalsator.diamant.security.impl.custom.EncryptedData;
import com.jalsator.diamant.security.impl.custom.PlainData;
import com.jalsator.diamant.simulations.Simulations;
import com.jalsator.diamant.utils.Message;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

public abstract class CustomModuleAdaptor implements CustomModule {

	protected DialogLogger logger;
	protected String ani;
	protected String dnis;
	protected String attachedData;
	protected DnisField dnisField;
	protected AniField aniField;
	protected Simulations simulationTable;
	protected List<EventLogger> dialogEvents;

	@Override
	public boolean init() {
		// CustomModuleHandler never calls init on an adaptor; it calls onDialogStart instead, so
		// this false does not block a dialog.
		return false;
	}

	@Override
	public void close(FieldsContainer fc, String dialogId) {}

	@Override
	public Message validate(String fieldName, Map<String, String> saltValues, Field[] fields) {
		return null;
	}

	@Override
	public void setDialogEvents(List<EventLogger> dialogEvents){
		this.dialogEvents = dialogEvents;
	}

	@Override
	public void makeFieldPredictions(FieldsContainer fields) {}

	@Override
	public List<String> getFrequentValues(String fieldName, int pagination, List<String> lastValues) {
		return new ArrayList<>();
	}

	@Override
	public PromptAction getAction(String label, FieldsContainer fields, String fallbackPrompt) throws TargetChange {
		return null;
	}

	@Override
	public List<String> getAlternatives(String label, String originalValue) {
		return new ArrayList<>();
	}

	@Override
	public void shutdown() {
	}

	@Override
	public Message validate() {
		return null;
	}

	@Override
	public boolean prepare(String propConfigFile, Application application) {
		return false;
	}

	@Override
	public DataPooler getCopy() {
		// The copy is a new anonymous subclass with default behaviour only; none of this
		// instance's fields, such as logger, ani or dnis, are carried over.
		return new CustomModuleAdaptor() {};
	}

	@Override
	public void setLogger(DialogLogger logger) {
		this.logger = logger;
	}

	@Override
	public String getTransferData(FieldsContainer fields) {
		return null;
	}

	@Override
	public void setDnis(DnisField dnisField) {
		// dnis is a string snapshot taken at this call, while dnisField keeps the field object
		// itself; a null argument throws NullPointerException here.
		this.dnis = dnisField.getFieldInstanceValue();
		this.dnisField = dnisField;
	}

	@Override
	public void setAni(AniField aniField) {
		// Same pattern as setDnis: ani holds the value read now, aniField the field object.
		this.ani = aniField.getFieldInstanceValue();
		this.aniField = aniField;
	}

	@Override
	public DiamantEntity nBestValidate(String fieldName, List<DiamantEntity> entities) {
		return null;
	}

	@Override
	public boolean handleIO(Map<?, ?> io, PrintWriter outW) {
		return false;
	}

	@Override
	public void setAttachedData(String attachedData) {
		this.attachedData = attachedData;
	}

	@Override
	public boolean onApplicationStart(Map<String, Object> stringObjectMap) {
		// Default accepts any configuration and reports success, so CustomModuleHandler.start
		// returns true.
		return true;
	}

    /**
     * Application start interface point
     */
	public boolean onApplicationStart(Map<String, Object> stringObjectMap, Application application) {
		// Drops the Application and delegates, so a subclass may override either overload.
		return onApplicationStart(stringObjectMap);
	}

	@Override
	public boolean onApplicationClose() {
		// CustomModuleHandler.shutdown returns this value as the shutdown status.
		return true;
	}

	/**
	 * Dialog start interface point
	 */
	@Override
	public boolean onDialogStart(FieldsContainer fc) {
		// A false here makes CustomModuleHandler.initialize throw; the default lets every dialog
		// start.
		return true;
	}

	@Override
	public boolean onDialogClose() {
		// A false here reaches CustomModuleHandler.close through the two-argument overload, which
		// then throws.
		return true;
	}

	@Override
	public BackendReponse applyCustomAction(String actionName, Map<String, ApiField> inputs, List<String> outputs) {
		// Example: a subclass overriding only the two-argument form and returning a one-entry map
		// gets a response whose output params are that map; with the default below, the params
		// become null, replacing the empty map the response's constructor created.
		Map<String, ApiField> outputParams =  applyCustomAction(actionName, inputs);
		BackendReponse backendReponse = new BackendReponse();
		backendReponse.setOutputParams(outputParams);
		return backendReponse;
	}

	@Override
	public Map<String, ApiField> applyCustomAction(String actionName, Map<String, ApiField> inputs) {
		return null;
	}

	@Override
	@Deprecated
	public void applyInference(String modelName, List<String> inValues, Map<String, ApiField> outValues) {}

	@Override
	public void applyInference(String modelName, Map<String, ApiField> inputs, Map<String, ApiField> output) {
		// MapUtils.isEmpty treats null and empty maps alike, so neither reaches the delegate.
		if (MapUtils.isEmpty(output)) {
			return;
		}
		// List positions follow the inputs map's iteration order, not input names; the list
		// overload does nothing unless a subclass overrides it.
		applyInference(modelName, inputs.entrySet().stream().map(Map.Entry::getValue).map(ApiField::getValue).collect(Collectors.toList()), output);
	}

	@Override
	public boolean applyMethod(String methodName) {
		return false;
	}

	@Override
	public String getIncomingAttachedData() {
		return null;
	}

	@Override
	public void setSimulations(final Simulations simulationTable){
		this.simulationTable = simulationTable;
	}

	@Override
	public void saveOutgoingAttachedData(String data) {}

	/**
	 * Dialog close interface point
	 */
	public boolean onDialogClose(FieldsContainer fieldsContainer, String dialogId) {
		// The container and dialog id are dropped; CustomModuleHandler.close throws when this
		// returns false.
		return onDialogClose();
	}

	/**
	 * Application start interface point; parses the configuration file into properties.
	 */
	public boolean onApplicationStart(String propConfigFile, Application application) {
		// parseConfiguration(null) turns the XML file into the map passed on;
		// CustomModuleHandler.start uses the final onApplicationStart(Map) result as the adaptor's
		// start result.
		return onApplicationStart((new XMLPropertiesParser(propConfigFile)).parseConfiguration(null), application);
	}

	@Override
	public List<byte[]> encrypt(List<byte[]> hexValues) {
		// Default returns a new empty list whatever the input, rather than echoing it back.
		return new ArrayList<>();
	}

	@Override
	public EncryptedData encrypt(PlainData hexValues) {
		// Default returns an EncryptedData built with no values set, and never throws.
		return EncryptedData.builder().build();
	}

	/**
	 * Web Service status information.
	 * @return WebServiceStatus DTO
	 */
	public WebServiceStatus getWebServiceStatus() {
		// Default status is built with no values set.
		return WebServiceStatus.builder().build();
	}
}
