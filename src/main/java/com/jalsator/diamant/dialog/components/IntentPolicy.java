package com.jalsator.diamant.dialog.components;

import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.platformfields.DialogAct;
import com.jalsator.diamant.dialog.components.fields.platformfields.IntentField;
import com.jalsator.diamant.dialog.components.targets.Target;
import com.jalsator.diamant.modules.nlu.SemanticResultDM;
import com.jalsator.diamant.modules.nlu.entity.Intent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Per-dialog stack of intents. The head is the intent the dialog works on; intents below it wait
 * until the ones above are fulfilled. While an intent is the current one, the dialog's own
 * IntentField stands at the head (see replaceHead), so its status changes show in the stack.
 */
public class IntentPolicy {

    /**
     * Which intents of the stack a tracker event, precondition or effect looks at; read from the
     * "queue" attribute.
     */
    public enum IntentPosition {
        NONE("none"),
        HEAD("head");

        private final String value;

        IntentPosition(String value) {
            this.value = value;
        }

        /**
         * Case-insensitive; null for an unknown value.
         */
        public static IntentPosition getIntentPositionFromValue(String value) {
            for (IntentPosition position : values()) {
                if (position.value.equalsIgnoreCase(value)) {
                    return position;
                }
            }
            return null;
        }
    }

    private final Deque<IntentField> stackOfIntents = new ArrayDeque<>();
    /**
     * The stack's own entry of the current intent, kept while the dialog's IntentField stands in
     * for it at the head.
     */
    private IntentField headEntry;
    /**
     * The semantic results whose intents were taken last, so the same turn is not stacked twice.
     */
    private SemanticResultDM lastResults;

    /**
     * Stacks the intents of the current semantic results (once per result), drops fulfilled
     * intents from the head and makes the head the dialog's intent.
     */
    public void updateIntent(Dialog dialog, DialogAct dialogAct, Target target, FieldsContainer fieldsContainer) {
        IntentField currentIntent = fieldsContainer.getIntent();
        SemanticResultDM results = dialog.getSemanticResults();
        List<Intent> newIntents = null;
        if (results != null && results != lastResults) {
            lastResults = results;
            newIntents = results.getIntents();
        }
        updateStack(currentIntent, newIntents, dialogAct);
        dialog.getLogger().log("IntentPolicy:> Target " + (target != null ? target.getName() : "none") + ", intents in the stack: " + printStack());
        currentIntent.update(dialog, this);
    }

    /**
     * A new intent goes on top of a settled current intent, which waits below it. A changed intent
     * (the current one is rejected by the user or not settled: undefined, ambiguous, optioned...)
     * replaces the head. The current intent named again stays the current one; the other intents
     * of the same turn wait right below it. Fulfilled intents leave the head first.
     */
    void updateStack(IntentField currentIntent, List<Intent> newIntents, DialogAct dialogAct) {
        List<String> names = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(newIntents)) {
            newIntents.stream()
                    .map(Intent::getIntentName)
                    .filter(StringUtils::isNotEmpty)
                    .filter(name -> !names.contains(name))
                    .forEach(names::add);
        }

        if (!names.isEmpty() && names.get(0).equals(currentIntent.getIntentEntityName())) {
            currentIntent.setNewIntentSameAsOld(true);
            stackOfIntents.removeIf(entry -> entry == currentIntent || names.get(0).equals(entry.getIntentEntityName()));
            for (int i = names.size() - 1; i > 0; i--) {
                pushIntent(currentIntent, newIntents, names.get(i));
            }
            stackOfIntents.push(currentIntent);
            return;
        }

        while (!stackOfIntents.isEmpty() && stackOfIntents.peek().getStatus() == FieldStatus.FULFILLED) {
            if (stackOfIntents.pop() == currentIntent) {
                headEntry = null;
            }
        }
        if (names.isEmpty()) {
            return;
        }

        IntentField head = stackOfIntents.peek();
        if (head != null && isChangedIntent(head, dialogAct)) {
            if (stackOfIntents.pop() == currentIntent) {
                headEntry = null;
            }
        } else if (head == currentIntent) {
            // The current intent waits below the new one: its own entry takes its place, with the
            // status it has now.
            stackOfIntents.pop();
            IntentField entry = headEntry;
            if (entry == null) {
                Intent intent = new Intent();
                intent.setIntentName(currentIntent.getIntentEntityName());
                entry = newEntry(currentIntent, intent);
            }
            entry.setStatus(currentIntent.getStatus());
            stackOfIntents.push(entry);
            headEntry = null;
        }
        for (int i = names.size() - 1; i >= 0; i--) {
            pushIntent(currentIntent, newIntents, names.get(i));
        }
    }

    private boolean isChangedIntent(IntentField head, DialogAct dialogAct) {
        return (dialogAct != null && dialogAct.isIntentRejected())
                || head.isNotAnswered() || head.isAmbiguous() || head.isOptioned();
    }

    /**
     * Pushes a new entry for the named intent; an entry of the same intent further down moves up.
     */
    private void pushIntent(IntentField currentIntent, List<Intent> newIntents, String name) {
        stackOfIntents.removeIf(entry -> entry != currentIntent && name.equals(entry.getIntentEntityName()));
        Intent intent = newIntents.stream().filter(i -> name.equals(i.getIntentName())).findFirst().orElse(null);
        stackOfIntents.push(newEntry(currentIntent, intent));
    }

    private IntentField newEntry(IntentField currentIntent, Intent intent) {
        IntentField entry = new IntentField(currentIntent.getApp(), null, currentIntent.getRealizerName());
        entry.setIntentEntity(intent);
        entry.updateInstanceValue(intent.getIntentName());
        return entry;
    }

    /**
     * Puts the dialog's IntentField at the head in place of the stack's entry of the same intent.
     */
    public void replaceHead(IntentField intentField) {
        IntentField head = stackOfIntents.poll();
        if (head != null && head != intentField) {
            headEntry = head;
        }
        stackOfIntents.push(intentField);
    }

    private String printStack() {
        StringBuilder sb = new StringBuilder();
        for (IntentField entry : stackOfIntents) {
            sb.append("[").append(entry.getIntentEntityName()).append(" ").append(entry.getStatus()).append("]");
        }
        return sb.toString();
    }

    public Deque<IntentField> getStackOfIntents() {
        return stackOfIntents;
    }
}
