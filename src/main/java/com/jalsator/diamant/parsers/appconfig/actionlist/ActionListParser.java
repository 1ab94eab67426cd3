/*
 * Turns the children of an action-list XML element into dialog action objects and files each one
 * into one of five lists by kind. parseElement walks the element children, and parseAction
 * dispatches on the element name. The standard and backend paths then read attributes and child
 * elements, check referenced fields against the fields container and build the matching action.
 * Data model children become OutputMessages through small helpers for entries, images and
 * interactive options. The lists and the action counter are instance state that grows with each
 * parseElement call, so read the getters once parsing is done.
 */
package com.jalsator.diamant.parsers.appconfig.actionlist;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationUtils;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.custommodule.response.Direction;
import com.jalsator.diamant.custommodule.response.Image;
import com.jalsator.diamant.custommodule.response.InteractiveOption;
import com.jalsator.diamant.custommodule.response.OutputMessage;
import com.jalsator.diamant.custommodule.response.OutputMessages;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.ActionAttributes;
import com.jalsator.diamant.dialog.components.actions.ActionList;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.action.AnnounceAction;
import com.jalsator.diamant.dialog.components.actions.action.ConfirmAction;
import com.jalsator.diamant.dialog.components.actions.action.DisambiguationAction;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.action.RecordAction;
import com.jalsator.diamant.dialog.components.actions.action.SuggestAction;
import com.jalsator.diamant.dialog.components.actions.action.backend.BackendAction;
import com.jalsator.diamant.dialog.components.actions.action.backend.CustomModuleCall;
import com.jalsator.diamant.dialog.components.actions.prompts.Prompt;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.components.activationconditions.ActivationConditionNode;
import com.jalsator.diamant.dialog.components.activationconditions.group.ConditionGroup;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.dialog.components.targets.tasks.Task;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskList;
import com.jalsator.diamant.dialog.components.targets.tasks.TaskType;
import com.jalsator.diamant.dialog.eventlogger.logevent.LogEvent;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogEntry;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.GenericParser;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the parsing state for one application configuration: the five result lists, plus the
 * shared prompt library, fields container, target list and global properties used to validate and
 * build each action.
 */
public class ActionListParser extends GenericParser {

    /**
     * Receives ASK, RECORD and BACKEND actions; confirmations, suggestions, disambiguations and
     * announcements go to their own lists below.
     */
    private ActionList actionList;
    private ActionList announcements;
    private ActionList confirmations;
    private ActionList suggestions;
    private ActionList disambiguations;
    private PromptLibrary promptLibrary;
    private FieldsContainer fieldsContainer;
    private TargetList targetList;
    /**
     * Global properties from the caller. They are never written here, only copied per action by
     * copyProperties, so action-level dialog step parameters stay out of this map.
     */
    private Map<String, String> properties;

    /**
     * Counts action elements seen so far and is incremented before the type is checked.
     * parseOutputMessagesMap uses it to key data model entries, so the first action parsed by this
     * instance is number 1.
     */
    private int actionCount;

    /**
     * Keeps the shared collaborators by reference and starts with five empty lists and a zero
     * counter.
     */
    public ActionListParser(Application application, FieldsContainer fieldsContainer, TargetList targetList,
                            PromptLibrary promptLibrary, Map<String, String> globalProperties) {
        super(application);
        this.actionList = new ActionList();
        this.announcements = new ActionList();
        this.confirmations = new ActionList();
        this.suggestions = new ActionList();
        this.disambiguations = new ActionList();
        this.promptLibrary = promptLibrary;
        this.fieldsContainer = fieldsContainer;
        this.targetList = targetList;
        this.properties = globalProperties;

        actionCount = 0;
    }

    @Override
    public void parseElement(Node aNode) throws ApplicationException {
        DialogManager.getInstance().log("AppConfigParser:> " + "Parsing Actions...");
        NodeList list = aNode.getChildNodes();
        // The length check counts every child node, whitespace text included, so only a completely
        // empty element is rejected; an element holding only text passes and yields no actions.
        if (list.getLength() == 0) throw new ApplicationException("No action node found in the ActionList");
        for (int i = 0; i < list.getLength(); i++) {
            // Non-element children such as text and comments are skipped; each element child goes
            // to parseAction in document order.
            if (isElementNode(list.item(i)))
                parseAction(list.item(i));            
        }
    }

