/*
 * Checks how IntentPolicy keeps a stack of intent fields, head first, as recognized intents arrive
 * through updateStack. After a recognition the tests call takeHead, which gives the single current
 * field the head's intent and puts it back as the head with replaceHead. The current field's
 * status then decides whether the next intent stacks above it or replaces it.
 */
package com.jalsator.diamant.dialog.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.platformfields.IntentField;
import com.jalsator.diamant.modules.nlu.entity.Intent;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class IntentPolicyTest {

    /**
     * A one-element list carrying only the intent name, the form updateStack takes.
     */
    private static List<Intent> intents(String name) {
        Intent intent = new Intent();
        intent.setIntentName(name);
        return Collections.singletonList(intent);
    }

    /**
     * Names from head to tail, the order in which the deque streams.
     */
    private static List<String> stack(IntentPolicy policy) {
        return policy.getStackOfIntents().stream().map(IntentField::getIntentEntityName).collect(Collectors.toList());
    }

    /**
     * What IntentField.update does with the head of the stack.
     */
    private static void takeHead(IntentField current, IntentPolicy policy) {
        IntentField head = policy.getStackOfIntents().peek();
        current.setIntentEntity(intents(head.getIntentEntityName()).get(0));
        current.updateInstanceValue(head.getIntentEntityName());
        policy.replaceHead(current);
    }

    @Test
    void newIntentWaitsAboveTheCurrentOneWhichResumesWhenItIsFulfilled() {
        IntentPolicy policy = new IntentPolicy();
        IntentField current = new IntentField(null, null, "");
        policy.updateStack(current, intents("payBill"), null);
        takeHead(current, policy);
        assertSame(current, policy.getStackOfIntents().peek());

        // The new intent is pushed above payBill rather than replacing it, and payBill waits below
        // as DEFINED.
        policy.updateStack(current, intents("checkBalance"), null);
        assertEquals(List.of("checkBalance", "payBill"), stack(policy));
        assertEquals(FieldStatus.DEFINED, policy.getStackOfIntents().getLast().getStatus());
        takeHead(current, policy);

        // Once the head is FULFILLED, an update with no intents pops it and payBill becomes the
        // head again.
        current.changeStatus(FieldStatus.FULFILLED);
        policy.updateStack(current, null, null);
        assertEquals(List.of("payBill"), stack(policy));
    }

    @Test
    void changedIntentReplacesAnUnsettledHead() {
        IntentPolicy policy = new IntentPolicy();
        IntentField current = new IntentField(null, null, "");
        policy.updateStack(current, intents("payBill"), null);
        takeHead(current, policy);
        current.changeStatus(FieldStatus.AMBIGUOUS);

        // With the head AMBIGUOUS, the new intent replaces it, leaving one entry.
        policy.updateStack(current, intents("checkBalance"), null);
        assertEquals(List.of("checkBalance"), stack(policy));

        // the current intent named again stays the head
        takeHead(current, policy);
        policy.updateStack(current, intents("checkBalance"), null);
        assertSame(current, policy.getStackOfIntents().peek());
        assertEquals(1, policy.getStackOfIntents().size());
    }
}
