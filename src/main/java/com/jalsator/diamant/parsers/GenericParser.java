/*
 * Turns DOM nodes of the dialog configuration into prompt and logging objects, and gives
 * subclasses shared attribute helpers and name constants. parsePromptList walks the Prompt
 * children and makes one Prompt from each. A Prompt holds either a list of Utterance objects,
 * built from their Part and OneOf children by buildUtterance and buildPromptPart, or a single
 * PromptID. All prompts are gathered under one locale. parseLogEntries walks the Entry children,
 * and buildLogEntry pairs an optional ConditionGroup with its Log children, which buildLogEvent
 * turns into a LogEvent, LogKvps or LogTask.
 */
package com.jalsator.diamant.parsers;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.prompts.Prompt;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptLevel;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.components.activationconditions.group.ConditionGroup;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.dialog.eventlogger.EventLogger;
import com.jalsator.diamant.dialog.eventlogger.kvps.LogKvps;
import com.jalsator.diamant.dialog.eventlogger.logevent.LogEvent;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogEntry;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogStatus;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogTask;
import com.jalsator.diamant.dialog.eventlogger.logtask.LogTaskType;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.dialog.promptlibrary.PromptPart;
import com.jalsator.diamant.dialog.promptlibrary.PromptPartType;
import com.jalsator.diamant.dialog.promptlibrary.SelectionType;
import com.jalsator.diamant.dialog.promptlibrary.Utterance;
import com.jalsator.diamant.managers.DialogManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains the consts used by the all parsers and methods which are common between parsers.
 */

public abstract class GenericParser implements Parser {

    /**
     * Attribute and element names shared by the parsers; the private ones are used only by the
     * prompt parsing in this class.
     */
    public static final String VALUE_TRUE = "true";
    public static final String FIELD = "field";
    public static final String DTMF_FIELD = "dtmfField";
    public static final String JAR_FILE = "jarFile";
    public static final String PROMPT_LIST = "PromptList";
    public static final String ATTACHED_DATA = "AttachedData";
    public static final String ATTRIBUTE_ENABLED = "enabled";
    public static final String ATTRIBUTE_VALUE = "value";
    public static final String ATTRIBUTE_ITEMS = "items";
    public static final String ATTRIBUTE_MATCH = "match";
    public static final String ATTRIBUTE_STATUS = "status";
    public static final String ATTRIBUTE_TYPE = "type";
    public static final String ATTRIBUTE_QUEUE = "queue";
    public static final String ATTRIBUTE_EXPR = "expr";
    protected static final String ATTRIBUTE_INITIAL_VALUE = "initialValue";
    protected static final String LOG_EVENT = "logEvent";
    protected static final String ATTRIBUTE_NAME = "name";
    protected static final String ATTRIBUTE_REALIZER = "realizer";
    protected static final String ATTRIBUTE_REALIZE_TYPE = "realizeType";
    protected static final String LOGGER_TYPE = "Logger";
    private static final String ATTRIBUTE_VISUALIZE = "visualize";
    private static final String ATTRIBUTE_VOICE = "voice";
    private static final String ATTRIBUTE_LEVEL = "level";

    /**
     * Application given to the constructor and left for subclasses; parsePromptList reads the
     * locale from its own application argument instead.
     */
    protected Application application;

    public GenericParser(Application application) {
        this.application = application;
    }

    /**
     * Returns the attribute's text, or null when the node has no attribute of that name; getString
     * below swaps that null for "".
     */
    public static String getAttributeValue(Node element, String attributeName) {
        return (hasAttribute(element, attributeName)) ? element.getAttributes().getNamedItem(attributeName).getNodeValue() : null;
    }

    /**
     * DOM returns null from getAttributes for nodes that are not elements, so the node passed here
     * must be an element or a NullPointerException follows.
     */
    protected static boolean hasAttribute(Node node, String attributeName) {
        return node.getAttributes().getNamedItem(attributeName) != null;
    }