    /**
     * Resolves the element name to an ActionType and sends it to the standard or backend path. The
     * counter advances even for an unsupported name, just before the exception stops parsing.
     */
    private void parseAction(Node aNode) throws ApplicationException {
        String actionNode = aNode.getNodeName();
        ActionType actionType = ActionType.getActionTypeFromParsingValue(actionNode);
        actionCount++;

        if (actionType == null) throw new ApplicationException("Unsupported action '" + actionNode + "'.");
        // BACKEND has its own path because it carries a custom module call and optional prompts
        // instead of the mandatory PromptList of the standard kinds.
        switch (actionType) {
            case ASK:
            case CONFIRMATION:
            case DISAMBIGUATION:
            case RECORD:
            case SUGGESTION:
            case ANNOUNCEMENT:
                parseStandardAction(aNode, actionType);
                break;

            case BACKEND:
                parseBackendAction(aNode);
                break;
        }
    }

    /**
     * This method parses standard actions, that includes PromptList
     *
     * @param aNode the action node
     * @param actionType the type of the action
     * @throws ApplicationException if the action is invalid
     */
    private void parseStandardAction(Node aNode, ActionType actionType) throws ApplicationException {
        // Stays null unless a ConditionGroup child exists; a later ConditionGroup child replaces
        // an earlier one.
        ConditionGroup conditionGroup = null;
        // The name attribute is read directly and also forms the "Action:<name>" context passed to
        // the prompt and property parsers.
        String actionName = aNode.getAttributes().getNamedItem("name").getNodeValue();
        List<LogEntry> logEntryList = new ArrayList<>();
        // Attributes are parsed and validated before any child, so a missing fields value or a
        // misplaced message fails before prompts are read.
        ActionAttributes actionAttributes = parseActionAttributes(aNode, actionType);
        NodeList nodeList = aNode.getChildNodes();
        Map<Locale, PromptList> promptListMap = new EnumMap<>(Locale.class);
        // Action properties start from the application's own property copy and are overlaid by a
        // Properties child. Dialog step parameters start from the global properties given to the
        // constructor and are overlaid by a DialogStepParameters child.
        Map<String, String> actionProperties = this.application.getPropertiesCopy();
        Map<String, String> dialogStepParameters = copyProperties();
        OutputMessages outputMessages = null;

        // A logEvent attribute adds one log entry ahead of any entries from a Logger child.
        if(hasAttribute(aNode, "logEvent")) {
            LogEvent logEvent = new LogEvent.LogEventBuilder()
                    .event(aNode.getAttributes().getNamedItem("logEvent").getNodeValue())
                    .build();
            logEntryList.add(new LogEntry(logEvent));
        }

        // Children are matched by node name; text nodes and unknown elements fall to the default
        // branch and are ignored.
        for (int i=0; i<nodeList.getLength(); i++){
            switch (nodeList.item(i).getNodeName()){
                case "PromptList":
                    // Several PromptList children merge into one locale map, and a locale seen
                    // again overwrites the earlier prompts.
                    promptListMap.putAll(
                            parsePromptList(nodeList.item(i), true, promptLibrary, ACTION_PREFIX + actionName,
                                    application, false));
                    break;

                case "Properties":
                    Map<String, String> properties = parseProperties(nodeList.item(i), this.application, ACTION_PREFIX + actionName);
                    // The properties are validated before they are merged, so a set that fails
                    // validation never reaches actionProperties.
                    ApplicationUtils.validateComponetsProperties(properties);
                    actionProperties.putAll(properties);
                    break;

                case "ConditionGroup":
                    // The condition tree starts at depth 0 and receives the action type together
                    // with the fields container and target list it is checked against.
                    conditionGroup = new ConditionGroup(0, ConditionGroup.class, this);
                    ActivationConditionNode activationConditionNode = conditionGroup.getNode();
                    conditionGroup.createConditionsTree(nodeList.item(i), 0, activationConditionNode,
                            this.fieldsContainer, this.targetList, actionType);
                    break;

                case "DialogStepParameters":
                    dialogStepParameters.putAll(parseParameters(nodeList.item(i).getChildNodes()));
                    break;

                case "DataModel":
                    // Only the last DataModel child is kept.
                    outputMessages = parseOutputMessages(nodeList.item(i));
                    break;

                case "Logger":
                    logEntryList.addAll(parseLogEntries(nodeList.item(i), this.fieldsContainer, this.targetList));
                    break;

                default: break;
            }
        }

        // Every standard action needs at least one PromptList child; unlike backend actions, there
        // is no default prompt.
        if(promptListMap.isEmpty()) throw new ApplicationException("No PromptList was found for action: " + actionName);

        // ASK and RECORD go to the main list, and the other kinds go to their own lists.
        // ConfirmAction receives no dialog step parameters and RecordAction no output messages, so
        // those children are parsed but not stored for those kinds.
        switch (actionType){
            case ASK:
                this.actionList.add(new PromptAction(actionName, actionType, actionAttributes, promptListMap,
                        actionProperties, conditionGroup, dialogStepParameters, logEntryList, outputMessages));
                break;
            case CONFIRMATION:
                this.confirmations.add(new ConfirmAction(actionName, actionAttributes, promptListMap, actionProperties,
                        conditionGroup, logEntryList, outputMessages));
                break;
            case DISAMBIGUATION:
                this.disambiguations.add(new DisambiguationAction(actionName, actionAttributes, promptListMap,
                        actionProperties, conditionGroup, dialogStepParameters, logEntryList, outputMessages));
                break;
            case RECORD:
                this.actionList.add(new RecordAction(actionName, actionType, actionAttributes, promptListMap,
                        actionProperties, conditionGroup, dialogStepParameters, logEntryList));
                break;
            case SUGGESTION:
                this.suggestions.add(new SuggestAction(actionName, actionAttributes, promptListMap, actionProperties,
                conditionGroup, dialogStepParameters, logEntryList, outputMessages));
                break;
            case ANNOUNCEMENT:
                this.announcements.add(new AnnounceAction(actionName, actionAttributes, promptListMap, actionProperties,
                conditionGroup, dialogStepParameters, logEntryList, outputMessages));
            default:
                break;
        }
    }

