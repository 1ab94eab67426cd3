package com.jalsator.diamant.dialog.components.activationconditions;

import com.jalsator.diamant.utils.GenericList;

/**
 * The conditions read from one condition element.
 */
public class ConditionList extends GenericList<Condition> {

    public ConditionList() {
        super();
    }
}
