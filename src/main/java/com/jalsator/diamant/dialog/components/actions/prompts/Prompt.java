package com.jalsator.diamant.dialog.components.actions.prompts;

import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.Utterance;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One prompt of a PromptList: a level and either a registered PromptID or a list of Utterances.
 * The list of prompts is the working copy of one step: getPid fills it anew, and the NLG engine
 * replaces its entries with their bound versions.
 */
public class Prompt {

    private final PromptLevel level;
    private final PromptID promptID;
    private final List<Utterance> utterances;
    private List<PromptID> listOfPrompts;

    /**
     * An empty NORMAL prompt: it plays nothing.
     */
    public Prompt() {
        this(PromptLevel.NORMAL, null, new ArrayList<>());
    }

    public Prompt(PromptLevel level, PromptID promptID) {
        this(level, promptID, new ArrayList<>());
    }

    public Prompt(PromptLevel level, List<Utterance> utterances) {
        this(level, null, utterances);
    }

    private Prompt(PromptLevel level, PromptID promptID, List<Utterance> utterances) {
        this.level = level;
        this.promptID = promptID;
        this.utterances = utterances;
        this.listOfPrompts = new ArrayList<>();
        if (promptID != null) {
            listOfPrompts.add(promptID.getCopy());
        }
    }

    /**
     * Resolves the prompt for the dialog's current step and stores the result as the list of
     * prompts. A PromptID prompt gives a copy of it; an utterance prompt gives one PromptID per
     * utterance, picked by the utterance from the dialog state and fields (a play-once utterance
     * already played gives an empty PromptID). Returns the prompts joined into one PromptID; a single
     * prompt is returned as it is.
     */
    public PromptID getPid(Dialog dialog) {
        listOfPrompts = new ArrayList<>();
        if (promptID != null) {
            listOfPrompts.add(promptID.getCopy());
        } else {
            for (Utterance utterance : utterances) {
                listOfPrompts.add(utterance.getPromptID(dialog.getDialogState(), dialog.getFieldList()).getCopy());
            }
        }
        if (listOfPrompts.size() == 1) {
            return listOfPrompts.get(0);
        }
        PromptID pid = new PromptID();
        listOfPrompts.forEach(prompt -> pid.postAdd(prompt, true));
        return pid;
    }

    /**
     * The live list: the NLG engine writes the bound prompts back into it.
     */
    public List<PromptID> getListOfPrompts() {
        return listOfPrompts;
    }

    public PromptLevel getLevel() {
        return level;
    }

    public Prompt getCopy() {
        return new Prompt(level, promptID != null ? promptID.getCopy() : null,
                utterances.stream().map(Utterance::getCopy).collect(Collectors.toList()));
    }

    @Override
    public String toString() {
        return "Prompt[" + level + "]: " + (promptID != null ? promptID : utterances.size() + " utterance(s)");
    }
}
