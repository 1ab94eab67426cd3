package com.jalsator.diamant.dialog.components.reactions;

import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.platformfields.PolarityField;
import com.jalsator.diamant.dialog.components.fields.platformfields.SpeechActField;
import com.jalsator.diamant.dialog.components.reactions.data.ConditionalReactionPrompt;
import com.jalsator.diamant.dialog.dialogstate.DialogState;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Extends {@link Reaction} for prompts with conditions employed. The condition is going to be tested against
 * certain Fields.
 */
public class ConditionalReactions extends Reaction {
    private List<ConditionalReactionPrompt> conditionalPrompts;
    /**
     * Number of getPromptID calls so far. It is carried into copies, so a copy continues the count
     * rather than restarting.
     */
    private int callCount;

    public ConditionalReactions(String name, DialogEvent event,
                                List<ConditionalReactionPrompt> conditionalPrompts, int callCount) {
        // Prompts are passed as null, so this class must override both getPromptID and copy, which
        // dereference them in Reaction.
        super(name, null, event);
        this.conditionalPrompts = conditionalPrompts;
        this.callCount = callCount;

    }

    /**
     * This method returns the ID of a prompt chosen at random among those that are valid given their
     * conditions and the values of certain fields of the dialog.
     *
     * @return The selected prompt ID, or an empty one if no prompt is valid.
     */
    @Override
    public PromptID getPromptID(DialogState dialogState, Locale language, Dialog dialog) {

        FieldsContainer fieldsContainer = dialog.getFieldList();
        PolarityField polarityField = fieldsContainer.getPolarityField();
        SpeechActField speechActField = fieldsContainer.getSpeechActField();


        List<ConditionalReactionPrompt> selectablePrompts = new ArrayList<>();
        PromptID selectedPromptID = new PromptID();

        // The reset runs before the prompts are evaluated. An empty prompt list counts as all
        // selected.
        if (hasAllBeenSelected(polarityField, speechActField)) {
            clearSelections();
        }

        // Incremented before the loop, so the first call sees 1 and excludes empty-ID prompts.
        callCount = callCount + 1;

        for (ConditionalReactionPrompt conditionalPrompt : conditionalPrompts) {
            ConditionalReactionPrompt copy = conditionalPrompt.getCopy();
            boolean polarityResult = copy.isTrueWithPolarity(polarityField);
            boolean speechActResult = copy.isTrueWithSpeechAct(speechActField);
            // A prompt is a candidate only if both its polarity and speech-act conditions hold.
            boolean combinedResult = polarityResult && speechActResult;

            if (combinedResult) {
                // a prompt with an empty ID is only selectable after the first call
                if (copy.getPromptID().getString().isEmpty()) {
                    if (callCount > 1){
                        selectablePrompts.add(conditionalPrompt);
                    }
                } else {
                    selectablePrompts.add(conditionalPrompt);
                }
            }
        }

        int size = selectablePrompts.size();
        // With no candidates, the empty PromptID created above is returned.
        if (size >= 1) {
            Random ran = new Random();
            // A uniform pick among the candidates, using a fresh Random on each call.
            int index = ran.nextInt(size);
            ConditionalReactionPrompt selectedConditionalReactionPrompt = selectablePrompts.get(index);
            selectedPromptID = selectedConditionalReactionPrompt.getPromptID();
            selectedConditionalReactionPrompt.setHasBeenSelected(true);
        }
        return selectedPromptID;
    }

    private void clearSelections() {
        for (ConditionalReactionPrompt prompt : conditionalPrompts) {
            prompt.setHasBeenSelected(false);
        }
    }

    private boolean hasAllBeenSelected(PolarityField polarityField, SpeechActField speechActField) {
        // Starts true, so an empty list reports all selected. Only the prompts whose conditions
        // hold now count, so a used-up subset starts over.
        boolean isSelected = true;
        for (ConditionalReactionPrompt conditionalPrompt : conditionalPrompts) {
            ConditionalReactionPrompt copy = conditionalPrompt.getCopy();
            if (!copy.hasBeenSelected() && copy.isTrueWithPolarity(polarityField) && copy.isTrueWithSpeechAct(speechActField)) {
                isSelected = false;
                break;
            }
        }
        return isSelected;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    protected Reaction copy() {
        // Each prompt is copied so the new reaction does not share prompt objects with this one.
        List<ConditionalReactionPrompt> conditionalReactionPromptCopies = new ArrayList<>();
        for (ConditionalReactionPrompt conditionalReactionPrompt : conditionalPrompts) {
            conditionalReactionPromptCopies.add(conditionalReactionPrompt.getCopy());
        }

        return new ConditionalReactions(name, event, conditionalReactionPromptCopies, callCount);
    }
}
