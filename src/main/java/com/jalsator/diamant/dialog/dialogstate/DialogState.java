package com.jalsator.diamant.dialog.dialogstate;

import com.jalsator.diamant.application.appdata.ApplicationProperty;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.exceptions.ResultError;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.modules.ResultHandler;
import com.jalsator.diamant.modules.ResultType;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * State of one dialog between its steps: the last action played, the result of the last user
 * turn, the error counters and the escalation they lead to, and the prompts played once.
 * The counters are also written to the platform counter fields of the dialog's field list, so
 * conditions, trackers and prompts can read them.
 */
public class DialogState {

    private final FieldsContainer fieldList;
    /**
     * The application properties; read on each check, so dynamic changes apply.
     */
    private final Map<String, String> appProperties;

    private PromptAction lastAction;
    private PromptAction lastAnnouncementAction;
    /**
     * NO_RESPONSE until the first user turn.
     */
    private ResultType resultType = ResultType.NO_RESPONSE;
    private String userUtterance = "";
    private List<PromptID> listOfPlayOncePromptIDs = new ArrayList<>();

    private int noInputs;
    private int continuousNoInputs;
    private int noMatches;
    private int continuousNoMatches;
    private int lowConfRejections;
    private int continuousLowConfRejections;
    private int rejections;
    private int continuousRejections;
    private int errors;
    private int continuousErrors;
    private int sameStateEvents;
    private int continuousSameStateEvents;

    /**
     * @param fieldList the dialog's own field list (not the application's)
     * @param appProperties the application properties (Application.getProperties())
     */
    public DialogState(FieldsContainer fieldList, Map<String, String> appProperties) {
        this.fieldList = fieldList;
        this.appProperties = appProperties;
    }

    /**
     * Takes the result of a step from the dialog: result type, utterance, input mode and
     * termination character of the result handler, and refreshes the dialog id, channel, hour and
     * time fields. Called once on every step, after the result was parsed and scored.
     *
     * @param dialog the dialog of this state
     * @param resultError the error thrown by ResultHandler.scoreResults, or null
     */
    public void update(Dialog dialog, ResultError resultError) {
        ResultHandler resultHandler = dialog.getResultHandler();
        update(resultHandler.getResultType(), resultHandler.getUtterance(false, 0), resultError);

        if (resultHandler.isInputModeDTMF()) {
            setValue(fieldList.getInputModeField(), "dtmf");
        } else if (resultHandler.isInputModeSpeech()) {
            setValue(fieldList.getInputModeField(), "voice");
        }
        // "none" or nothing means no termination character was pressed in this turn.
        String termChar = resultHandler.getTermCharPressed();
        if (StringUtils.isNotEmpty(termChar) && !"none".equals(termChar)) {
            setValue(fieldList.getTermCharField(), termChar);
        } else {
            fieldList.getTermCharField().dropValue();
        }
        setValue(fieldList.getDialogIDField(), dialog.getDialogId());
        setValue(fieldList.getSessionChannelField(), dialog.getChannel().getValue());
        LocalTime now = LocalTime.now();
        fieldList.getCurrentHourField().refresh(now);
        fieldList.getCurrentTimeField().refresh(now);
    }

    /**
     * Counts the result of a user turn. A recognised turn sets the continuous counters (except the
     * same-state one) back to 0; no-inputs, no-matches, rejections and errors add to their own
     * counters and to the error counters. A scoring error counts as a rejection: for low
     * confidence a low-confidence rejection, otherwise a rejection; the result type is then
     * LOW_CONFIDENCE. Other result types (repeat, help, hang-up...) leave the counters as they are.
     */
    public void update(ResultType resultType, String userUtterance, ResultError resultError) {
        this.resultType = resultError != null ? ResultType.LOW_CONFIDENCE : resultType;
        this.userUtterance = userUtterance;

        if (resultError != null && resultError.getType() != ResultError.LOW_CONFIDENCE) {
            rejections++;
            continuousRejections++;
            countError();
        } else {
            switch (this.resultType) {
                case NO_INPUT:
                    noInputs++;
                    continuousNoInputs++;
                    countError();
                    break;
                case NO_MATCH:
                    noMatches++;
                    continuousNoMatches++;
                    countError();
                    break;
                case LOW_CONFIDENCE:
                    lowConfRejections++;
                    continuousLowConfRejections++;
                    countError();
                    break;
                case ERROR:
                    countError();
                    break;
                case RESULTS_READY:
                    continuousNoInputs = 0;
                    continuousNoMatches = 0;
                    continuousLowConfRejections = 0;
                    continuousRejections = 0;
                    continuousErrors = 0;
                    break;
                default:
                    break;
            }
        }
        writeCounters();
    }

    private void countError() {
        errors++;
        continuousErrors++;
    }

