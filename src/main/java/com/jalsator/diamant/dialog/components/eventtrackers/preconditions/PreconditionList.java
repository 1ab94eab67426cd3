/*
 * Typed GenericList of Precondition objects, adding only a constructor that calls the superclass.
 */
package com.jalsator.diamant.dialog.components.eventtrackers.preconditions;

import com.jalsator.diamant.utils.GenericList;

/**
 * The preconditions of a tracker.
 */
public class PreconditionList extends GenericList<Precondition> {

    public PreconditionList() {
        super();
    }
}
