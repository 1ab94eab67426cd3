/*
 * Builds a ReactionList from the children of one XML element. Each element child must be a
 * Reaction, ReactionWithCount or ConditionalReaction tag, and any other tag aborts parsing with
 * ApplicationException. Every kind reads the name and event attributes, turns event into a
 * DialogEvent, and registers its prompt texts in the shared PromptLibrary under the speech act
 * formed from SPEECHACT_PREFIX and the reaction name. Reaction gathers prompt lists per locale,
 * ReactionWithCount pairs counts with prompt IDs, and ConditionalReaction attaches optional
 * polarity and speech act values to each prompt. Reactions accumulate across calls and are read
 * with getReactionList.
 */
package com.jalsator.diamant.parsers.appconfig.reactions;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.components.reactions.ConditionalReactions;
import com.jalsator.diamant.dialog.components.reactions.Reaction;
import com.jalsator.diamant.dialog.components.reactions.ReactionCnt;
import com.jalsator.diamant.dialog.components.reactions.ReactionCountType;
import com.jalsator.diamant.dialog.components.reactions.ReactionList;
import com.jalsator.diamant.dialog.components.reactions.data.ConditionalReactionPrompt;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.GenericParser;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("JavadocReference")
public class ReactionsParser extends GenericParser {

    private ReactionList reactionList;
    private PromptLibrary promptLibrary;
    /**
     * Prepended to the reaction name to form the speech act for registered prompts, so a reaction
     * named greet uses "Reaction:greet".
     */
    private static final String SPEECHACT_PREFIX = "Reaction:";

    public ReactionsParser(Application app, PromptLibrary pl) {
        super(app);
        this.reactionList = new ReactionList();
        this.promptLibrary = pl;
    } // ReactionsParser

    @Override
    public void parseElement(Node node) throws ApplicationException {
        DialogManager.getInstance().log("AppConfigParser:> Parsing Reactions...");
        if (reactionList == null)
            reactionList = new ReactionList();
        
        NodeList children = node.getChildNodes();
        // getChildNodes also counts text nodes, so an element that holds only whitespace passes
        // this check and adds no reactions; only a completely empty element is rejected.
        if (children.getLength() == 0)
            throw new ApplicationException("No reaction node found in the ReactionList node");
        for (int i = 0; i < children.getLength(); i++) {
            if (isElementNode(children.item(i)))
                parseReactionNode(children.item(i));
        }
    } // parseElement
    /**
     * The method is called when an element is to be parsed,
     * and creates the corresponding objects.
     * @param child  the current node being parsed
     * @throws com.jalsator.diamant.application.exception.ApplicationException
     */
    private void parseReactionNode(Node child) throws ApplicationException {
        String ntype = child.getNodeName();

        // The tag name is also passed on, so error messages can name the kind of node that failed.
        if ("Reaction".equals(ntype))
            parseReaction(child, ntype);
        else if ("ReactionWithCount".equals(ntype))
            parseReactionWithCount(child, ntype);
        else if ("ConditionalReaction".equals(ntype))
            parseConditionalReaction(child, ntype);
        else
            throw new ApplicationException("Unsupported reaction type '" + ntype + "'.");

    } // parseReactionNode

    private void parseReaction(Node current, String nodestr) throws ApplicationException {

        if (current == null) {
            return;
        }

        String rName = current.getAttributes().getNamedItem("name").getNodeValue();

        String eventStr = current.getAttributes().getNamedItem("event").getNodeValue();

        // EnumMap keys follow the Locale enum order, and putAll lets a later PromptList replace
        // the entry an earlier one made for the same locale.
        Map<Locale, PromptList> promptMap = new EnumMap<>(Locale.class);
        DialogEvent event;
        try {
            // valueOf needs the exact constant name, so case differences fail; its
            // IllegalArgumentException is rethrown as ApplicationException naming the bad value.
            event = DialogEvent.valueOf(eventStr);
        } catch (IllegalArgumentException e) {
            throw new ApplicationException("The reaction node \"" + nodestr + "\" "
                    + "of the configuration file, uses an undefined DialogEvent: " + eventStr);
        }

        NodeList children = current.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (isElementNode(children.item(i))) {
                String tagName = children.item(i).getNodeName();
                // Child elements other than PromptList are ignored.
                if ("PromptList".equals(tagName)) {
                    promptMap.putAll(parsePromptList(children.item(i), true, promptLibrary, SPEECHACT_PREFIX + rName, application, false));
                }
            } // if
        } // for

