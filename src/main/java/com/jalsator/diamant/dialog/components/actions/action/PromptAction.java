package com.jalsator.diamant.dialog.components.actions.action;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.ApplicationProperty;
import com.jalsator.diamant.custommodule.response.OutputMessages;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogUtils;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.ActionAttributes;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.prompts.Prompt;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptLevel;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.components.activationconditions.ActivationConditionTree;
import com.jalsator.diamant.dialog.components.activationconditions.group.ConditionGroup;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskList;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogEntry;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.utils.SensitiveDataMasker;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

/**
 * A dialog action: what the system says (its prompts per locale and level) and what it asks for
 * (the fields and tasks of its attributes), with its properties, VXML step parameters, activation
 * conditions, log entries and output messages. The configured parts are fixed; the prompt of the
 * step, the pre-prompt, the nice-reaction permission, the log mask and the anchors are state of
 * the current step, which every copy starts afresh.
 */
@Getter
public class PromptAction {

    private static final String LOG_PREFIX = "PromptAction:> ";

    protected final String name;
    protected final ActionType actionType;
    protected final ActionAttributes actionAttributes;
    protected final Map<Locale, PromptList> prompts;
    protected final Map<String, String> actionProperties;
    protected final ConditionGroup activationConditions;
    @Getter(AccessLevel.NONE)
    protected final Map<String, String> dialogStepParameters;
    protected final List<LogEntry> logEntries;
    protected final OutputMessages outputMessages;

    // state of the current step
    protected Prompt prompt;
    protected PromptID prePrompt;
    @Getter(AccessLevel.NONE)
    protected String actionPrePromptName;
    protected boolean niceReactionAllowed;
    protected String logMask;
    protected int logSuppressionLevel;
    @Getter(AccessLevel.NONE)
    protected Map<String, Long> anchors;
    @Getter(AccessLevel.NONE)
    protected List<String> anchorParams;

    /**
     * Null maps and lists become empty ones and null attributes become the defaults, so the
     * getters never give null containers.
     */
    public PromptAction(String name, ActionType actionType, ActionAttributes actionAttributes,
                        Map<Locale, PromptList> prompts, Map<String, String> actionProperties,
                        ConditionGroup activationConditions, Map<String, String> dialogStepParameters,
                        List<LogEntry> logEntries, OutputMessages outputMessages) {
        this.name = name;
        this.actionType = actionType;
        this.actionAttributes = actionAttributes != null ? actionAttributes : new ActionAttributes.ActionAttributesBuilder().build();
        this.prompts = prompts != null ? prompts : new EnumMap<>(Locale.class);
        this.actionProperties = actionProperties != null ? actionProperties : new HashMap<>();
        this.activationConditions = activationConditions;
        this.dialogStepParameters = dialogStepParameters != null ? dialogStepParameters : new HashMap<>();
        this.logEntries = logEntries != null ? logEntries : new ArrayList<>();
        this.outputMessages = outputMessages;
        this.prompt = new Prompt();
        this.anchors = new LinkedHashMap<>();
        this.anchorParams = new ArrayList<>();
        this.logMask = SensitiveDataMasker.NO_MASK;
        clearPrePrompt();
    }

    /**
     * Copies the configured parts: own attributes and tasks, prompt lists, property and parameter
     * maps, condition group and log entries. The output messages are shared. The step state is
     * not copied.
     */
    protected PromptAction(PromptAction other) {
        this(other.name, other.actionType, other.actionAttributes.getCopy(), copyPrompts(other.prompts),
                new HashMap<>(other.actionProperties),
                other.activationConditions != null ? other.activationConditions.getCopy() : null,
                new HashMap<>(other.dialogStepParameters),
                other.logEntries.stream().map(LogEntry::getCopy).collect(Collectors.toList()),
                other.outputMessages);
    }

    private static Map<Locale, PromptList> copyPrompts(Map<Locale, PromptList> prompts) {
        Map<Locale, PromptList> copy = new EnumMap<>(Locale.class);
        prompts.forEach((locale, promptList) -> copy.put(locale, promptList.getCopy()));
        return copy;
    }

    /**
     * Subclasses return a copy of their own class.
     */
    public PromptAction getCopy() {
        return new PromptAction(this);
    }

    /**
     * Readies the action for the dialog's step: picks the prompt for the dialog's locale and the
     * level its escalation level maps to (DialogUtils.findPromptType), resolves it, and takes the
     * log mask of the most sensitive field to elicit. The NLG engine then binds the resolved
     * prompts, and getBoundPid gives what is played.
     */
    public Prompt preparePrompt(Dialog dialog) {
        return preparePrompt(dialog, DialogUtils.findPromptType(dialog.getDialogState()));
    }

    /**
     * As preparePrompt(Dialog), with the level given. A locale the action has no prompts for
     * gives an empty prompt.
     */
    public Prompt preparePrompt(Dialog dialog, PromptLevel level) {
        FieldsContainer fieldList = dialog.getFieldList();
        PromptList promptList = prompts.get(fieldList.getLocale().getLocaleValue());
        prompt = promptList != null ? promptList.getPrompt(level) : new Prompt();
        prompt.getPid(dialog);
        updateLogMask(fieldList);
        return prompt;
    }

    /**
     * The field to elicit with the highest suppression level gives the mask; with none, the mask
     * is "None" and the level 0.
     */
    private void updateLogMask(FieldsContainer fieldList) {
        logMask = SensitiveDataMasker.NO_MASK;
        logSuppressionLevel = SensitiveDataMasker.LEVEL_NONE;
        for (String fieldName : StringUtils.split(getFieldsToElicit(), ", ")) {
            Field field = fieldList.getField(fieldName);
            if (field != null && field.getSensitivityLevel() > logSuppressionLevel) {
                logSuppressionLevel = field.getSensitivityLevel();
                logMask = field.getLogMask();
            }
        }
    }