    /**
     * Reads the optional attributes, checks them against the action kind and the declared fields,
     * and builds the attribute set with its task list. Absent whenField and hasValue stay null,
     * while absent tag, message and fields become empty strings.
     */
    private ActionAttributes parseActionAttributes(Node aNode, ActionType actionType) throws ApplicationException {
        String conditionSlot = (aNode.getAttributes().getNamedItem(ATTRIBUTE_WHEN_FIELD) != null ?
                aNode.getAttributes().getNamedItem(ATTRIBUTE_WHEN_FIELD).getNodeValue() : null);
        String conditionValue =  (aNode.getAttributes().getNamedItem("hasValue") != null ?
                aNode.getAttributes().getNamedItem("hasValue").getNodeValue() : null);
        TaskType taskType = TaskType.getTaskTypeFromActionType(actionType);
        String actionTag = (aNode.getAttributes().getNamedItem("tag") != null ?
                aNode.getAttributes().getNamedItem("tag").getNodeValue() : "");
        String message = (aNode.getAttributes().getNamedItem("message") != null ?
                aNode.getAttributes().getNamedItem("message").getNodeValue() : "");
        String fields = (aNode.getAttributes().getNamedItem(ATTRIBUTE_FIELDS) != null ?
                aNode.getAttributes().getNamedItem(ATTRIBUTE_FIELDS).getNodeValue() : "");
        List<String> fieldsToConfirm = new ArrayList<>();

        // confirmImplicitly is split on whitespace, not commas. For example, "city date" gives
        // ["city", "date"], and every name must be a declared field or parsing fails.
        if(aNode.getAttributes().getNamedItem("confirmImplicitly") != null){
            fieldsToConfirm = Arrays.stream(StringUtils.split(aNode.getAttributes().getNamedItem("confirmImplicitly").getNodeValue()))
                                    .map(String::trim).collect(Collectors.toList());
        }

        for(String field : fieldsToConfirm){
            if(this.fieldsContainer.getField(field) == null)
                throw new ApplicationException("Field to confirm '" + field + "' is not declared in the fieldList.");
        }

        // The three checks run in order. A non-announcement with empty fields always fails at the
        // second check, so only announcements reach the third: one with neither fields nor message
        // fails, and one with message "Hello" and no fields passes.
        if(!StringUtils.isEmpty(message) && taskType != TaskType.ANNOUNCEMENT){
            throw new ApplicationException("Message is only supported in Announcement action.");
        }

        if(StringUtils.isEmpty(fields) && taskType != TaskType.ANNOUNCEMENT){
            throw new ApplicationException("Fields to elicit are mandatory for ask, confirmation, suggestion and disambiguation.");
        }

        if(StringUtils.isEmpty(fields) && StringUtils.isEmpty(message)){
            throw new ApplicationException("Fields to elicit and message is empty. At least one is mandatory for an announcement.");
        }

        // Example: an ASK with fields "city, date" yields two tasks with fields "city" and "date"
        // and an empty message. The attribute builder below receives taskList.getCopy() rather
        // than this list itself.
        TaskList taskList = buildTaskList(taskType, fields, message);
        // allowsNiceResponseReaction sets the initial nice-response flag, and parseForcePlay
        // combines the forcePlay and bargeIn attributes.
        boolean allowNiceResponse = allowsNiceResponseReaction(aNode);
        boolean forcePlay = parseForcePlay(aNode);

        return new ActionAttributes.ActionAttributesBuilder()
                .conditionValue(conditionValue)
                .conditionSlot(conditionSlot)
                .initialAllowNiceResponse(allowNiceResponse)
                .forcePlay(forcePlay)
                .fields(fields)
                .taskList(taskList.getCopy())
                .tag(actionTag)
                .confirmImplicitly(fieldsToConfirm)
                .build();
    }
    
    
    /**
     * This method parses backend actions
     * @param aNode node to be parsed
     */
    private void parseBackendAction(Node aNode) throws ApplicationException {
        // Builds a BackendAction from the name and fields attributes plus optional ConditionGroup,
        // CustomModuleCall, PromptList and Logger children; any other child is ignored.
        if(aNode == null) return;

        String fields = aNode.getAttributes().getNamedItem(ATTRIBUTE_FIELDS).getNodeValue();
        // Backend tasks carry an empty message, with one task per comma-separated field as in
        // buildTaskList.
        TaskList taskList = buildTaskList(TaskType.getTaskTypeFromActionType(ActionType.BACKEND), fields, "");
        String backendActionName = aNode.getAttributes().getNamedItem("name").getNodeValue();
        ConditionGroup conditionGroup = null;
        // Without a CustomModuleCall child, the action keeps this default-built call; a repeated
        // child replaces the earlier one.
        CustomModuleCall customModuleCall = new CustomModuleCall.CustomModuleCallBuilder().build();
        NodeList nodeList = aNode.getChildNodes();
        Map<Locale, PromptList> promptListMap = new EnumMap<>(Locale.class);
        List<LogEntry> logEntryList = new ArrayList<>();

        if(hasAttribute(aNode, "logEvent")) {
            LogEvent logEvent = new LogEvent.LogEventBuilder()
                    .event(aNode.getAttributes().getNamedItem("logEvent").getNodeValue())
                    .build();
            logEntryList.add(new LogEntry(logEvent));
        }        

        for (int i=0; i<nodeList.getLength(); i++){
            if ("ConditionGroup".equals(nodeList.item(i).getNodeName())){
                int depth = 0;
                conditionGroup = new ConditionGroup(depth, ConditionGroup.class, this);
                ActivationConditionNode activationConditionNode = conditionGroup.getNode();
                // The condition tree is built at depth 0 and checked as a BACKEND action against
                // the fields container and target list.
                conditionGroup.createConditionsTree(nodeList.item(i), depth, activationConditionNode,
                        this.fieldsContainer, this.targetList, ActionType.BACKEND);
            }
            else if("CustomModuleCall".equals(nodeList.item(i).getNodeName())) {
                customModuleCall = parseCustomModuleCall(nodeList.item(i));
            }
            else if("PromptList".equals(nodeList.item(i).getNodeName())){
                // Same prompt parsing as for standard actions, except that the final flag is true
                // here.
                promptListMap.putAll(parsePromptList(nodeList.item(i), true,
                        this.promptLibrary, ACTION_PREFIX + backendActionName, this.application, true));
            }            
            else if("Logger".equals(nodeList.item(i).getNodeName())){
                logEntryList.addAll(parseLogEntries(nodeList.item(i), this.fieldsContainer, this.targetList));
            }
            
        }

        // Unlike standard actions, a backend action may omit prompts. It then gets one list
        // holding a single default Prompt, stored under the locale named by the application
        // property dm.locale.
        if(MapUtils.isEmpty(promptListMap)){
            promptListMap = new EnumMap<>(Locale.class);
            PromptList promptList = new PromptList();
            promptList.add(new Prompt());
            promptListMap.put(Locale.getLocale(this.application.getApplicationProperty("dm.locale")),
                    promptList);
        }

        // Backend actions share the main list with ASK and RECORD actions.
        this.actionList.add(new BackendAction(backendActionName, ActionType.BACKEND, promptListMap, customModuleCall,
                taskList, conditionGroup, logEntryList));
    }
    
