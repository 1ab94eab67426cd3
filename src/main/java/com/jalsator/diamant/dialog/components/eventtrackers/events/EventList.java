package com.jalsator.diamant.dialog.components.eventtrackers.events;

import com.jalsator.diamant.utils.GenericList;

/**
 * The events of a tracker.
 */
public class EventList extends GenericList<Event> {

    public EventList() {
        super();
    }
}