    /**
     * Returns "" when the attribute is absent.
     */
    protected static String getString(Node element, String attributeName) {
        return StringUtils.defaultString(getAttributeValue(element, attributeName));
    }

    /**
     * Builds an utterance, using a node and the prompt library.
     *
     * @param node                   the node.
     * @param promptLibrary          the prompt library.
     * @param forcePlay              {@code true} if the utterance should have forced play, {@code false} otherwise.
     * @param locale                 the locale of the utterance.
     * @param commonPromptsSounddeck the sounddeck of the common prompts for that locale.
     * @param visualize              {@code true} if the prompt should be displayed as subtitles
     * @param voice                  {@code true} if the prompt should be played as a sound
     * @return the created utterance
     */
    private Utterance buildUtterance(Node node, PromptLibrary promptLibrary, boolean forcePlay, Locale locale, String commonPromptsSounddeck,
                                     boolean visualize, boolean voice) {
        // Keys are 1-based positions of the Part and OneOf children in document order, and
        // LinkedHashMap keeps that order when iterated.
        Map<Integer, List<PromptPart>> listOfPromptParts = new LinkedHashMap<Integer, List<PromptPart>>();

        // A missing id becomes ""; replay defaults to true when absent and is otherwise true only
        // for the exact lowercase "true".
        String id = node.getAttributes().getNamedItem("id") != null ? node.getAttributes().getNamedItem("id").getNodeValue() : "";
        boolean replay = node.getAttributes().getNamedItem("replay") == null || VALUE_TRUE.equals(node.getAttributes().getNamedItem("replay").getNodeValue());
        // An Utterance-level voice or visualize attribute overrides the value passed down from the
        // Prompt; the comparison is case-sensitive, so "TRUE" gives false.
        voice = node.getAttributes().getNamedItem(ATTRIBUTE_VOICE) == null ? voice :
                VALUE_TRUE.equals(node.getAttributes().getNamedItem(ATTRIBUTE_VOICE).getNodeValue());
        visualize = node.getAttributes().getNamedItem(ATTRIBUTE_VISUALIZE) == null ? visualize :
                VALUE_TRUE.equals(node.getAttributes().getNamedItem(ATTRIBUTE_VISUALIZE).getNodeValue());

        NodeList nodeList = node.getChildNodes();
        // Counts only Part and OneOf children, so whitespace text nodes and other elements take no
        // position; for children text, Part, text, OneOf(Part, Part) the map becomes {1: [part],
        // 2: [part, part]}.
        int i1 = 1;
        for (int i = 0; i < nodeList.getLength(); i++) {
            // A fresh list per child keeps each position's parts apart; it is dropped when the
            // child is neither Part nor OneOf.
            List<PromptPart> listOfPromptPart = new ArrayList<PromptPart>();
            if (("Part".equals(nodeList.item(i).getNodeName()))) {
                String selection = "";            // No selection is used here
                String conditionField = "";    // No condition field is used here
                PromptPart promptPart = buildPromptPart(nodeList.item(i), selection, conditionField);
                listOfPromptPart.add(promptPart);
                listOfPromptParts.put(i1, listOfPromptPart);
                i1++;
            } else if (("OneOf".equals(nodeList.item(i).getNodeName()))) {
                // Every Part inside a OneOf shares that OneOf's selection and field attributes,
                // each "" when absent, so the alternatives at one position are chosen by the same
                // rule.
                String selection = nodeList.item(i).getAttributes().getNamedItem("selection") != null ?
                        nodeList.item(i).getAttributes().getNamedItem("selection").getNodeValue() : "";
                String conditionField = nodeList.item(i).getAttributes().getNamedItem("field") != null ? nodeList.item(i).getAttributes().getNamedItem
                        ("field").getNodeValue() : "";
                NodeList nodesOfOneOfNode = nodeList.item(i).getChildNodes();
                for (int j = 0; j < nodesOfOneOfNode.getLength(); j++) {
                    if ("Part".equals(nodesOfOneOfNode.item(j).getNodeName())) {
                        PromptPart promptPart = buildPromptPart(nodesOfOneOfNode.item(j), selection, conditionField);
                        listOfPromptPart.add(promptPart);
                        // Putting the same list again for each Part leaves the key and list
                        // unchanged; a OneOf with no Part children adds no entry yet still uses up
                        // a position number.
                        listOfPromptParts.put(i1, listOfPromptPart);
                    }
                }
                i1++;
            }
        }
        final Utterance utterance = new Utterance.UtteranceBuilder()
                .id(id)
                .replay(replay)
                .listOfPromptParts(listOfPromptParts)
                .forcePlay(forcePlay)
                .visualize(visualize)
                .voice(voice)
                .build();

        // Prompt combinations are created from the library, the common sounddeck and the locale,
        // and the weights are normalized, before the utterance is handed back.
        utterance.createPromptCombinations(promptLibrary, commonPromptsSounddeck, locale);
        utterance.normalizeWeights();
        return utterance;
    }

