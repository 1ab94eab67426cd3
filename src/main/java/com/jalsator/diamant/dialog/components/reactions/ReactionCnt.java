package com.jalsator.diamant.dialog.components.reactions;

import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.dialogstate.DialogState;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;

/**
 * This extension of the Reaction class, maps the number of error counts (based to the type of the error) to the
 * prompt that the platform should render.
 */
public class ReactionCnt extends Reaction {
    private ReactionCountType countType;
    private PromptID[] promptIds;
    private int[] counts;


    public ReactionCnt(String name, int[] counts, PromptID[] promptIds, DialogEvent event, ReactionCountType countType) {
        // No locale map is used; prompts come from promptIds indexed in parallel with counts.
        super(name, null, event);
        this.promptIds = promptIds;
        this.counts = counts;
        this.countType = countType;
    }

    protected ReactionCnt duplicate() {
        // promptIds is cloned as an array, but counts is shared with the copy.
        return new ReactionCnt(name, counts, promptIds.clone(), event, countType);
    }

    /**
     * This method decides which promptID should be selected, based on the {@link ReactionCountType}.
     *
     * @param dialogState The current dialog state
     * @return The {@link PromptID} of the prompt to be realized.
     */
    @Override
    public PromptID getPromptID(DialogState dialogState, Locale language, Dialog dialog) {
        int count;
        switch (countType) {
            case NO_MATCHES:
                // NO_MATCHES and NO_MATCHES_ONLY read the same counter here.
                count = dialogState.getContinuousNoMatches();
                break;
            case NO_MATCHES_ONLY:
                count = dialogState.getContinuousNoMatches();
                break;
            case NO_INPUTS:
                // The field value must parse as an int, or NumberFormatException is thrown.
                count = Integer.parseInt(dialog.getFieldList().getContinuousNoInputsField()
                        .getFieldInstanceValue());
                break;
            case ALL_ERRORS:
            default:
                count = dialogState.getContinuousErrors();
        }

        int prompt = 0;
        // Picks the highest index whose threshold is at most count, defaulting to 0. With counts
        // {0, 1, 3} and count 2, index 1 is chosen. promptIds must be non-empty and at least as
        // long as counts.
        for (int i = counts.length - 1; i >= 0; i--) {
            if (counts[i] <= count) {
                prompt = i;
                break;
            }
        }

        return promptIds[prompt];
    }

    @Override
    public String toString() {
        StringBuilder promptMapper = new StringBuilder();

        promptMapper.append("ReactionCnt:").append(name).append(" catches event: ").append(event).append(" countType: ").append(countType);
        for (int i = 0; i < counts.length; i++) {
            promptMapper.append("\n").append("--> ").append(counts[i]).append(": ").append(promptIds[i].toString());
        }

        return promptMapper.toString();
    }

    @Override
    protected Reaction copy() {
        return this.duplicate();
    }
}
