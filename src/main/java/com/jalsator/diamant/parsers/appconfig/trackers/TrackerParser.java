/*
 * Builds a TrackerList from an XML configuration element: parseElement hands each child element to
 * parseTracker, which gathers Event, Precondition and Effect children plus optional EventGroup and
 * PreconditionGroup condition trees, then assembles a Tracker and appends it to the shared
 * trackerList. The event, precondition and effect parsers read optional attributes with empty or
 * null defaults and split a comma-separated "items" attribute into one object per item. They
 * validate each object and add it to the list the caller passed in. The fieldsContainer and
 * targetList given at construction feed event groups, log entries and effect validation. Callers
 * read the result through getTrackerList after parseElement; further parseElement calls append to
 * the same list.
 */
package com.jalsator.diamant.parsers.appconfig.trackers;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.components.IntentPolicy;
import com.jalsator.diamant.dialog.components.activationconditions.ActivationConditionNode;
import com.jalsator.diamant.dialog.components.activationconditions.group.EventGroup;
import com.jalsator.diamant.dialog.components.activationconditions.group.PreconditionGroup;
import com.jalsator.diamant.dialog.components.eventtrackers.Tracker;
import com.jalsator.diamant.dialog.components.eventtrackers.TrackerList;
import com.jalsator.diamant.dialog.components.eventtrackers.effects.Effect;
import com.jalsator.diamant.dialog.components.eventtrackers.effects.EffectList;
import com.jalsator.diamant.dialog.components.eventtrackers.effects.EffectType;
import com.jalsator.diamant.dialog.components.eventtrackers.events.Event;
import com.jalsator.diamant.dialog.components.eventtrackers.events.EventList;
import com.jalsator.diamant.dialog.components.eventtrackers.events.EventType;
import com.jalsator.diamant.dialog.components.eventtrackers.preconditions.Precondition;
import com.jalsator.diamant.dialog.components.eventtrackers.preconditions.PreconditionList;
import com.jalsator.diamant.dialog.components.eventtrackers.preconditions.PreconditionType;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskType;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogEntry;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.GenericParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateful parser: one instance accumulates every tracker it parses, so an instance should be used
 * for a single configuration.
 */
public class TrackerParser extends GenericParser {
    /**
     * Created in the constructor and only added to afterwards; it is never cleared between
     * parseElement calls.
     */
    private TrackerList trackerList;
    /**
     * Passed to event-group condition trees and to log-entry parsing; precondition groups receive
     * null instead.
     */
    private FieldsContainer fieldsContainer;
    /**
     * Used for event groups, log entries and Effect.validate, so it should already hold the
     * targets that effects refer to.
     */
    private TargetList targetList;

    public TrackerParser(Application application, FieldsContainer fieldsContainer, TargetList targetList) {
        super(application);
        trackerList = new TrackerList();
        this.fieldsContainer = fieldsContainer;
        this.targetList = targetList;
    }

