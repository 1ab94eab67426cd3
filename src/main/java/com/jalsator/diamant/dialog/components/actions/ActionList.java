package com.jalsator.diamant.dialog.components.actions;

import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.utils.GenericList;

/**
 * Ordered list of actions. Each dialog works on its own copy.
 */
public class ActionList extends GenericList<PromptAction> {

    public ActionList() {
        super();
    }

    /**
     * Each action is copied with its own getCopy, so the new list shares no action with this one
     * and every copy keeps its subclass.
     */
    @Override
    public ActionList getCopy() {
        final ActionList newActionList = new ActionList();
        for (final PromptAction action : list()) {
            newActionList.add(action.getCopy());
        }
        return newActionList;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Action List:");
        for (PromptAction action : list()) {
            sb.append("\n --> ").append(action.toString());
        }
        return sb.toString();
    }
}