        reactionList.add(new Reaction(rName, promptMap, event));
    } // parseReaction

    private void parseReactionWithCount(Node current, String nodestr) throws ApplicationException {
        if (current == null) {
            return;
        }

        String rName = current.getAttributes().getNamedItem("name").getNodeValue();
        String eventStr = current.getAttributes().getNamedItem("event").getNodeValue();
        DialogEvent event;
        try {
            event = DialogEvent.valueOf(eventStr);
        } catch (IllegalArgumentException e) {
            throw new ApplicationException("The reaction node \"" + nodestr + "\" "
                    + "of the configuration file, uses an undefined DialogEvent: "
                    + eventStr);
        }

        ReactionCountType cntType;
        try {
            // cntType must match a ReactionCountType constant name exactly; a missing cntType
            // attribute throws NullPointerException before this check is reached.
            cntType = ReactionCountType.valueOf(current.getAttributes().getNamedItem("cntType").getNodeValue());
        } catch (IllegalArgumentException e) {
            throw new ApplicationException("The ReactionWithCount node \"" + nodestr + "\" "
                    + "of the configuration file, uses an undefined cntType: "
                    + current.getAttributes().getNamedItem("cntType").getNodeValue());
        }

        List<Integer> pcnt = new ArrayList<>();
        List<PromptID> ppid = new ArrayList<>();

        NodeList children = current.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (isElementNode(children.item(i))) {
                if ("count".equals(children.item(i).getNodeName())) {
                    // A value of n that is not an integer throws NumberFormatException, which is
                    // not turned into an ApplicationException.
                    int cnt = Integer.parseInt(children.item(i).getAttributes().getNamedItem("n").getNodeValue());
                    pcnt.add(cnt);
                    // The prompt ID is added next to its count, so index i of both lists belongs
                    // to the same count element.
                    PromptID pid = parseNRegisterPID(children.item(i), application, promptLibrary, SPEECHACT_PREFIX + rName);
                    ppid.add(pid);
                }
            } //if
        } // for

        // Copies the two parallel lists into arrays in document order, with no sorting or
        // duplicate check; count children n=1 then n=3 give pcntArr {1, 3}, with ppidArr[0]
        // belonging to n=1.
        int[] pcntArr = new int[pcnt.size()];
        PromptID[] ppidArr = new PromptID[pcnt.size()];
        for (int i = 0; i < pcnt.size(); i++) {
            pcntArr[i] = pcnt.get(i);
            ppidArr[i] = ppid.get(i);
        }

        reactionList.add(new ReactionCnt(rName, pcntArr, ppidArr, event, cntType));
    } // parseReactionWithCount

    private void parseConditionalReaction(Node current, String nodestr) throws ApplicationException {
        if (current == null) {
            return;
        }

        String reactionName = current.getAttributes().getNamedItem("name").getNodeValue();
        String eventStr = current.getAttributes().getNamedItem("event").getNodeValue();

        DialogEvent event;
        try {
            event = DialogEvent.valueOf(eventStr);
        } catch (IllegalArgumentException e) {
            throw new ApplicationException("The reaction node \"" + nodestr + "\" "
                    + "of the configuration file, uses an undefined DialogEvent: "
                    + eventStr);
        }

        NodeList children = current.getChildNodes();

        List<ConditionalReactionPrompt> promptList = new ArrayList<>();

        for (int i = 0; i < children.getLength(); i++) {
            // Reset on each child, so a prompt without polarity or speechAct attributes gets null
            // instead of the previous prompt's value.
            String polarityStr = null;
            String speechActStr = null;
            if (isElementNode(children.item(i))) {
                String tagName = children.item(i).getNodeName();
                if ("prompt".equals(tagName)) {
                    String polarity = "polarity";
                    if (children.item(i).getAttributes().getNamedItem(polarity) != null)
                        polarityStr = children.item(i).getAttributes().getNamedItem(polarity).getNodeValue();

                    String speechAct = "speechAct";
                    if (children.item(i).getAttributes().getNamedItem(speechAct) != null)
                        speechActStr = children.item(i).getAttributes().getNamedItem(speechAct).getNodeValue();


                    // Uses the application's dm.locale property unless the prompt has its own
                    // locale attribute, which must pass isValidLocale or parsing stops.
                    Locale promptLocale = Locale.getLocale(application.getApplicationProperty("dm.locale"));
                    if (children.item(i).getAttributes().getNamedItem("locale") != null) {
                        String locID = children.item(i).getAttributes().getNamedItem("locale").getNodeValue();
                        if (!Locale.isValidLocale(locID))
                            throw new ApplicationException("Unknown locale '" + locID + "' at promptElement");
                        promptLocale = Locale.getLocale(locID);
                    }

                    String promptText = getElementValue(children.item(i));
                    PromptID pid = null;
                    // When the element has no text value, nothing is registered and a PromptID
                    // from the no-argument constructor is used, so the prompt still keeps its
                    // polarity and speech act.
                    if (promptText != null) {
                        pid = promptLibrary.registerPrompt(promptLocale, promptText, false, SPEECHACT_PREFIX + reactionName, false);
                    } else {
                        pid = new PromptID();
                    }
                    promptList.add(new ConditionalReactionPrompt(pid, polarityStr, speechActStr));
                }
            } // if
        } // for
        
        reactionList.add(new ConditionalReactions(reactionName, event, promptList, 0));
    } // parseConditionalReaction

    /**
     * Returns the internal ReactionList, so reactions added by later parseElement calls show up in
     * it.
     */
    public ReactionList getReactionList() {
        return reactionList;
    } // getReactionList
} // ReactionsParser