    /**
     * Reads a custom module call element whose function attribute is read directly. inputFields,
     * outputFields and outputMessages are comma-separated and trimmed, so "a, b" gives ["a", "b"];
     * an absent attribute gives an empty list.
     */
    private CustomModuleCall parseCustomModuleCall(Node aNode) {
        if(aNode == null) return null;
        
        String function = aNode.getAttributes().getNamedItem("function").getNodeValue();
        List<String> inputFields = (aNode.getAttributes().getNamedItem("inputFields") != null ? 
                Arrays.stream(StringUtils.split(aNode.getAttributes().getNamedItem("inputFields").getNodeValue(), ","))
                    .map(String::trim).collect(Collectors.toList()) : new ArrayList<>());
        List<String> outputFields = (aNode.getAttributes().getNamedItem("outputFields") != null ? 
                Arrays.stream(StringUtils.split(aNode.getAttributes().getNamedItem("outputFields").getNodeValue(), ","))
                    .map(String::trim).collect(Collectors.toList()) : new ArrayList<>());
        List<String> outputMessages = (aNode.getAttributes().getNamedItem("outputMessages") != null ? 
                Arrays.stream(StringUtils.split(aNode.getAttributes().getNamedItem("outputMessages").getNodeValue(), ","))
                    .map(String::trim).collect(Collectors.toList()) : new ArrayList<>());
        // Wait times are converted to milliseconds by DiaManTUtils.parseTimeStringToMilliSeconds,
        // and an absent attribute means 0.
        long initialWaitTime = (aNode.getAttributes().getNamedItem("initialWaitTime") != null ? 
                DiaManTUtils.parseTimeStringToMilliSeconds(aNode.getAttributes().getNamedItem("initialWaitTime").getNodeValue()) : 0L);
        long additionalWaitTime =   (aNode.getAttributes().getNamedItem("additionalWaitTime") != null ? 
                DiaManTUtils.parseTimeStringToMilliSeconds(aNode.getAttributes().getNamedItem("additionalWaitTime").getNodeValue()) : 0L);
        long maxWaitTime = (aNode.getAttributes().getNamedItem("maxWaitTime") != null ? 
                DiaManTUtils.parseTimeStringToMilliSeconds(aNode.getAttributes().getNamedItem("maxWaitTime").getNodeValue()) : 0L);
        return new CustomModuleCall.CustomModuleCallBuilder()
                .function(function)
                .inputFieldNames(inputFields)
                .outputFieldNames(outputFields)
                .outputMessages(outputMessages)
                .initialWait(initialWaitTime)
                .additionalWait(additionalWaitTime)
                .maxWait(maxWaitTime)
                .build();        
    }
    
