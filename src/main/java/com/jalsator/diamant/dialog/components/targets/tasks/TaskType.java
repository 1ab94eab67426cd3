/*
 * Classifies tasks by kind and derives that kind from the action type that produces the task.
 */
package com.jalsator.diamant.dialog.components.targets.tasks;

import com.jalsator.diamant.dialog.components.actions.ActionType;

public enum TaskType {
    REQUEST, EXPLICIT_CONFIRMATION, DISAMBIGUATION, ANNOUNCEMENT, SUGGESTION, UNKNOWN;

    public static TaskType getTaskTypeFromActionType(final ActionType actionType) {
        final TaskType taskType;
        // ASK, BACKEND and RECORD all collapse to REQUEST. Any action type not listed yields
        // UNKNOWN, and a null action type makes the switch throw NullPointerException.
        switch (actionType) {
            case ASK:
            case BACKEND:
            case RECORD:
                taskType = REQUEST;
                break;
            case SUGGESTION:
                taskType = SUGGESTION;
                break;
            case DISAMBIGUATION:
                taskType = DISAMBIGUATION;
                break;
            case ANNOUNCEMENT:
                taskType = ANNOUNCEMENT;
                break;
            case CONFIRMATION:
                taskType = EXPLICIT_CONFIRMATION;
                break;
            default:
                taskType = UNKNOWN;
                break;
        }

        return taskType;
    }
}
