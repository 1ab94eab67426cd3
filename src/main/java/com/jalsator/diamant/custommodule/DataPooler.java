/*
 * Contract for a dialog's data provider, covering its lifecycle, field validation and prediction,
 * value suggestions, prompt actions, transfer data, call ANI and DNIS fields, attached data and
 * raw I/O. CustomModuleHandler calls prepare, init, close and shutdown only for implementations
 * that are not CustomModuleAdaptor; adaptors are routed to their own hooks. A false from init
 * makes the handler throw, while the result of prepare is returned to its caller.
 */
package com.jalsator.diamant.custommodule;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.platformfields.AniField;
import com.jalsator.diamant.dialog.components.fields.platformfields.DnisField;
import com.jalsator.diamant.dialog.components.targets.TargetChange;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntity;
import com.jalsator.diamant.utils.Message;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public interface DataPooler {

	/**
	 * Returning false makes CustomModuleHandler.initialize throw for a non-adaptor pooler.
	 */
	public abstract boolean init();

	public abstract void close(FieldsContainer fc, String dialogId);

	public abstract Message validate(String fName, Map<String, String> valueToLabelMap, Field[] fs);

	public abstract void makeFieldPredictions(FieldsContainer fc);

	public abstract List<String> getFrequentValues(String identifier, int valCount, List<String> sortedList);

	/**
	 * May throw TargetChange instead of returning an action.
	 */
	public abstract PromptAction getAction(String tlabel, FieldsContainer fc, String attrName) throws TargetChange;

	public abstract List<String> getAlternatives(String fieldName, String confirmValue);

	public abstract void shutdown();

	public abstract boolean prepare(String propConfigFile, Application application);

	/**
	 * Each implementation decides which state the copy carries; the adaptor's copy carries none.
	 */
	public abstract DataPooler getCopy();

	public abstract void setLogger(DialogLogger logger);

	public abstract String getTransferData(FieldsContainer fc);
	public abstract void setAni(AniField aniField);
	public abstract void setDnis(DnisField dnisField);

	DiamantEntity nBestValidate(String modelName, List<DiamantEntity> valuesWithProbability);

	boolean handleIO(Map<?, ?> args, PrintWriter outW);

	void setAttachedData(String attachedData);
}
