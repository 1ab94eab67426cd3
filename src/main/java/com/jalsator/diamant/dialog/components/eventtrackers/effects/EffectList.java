package com.jalsator.diamant.dialog.components.eventtrackers.effects;

import com.jalsator.diamant.utils.GenericList;

/**
 * The effects of a tracker.
 */
public class EffectList extends GenericList<Effect> {

    public EffectList() {
        super();
    }
}