    /**
     * Builds a PromptPart from a node.
     *
     * @param node           the node to parse.
     * @param selection      the selection from the parent if any.
     * @param conditionField the field to use as condition to select this part.
     * @return the PromptPart built.
     */
    private PromptPart buildPromptPart(Node node, String selection, String conditionField) {
        // Every attribute is optional: text values default to "", isDefault to false and weight to
        // 0.
        String type = "";
        String conditionValue = "";
        String field = "";
        String realizeType = "";
        boolean isDefault = false;
        int weight = 0;
        if (node.getAttributes().getNamedItem(ATTRIBUTE_VALUE) != null) {
            conditionValue = node.getAttributes().getNamedItem(ATTRIBUTE_VALUE).getNodeValue();
        }
        if (node.getAttributes().getNamedItem(ATTRIBUTE_TYPE) != null) {
            type = node.getAttributes().getNamedItem(ATTRIBUTE_TYPE).getNodeValue();
        }
        if (node.getAttributes().getNamedItem(FIELD) != null) {
            field = node.getAttributes().getNamedItem(FIELD).getNodeValue();
        }
        if (node.getAttributes().getNamedItem(ATTRIBUTE_REALIZE_TYPE) != null) {
            realizeType = node.getAttributes().getNamedItem(ATTRIBUTE_REALIZE_TYPE).getNodeValue();
        }
        if (node.getAttributes().getNamedItem("default") != null) {
            // isDefault is true only for the exact lowercase "true".
            isDefault = VALUE_TRUE.equals(node.getAttributes().getNamedItem("default").getNodeValue());
        }
        if (node.getAttributes().getNamedItem("weight") != null) {
            // A weight that is not a whole number, for example "2.5", logs a warning and falls
            // back to 0 instead of failing the parse.
            try {
                weight = Integer.parseInt(node.getAttributes().getNamedItem("weight").getNodeValue());
            } catch (NumberFormatException e) {
                DialogManager.getInstance().logWarning("Weight part is not a double. Prompt Part will be ignored.");
                weight = 0;
            }
        }

        // The type and selection strings, possibly "", are turned into enum values through their
        // external-value lookups.
        return new PromptPart.PromptPartBuilder()
                .type(PromptPartType.getPromptPartTypeFromExternalValue(type))
                .field(field)
                .realizeType(realizeType)
                .prompt(getElementValue(node))
                .conditionField(conditionField)
                .conditionValue(conditionValue)
                .selection(SelectionType.getSelectionTypeFromExternalValue(selection))
                .weight(weight)
                .isDefault(isDefault)
                .build();
    }

