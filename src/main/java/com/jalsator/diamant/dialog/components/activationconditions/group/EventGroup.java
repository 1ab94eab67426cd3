package com.jalsator.diamant.dialog.components.activationconditions.group;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.activationconditions.ActivationConditionTree;
import com.jalsator.diamant.dialog.components.eventtrackers.events.Event;
import com.jalsator.diamant.dialog.components.eventtrackers.events.EventList;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.targets.Target;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.parsers.GenericParser;
import com.jalsator.diamant.parsers.appconfig.trackers.TrackerParser;

import java.util.List;

import org.w3c.dom.Node;

/**
 * The events of a tracker as a tree: an &lt;EventGroup&gt; of &lt;Event&gt; elements (read by
 * TrackerParser.parseEvent) and nested &lt;EventGroup&gt; elements. An event holds when it was
 * declared in the current step; the step's events are passed as stepData.
 */
public class EventGroup extends ActivationConditionTree {

    public EventGroup(int depth, Class<EventGroup> groupClass, GenericParser parser) {
        super(depth, groupClass, parser);
    }

    @Override
    protected String getConditionElementName() {
        return "Event";
    }

    @Override
    protected List<?> parseConditions(Node conditionElement, FieldsContainer fieldsContainer, TargetList targetList)
            throws ApplicationException {
        EventList eventList = new EventList();
        ((TrackerParser) parser).parseEvent(conditionElement, eventList);
        return eventList.list();
    }

    @Override
    protected String getConditionMatch(Object condition) {
        return ((Event) condition).getMatch();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean isConditionApplicable(Object condition, Dialog dialog, Target target, Object stepData, Object context) {
        return ((Event) condition).isDeclared(dialog, (List<Event>) stepData);
    }

    /**
     * The copy has its own nodes (so its evaluation state is its own) and shares the events.
     */
    public EventGroup getCopy() {
        EventGroup copy = new EventGroup(depth, EventGroup.class, parser);
        copy.node = node.getCopy();
        return copy;
    }
}