    @Override
    public void parseElement(Node node) throws ApplicationException {
        DialogManager.getInstance().log("AppConfigParser:> Parsing EventTrackers...");

        // Only recreated when null, so an existing list and the trackers in it are kept.
        if (trackerList == null)
            trackerList = new TrackerList();

        NodeList nodeList = node.getChildNodes();

        // Whitespace and comment children are skipped; every element child is parsed as a tracker
        // whatever its tag name.
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (isElementNode(nodeList.item(i))) {
                parseTracker(nodeList.item(i));
            }
        }
    }

    private void parseTracker(Node node) throws ApplicationException {

        EventList eventsList = new EventList();
        PreconditionList preconditionList = new PreconditionList();
        EffectList effectsList = new EffectList();

        PreconditionGroup precondsGrouped = null;
        EventGroup eventsGrouped = null;

        // The name attribute is required: getNamedItem returns null when it is absent, so a
        // missing name ends in a NullPointerException rather than an ApplicationException.
        String name = node.getAttributes().getNamedItem("name").getNodeValue();

        // Defaults to true; only a case-insensitive "any" makes it false, so "ANY" gives false
        // while "all", any other text or no attribute give true.
        boolean eventGroupsType = true;
        if (node.getAttributes().getNamedItem("eventsTrigger") != null) {
            eventGroupsType = !node.getAttributes().getNamedItem("eventsTrigger").getNodeValue().equalsIgnoreCase(
                "any");
        }

        // Same rule as eventsTrigger: true unless preConditionsTrigger equals "any", ignoring
        // case.
        boolean preConditionGroupsType = true;
        if (node.getAttributes().getNamedItem("preConditionsTrigger") != null) {
            preConditionGroupsType = !node.getAttributes().getNamedItem("preConditionsTrigger").getNodeValue().
                equalsIgnoreCase("any");
        }

        NodeList nodeList = node.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            // Matching is on the exact tag name; text nodes ("#text") and unknown tags fall
            // through and are ignored.
            switch (nodeList.item(i).getNodeName()) {
                case "Event":
                    parseEvent(nodeList.item(i), eventsList);
                    break;
                case "EventGroup":
                    // A fresh group is built for each EventGroup child, so if several appear only
                    // the last one reaches the builder.
                    eventsGrouped = new EventGroup(0, EventGroup.class, this);
                    ActivationConditionNode cgNode = eventsGrouped.getNode();

                    eventsGrouped.createConditionsTree(nodeList.item(i),
                        0, cgNode,
                        fieldsContainer,
                        targetList,
                        null);

                    break;
                case "Precondition":
                    parsePrecondition(nodeList.item(i), preconditionList);
                    break;
                case "PreconditionGroup":
                    precondsGrouped = new PreconditionGroup(0, PreconditionGroup.class, this);
                    ActivationConditionNode pgNode = precondsGrouped.getNode();

                    // Unlike the event group, the precondition tree gets no fields container or
                    // target list.
                    precondsGrouped.createConditionsTree(nodeList.item(i),
                        0, pgNode,
                        null,
                        null,
                        null);

                    break;
                case "Effect":
                    parseEffect(nodeList.item(i), effectsList);
                    break;
            }
        }

        // A tracker needs at least one Event or an EventGroup, and at least one Effect;
        // preconditions are optional. Both checks run after all children are parsed, so errors
        // from a child's own parsing are reported first.
        if (eventsList.isEmpty() && eventsGrouped == null)
            throw new ApplicationException("Tracker: \"" + name + "\" has no conditions!");
        if (effectsList.isEmpty())
            throw new ApplicationException("Tracker: \"" + name + "\" has no effects!");

        // Both the flat lists and the groups are passed on; a group left null means no group child
        // was present.
        Tracker parsedTracker = new Tracker.TrackerBuilder().name(name)
            .events(eventsList)
            .preconditions(preconditionList)
            .effects(effectsList)
            .eventsTriggerType(eventGroupsType)
            .preConditionsTriggerType(preConditionGroupsType)
            .preconditionsGroup(precondsGrouped)
            .eventsGroup(eventsGrouped)
            .build();

        trackerList.add(parsedTracker);

    }


    /**
     * The type attribute is required and must resolve through
     * EventType.getEventTypeFromDeclaration, otherwise an ApplicationException names the unknown
     * type.
     */
    public void parseEvent(Node eventNode, EventList list) throws ApplicationException {
        String typeName = eventNode.getAttributes().getNamedItem("type").getNodeValue();
        EventType eventType = EventType.getEventTypeFromDeclaration(typeName);
        if (eventType == null) {
            throw new ApplicationException("Event type: \"" + typeName + "\" is not recognized!");
        }

        String items = "";
        if (eventNode.getAttributes().getNamedItem("items") != null)
            items = eventNode.getAttributes().getNamedItem("items").getNodeValue();
        // The values list is computed once and the same instance is given to every event produced
        // from the items list.
        List<String> values = parseValues(eventNode);
        String match = "";
        if (eventNode.getAttributes().getNamedItem("match") != null)
            match = eventNode.getAttributes().getNamedItem("match").getNodeValue();

        FieldStatus eventFieldStatus = parseFieldStatus(eventNode);
        // Events default to queue position NONE, whereas preconditions and effects default to
        // HEAD.
        IntentPolicy.IntentPosition intentPolicy = parseIntentPosition(eventNode, IntentPolicy.IntentPosition.NONE);

        if (StringUtils.isNotEmpty(items)) {
            // StringUtils.split drops empty tokens, so items="a, ,b" gives events named "a" and
            // "b"; each name is trimmed.
            for (String itemName : StringUtils.split(items, ",")) {
                Event newEvent = new Event.EventBuilder().eventType(eventType)
                    .name(itemName.trim())
                    .value(values)
                    .match(match)
                    .fieldStatus(eventFieldStatus)
                    .intentPosition(intentPolicy).build();
                newEvent.validate();
                list.add(newEvent);
            }
        }
        else {
            // Without an items attribute exactly one event is built, with an empty name.
            Event newEvent = new Event.EventBuilder().eventType(eventType)
                .name(items)
                .value(values)
                .match(match)
                .fieldStatus(eventFieldStatus)
                .intentPosition(intentPolicy).build();
            newEvent.validate();
            list.add(newEvent);
        }
    }

    /**
     * Turns the comma-separated value attribute into a list: tokens are trimmed, blank ones
     * dropped, and "#P_" tokens replaced by the application's dynamic property. For value="x,
     * #P_foo" this yields ["x", the value of foo], or just ["x"] when foo resolves to null.
     */
    private List<String> parseValues(Node eventNode) {
        String value = "";
        if (eventNode.getAttributes().getNamedItem("value") != null)
            value = eventNode.getAttributes().getNamedItem("value").getNodeValue();

        // A missing or empty value gives a new modifiable empty list, while the non-empty path
        // returns an unmodifiable one.
        if (StringUtils.isEmpty(value))
            return new ArrayList<>();

        List<String> list = new ArrayList<>();
        for (String item : StringUtils.split(value, ",")) {
            item = item.trim();

            if (StringUtils.isEmpty(item))
                continue;

            // "#P_" prefixed values are resolved as dynamic application properties
            if (application != null && item.startsWith("#P_")) {
                String parsedValue = application.getDynamicProperty(item.substring("#P_".length()));
                if (parsedValue != null)
                    list.add(parsedValue);
            }
            else
                list.add(item);
        }

        return Collections.unmodifiableList(list);
    }

    /**
     * Same type check as parseEvent; an unrecognised type raises an ApplicationException.
     */
    public void parsePrecondition(Node preconditionNode, PreconditionList list) throws ApplicationException {
        String typeName = preconditionNode.getAttributes().getNamedItem("type").getNodeValue();
        PreconditionType type = PreconditionType.getPreconditionTypeFromDeclaration(typeName);

        if (type == null) {
            throw new ApplicationException("Precondition type: \"" + typeName + "\" is not valid !");
        }

        String items = "";
        if (preconditionNode.getAttributes().getNamedItem("items") != null)
            items = preconditionNode.getAttributes().getNamedItem("items").getNodeValue();
        // Unlike events, the value stays a single raw string (null when absent) and is neither
        // split nor property-resolved.
        String value = null;
        if (preconditionNode.getAttributes().getNamedItem("value") != null)
            value = preconditionNode.getAttributes().getNamedItem("value").getNodeValue();

        String match = "";
        if (preconditionNode.getAttributes().getNamedItem("match") != null)
            match = preconditionNode.getAttributes().getNamedItem("match").getNodeValue();

        String name = "";
        if (preconditionNode.getAttributes().getNamedItem("name") != null)
            name = preconditionNode.getAttributes().getNamedItem("name").getNodeValue();

        String field = "";
        if (preconditionNode.getAttributes().getNamedItem("field") != null)
            field = preconditionNode.getAttributes().getNamedItem("field").getNodeValue();

        String actionType = "";
        if (preconditionNode.getAttributes().getNamedItem("actionType") != null)
            actionType = preconditionNode.getAttributes().getNamedItem("actionType").getNodeValue();

        String actionSubtype = "";
        if (preconditionNode.getAttributes().getNamedItem("actionSubtype") != null)
            actionSubtype = preconditionNode.getAttributes().getNamedItem("actionSubtype").getNodeValue();

        FieldStatus preconditionFieldStatus = parseFieldStatus(preconditionNode);

        // Only a case-insensitive "true" inverts the operator; any other text, or no attribute,
        // leaves it false.
        boolean isValueInverted = false;
        if (preconditionNode.getAttributes().getNamedItem("invertOperator") != null)
            isValueInverted = "true".equalsIgnoreCase(preconditionNode.getAttributes()
                .getNamedItem("invertOperator").getNodeValue());


        IntentPolicy.IntentPosition intentPolicy = parseIntentPosition(preconditionNode, IntentPolicy.IntentPosition.HEAD);

        // One precondition per trimmed item, each sharing the same value, match, name, field and
        // action settings; validate runs before each is added, so an invalid one stops parsing
        // before it reaches the list.
        if (StringUtils.isNotEmpty(items)) {
            for (String itemName : StringUtils.split(items, ",")) {
                Precondition newPrecondition = new Precondition.PreconditionBuilder().type(type)
                    .item(itemName.trim())
                    .value(value)
                    .match(match)
                    .invertOperator(isValueInverted)
                    .app(this.application)
                    .intentPosition(intentPolicy)
                    .fieldStatus(preconditionFieldStatus)
                    .actionSubtype(actionSubtype)
                    .actionType(actionType)
                    .name(name)
                    .field(field)
                    .build();
                newPrecondition.validate();
                list.add(newPrecondition);
            }
        }
        else {
            // Without items a single precondition is built with an empty item.
            Precondition newPrecondition = new Precondition.PreconditionBuilder().type(type)
                .item(items)
                .value(value)
                .match(match)
                .invertOperator(isValueInverted)
                .app(this.application)
                .intentPosition(intentPolicy)
                .fieldStatus(preconditionFieldStatus)
                .actionSubtype(actionSubtype)
                .actionType(actionType)
                .name(name)
                .field(field)
                .build();
            newPrecondition.validate();
            list.add(newPrecondition);
        }
    }

    /**
     * The type attribute is required and resolved through parseEffectType, which raises on unknown
     * values.
     */
    private void parseEffect(Node effectNode, EffectList list) throws ApplicationException {
        EffectType type = parseEffectType(effectNode.getAttributes().getNamedItem("type").getNodeValue());

        String items = "";
        if (effectNode.getAttributes().getNamedItem("items") != null)
            items = effectNode.getAttributes().getNamedItem("items").getNodeValue();
        String value = null;
        if (effectNode.getAttributes().getNamedItem("value") != null)
            value = effectNode.getAttributes().getNamedItem("value").getNodeValue();

        FieldStatus effectFieldStatus = parseFieldStatus(effectNode);

        // exclude intent related items
        List<String> excludedIntentRelatedFieldsFromDrop = new ArrayList<>();
        // The exclude attribute is split on commas and each entry trimmed; empty tokens are
        // dropped by StringUtils.split.
        if (effectNode.getAttributes().getNamedItem("exclude") != null)
            excludedIntentRelatedFieldsFromDrop = Arrays.stream(StringUtils.split(effectNode.getAttributes().getNamedItem("exclude").
                getNodeValue(), ",")).map(String::trim).collect(Collectors.toList());

        IntentPolicy.IntentPosition intentPolicy = parseIntentPosition(effectNode, IntentPolicy.IntentPosition.HEAD);

        String taskStatus = "";
        if (effectNode.getAttributes().getNamedItem("taskStatus") != null)
            taskStatus = effectNode.getAttributes().getNamedItem("taskStatus").getNodeValue();

        TaskType taskType = parseTaskType(effectNode);
        String target = "";
        if (effectNode.getAttributes().getNamedItem("target") != null)
            target = effectNode.getAttributes().getNamedItem("target").getNodeValue();

        String message = "";
        if (effectNode.getAttributes().getNamedItem("message") != null)
            message = effectNode.getAttributes().getNamedItem("message").getNodeValue();

        // Log entries are collected only for LOG_EVENT effects, from every Logger child; other
        // effect types get an empty list.
        List<LogEntry> logEntries = new ArrayList<>();
        if (type == EffectType.LOG_EVENT) {
            NodeList nodeList = effectNode.getChildNodes();

            for (int i = 0; i < nodeList.getLength(); i++) {
                if ("Logger".equals(nodeList.item(i).getNodeName())) {
                    logEntries.addAll(parseLogEntries(nodeList.item(i), fieldsContainer, targetList));
                }
            }
        }

        if (StringUtils.isNotEmpty(items)) {
            // One effect per trimmed item. Each receives its own copies of the log entries via
            // getCopy, so effects built from one element never share LogEntry objects.
            for (String itemName : StringUtils.split(items, ",")) {
                Effect newEffect = new Effect.EffectBuilder().type(type)
                    .item(itemName.trim())
                    .value(value)
                    .fieldStatus(effectFieldStatus)
                    .excludedIntentRelatedFieldsFromDrop(Collections.unmodifiableList(excludedIntentRelatedFieldsFromDrop))
                    .logEntries(logEntries.stream().map(LogEntry::getCopy).collect(Collectors.toList()))
                    .intentPosition(intentPolicy)
                    .taskStatus(taskStatus)
                    .taskType(taskType)
                    .target(target)
                    .message(message)
                    .app(application)
                    .build();
                // Validation needs the target list, so targets must be known before trackers are
                // parsed.
                newEffect.validate(targetList);
                list.add(newEffect);
            }
        }
        else {
            // Without items one effect is built with an empty item and a new list holding copies
            // of the exclusion strings.
            Effect newEffect = new Effect.EffectBuilder().type(type)
                .item(items)
                .value(value)
                .fieldStatus(effectFieldStatus)
                .excludedIntentRelatedFieldsFromDrop(excludedIntentRelatedFieldsFromDrop.stream().
                    map(String::new).collect(Collectors.toList()))
                .logEntries(logEntries.stream().map(LogEntry::getCopy).collect(Collectors.toList()))
                .intentPosition(intentPolicy)
                .taskStatus(taskStatus)
                .taskType(taskType)
                .target(target)
                .message(message)
                .app(application)
                .build();
            newEffect.validate(targetList);
            list.add(newEffect);
        }
    }

    /**
     * Only the exact, case-sensitive value "Announce" maps to ANNOUNCEMENT; anything else,
     * including a missing attribute or "announce", gives UNKNOWN.
     */
    private TaskType parseTaskType(Node effectNode) {
        String value = "";
        if (effectNode.getAttributes().getNamedItem("taskType") != null)
            value = effectNode.getAttributes().getNamedItem("taskType").getNodeValue();

        return "Announce".equals(value)
            ? TaskType.ANNOUNCEMENT
            : TaskType.UNKNOWN;
    }

    /**
     * Returns the given default when there is no queue attribute; a present but unrecognised value
     * raises an ApplicationException instead of falling back to the default.
     */
    private IntentPolicy.IntentPosition parseIntentPosition(Node eventNode, IntentPolicy.IntentPosition defaultIntentPosition) throws ApplicationException {
        IntentPolicy.IntentPosition intentPolicy = defaultIntentPosition;

        if (eventNode.getAttributes().getNamedItem("queue") != null) {
            intentPolicy = IntentPolicy.IntentPosition.getIntentPositionFromValue(eventNode.getAttributes().
                getNamedItem("queue").getNodeValue());

            if (intentPolicy == null)
                throw new ApplicationException("Tracker: Attribute queue \"" +
                    eventNode.getAttributes().getNamedItem("queue").getNodeValue() +
                    "\" is not a valid position!");
        }
        return intentPolicy;
    }

    /**
     * Returns null when there is no status attribute, so callers pass null on to the builders; a
     * present but unknown status raises an ApplicationException.
     */
    private FieldStatus parseFieldStatus(Node node) throws ApplicationException {
        FieldStatus fieldStatus = null;

        if (node.getAttributes().getNamedItem("status") != null) {
            fieldStatus = FieldStatus.getFieldStatusFromExternalValue(node.getAttributes().
                getNamedItem("status").getNodeValue());

            if (fieldStatus == null)
                throw new ApplicationException("Field-Status: \"" +
                    node.getAttributes().getNamedItem("status").getNodeValue() + "\" is not a valid field stats!");
        }
        return fieldStatus;
    }


    /**
     * Resolves through EffectType.getEffectTypeFromValue and turns a null result into an
     * ApplicationException naming the value.
     */
    private EffectType parseEffectType(String typeName) throws ApplicationException {
        EffectType type = EffectType.getEffectTypeFromValue(typeName);

        if (type == null) {
            throw new ApplicationException("Effect type: \"" + typeName + "\" is not recognised!");
        }
        return type;
    }

    /**
     * Returns the parser's own list, so trackers parsed later also show up in a list obtained
     * earlier.
     */
    public TrackerList getTrackerList() {
        return trackerList;
    }
}
