/*
 * Extends the DataPooler contract with lifecycle hooks, custom backend actions, inference,
 * attached-data exchange, simulations, encryption and dialog event wiring. Boolean lifecycle hooks
 * report success: CustomModuleHandler turns a false from dialog start or close on an adaptor into
 * an exception, and returns the application start and close results to its caller.
 * CustomModuleAdaptor gives a default for every method here and in DataPooler, so an implementer
 * overrides only what it needs.
 */
package com.jalsator.diamant.custommodule;

import com.jalsator.diamant.custommodule.response.BackendReponse;
import com.jalsator.diamant.dialog.components.fields.ApiField;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.eventlogger.EventLogger;
import com.jalsator.diamant.dialog.exceptions.DialogException;
import com.jalsator.diamant.security.impl.custom.EncryptedData;
import com.jalsator.diamant.security.impl.custom.PlainData;
import com.jalsator.diamant.simulations.Simulations;
import com.jalsator.diamant.utils.Message;

import java.util.List;
import java.util.Map;

public interface CustomModule extends DataPooler {

	public abstract boolean onApplicationStart(Map<String, Object> map);

	public abstract boolean onDialogStart(FieldsContainer fc);

	public abstract boolean onApplicationClose();

	public abstract boolean onDialogClose();

	/**
	 * In the adaptor, the outputs list is ignored and the map from the deprecated two-argument
	 * form is wrapped in a BackendReponse.
	 */
	public abstract BackendReponse applyCustomAction(String actionName, Map<String, ApiField> inputs, List<String> outputs);

	@Deprecated
	public abstract Map<String, ApiField> applyCustomAction(String actionName, Map<String, ApiField> inputs);

	public abstract Message validate();

	public abstract String getIncomingAttachedData();

	@Deprecated
	public abstract void applyInference(String actionName, List<String> inputs, Map<String, ApiField> outputs);

	/**
	 * The adaptor default flattens the input values into a list and forwards to the deprecated
	 * list overload, and skips that call when output is null or empty.
	 */
	public abstract void applyInference(String actionName, Map<String, ApiField> input, Map<String, ApiField> output);

	public abstract boolean applyMethod(String methodName);

	public abstract void saveOutgoingAttachedData(String attachedData);

	public abstract void setSimulations(Simulations simulationTable);

	/**
	 * Encrypts the given plain data.
	 * 
	 * @param data encrypt data
	 * @return encrypted data
	 * @throws DialogException if encryption fails
	 */
	EncryptedData encrypt(PlainData data) throws DialogException;

	/**
	 * Encrypts a list of byte arrays.
	 *
	 * @param data encrypt data
	 * @return encrypted data
	 */
	List<byte[]> encrypt(List<byte[]> data);

	/**
	 * The adaptor keeps the list reference in a protected field for subclasses.
	 */
	void setDialogEvents(List<EventLogger> dialogEvents);
}
