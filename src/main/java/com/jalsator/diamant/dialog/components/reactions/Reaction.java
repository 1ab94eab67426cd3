package com.jalsator.diamant.dialog.components.reactions;

import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptLevel;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.dialogstate.DialogState;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.loggers.DialogLogger;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of a Reaction, which maps each locale to the list of prompts to render
 * when its event occurs.
 */
public class Reaction {
    protected String name;
    protected DialogEvent event;
    protected Map<Locale, PromptList> prompts;
    protected DialogLogger logger;


    /**
     * The prompts map may be null, as subclasses pass it; getPromptID and copy then need
     * overriding.
     */
    public Reaction(String name, Map<Locale, PromptList> prompts, DialogEvent event) {
        this.name = name;
        this.prompts = prompts;
        this.event = event;
    }

    /**
     * Gets the type of {@link DialogEvent} via which this Reaction is triggered.
     *
     * @return {@link DialogEvent} of this Reaction.
     */
    public DialogEvent getEventType(){
        return event;
    }

    /**
     * Returns the id of the prompt for the prompt to render
     *
     * @param dialogState The dialog state to select the correct prompt. Here it is ignored.
     * @param language    The locale to select the correct prompt.
     * @param dialog      The dialog object, for accessing several methods.
     * @return The {@link PromptID} of the prompt to be realized.
     */
    public PromptID getPromptID(DialogState dialogState, Locale language, Dialog dialog) {
        // A locale with no prompt list yields an empty PromptID, not an error.
        PromptList promptListForLocale = prompts.get(language);
        PromptID prompt = new PromptID();
        if (promptListForLocale != null) {
            // Always uses the NORMAL level of the locale's list.
            prompt = promptListForLocale.getPrompt(PromptLevel.NORMAL).getPid(dialog);
        }
        return prompt;
    }

    /**
     * This method provides a copy of this Reaction with copies of its prompt lists.
     *
     * @return An instance of Reaction.
     */
    protected Reaction copy() {
        // EnumMap keyed by Locale. The lists are copied, but name and event are shared.
        Map<Locale, PromptList> promptListCopy = new EnumMap<>(Locale.class);
        Set<Map.Entry<Locale, PromptList>> entries = prompts.entrySet();
        for (Map.Entry<Locale, PromptList> entry : entries) {
            promptListCopy.put(entry.getKey(), entry.getValue().getCopy());
        }
        return new Reaction(name, promptListCopy, event);
    }

    /**
     * This method sets the logger instance that is responsible for logging the information concerning
     * the Reaction events.
     *
     * @param infoLogger The DialogLogger instance.
     */
    public void setLogger(DialogLogger infoLogger) {
        this.logger = infoLogger;
    }

    @Override
    public String toString() {
        return "Reaction:" + name + " catches event: " + event;
    }

    public String getName() {
        return name;
    }

    public Map<Locale, PromptList> getPrompts() {
        return this.prompts;
    }

}