    /**
     * Parses the DataModel node of an action.
     *
     * @param aNode the DataModel node
     * @return the outputMessages object
     * @throws ApplicationException if an error occurs during parsing
     */
    private OutputMessages parseOutputMessages(Node aNode) throws ApplicationException {
        // Builds the data model of an action. The type attribute is read directly; subtype,
        // outputMessage and templateName default to an empty string, and the direction defaults to
        // horizontal.
        if(aNode == null) return null;

        String messagesType = aNode.getAttributes().getNamedItem("type").getNodeValue();
        String subType = (aNode.getAttributes().getNamedItem("subtype") != null ?
                aNode.getAttributes().getNamedItem("subtype").getNodeValue() : "");
        Direction direction = parseDirection(aNode);
        String outputMessage = (aNode.getAttributes().getNamedItem("outputMessage") != null ?
                aNode.getAttributes().getNamedItem("outputMessage").getNodeValue() : "");
        String templateName = (aNode.getAttributes().getNamedItem("templateName") != null ?
                aNode.getAttributes().getNamedItem("templateName").getNodeValue() : "");
        NodeList nodeList = aNode.getChildNodes();
        String title = "";
        String subtitle = "";
        String tip = "";
        // The card-level image defaults to an empty Image, whereas an entry without an Image child
        // keeps null.
        Image image = new Image();
        Map<String, List<OutputMessage>> outputMessagesMap = new HashMap<>();

        // For Title, Subtitle, Tip, Image and Entries, the last occurrence wins; unknown children
        // are ignored.
        for (int i=0; i<nodeList.getLength(); i++){
            switch (nodeList.item(i).getNodeName()){
                case "Title":
                    title = getElementValue(nodeList.item(i));
                    break;

                case "Subtitle":
                    subtitle = getElementValue(nodeList.item(i));
                    break;

                case "Tip":
                    tip = getElementValue(nodeList.item(i));
                    break;

                case "Image":
                    image = parseImage(nodeList.item(i));
                    break;

                case "Entries":
                    outputMessagesMap = parseOutputMessagesMap(nodeList.item(i));
                    break;

                default: break;
            }
        }

        return new OutputMessages.OutputMessagesBuilder()
                .type(messagesType)
                .templateName(templateName)
                .title(title)
                .subType(subType)
                .direction(direction)
                .subtitle(subtitle)
                .outputMessage(outputMessage)
                .tip(tip)
                .image(image)
                .outputMessagesMap(outputMessagesMap)
                .build();
    }