    /**
     * Records the action the dialog plays next. Choosing the same action again right after a
     * recognised turn is a same-state event (when dm.sameStateDetection is on); another action
     * sets the continuous same-state count back to 0. An announcement is also kept as the last
     * announcement until an action follows that is not played right after it.
     */
    public void setLastAction(PromptAction action) {
        boolean sameState = action != null && lastAction != null && resultType == ResultType.RESULTS_READY
                && Boolean.parseBoolean(appProperties.get(ApplicationProperty.SAME_STATE_DETECTION))
                && action.getName().equals(lastAction.getName());
        if (sameState) {
            sameStateEvents++;
            continuousSameStateEvents++;
        } else {
            continuousSameStateEvents = 0;
        }
        writeCounters();

        if (action != null && action.getActionType() == ActionType.ANNOUNCEMENT) {
            lastAnnouncementAction = action;
        } else if (lastAction == null || lastAction.getActionType() != ActionType.ANNOUNCEMENT) {
            lastAnnouncementAction = null;
        }
        lastAction = action;
    }

    /**
     * True when a continuous counter reaches its dm.max* property (dm.maxNoInputs, dm.maxNoMatches,
     * dm.maxRejections, dm.maxLowScorings, dm.maxMixedErrors), or all errors reach dm.globalErrors.
     * A limit of 0 or less is off.
     */
    public boolean isMaxErrorsReached() {
        return isReached(continuousNoInputs, ApplicationProperty.MAX_NO_INPUTS)
                || isReached(continuousNoMatches, ApplicationProperty.MAX_NO_MATCHES)
                || isReached(continuousRejections, ApplicationProperty.MAX_REJECTIONS)
                || isReached(continuousLowConfRejections, ApplicationProperty.MAX_LOW_SCORINGS)
                || isReached(continuousErrors, ApplicationProperty.MAX_MIXED_ERRORS)
                || isReached(errors, ApplicationProperty.GLOBAL_ERRORS);
    }

    /**
     * True when the continuous same-state events reach dm.maxSameStates.
     */
    public boolean isMaxSameStatesReached() {
        return isReached(continuousSameStateEvents, ApplicationProperty.MAX_SAME_STATES);
    }

    private boolean isReached(int count, String limitProperty) {
        int limit = NumberUtils.toInt(appProperties.get(limitProperty), -1);
        return limit > 0 && count >= limit;
    }

    /**
     * UNRECOVERED once an error limit is reached; otherwise by the errors since the last
     * recognised turn: none NORMAL, one MINIMUM, more ERROR.
     */
    public EscalationLevel getEscalationLevel() {
        if (isMaxErrorsReached()) {
            return EscalationLevel.UNRECOVERED;
        }
        if (continuousErrors == 0) {
            return EscalationLevel.NORMAL;
        }
        return continuousErrors == 1 ? EscalationLevel.MINIMUM : EscalationLevel.ERROR;
    }

    private void writeCounters() {
        setValue(fieldList.getNoInputsField(), noInputs);
        setValue(fieldList.getContinuousNoInputsField(), continuousNoInputs);
        setValue(fieldList.getNoMatchesField(), noMatches);
        setValue(fieldList.getContinuousNoMatchesField(), continuousNoMatches);
        setValue(fieldList.getLowConfRejectionsField(), lowConfRejections);
        setValue(fieldList.getContinuousLowConfRejectionsField(), continuousLowConfRejections);
        setValue(fieldList.getRejectionsField(), rejections);
        setValue(fieldList.getContinuousRejectionsField(), continuousRejections);
        setValue(fieldList.getErrorsField(), errors);
        setValue(fieldList.getContinuousErrorsField(), continuousErrors);
        setValue(fieldList.getSameStateEventsField(), sameStateEvents);
        setValue(fieldList.getContinuousSameStateEventsField(), continuousSameStateEvents);
    }

    private void setValue(Field field, int value) {
        setValue(field, String.valueOf(value));
    }

    /**
     * Only a changed value is written, so trackers see one event per change.
     */
    private void setValue(Field field, String value) {
        if (!field.isDefined() || !value.equals(field.getFieldInstanceValue())) {
            field.updateInstanceValue(value);
        }
    }

    /**
     * True when the last user turn asked for a repeat.
     */
    public boolean hasRepeatRequestFlag() {
        return resultType == ResultType.REPEAT;
    }

    /**
     * A nice-user reaction may only follow a recognised turn, and only while the last action
     * allows it (an intro or target-change message disallows it).
     */
    public boolean isNiceReactionAllowed() {
        return resultType == ResultType.RESULTS_READY && lastAction != null && lastAction.isNiceReactionAllowed();
    }

    public void addPlayOncePromptID(PromptID promptID) {
        listOfPlayOncePromptIDs.add(promptID);
    }

    public List<PromptID> getListOfPlayOncePromptIDs() {
        return listOfPlayOncePromptIDs;
    }

    public PromptAction getLastAction() {
        return lastAction;
    }

    /**
     * The announcement played right before the last action, or null.
     */
    public PromptAction getLastAnnouncementAction() {
        return lastAnnouncementAction != lastAction ? lastAnnouncementAction : null;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public String getUserUtterance() {
        return userUtterance;
    }

    public int getContinuousErrors() {
        return continuousErrors;
    }

    public int getContinuousNoMatches() {
        return continuousNoMatches;
    }
}
