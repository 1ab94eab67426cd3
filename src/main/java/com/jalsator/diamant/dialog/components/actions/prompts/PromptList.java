package com.jalsator.diamant.dialog.components.actions.prompts;

import com.jalsator.diamant.utils.GenericList;

/**
 * The prompts of one action or reaction for one locale, in config order.
 */
public class PromptList extends GenericList<Prompt> {

    public PromptList() {
        super();
    }

    /**
     * Returns the first prompt of the given level. Without one, the level's fallback is tried
     * (UNRECOVERED, then ERROR, then NORMAL; the additional wait, then the initial wait), then the
     * first prompt of the list whatever its level. An empty list gives an empty Prompt, never null.
     */
    public Prompt getPrompt(PromptLevel level) {
        for (PromptLevel current = level; current != null; current = current.getFallback()) {
            for (Prompt prompt : list()) {
                if (prompt.getLevel() == current) {
                    return prompt;
                }
            }
        }
        return isEmpty() ? new Prompt() : get(0);
    }

    /**
     * Each prompt is copied, so the copy's prompts can be resolved and bound apart from these.
     */
    @Override
    public PromptList getCopy() {
        PromptList promptList = new PromptList();
        for (Prompt prompt : list()) {
            promptList.add(prompt.getCopy());
        }
        return promptList;
    }

    @Override
    public String toString() {
        return "PromptList: " + items;
    }
}