    /**
     * Every Prompt is added to one PromptList stored under a single locale, so the returned map
     * has at most one entry and is empty when the node has no Prompt children.
     */
    protected Map<Locale, PromptList> parsePromptList(Node node, boolean isEmbedded, PromptLibrary promptLibrary, String commonPromptsSounddeck,
                                                      Application application, boolean forBackendAction) throws ApplicationException {
        Map<Locale, PromptList> localeToPromptListMap = new EnumMap<Locale, PromptList>(Locale.class);
        PromptList promptList = new PromptList();
        // The locale starts from the application's dm.locale property; a locale attribute replaces
        // it, and an invalid one aborts with ApplicationException.
        Locale locale = Locale.getLocale(application.getApplicationProperty("dm.locale"));
        if (node.getAttributes().getNamedItem("locale") != null) {
            String localeString = node.getAttributes().getNamedItem("locale").getNodeValue();
            if (!Locale.isValidLocale(localeString)) {
                throw new ApplicationException("Unknown locale '" + localeString + "' at " + PROMPT_LIST);
            }
            locale = Locale.getLocale(localeString);
        }
        // Find Prompt Node elements and parse the prompts.
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node promptNode = nodeList.item(i);
            if (("Prompt".equals(promptNode.getNodeName()))) {
                PromptLevel promptLevel;
                // Without a level attribute, prompts of a backend action default to the
                // initial-wait level and all others to NORMAL.
                if (forBackendAction) {
                    promptLevel = PromptLevel.BACKEND_INITIAL_WAIT;
                } else {
                    promptLevel = PromptLevel.NORMAL;
                }
                // A given level must be recognized, must be one of the two backend wait levels for
                // a backend action, and must be neither of them otherwise; each violation throws
                // ApplicationException.
                if (promptNode.getAttributes().getNamedItem(ATTRIBUTE_LEVEL) != null) {
                    promptLevel = PromptLevel.getValue(promptNode.getAttributes().getNamedItem(ATTRIBUTE_LEVEL).getNodeValue());
                    if (promptLevel == null) {
                        throw new ApplicationException("The prompt level '"
                                + promptNode.getAttributes().getNamedItem(ATTRIBUTE_LEVEL).getNodeValue() + "' is not recognized!");
                    } else if (forBackendAction && promptLevel != PromptLevel.BACKEND_INITIAL_WAIT && promptLevel != PromptLevel.BACKEND_ADDITIONAL_WAIT) {
                        throw new ApplicationException("The prompt level '"
                                + promptNode.getAttributes().getNamedItem(ATTRIBUTE_LEVEL).getNodeValue()
                                + "' is not supported for Backend Action. Supported types are 'initialWait' or 'additionalWait'!");
                    } else if (!forBackendAction && (promptLevel == PromptLevel.BACKEND_INITIAL_WAIT || promptLevel == PromptLevel.BACKEND_ADDITIONAL_WAIT)) {
                        throw new ApplicationException("The prompt level \""
                                + promptNode.getAttributes().getNamedItem(ATTRIBUTE_LEVEL).getNodeValue()
                                + "\" is only supported for Backend Action.");
                    }
                }
                // voice and visualize default to true when absent and are false for any value
                // other than the exact "true".
                final boolean voice = promptNode.getAttributes().getNamedItem(ATTRIBUTE_VOICE) == null || VALUE_TRUE.equals
                        (promptNode.getAttributes().getNamedItem(ATTRIBUTE_VOICE).getNodeValue());
                final boolean visualize = promptNode.getAttributes().getNamedItem(ATTRIBUTE_VISUALIZE) == null || VALUE_TRUE.equals
                        (promptNode.getAttributes().getNamedItem(ATTRIBUTE_VISUALIZE).getNodeValue());
                // Forced play applies when forcePlay is "true" in any case, or when bargeIn is
                // present with any value other than "true"; bargeIn="false" alone gives true,
                // while bargeIn="TRUE" alone gives false.
                final boolean forcePlay = (promptNode.getAttributes().getNamedItem("forcePlay") != null &&
                        "true".equalsIgnoreCase(promptNode.getAttributes().getNamedItem("forcePlay").getNodeValue())) ||
                        (promptNode.getAttributes().getNamedItem("bargeIn") != null &&
                                !"true".equalsIgnoreCase(promptNode.getAttributes().getNamedItem("bargeIn").getNodeValue()));
                NodeList utteranceNodes = promptNode.getChildNodes();
                List<Utterance> utterances = new ArrayList<>();
                // Any Utterance child makes this prompt a list of utterances, and then the Prompt
                // node's own value is not read.
                boolean isUtterance = false;
                for (int j = 0; j < utteranceNodes.getLength(); j++) {
                    if (("Utterance".equals(utteranceNodes.item(j).getNodeName()))) {
                        isUtterance = true;
                        final Utterance utterance = buildUtterance(utteranceNodes.item(j), promptLibrary, forcePlay, locale, commonPromptsSounddeck,
                                visualize, voice);
                        utterances.add(utterance);
                    }
                }
                if (isUtterance) {
                    Prompt utterancePrompt = new Prompt(promptLevel, utterances);
                    promptList.add(utterancePrompt);
                } else {
                    // With no Utterance children, the node's value names a single prompt; embedded
                    // prompts are registered in the library under the locale with the forced-play
                    // flag, while others only get a PromptID made from the name.
                    String promptName = getElementValue(promptNode);
                    PromptID promptID;
                    //Register prompt
                    if (isEmbedded) {
                        promptID = promptLibrary.registerPrompt(locale, promptName, false, commonPromptsSounddeck, forcePlay);
                    } else {
                        promptID = new PromptID(promptName);
                    }
                    // The voice and visualize flags are set on the PromptID in both branches, once
                    // it has been obtained.
                    promptID.setVisualize(visualize);
                    promptID.setVoice(voice);
                    Prompt prompt = new Prompt(promptLevel, promptID);
                    promptList.add(prompt);
                }
                // Putting the same list under the same key each time keeps one entry whose list
                // grows as prompts are added.
                localeToPromptListMap.put(locale, promptList);
            }
        }
        return localeToPromptListMap;
    }

    protected List<LogEntry> parseLogEntries(Node node, FieldsContainer fieldsContainer, TargetList targetList) throws ApplicationException {
        // Each Entry child becomes one LogEntry in document order; other children are skipped, and
        // a node with no Entry gives an empty list.
        List<LogEntry> logEntriesList = new ArrayList<LogEntry>();
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node nodeListItem = nodeList.item(i);
            if (("Entry".equals(nodeListItem.getNodeName()))) {
                LogEntry logEntry = buildLogEntry(nodeListItem, fieldsContainer, targetList);
                logEntriesList.add(logEntry);
            }
        }
        return logEntriesList;
    }

    /**
     * Builds a Log Entry given the respective node.
     *
     * @param node           the node to parse.
     * @param fieldsContainer      the field list.
     * @param targetList     the target list.
     * @return the Log Entry object created.
     */
    private LogEntry buildLogEntry(Node node, FieldsContainer fieldsContainer, TargetList targetList) throws ApplicationException {
        // Stays null when the Entry has no ConditionGroup child; when there are several, each is
        // built and the last one is kept.
        ConditionGroup conditionGroup = null;
        List<EventLogger> logList = new ArrayList<EventLogger>();
        NodeList noList = node.getChildNodes();
        for (int i = 0; i < noList.getLength(); i++) {
            Node noListItem = noList.item(i);
            if ("ConditionGroup".equals(noListItem.getNodeName())) {
                // The group is created with 0 and this parser, then its condition tree is filled
                // from the node against the given fields and targets.
                conditionGroup = new ConditionGroup(0, ConditionGroup.class, this);
                conditionGroup.createConditionsTree(noListItem, 0, conditionGroup.getNode(), fieldsContainer, targetList, null);
            }
             // Each Log child becomes one EventLogger, kept in document order.
             if ("Log".equals(noListItem.getNodeName())) {
                 EventLogger eventLogger = buildLogEvent(noListItem);
                 logList.add(eventLogger);
             }
        }
        return new LogEntry(logList, conditionGroup);
    }

    /**
     * Builds a Log Event given the respective node.
     *
     * @param logEventNode the Log Event node to parse.
     * @return The Log Event object created.
     * @throws ApplicationException If the node is a Log Task without the 'task' attribute.
     */
    private EventLogger buildLogEvent(Node logEventNode) throws ApplicationException {
        // Missing event, exitReason and comment attributes become "", so an empty event attribute
        // counts the same as a missing one.
        String event = logEventNode.getAttributes().getNamedItem("event") != null ? logEventNode.getAttributes().getNamedItem("event")
                .getNodeValue() : "";
        String exitReason = logEventNode.getAttributes().getNamedItem("exitReason") != null ?
                logEventNode.getAttributes().getNamedItem("exitReason").getNodeValue() : "";
        String comment = logEventNode.getAttributes().getNamedItem("comment") != null ?
                logEventNode.getAttributes().getNamedItem("comment").getNodeValue() : "";

        // The kind is chosen in a fixed order: a non-empty event gives a LogEvent, else a
        // non-empty key gives a LogKvps, else a task attribute gives a LogTask; a node with both
        // event and key becomes a LogEvent and its key is ignored.
        if (StringUtils.isNotEmpty(event)) {  // is a Log Action
            return new LogEvent.LogEventBuilder()
                    .event(event)
                    .exitReason(exitReason)
                    .comment(comment)
                    .isActionLog(true)
                    .build();
        } else {
            String key = logEventNode.getAttributes().getNamedItem("key") != null ? logEventNode.getAttributes().getNamedItem("key")
                    .getNodeValue() : "";
            if (StringUtils.isNotEmpty(key)) { // is a Log Kvps
                // A missing value is logged as "".
                String value = logEventNode.getAttributes().getNamedItem(ATTRIBUTE_VALUE) != null ? logEventNode.getAttributes().getNamedItem
                        (ATTRIBUTE_VALUE).getNodeValue() : "";
                return new LogKvps.LogKvpsBuilder()
                        .key(key)
                        .value(value)
                        .build();
           } else if (logEventNode.getAttributes().getNamedItem("task") != null) { //is a Log Task
                LogTaskType task = LogTaskType.getLogTask(logEventNode.getAttributes().getNamedItem("task").getNodeValue());
                String name = logEventNode.getAttributes().getNamedItem(ATTRIBUTE_NAME) != null ? logEventNode.getAttributes().getNamedItem
                        (ATTRIBUTE_NAME).getNodeValue() : "";
                // status defaults to LogStatus.NONE when absent, just as name defaults to "".
                LogStatus status = logEventNode.getAttributes().getNamedItem(ATTRIBUTE_STATUS) != null ?
                        LogStatus.getLogStatus(logEventNode.getAttributes().getNamedItem(ATTRIBUTE_STATUS).getNodeValue()) : LogStatus.NONE;

                return new LogTask.LogTaskBuilder()
                        .task(task)
                        .name(name)
                        .status(status)
                        .exitReason(exitReason)
                        .comment(comment)
                        .isActionLog(true)
                        .build();
            }
            // Reached only when event and key are both empty and there is no task attribute.
            throw new ApplicationException("Missing mandatory attribute 'task' for log task entry.");
        }
    }

    /**
     * Checks whether the element allows a nice response reaction.
     *
     * @param element the element.
     * @return {@code true} if the element is null, has no allowNiceResponseReaction attribute, or that attribute is "true".
     */
    @Contract("null -> true")
    protected boolean allowsNiceResponseReaction(Node element) {
        // The attribute check ignores case, so "TRUE" also allows the reaction; any other value
        // disallows it.
        return element == null || element.getAttributes().getNamedItem("allowNiceResponseReaction") == null ||
                "true".equalsIgnoreCase(element.getAttributes().getNamedItem("allowNiceResponseReaction").getNodeValue());
    }
}