    /**
     * The pre-prompt followed by the prompts of the step, as the NLG engine left them.
     */
    public PromptID getBoundPid() {
        PromptID boundPid = prePrompt.getCopy();
        for (PromptID promptID : prompt.getListOfPrompts()) {
            boundPid.postAdd(promptID, true);
        }
        return boundPid;
    }

    /**
     * Pre-prompts add up in the order they are set; a null one is ignored.
     */
    public void setPrePromptMessage(PromptID prePromptMessage) {
        if (prePromptMessage != null) {
            prePrompt.postAdd(prePromptMessage, true);
        }
    }

    public void setActionPrePromptName(String actionPrePromptName) {
        this.actionPrePromptName = actionPrePromptName;
    }

    /**
     * Drops the pre-prompt and its name, and allows the nice reaction again if the action's
     * attributes allow it.
     */
    public void clearPrePrompt() {
        this.prePrompt = new PromptID();
        this.actionPrePromptName = "";
        this.niceReactionAllowed = actionAttributes.isInitialAllowNiceResponse();
    }

    public void disallowNiceReaction() {
        this.niceReactionAllowed = false;
    }

    public boolean isRequestIntentAction() {
        return actionType == ActionType.REQUEST_INTENT;
    }

    public ActivationConditionTree getActivationConditionTree() {
        return activationConditions;
    }

    public TaskList getActionTasks() {
        return actionAttributes.getTaskList();
    }

    /**
     * The fields attribute as configured, e.g. "city, date"; "" when the action has none.
     */
    public String getFieldsToElicit() {
        return actionAttributes.getFields();
    }

    public String getActionTag() {
        return actionAttributes.getTag();
    }

    public List<String> getImplicitlyConfirmedFields() {
        return actionAttributes.getConfirmImplicitly();
    }

    public boolean getForcePlay() {
        return actionAttributes.isForcePlay();
    }

    /**
     * The field a DTMF input fills: the first field to elicit, or null when there is none.
     */
    public String getDtmfEntity() {
        String[] fields = StringUtils.split(getFieldsToElicit(), ", ");
        return fields.length > 0 ? fields[0] : null;
    }

    /**
     * The subtype of the action's data model, "" without one.
     */
    public String getActionSubtype() {
        return outputMessages != null && outputMessages.getSubtype() != null ? outputMessages.getSubtype() : "";
    }

    /**
     * The step parameters are the ASR/VXML properties printed with the action.
     */
    public boolean hasActionParameters() {
        return !dialogStepParameters.isEmpty();
    }

    public Map<String, String> getAsrProperties() {
        return dialogStepParameters;
    }

    /**
     * The action's asr.timeout property, or null when it has none.
     */
    public String getAsrPromptTimeout() {
        return actionProperties.get(ApplicationProperty.TIMEOUT);
    }

    /**
     * The action's asr.timeout property, falling back to the application's.
     */
    public String getAsrTimeoutProperty(DialogLogger logger, Application app) {
        String timeout = getAsrPromptTimeout();
        if (StringUtils.isEmpty(timeout)) {
            timeout = app.getApplicationProperty(ApplicationProperty.TIMEOUT);
        }
        logger.log(LOG_PREFIX + "Action " + name + " uses " + ApplicationProperty.TIMEOUT + " = " + timeout);
        return timeout;
    }

    /**
     * Grammars are flagged sensitive when a field to elicit is masked in the logs.
     */
    public boolean addSensitiveDataGramParam() {
        return logSuppressionLevel > SensitiveDataMasker.LEVEL_NONE;
    }

    /**
     * Sum of the durations of the bound prompts, in ms. Markers and anchors take no time.
     */
    public long getPromptDuration(PromptLibrary promptLibrary) {
        long duration = 0;
        for (String id : getBoundPid().getListOfIDs()) {
            duration += durationOf(id, promptLibrary);
        }
        return duration;
    }

    private static long durationOf(String id, PromptLibrary promptLibrary) {
        if (id.startsWith(PromptID.MARKER) || id.startsWith(PromptID.ANCHOR)) {
            return 0;
        }
        return promptLibrary.getPromptDuration(promptLibrary.getAudio(id, false));
    }

    /**
     * Records each anchor of the bound prompt with the time at which it is reached: the duration
     * of the prompts before it.
     */
    public void manageAnchors(PromptLibrary promptLibrary) {
        anchors = new LinkedHashMap<>();
        long offset = 0;
        for (String id : getBoundPid().getListOfIDs()) {
            if (id.startsWith(PromptID.ANCHOR)) {
                anchors.put(id, offset);
            }
            offset += durationOf(id, promptLibrary);
        }
    }

    public boolean hasAnchors() {
        return !anchors.isEmpty();
    }

    /**
     * The last anchor reached within the played time (ms), or null when none was reached.
     */
    public String findTheLastAnchor(int playedDuration) {
        String lastAnchor = null;
        for (Map.Entry<String, Long> anchor : anchors.entrySet()) {
            if (anchor.getValue() <= playedDuration) {
                lastAnchor = anchor.getKey();
            }
        }
        return lastAnchor;
    }

    public void addAnchorParam(String anchor) {
        anchorParams.add(anchor);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + name + " (" + actionType + ")";
    }
}
