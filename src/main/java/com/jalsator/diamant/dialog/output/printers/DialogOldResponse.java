/*
 * Flat, Gson-mapped view of one dialog step, where each @SerializedName gives the JSON key of its
 * field. newInstance builds it by copying values from a DialogResponse and its metadata, hand-off
 * data, grammars, action and intent objects. The rest of the class is plain getters and setters
 * that store and return field values unchanged.
 */
package com.jalsator.diamant.dialog.output.printers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalsator.diamant.api.model.Intent;
import com.jalsator.diamant.api.model.action.Action;
import com.jalsator.diamant.dialog.eventlogger.EventLogger;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DialogOldResponse {

    @Expose
    @SerializedName("dialogId")
    private String dialogId;

    @Expose
    @SerializedName("app")
    private String app;

    /**
     * Defaults that survive only when nothing overwrites them. newInstance replaces step, prompt
     * and utterance with whatever DialogResponse returns, including null. The extension default
     * below is kept because newInstance never sets it.
     */
    @Expose
    @SerializedName("step")
    private int step = 0;

    @Expose
    @SerializedName("prompt")
    private String prompt = "";

    /**
     * Holds the same list instance that was passed to setReactions, so changes to the source list
     * show up here.
     */
    @Expose
    @SerializedName("reactions")
    private List<String> reactions;

    @Expose
    @SerializedName("utterance")
    private String utterance = "";

    /**
     * annotations, fields, ruleName and attachedData are not filled by newInstance. They stay null
     * unless a setter is called.
     */
    @Expose
    @SerializedName("annotations")
    private Map<String, String> annotations;

    @Expose
    @SerializedName("fields")
    private Map<String, String> fields;

    @Expose
    @SerializedName("trackers")
    private List<String> trackers;

    @Expose
    @SerializedName("actionName")
    private String actionName;

    @Expose
    @SerializedName("actionType")
    private String actionType;

    @Expose
    @SerializedName("actionLogEvent")
    private String actionLogEvent;

    /**
     * Built by newInstance as one formatted string per dialog event of the step.
     */
    @Expose
    @SerializedName("dialogEvents")
    private List<String> dialogEvents;

    @Expose
    @SerializedName("speechGrammar")
    private String speechGrammar;

    @Expose
    @SerializedName("dtmfGrammar")
    private String dtmfGrammar;

    @Expose
    @SerializedName("exitAttachedData")
    private String exitAttachedData;

    @Expose
    @SerializedName("ruleName")
    private String ruleName;

    @Expose
    @SerializedName("workFlowId")
    private String workFlowId;

    @Expose
    @SerializedName("contextParam")
    private String contextParam;

    @Expose
    @SerializedName("extension")
    private String extension = "";

    @Expose
    @SerializedName("reason")
    private String reason;

    @Expose
    @SerializedName("attachedData")
    private Map<String, String> attachedData;

    @Expose
    @SerializedName("server")
    private String server;

    @Expose
    @SerializedName("version")
    private String version;

    @Expose
    @SerializedName("intent")
    private String intent;

    @Expose
    @SerializedName("intentLogName")
    private String intentLogName;

    @Expose
    @SerializedName("targetLine")
    private String targetLine;

    /**
     * getDialogMetadata, getHandOffData, getGrammars and getDialogEventsPerStep are dereferenced
     * without null checks, so each must return non-null. Only the action and the intent may be
     * absent.
     */
    public static DialogOldResponse newInstance(DialogResponse dialogResponse) {
        DialogOldResponse dialogOldResponse = new DialogOldResponse();

        dialogOldResponse.setDialogId(dialogResponse.getDialogId());
        dialogOldResponse.setApp(dialogResponse.getDialogMetadata().getApp());
        dialogOldResponse.setStep(dialogResponse.getStep());
        dialogOldResponse.setPrompt(dialogResponse.getPrompt());
        dialogOldResponse.setUtterance(dialogResponse.getUtterance());
        dialogOldResponse.setReactions(dialogResponse.getReactions());

        // The target and reason both come from the hand-off data; the target is stored under the
        // targetLine key.
        dialogOldResponse.setVersion(dialogResponse.getDialogMetadata().getDiamantVersion());
        dialogOldResponse.setTargetLine(dialogResponse.getHandOffData().getTarget());
        dialogOldResponse.setReason(dialogResponse.getHandOffData().getReason());

        dialogOldResponse.setWorkFlowId(dialogResponse.getGrammars().getWorkFlowId());
        dialogOldResponse.setDtmfGrammar(dialogResponse.getGrammars().getDtmfGrammar());
        dialogOldResponse.setSpeechGrammar(dialogResponse.getGrammars().getSpeechGrammar());

        // Maps each event through EventLogger.format in stream order into a new list. For example,
        // three events become three strings in the same order.
        dialogOldResponse.setDialogEvents(dialogResponse.getDialogEventsPerStep().stream().

                map(EventLogger::format)
                .collect(Collectors.toList()));
        dialogOldResponse.setTrackers(dialogResponse.getTrackers());

        Action dialogAction = dialogResponse.getAction();
        // With no action, actionName, actionLogEvent, actionType and contextParam remain null.
        if (dialogAction != null) {
            dialogOldResponse.setActionName(dialogAction.getName());
            dialogOldResponse.setActionLogEvent(dialogAction.getActionLogEvent());
            // Stores the enum constant's name, or an empty string when the action has no type. The
            // result is an empty string rather than null, unlike the other action fields.
            dialogOldResponse.setActionType(dialogAction.getType() != null ? dialogAction.getType().name() : "");
            // The action's tag is exposed to clients as contextParam.
            dialogOldResponse.setContextParam(dialogResponse.getAction().getTag());
        }

        // The instance value from the metadata is exposed as server.
        dialogOldResponse.setServer(dialogResponse.getDialogMetadata().getDiamantInstance());
        dialogOldResponse.setExitAttachedData(dialogResponse.getDialogMetadata().getExitAttachedData());

        Intent intent = dialogResponse.getIntent();
        // With no intent, both intent and intentLogName stay null.
        if (intent != null) {
            dialogOldResponse.setIntent(intent.getName());
            dialogOldResponse.setIntentLogName(intent.getLogName());
        }
        return dialogOldResponse;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getApp() {
        return app;
    }

    public int getStep() {
        return step;
    }

    public String getPrompt() {
        return prompt;
    }

    /**
     * Returns the stored reference, not a copy.
     */
    public List<String> getReactions() {
        return reactions;
    }

    public String getUtterance() {
        return utterance;
    }

    public Map<String, String> getAnnotations() {
        return annotations;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public List<String> getTrackers() {
        return trackers;
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionType() {
        return actionType;
    }

    public String getActionLogEvent() {
        return actionLogEvent;
    }

    public List<String> getDialogEvents() {
        return dialogEvents;
    }

    public String getSpeechGrammar() {
        return speechGrammar;
    }

    public String getDtmfGrammar() {
        return dtmfGrammar;
    }

    public String getExitAttachedData() {
        return exitAttachedData;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getWorkFlowId() {
        return workFlowId;
    }

    public String getContextParam() {
        return contextParam;
    }

    public String getExtension() {
        return extension;
    }

    public String getReason() {
        return reason;
    }

    public Map<String, String> getAttachedData() {
        return attachedData;
    }

    public String getServer() {
        return server;
    }

    public String getVersion() {
        return version;
    }

    public String getIntent() {
        return intent;
    }

    public String getIntentLogName() {
        return intentLogName;
    }

    public String getTargetLine() {
        return targetLine;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /**
     * Stores the given reference without copying, as every collection setter in this class does.
     */
    public void setReactions(List<String> reactions) {
        this.reactions = reactions;
    }

    public void setUtterance(String utterance) {
        this.utterance = utterance;
    }

    public void setAnnotations(Map<String, String> annotations) {
        this.annotations = annotations;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    public void setTrackers(List<String> trackers) {
        this.trackers = trackers;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setActionLogEvent(String actionLogEvent) {
        this.actionLogEvent = actionLogEvent;
    }

    public void setDialogEvents(List<String> dialogEvents) {
        this.dialogEvents = dialogEvents;
    }

    public void setSpeechGrammar(String speechGrammar) {
        this.speechGrammar = speechGrammar;
    }

    public void setDtmfGrammar(String dtmfGrammar) {
        this.dtmfGrammar = dtmfGrammar;
    }

    public void setExitAttachedData(String exitAttachedData) {
        this.exitAttachedData = exitAttachedData;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public void setWorkFlowId(String workFlowId) {
        this.workFlowId = workFlowId;
    }

    public void setContextParam(String contextParam) {
        this.contextParam = contextParam;
    }

    /**
     * The only place extension can change from its empty-string default.
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setAttachedData(Map<String, String> attachedData) {
        this.attachedData = attachedData;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public void setIntentLogName(String intentLogName) {
        this.intentLogName = intentLogName;
    }

    public void setTargetLine(String targetLine) {
        this.targetLine = targetLine;
    }
}
