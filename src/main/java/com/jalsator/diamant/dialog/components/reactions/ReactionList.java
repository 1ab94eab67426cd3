package com.jalsator.diamant.dialog.components.reactions;

import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.prompts.Prompt;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.dialogstate.DialogState;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.utils.GenericList;

import java.util.EnumMap;
import java.util.Map;

/** 
 * This class implements a list of Reaction objects. There are three different types of
 * Reactions: Those that map a prompt to a certain event, those that map prompts to the given counters
 * and {@link ConditionalReactions} that select a prompt based on certain conditions.
 */
public class ReactionList extends GenericList<Reaction> { 

    /**
     * This method returns the prompt id to be executed upon the occurrence of a reaction event.
     * @param event The given {@link DialogEvent}.
     * @param dialogState A given {@link DialogState}.
     * @param language The locale as {@link Locale}.
     * @param dialog The {@link Dialog}.
     * @return The {@link PromptID} of the prompt to be realized. 
     */
    public PromptID getReactionPID(DialogEvent event, DialogState dialogState, Locale language, Dialog dialog) {
        // Returned unchanged as an empty PromptID when no reaction handles the event.
        PromptID promptID = new PromptID();

        // Only the first reaction in list order with a matching event is used; later ones are
        // ignored.
        for (Reaction reaction : list() ) {
            if (reaction.getEventType() == event) {
                promptID = reaction.getPromptID(dialogState, language, dialog);
                break;
            }
        }

        return promptID;
    }

    /**
     * Returns a reaction based on the given event. If the event does not exist, return an empty reaction.
     * @param event The {@link DialogEvent} based on which the {@link Reaction} matches.
     * @return The instance of {@link Reaction} matching the event or an empty one.
     */
    public Reaction getReaction(DialogEvent event) {
        // The first reaction in list order with the matching event wins.
        for (Reaction reaction : list() ) {
            if (reaction.getEventType() == event) {
                return reaction;
            }
        }
        // The fallback has a null event and an empty locale map, so its getPromptID returns an
        // empty PromptID.
        return new Reaction("none", new EnumMap<>(Locale.class), null);
    }

    /**
     * Returns a reaction based on the given event and name. If none matches, returns a reaction
     * with a single empty prompt for the given locale.
     * @param event an action event
     * @param parentName name of the reaction
     * @param defaultLocale locale
     * @return reaction
     */
    public Reaction getReaction(DialogEvent event, String parentName, Locale defaultLocale) {
        for (Reaction reaction : list() ) {
            // Both event and name must match. The first such reaction in list order is returned.
            if (reaction.getEventType() == event && reaction.getName().equals(parentName)) {
                return reaction;
            }
        }
        // The fallback holds one default Prompt under defaultLocale only, so other locales still
        // yield an empty PromptID. Its event is null.
        Map<Locale, PromptList> prompts = new EnumMap<>(Locale.class);
        PromptList list = new PromptList();
        list.add(new Prompt());
        prompts.put(defaultLocale, list);
        return new Reaction("none", prompts, null);
    }

    @Override
    public ReactionList getCopy() {
        ReactionList copy = new ReactionList();

        for (Reaction reaction : list() ) {
            // Uses each reaction's own copy, so subclasses keep their type and selection state.
            copy.add(reaction.copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder reactions = new StringBuilder();
        reactions.append("ReactionList:");
        if (size() == 0) {
            reactions.append(" Empty.");
        } else {
            items.forEach(reaction -> reactions.append("\n --> ").append(reaction.toString()));
        }

        return reactions.toString();
    }

    /**
     * This method is for setting a logger instance for all {@link Reaction} instances.
     * @param infoLogger Logger instance
     */
    public void setInfoLogger(DialogLogger infoLogger) {
        // Replaces the logger on every reaction currently in the list; reactions added later are
        // not covered.
        for (Reaction reaction : list() ) {
            reaction.setLogger(infoLogger);
        }
    }
}