    /**
     * Maps the direction attribute to the enum, and a missing node or attribute means HORIZONTAL.
     * The match is case sensitive, so "Vertical" throws.
     */
    private Direction parseDirection(Node aNode) throws ApplicationException {
        if(aNode == null) return Direction.HORIZONTAL;
        if(aNode.getAttributes().getNamedItem("direction") == null) return Direction.HORIZONTAL;
        String directionStr = aNode.getAttributes().getNamedItem("direction").getNodeValue();

        switch (directionStr){
            case "horizontal": return Direction.HORIZONTAL;
            case "vertical": return Direction.VERTICAL;
            default: throw new ApplicationException("Unknown data model direction '" + directionStr + "'");
        }
    }

    /**
     * Parses the Entry children of the Entries node of the dataModel.
     *
     * @param aNode the Entries node
     * @return a map holding the parsed entries under the key of the current action.
     */
    private Map<String, List<OutputMessage>> parseOutputMessagesMap(Node aNode){
        // All entries go into a single-key map named "Action_" plus the current action count.
        // Because parseAction increments the counter before this runs, the third action element
        // parsed by this instance gets "Action_3".
        if(aNode == null) return new HashMap<>();
        Map<String, List<OutputMessage>> map = new HashMap<>();
        List<OutputMessage> outputMessageEntries = new ArrayList<>();
        NodeList nodeList = aNode.getChildNodes();
        for(int i=0; i<nodeList.getLength(); i++){
            if("Entry".equals(nodeList.item(i).getNodeName())){
                OutputMessage outputMessage = parseOutputMessage(nodeList.item(i));
                if(outputMessage != null) outputMessageEntries.add(outputMessage);
            }
        }
        map.put("Action_" + this.actionCount, outputMessageEntries);
        return map;
    }

