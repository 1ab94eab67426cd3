package com.jalsator.diamant.dialog.components.actions;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of dialog actions. The parsing value is the element name of the action in the app
 * config's ActionList; the kinds without one are built by the DialogTargetsList parser from its
 * OnComplete elements (PromptAction, TransferAction, ExitAction, RequestIntent). The type is the
 * name sent to the NLU engine as the system action's type.
 */
public enum ActionType {
    ASK("PromptAction", "ask"),
    CONFIRMATION("ConfirmAction", "confirmation"),
    DISAMBIGUATION("DisambiguationAction", "disambiguation"),
    RECORD("RecordAction", "record"),
    SUGGESTION("SuggestAction", "suggestion"),
    ANNOUNCEMENT("AnnounceAction", "announcement"),
    BACKEND("BackendAction", "backend"),
    TRANSFER(null, "transfer"),
    EXIT(null, "exit"),
    REQUEST_INTENT(null, "requestIntent");

    private final String parsingValue;
    private final String type;

    /**
     * Maps the ActionList element names to constants.
     */
    private static final Map<String, ActionType> PARSING_LOOKUP = new HashMap<>();

    static {
        for (ActionType actionType : EnumSet.allOf(ActionType.class)) {
            if (actionType.parsingValue != null) {
                PARSING_LOOKUP.put(actionType.parsingValue, actionType);
            }
        }
    }

    ActionType(String parsingValue, String type) {
        this.parsingValue = parsingValue;
        this.type = type;
    }

    /**
     * Lookup is exact and case-sensitive. Unknown names, and the names of the kinds an ActionList
     * cannot hold, give null.
     */
    public static ActionType getActionTypeFromParsingValue(final String parsingValue) {
        return parsingValue == null ? null : PARSING_LOOKUP.get(parsingValue);
    }

    public String getType() {
        return type;
    }
}
