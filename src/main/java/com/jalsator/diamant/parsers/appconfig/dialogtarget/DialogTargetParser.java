/*
 * Turns a DialogTargetList XML element into a TargetList, building one target from each
 * DialogTarget child's attributes, activation conditions, intro prompt, tasks and completion
 * action. parseElement walks the children and calls parseTarget for each DialogTarget. parseTarget
 * hands the work to the attribute, task-list and action parsers, links the finished target to its
 * fields and appends it to the shared targetList. The fieldsContainer is read to validate field
 * names and is also changed: fields used by tasks or ApplyWhen conditions are marked as dialog
 * fields, and they can receive related intents and target names. defaultTargetCount is reset by
 * each parseElement call and raised by parseTargetAttributes, so exactly one default target must
 * be present when the walk ends.
 */
package com.jalsator.diamant.parsers.appconfig.dialogtarget;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationUtils;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.ActionAttributes;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.action.ExitAction;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.action.TransferAction;
import com.jalsator.diamant.dialog.components.actions.prompts.Prompt;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.components.activationconditions.group.ConditionGroup;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.targets.Target;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.dialog.components.targets.tasks.Task;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskCondition;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskList;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskResetType;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskType;
import com.jalsator.diamant.dialog.eventlogger.logevent.LogEvent;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogEntry;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.GenericParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DialogTargetParser extends GenericParser {

    /**
     * Attribute name read both on a DialogTarget and on each task; a task that has its own value
     * uses it instead of the target's list.
     */
    private static final String REFERENTS_KEY = "referents";

    /**
     * Created once in the constructor and never cleared, so a second parseElement call appends to
     * the same list; the list as built so far is also handed to condition-tree and logger parsing.
     */
    private TargetList targetList;
    /**
     * Counts DialogTarget nodes marked default in the current parseElement call; only
     * parseTargetAttributes increments it.
     */
    private int defaultTargetCount;
    private PromptLibrary promptLibrary;
    private FieldsContainer fieldsContainer;

    public DialogTargetParser(FieldsContainer fieldsContainer, Application application,
        PromptLibrary promptLibrary) {
        super(application);
        this.fieldsContainer = fieldsContainer;
        this.promptLibrary = promptLibrary;
        this.targetList = new TargetList();
    }

    /**
     * Parses every DialogTarget child in document order, then checks that exactly one was marked
     * default. Children with other names, such as whitespace text nodes, are skipped. The
     * emptiness check counts every child node, text nodes included, so a list holding only
     * whitespace gets past it and fails instead on the default count with "No default DialogTarget
     * was found!".
     */
    @Override
    public void parseElement(Node node) throws ApplicationException {
        // Without this reset, defaults counted by an earlier call would be counted again, and a
        // second valid list would fail as having more than one default.
        defaultTargetCount = 0;
        NodeList children = node.getChildNodes();
        if (children.getLength() == 0) {
            throw new ApplicationException("No DialogTarget node found in the DialogTargetList");
        }

        for (int j = 0; j < children.getLength(); j++) {
            if ("DialogTarget".equals(children.item(j).getNodeName())) {
                parseTarget(children.item(j));
            }
        }

        // Example: two targets with default="true" leave the count at 2 and raise the second
        // error. The check runs after the loop, so the targets parsed before the failure are
        // already in targetList.
        if (defaultTargetCount == 0) {
            throw new ApplicationException("No default DialogTarget was found!");
        } else if (defaultTargetCount > 1) {
            throw new ApplicationException("More than one default DialogTargets were found!");
        }
    }

    /**
     * Parses a DialogTarget node into a target and adds it to the target list.
     *
     * @param node The DialogTarget XML node
     * @throws ApplicationException if the target configuration is invalid.
     */
    private void parseTarget(@NotNull Node node) throws ApplicationException {
        // The name attribute is required here; it also forms the intro prompt key "TargetIntro:" +
        // name and appears in the error messages of the action parsers.
        String targetName = node.getAttributes().getNamedItem("name").getNodeValue();
        // Attributes are parsed before the children because the TaskList case needs the
        // target-level referents as defaults for its tasks; this call also counts the default
        // flag.
        TargetAttributes targetAttributes = parseTargetAttributes(node);
        PromptID promptID = null;
        ConditionGroup topConditions = null;
        PromptAction onComplete = null;
        // Starts empty so that a target without a TaskList child still gets a list. When a child
        // kind appears more than once, each later occurrence replaces the earlier value in every
        // case of the switch below.
        TaskList taskList = new TaskList();

        NodeList children = node.getChildNodes();
        for (int k = 0; k < children.getLength(); k++) {
            // Child names not listed here, including text and comment nodes, fall through the
            // switch without effect.
            switch (children.item(k).getNodeName()) {
                case "ConditionGroup":
                    // The group is created first and then filled from the ConditionGroup node by
                    // createConditionsTree, which receives the fields container and the targets
                    // parsed so far.
                    topConditions = new ConditionGroup(0, ConditionGroup.class, this);
                    topConditions.createConditionsTree(children.item(k), 0, topConditions.getNode(),
                        fieldsContainer, targetList, null);
                    break;
                case "TargetIntroLabel":
                    promptID = parseNRegisterPID(children.item(k), application, promptLibrary,
                        "TargetIntro:" + targetName);
                    // A null result means no prompt ID was registered for the intro label, and the
                    // whole target is rejected.
                    if (promptID == null) {
                        throw new ApplicationException(
                            "TargetIntroLabel node: " + targetName + " does not contain a PromptID UTT node!!!");
                    }
                    break;
                case "TaskList":
                    taskList = parseTaskList(children.item(k), targetAttributes.getReferents());
                    break;
                case "OnComplete":
                    // Only the last action element inside OnComplete is kept; parseTargetAction
                    // returns null when OnComplete holds no action element.
                    onComplete = parseTargetAction(children.item(k), targetName);
                    break;
            }
        }
        Target parsedTarget = new Target(targetName, targetAttributes, promptID, taskList, topConditions,
            onComplete);
        // Linking reads the constructed target's activation conditions and full task list, so it
        // has to run after construction.
        linkTargetToFields(parsedTarget);
        targetList.add(parsedTarget);
    }

    /**
     * Only targets with activation conditions are linked. Each field named by one of the target's
     * tasks gets the condition intents as related intents and the target name as a related target.
     * Tasks whose field lookup returns null are skipped.
     */
    private void linkTargetToFields(Target target) {
        if (target.getActivationConditions() != null) {
            List<String> actConditionsReferents = target.getActivationConditions().getConditionIntents();
            for (Task task : target.getFullTaskList().list()) {
                Field field = fieldsContainer.getField(task.getField());
                if (field != null) {
                    field.addRelatedIntents(actConditionsReferents);
                    field.addRelatedTarget(target.getName());
                }
            }
        }
    }

    /**
     * Reads the optional DialogTarget attributes and applies these defaults: default false,
     * fulfillsIntent null, priority 0, infoReaction an empty string, referents an empty list. The
     * default flag is matched case-insensitively, so "TRUE" counts, and each match increments
     * defaultTargetCount. A priority that is not an integer throws NumberFormatException from
     * Integer.parseInt.
     */
    private TargetAttributes parseTargetAttributes(Node node) throws ApplicationException {
        boolean defaultTarget = false;
        if (node.getAttributes().getNamedItem("default") != null && "true"
            .equalsIgnoreCase(node.getAttributes().getNamedItem("default").getNodeValue())) {
            defaultTarget = true;
            defaultTargetCount++;
        }
        String fulfillsIntent = node.getAttributes().getNamedItem("fulfillsIntent") != null
            ? node.getAttributes().getNamedItem("fulfillsIntent").getNodeValue()
            : null;
        int priority = node.getAttributes().getNamedItem("priority") != null
            ? Integer.parseInt(node.getAttributes().getNamedItem("priority").getNodeValue())
            : 0;
        String targetInfoReaction = node.getAttributes().getNamedItem("infoReaction") != null
            ? node.getAttributes().getNamedItem("infoReaction").getNodeValue()
            : "";
        // The value is split on commas with StringUtils.split, which drops empty tokens, and each
        // token is trimmed. For example, "city, zip,,state" gives [city, zip, state].
        List<String> targetReferents = node.getAttributes().getNamedItem(REFERENTS_KEY) != null
            ? Arrays.stream(StringUtils.split(node.getAttributes().getNamedItem(REFERENTS_KEY).getNodeValue(), ","))
                    .map(String::trim)
                    .collect(Collectors.toList())
            : new ArrayList<>();

        // ensure referents (fields) exist in fieldList
        List<String> invalidFields = targetReferents.stream()
                .filter(fieldsContainer::doesNotContainField)
                .collect(Collectors.toList());
        // All unknown names are reported together, for example "Task field(s) '[foo, bar]' not
        // found in fieldList.".
        if (CollectionUtils.isNotEmpty(invalidFields)) {
            throw new ApplicationException(
                    "Task field(s) '" + invalidFields + "' not found in fieldList.");
        }
        return new TargetAttributes.TargetAttributesBuilder().setDefaultTarget(defaultTarget)
            .setInfoReactionName(targetInfoReaction)
            .setPriority(priority)
            .setFulfillsIntent(fulfillsIntent)
            .setReferents2(targetReferents)
            .build();
    }

    /**
     * Maps Request, Confirm and Announce children, in document order, to REQUEST,
     * EXPLICIT_CONFIRMATION and ANNOUNCEMENT tasks. Any other element name aborts parsing, while
     * non-element nodes are skipped. The target's referents are passed down as the fallback for
     * tasks that have none of their own.
     */
    private TaskList parseTaskList(Node node, List<String> defaultReferents) throws ApplicationException {
        if (node == null) {
            return null;
        }

        TaskList taskList = new TaskList();
        NodeList children = node.getChildNodes();
        for (int j = 0; j < children.getLength(); j++) {
            Task task = null;
            Node childNode = children.item(j);
            if (isElementNode(childNode)) {
                switch (children.item(j).getNodeName()) {
                    case "Request":
                        task = parseTask(children.item(j), TaskType.REQUEST, defaultReferents);
                        break;
                    case "Confirm":
                        task = parseTask(children.item(j), TaskType.EXPLICIT_CONFIRMATION, defaultReferents);
                        break;
                    case "Announce":
                        task = parseTask(children.item(j), TaskType.ANNOUNCEMENT, defaultReferents);
                        break;
                    default:
                        throw new ApplicationException("Unknown task '" + children.item(j).getNodeName() + "'!!!");
                }
            }
            if (task != null) {
                taskList.add(task);
            }
        }

        return taskList;
    }

    /**
     * The field attribute is optional; an empty field means the task names no field. A non-empty
     * field must exist in the container and is flagged as a dialog field. A message is allowed
     * only on Announce tasks. completesTarget defaults to false and is true only for exactly
     * "true". replay defaults to true, but any present value other than exactly "true" turns it
     * off, so replay="TRUE" gives false.
     */
    private Task parseTask(Node node, TaskType taskType, List<String> defaultReferents) throws ApplicationException {
        String field = node.getAttributes().getNamedItem("field") != null ? node.getAttributes().getNamedItem("field")
            .getNodeValue() : "";
        if (!StringUtils.isEmpty(field) && (fieldsContainer.findField(field) == null)) {
            throw new ApplicationException("Task field '" + field + "' is not found in fieldList.");
        }
        if (!StringUtils.isEmpty(field)) {
            fieldsContainer.getField(field).setDialogField(true);
        }

        String message = node.getAttributes().getNamedItem("message") != null ? node.getAttributes()
            .getNamedItem("message")
            .getNodeValue() : "";
        if (!StringUtils.isEmpty(message) && taskType != TaskType.ANNOUNCEMENT) {
            throw new ApplicationException("Message is supported in Announce task.");
        }

        boolean completesTarget = node.getAttributes().getNamedItem("completesTarget") != null
            && "true".equals(node.getAttributes().getNamedItem("completesTarget")
            .getNodeValue());

        boolean replay = node.getAttributes().getNamedItem("replay") == null || "true".equals(node.getAttributes()
            .getNamedItem("replay").getNodeValue());

        // An absent attribute yields 101.0; a value that is not a float throws
        // NumberFormatException.
        float confidenceThreshold = node.getAttributes().getNamedItem("confidenceThreshold") != null
            ? Float.parseFloat(
            node.getAttributes().getNamedItem("confidenceThreshold").getNodeValue())
            : 101.0F;

        String confidenceType = node.getAttributes().getNamedItem("confidenceType") != null
            ? node.getAttributes().getNamedItem("confidenceType").getNodeValue() : "explicit";
        // An absent attribute becomes "explicit", but an explicitly empty value passes this check
        // and is stored as an empty string.
        if (StringUtils.isNotEmpty(confidenceType) && !"implicit".equals(confidenceType)
                && !"explicit".equals(confidenceType)) {
            throw new ApplicationException("confidenceType value '" + confidenceType + " is not supported. Possible values are: implicit, explicit.");
        }
        // Only direct ApplyWhen children become conditions; the other children of the task element
        // are ignored here.
        List<TaskCondition> taskConditions = parseTaskConditions(node.getChildNodes());
        List<String> referents = parseReferents(node, defaultReferents);
        List<TaskResetType> taskResets = parseTaskResetTypes(node);

        return new Task.TaskBuilder()
            .taskType(taskType)
            .field(field)
            .taskConditions(taskConditions)
            .message(message)
            .confidenceType(confidenceType)
            .confidenceThreshold(confidenceThreshold)
            .completesTarget(completesTarget)
            .referents(referents)
            .taskReset(taskResets)
            .replay(replay)
            .build();
    }

    /**
     * Without a taskReset attribute the task resets on both ON_INTENT and ON_REFERENT. Otherwise
     * each comma-separated, trimmed value is looked up with getTaskResetTypeFromValue, in the
     * order written, and duplicates are kept.
     */
    private List<TaskResetType> parseTaskResetTypes(Node node) throws ApplicationException {
        List<TaskResetType> taskResetList = new ArrayList<>();
        if (node.getAttributes().getNamedItem("taskReset") == null) {
            taskResetList.add(TaskResetType.ON_INTENT);
            taskResetList.add(TaskResetType.ON_REFERENT);
            return taskResetList;
        }

        String[] taskResetValues = StringUtils.split(node.getAttributes().getNamedItem("taskReset").getNodeValue(), ",");
        for (String taskReset : taskResetValues) {
            taskResetList.add(TaskResetType.getTaskResetTypeFromValue(taskReset.trim()));
        }
        return taskResetList;
    }

    /**
     * Collects one TaskCondition per direct ApplyWhen child, in document order; a null node list
     * gives an empty list.
     */
    private List<TaskCondition> parseTaskConditions(NodeList children) throws ApplicationException {
        if (children == null) {
            return new ArrayList<>();
        }
        List<TaskCondition> taskConditionsList = new ArrayList<>();

        for (int i = 0; i < children.getLength(); i++) {
            if ("ApplyWhen".equals(children.item(i).getNodeName())) {
                taskConditionsList.add(parseTaskCondition(children.item(i)));
            }
        }

        return taskConditionsList;
    }

    /**
     * Without a task-level attribute, the target's own list instance is returned, so the target
     * attributes and all such tasks share one list. With the attribute, the task's list replaces
     * the target's list instead of merging with it, after the same split, trim and existence check
     * used for targets. An empty attribute splits to no tokens and gives the task an empty list
     * even when the target has referents.
     */
    private List<String> parseReferents(Node node, List<String> defaultReferents) throws ApplicationException {
        if (node.getAttributes().getNamedItem(REFERENTS_KEY) == null) {
            return defaultReferents;
        }

        List<String> referents = Arrays.stream(StringUtils.split(node.getAttributes().getNamedItem(REFERENTS_KEY).getNodeValue(), ","))
                .map(String::trim)
                .collect(Collectors.toList());

        // ensure referents (fields) exist in fieldList
        List<String> invalidFields = referents.stream()
                .filter(fieldsContainer::doesNotContainField)
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(invalidFields)) {
            throw new ApplicationException(
                    "Task field(s) '" + invalidFields + "' not found in fieldList.");
        }
        return referents;
    }
    
    /**
     * The field attribute is mandatory in ApplyWhen and must name an existing field, which is then
     * flagged as a dialog field. value and status default to empty strings. invertOperator is true
     * only for exactly "true".
     */
    private TaskCondition parseTaskCondition(Node node) throws ApplicationException {
        String field =
            node.getAttributes().getNamedItem("field") != null ? node.getAttributes().getNamedItem("field")
                .getNodeValue() : "";
        if (StringUtils.isEmpty(field)) {
            throw new ApplicationException("Attribute field in 'ApplyWhen' condition is empty or does not exist");
        } else if (fieldsContainer.findField(field) == null) {
            throw new ApplicationException("ApplyWhen field '" + field + "' is not found in fieldList.");
        } else {
            fieldsContainer.getField(field).setDialogField(true);
        }

        String value =
            node.getAttributes().getNamedItem("value") != null ? node.getAttributes().getNamedItem("value")
                .getNodeValue() : "";

        String status =
            node.getAttributes().getNamedItem("status") != null ? node.getAttributes().getNamedItem("status")
                .getNodeValue() : "";

        boolean invertOperator =
            node.getAttributes().getNamedItem("invertOperator") != null
                && "true".equals(node.getAttributes().getNamedItem("invertOperator").getNodeValue());

        return new TaskCondition(field, status, value, invertOperator);
    }

    /**
     * Scans the element children of OnComplete. Each recognized action replaces the previous one,
     * so the last action wins. An unrecognized element name aborts parsing, and a node with no
     * action element gives null, which leaves the target without a completion action.
     */
    private PromptAction parseTargetAction(Node node, String targetName) throws ApplicationException {
        if (node == null) {
            return null;
        }

        Node parsedNode;
        PromptAction action = null;
        NodeList children = node.getChildNodes();

        for (int j = 0; j < children.getLength(); j++) {
            parsedNode = children.item(j);
            if (isElementNode(parsedNode)) {
                if ("PromptAction".equals(children.item(j).getNodeName())) {
                    action = parsePromptAction(children.item(j), targetName);
                } else if ("TransferAction".equals(children.item(j).getNodeName())) {
                    action = parseTransferAction(children.item(j), targetName);
                } else if ("ExitAction".equals(children.item(j).getNodeName())) {
                    action = parseExitAction(children.item(j), targetName);
                } else if ("RequestIntent".equals(children.item(j).getNodeName())) {
                    action = parseRequestIntentAction(children.item(j), targetName);
                } else {
                    throw new ApplicationException(
                        children.item(j).getNodeName() + " is not recognized as a valid target action in target: "
                            + targetName);
                }
            }
        }

        return action;
    }

    /**
     * Builds an ASK PromptAction. The properties start as a copy of the application properties;
     * each Properties child is validated and laid over them, so later keys win. The entry from the
     * logEvent attribute comes first, followed by entries from each Logger child. Unlike the
     * request-intent and exit parsers, this one requires at least one PromptList, and it requires
     * the name attribute.
     */
    private PromptAction parsePromptAction(Node node, String targetName) throws ApplicationException {
        if (node == null) {
            return null;
        }
        // Keyed by locale; because putAll is used, a later PromptList that yields the same locale
        // replaces the earlier entry.
        Map<Locale, PromptList> promptList = new EnumMap<>(Locale.class);
        Map<String, String> properties = application.getPropertiesCopy();

        String actionName = node.getAttributes().getNamedItem("name").getNodeValue();
        List<LogEntry> logEntries = new ArrayList<>();

        boolean initialAllowNiceResponse = allowsNiceResponseReaction(node);

        if (hasAttribute(node, "logEvent")) {
            logEntries.add(new LogEntry(
                    new LogEvent.LogEventBuilder().event(node.getAttributes().getNamedItem("logEvent").getNodeValue()).build()));
        }

        NodeList children = node.getChildNodes();

        for (int j = 0; j < children.getLength(); j++) {
            if (isElementNode(children.item(j))) {
                if ("PromptList".equals(children.item(j).getNodeName())) {
                    promptList.putAll(parsePromptList(children.item(j), true, promptLibrary, "TargetPromptAction: " + targetName,
                        application, false));
                } else if ("Properties".equalsIgnoreCase(children.item(j).getNodeName())) {
                    Map<String, String> tempProps =
                        parseProperties(children.item(j), application, "TargetPromptAction: " + targetName);
                    ApplicationUtils.validateComponetsProperties(tempProps);
                    properties.putAll(tempProps);
                } else if ("Logger".equals(children.item(j).getNodeName())) {
                    logEntries.addAll(parseLogEntries(children.item(j), fieldsContainer, targetList));
                }
            }
        }

        if (promptList.isEmpty()) {
            throw new ApplicationException("No PromptList was found for action in target: " + targetName);
        }

        ActionAttributes attributes = new ActionAttributes.ActionAttributesBuilder()
                .initialAllowNiceResponse(initialAllowNiceResponse)
                .build();

        return new PromptAction(actionName, ActionType.ASK, attributes, promptList, properties, null, new HashMap<>(),
            logEntries, null);
    }

    /**
     * Builds a REQUEST_INTENT PromptAction. It differs from parsePromptAction in three ways: the
     * name is optional and defaults to an empty string, children are compared by name without the
     * element-node filter, and a missing PromptList is not an error.
     */
    private PromptAction parseRequestIntentAction(Node node, String targetName) throws ApplicationException {
        if (node == null) {
            return null;
        }
        Map<Locale, PromptList> promptList = new EnumMap<>(Locale.class);
        List<LogEntry> logEntries = new ArrayList<>();

        String actionName = node.getAttributes().getNamedItem("name") != null ? node.getAttributes().getNamedItem(
                "name").getNodeValue() : "";
        if (hasAttribute(node, "logEvent")) {
            logEntries.add(new LogEntry(
                    new LogEvent.LogEventBuilder().event(node.getAttributes().getNamedItem("logEvent").getNodeValue()).build()));
        }

        boolean initialAllowNiceResponse = allowsNiceResponseReaction(node);
        Map<String, String> properties = application.getPropertiesCopy();
        NodeList children = node.getChildNodes();

        for (int j = 0; j < children.getLength(); j++) {
            if ("PromptList".equals(children.item(j).getNodeName())) {
                promptList.putAll(parsePromptList(children.item(j), true, promptLibrary, "TargetAskIntentAction:" + targetName,
                    application, false));
            } else if ("Properties".equalsIgnoreCase(children.item(j).getNodeName())) {
                Map<String, String> tempProps =
                    parseProperties(children.item(j), application, "TargetAskIntentAction: " + targetName);
                ApplicationUtils.validateComponetsProperties(tempProps);
                properties.putAll(tempProps);
            } else if ("Logger".equals(children.item(j).getNodeName())) {
                logEntries.addAll(parseLogEntries(children.item(j), fieldsContainer, targetList));
            }
        }

        // Fallback: a single default Prompt is placed under the locale derived from the fields
        // container's locale field, so the action always has one prompt entry.
        if (promptList.isEmpty()) {
            promptList = new EnumMap<>(Locale.class);
            PromptList tmpPromptList = new PromptList();
            Prompt tempPromptFile = new Prompt();
            tmpPromptList.add(tempPromptFile);
            promptList.put(Locale.getLocale(fieldsContainer.getLocale().getFieldInstanceValue()), tmpPromptList);
        }
        ActionAttributes attributes = new ActionAttributes.ActionAttributesBuilder()
                .initialAllowNiceResponse(initialAllowNiceResponse)
                .build();

        return new PromptAction(actionName, ActionType.REQUEST_INTENT, attributes, promptList, properties, null,
            new HashMap<>(), logEntries, null);
    }

    /**
     * Builds an ExitAction. The nice-response flag also requires the allowNiceResponseReaction
     * attribute to be present, whereas the ask and request-intent parsers call
     * allowsNiceResponseReaction unconditionally. When several AttachedData children appear, the
     * last one wins. A missing PromptList gets the same single default prompt under the fields
     * container's locale.
     */
    private ExitAction parseExitAction(Node node, String targetName) throws ApplicationException {
        if (node == null) {
            return null;
        }
        Map<Locale, PromptList> promptList = new EnumMap<>(Locale.class);

        String attachedData = null;
        String actionName = node.getAttributes().getNamedItem("name").getNodeValue();

        boolean initialAllowNiceResponse = hasAttribute(node, "allowNiceResponseReaction") && allowsNiceResponseReaction(node);

        List<LogEntry> logEntries = new ArrayList<>();
        if (hasAttribute(node, "logEvent")) {
            logEntries.add(new LogEntry(
                    new LogEvent.LogEventBuilder().event(node.getAttributes().getNamedItem("logEvent").getNodeValue()).build()));
        }

        NodeList children = node.getChildNodes();
        for (int j = 0; j < children.getLength(); j++) {
            if (isElementNode(children.item(j))) {
                if ("PromptList".equals(children.item(j).getNodeName())) {
                    promptList.putAll(parsePromptList(children.item(j), true, promptLibrary, "TargetExitAction:" + targetName,
                        application, false));
                } else if ("AttachedData".equals(children.item(j).getNodeName())) {
                    attachedData = getElementValue(children.item(j));
                } else if ("Logger".equals(children.item(j).getNodeName())) {
                    logEntries.addAll(parseLogEntries(children.item(j), fieldsContainer, targetList));
                }
            }
        }

        if (promptList.isEmpty()) {
            promptList = new EnumMap<>(Locale.class);
            PromptList tmpPromptList = new PromptList();
            Prompt tempPromptFile = new Prompt();
            tmpPromptList.add(tempPromptFile);
            promptList.put(Locale.getLocale(fieldsContainer.getLocale().getFieldInstanceValue()), tmpPromptList);
        }

        ActionAttributes attributes = new ActionAttributes.ActionAttributesBuilder()
                .initialAllowNiceResponse(initialAllowNiceResponse)
                .build();

        return new ExitAction(actionName, attributes, promptList, logEntries, attachedData, null);
    }

    /**
     * Builds a TransferAction under the fixed name "Transfer" with default action attributes. Its
     * destination comes from either the extension or the target attribute, and the alias is
     * resolved through the DialogManager singleton. reason and transferModuleId default to empty
     * strings. The children are read in two passes: the first collects PromptList and Logger
     * children, and the second collects AttachedData elements, where the last one wins. No
     * PromptList is required, and none is added as a fallback.
     */
    private TransferAction parseTransferAction(Node node, String targetName) throws ApplicationException {
        if (node == null) {
            return null;
        }

        String actionName = "Transfer";
        String attachedData = null;
        Map<Locale, PromptList> promptList = new EnumMap<>(Locale.class);
        String targetAddress = "";
        // extension takes precedence: with extension="1234" and target="x", the address is "1234".
        // The target attribute is read only when extension is absent.
        if (node.getAttributes().getNamedItem("extension") != null) {
            targetAddress = node.getAttributes().getNamedItem("extension").getNodeValue();
        } else if (node.getAttributes().getNamedItem("target") != null) {
            targetAddress = node.getAttributes().getNamedItem("target").getNodeValue();
        }

        // An attribute that is present but empty counts as missing, so extension="" with no target
        // also fails here.
        if (StringUtils.isEmpty(targetAddress)) {
            throw new ApplicationException("'target' or 'extension' is mandatory in TransferAction.");
        }
        String alias = DialogManager.getInstance().checkForAlias(targetAddress);

        String transferReason = node.getAttributes().getNamedItem("reason") != null
                ? node.getAttributes().getNamedItem("reason").getNodeValue()
                : "";

        String transferModuleId = node.getAttributes().getNamedItem("transferModuleId") != null
                ? node.getAttributes().getNamedItem("transferModuleId").getNodeValue()
                : "";

        List<LogEntry> logEntries = new ArrayList<>();
        if (hasAttribute(node, "logEvent")) {
            logEntries.add(new LogEntry(
                    new LogEvent.LogEventBuilder().event(node.getAttributes().getNamedItem("logEvent").getNodeValue()).build()));
        }
        
        if (node.hasChildNodes()) {
            NodeList children = node.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                if ("PromptList".equals(children.item(j).getNodeName())) {
                    promptList.putAll(parsePromptList(children.item(j), true, promptLibrary,
                        "TargetTransferAction:" + targetName, application, false));
                } else if ("Logger".equals(children.item(j).getNodeName())) {
                    logEntries.addAll(parseLogEntries(children.item(j), fieldsContainer, targetList));
                }
            }
        }

        NodeList children = node.getChildNodes();

        for (int j = 0; j < children.getLength(); j++) {
            if (isElementNode(children.item(j)) && "AttachedData".equals(children.item(j).getNodeName())) {
                attachedData = getElementValue(children.item(j));
            }
        }

        return new TransferAction(actionName, new ActionAttributes.ActionAttributesBuilder().build(), promptList, logEntries,
                attachedData, transferModuleId, alias, transferReason, null);
    }

    /**
     * Returns the live list that this parser keeps appending to, not a copy.
     */
    public TargetList getTargetList() {
        return targetList;
    }
}