    /**
     * Parses a single Entry node of the data model.
     *
     * @param aNode the Entry node
     * @return the parsed output message
     */
    private OutputMessage parseOutputMessage(Node aNode){
        // Reads one Entry. Header, Details and Coordinates default to empty strings, Image to null
        // and the options to an empty list; for each child, the last occurrence wins.
        if(aNode == null) return null;
        NodeList nodeList = aNode.getChildNodes();
        Image image = null;
        List<InteractiveOption> interactiveOptions = new ArrayList<>();
        String header = "";
        String details = "";
        String coordinates = "";
        // The index defaults to 0. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException, which is not caught here.
        int index = (hasAttribute(aNode, "index") ?
                Integer.parseInt(aNode.getAttributes().getNamedItem("index").getNodeValue()) : 0);

        for (int i=0; i<nodeList.getLength(); i++){
            switch (nodeList.item(i).getNodeName()){
                case "Header":
                    header = getElementValue(nodeList.item(i));
                    break;

                case "Details":
                    details = getElementValue(nodeList.item(i));
                    break;

                case "Coordinates":
                    coordinates = getElementValue(nodeList.item(i));
                    break;

                case "Image":
                    image = parseImage(nodeList.item(i));
                    break;

                case "InteractiveOptions":
                    interactiveOptions = parseInteractiveOptions(nodeList.item(i));
                    break;

                default: break;
            }
        }

        return new OutputMessage.OutputMessageBuilder()
                .header(header)
                .details(details)
                .image(image)
                .index(index)
                .coordinates(coordinates)
                .interactiveOptions(interactiveOptions)
                .build();
    }

    /**
     * Reads the Url and Label children of an Image element; each defaults to an empty string, and
     * a repeated child overwrites the earlier one.
     */
    private Image parseImage(Node aNode){
        if(aNode == null) return null;
        NodeList nodeList = aNode.getChildNodes();
        String url = "";
        String label = "";

        for (int i=0; i<nodeList.getLength(); i++){
            switch (nodeList.item(i).getNodeName()){
                case "Url":
                    url = getElementValue(nodeList.item(i));
                    break;

                case "Label":
                    label = getElementValue(nodeList.item(i));
                    break;

                default: break;
            }
        }

        return new Image.ImageBuilder()
                .url(url)
                .label(label)
                .build();
    }

    /**
     * Collects InteractiveOption children in document order; other children are ignored, and a
     * null node gives an empty list.
     */
    private List<InteractiveOption> parseInteractiveOptions(Node aNode){
        if(aNode == null) return new ArrayList<>();
        List<InteractiveOption> interactiveOptionsList = new ArrayList<>();
        NodeList nodeList = aNode.getChildNodes();

        for(int i=0; i<nodeList.getLength(); i++){
            if("InteractiveOption".equals(nodeList.item(i).getNodeName())){
                InteractiveOption interactiveOption = parseInteractiveOption(nodeList.item(i));
                if(interactiveOption != null) interactiveOptionsList.add(interactiveOption);
            }
        }
        return interactiveOptionsList;
    }

    /**
     * Reads the Url, Label and Semantics children, each defaulting to an empty string.
     */
    private InteractiveOption parseInteractiveOption(Node aNode){
        if(aNode == null) return null;
        String url = "";
        String label = "";
        String semanticsString = "";
        NodeList nodeList = aNode.getChildNodes();

        for(int i=0; i<nodeList.getLength(); i++){
            switch (nodeList.item(i).getNodeName()){
                case "Url":
                    url = getElementValue(nodeList.item(i));
                    break;

                case "Label":
                    label = getElementValue(nodeList.item(i));
                    break;

                case "Semantics":
                    semanticsString = getElementValue(nodeList.item(i));
                    break;

                default: break;
            }
        }

        // "key=value" pairs separated by ';'; a key without '=' maps to an empty value
        Map<String, String> semantics = Arrays.stream(
                StringUtils.split(semanticsString, ";"))
                .map(String::trim)
                .map(s -> s.split("="))
                .collect(Collectors.toMap(s -> s[0], s -> (s.length>1 ? s[1] : "")));

        // An empty Semantics string yields an empty map, and two pairs with the same key make
        // Collectors.toMap throw IllegalStateException. For example, "a=1; b" gives {a=1, b=""}.
        return new InteractiveOption.InteractiveOptionBuilder()
                .url(url)
                .label(label)
                .semantics(semantics)
                .build();
    }

    /**
     * Makes one task per comma-separated field, trimmed, each with the same type and message.
     * StringUtils.split drops empty tokens, so "a,,b" gives two tasks. An empty fields string
     * gives a single task with field "", which is how field-less announcements get their task.
     */
    private TaskList buildTaskList(TaskType taskType, String fields, String message) {
        TaskList taskList = new TaskList();
        String[] fieldStringArray = StringUtils.split(fields, ",");
        if(fieldStringArray.length == 0)
            taskList.add(new Task.TaskBuilder().taskType(taskType).field("").message(message).build());

        else {
            for (String fieldName : fieldStringArray)
                taskList.add(new Task.TaskBuilder().taskType(taskType).field(fieldName.trim()).message(message).build());
        }
        
        return taskList;
    }
    
    /**
     * forcePlay="true" in any case sets the flag, but a bargeIn attribute, when present, overrides
     * it with its negation. For example, forcePlay="true" with bargeIn="true" gives false, and
     * bargeIn="false" alone gives true.
     */
    @Contract("null -> false")
    private boolean parseForcePlay(Node aNode){
        if(aNode == null) return false;
        boolean isForcePlay = false;

        if(aNode.getAttributes().getNamedItem("forcePlay") != null) {
            isForcePlay = "true".equalsIgnoreCase(
                    aNode.getAttributes().getNamedItem("forcePlay").getNodeValue());
        }

        if(aNode.getAttributes().getNamedItem("bargeIn") != null){
            isForcePlay = !"true".equalsIgnoreCase(
                    aNode.getAttributes().getNamedItem("bargeIn").getNodeValue());
        }

        return isForcePlay;
    }

    /**
     * Copies the properties given to this parser into a new map.
     * @return the copied properties
     */
    private Map<String, String> copyProperties(){
        // Copies entry by entry into a fresh HashMap, so each action can add its own dialog step
        // parameters without changing the shared global map; a null or empty source gives an empty
        // map.
        Map<String, String> properties = new HashMap<>();
        if(MapUtils.isNotEmpty(this.properties)) {
            for(Map.Entry<String, String> entry : this.properties.entrySet()){
                properties.put(entry.getKey(), entry.getValue());
            }
        }        
        return properties;
    }

    /**
     * Returns the list field itself, holding ASK, RECORD and BACKEND actions in document order.
     */
    public ActionList getActionList() {
        return actionList;
    }

    /**
     * Like the other getters, returns the field itself, here filled only with DISAMBIGUATION
     * actions.
     */
    public ActionList getDisambiguations() {
        return disambiguations;
    }

    public ActionList getAnnouncements() {
        return this.announcements;
    }

    public ActionList getConfirmationActions() {
        return this.confirmations;
    }

    public ActionList getSuggestionActions(){ return this.suggestions; }

    /**
     * ACTION_PREFIX plus the action name, such as "Action:greet", labels the context for prompt
     * and property parsing.
     */
    private static final String ATTRIBUTE_WHEN_FIELD = "whenField";
    private static final String ATTRIBUTE_FIELDS = "fields";
    private static final String ACTION_PREFIX = "Action:";
}
