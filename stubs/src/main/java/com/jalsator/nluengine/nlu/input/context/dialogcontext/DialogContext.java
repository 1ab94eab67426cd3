/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.input.context.dialogcontext;

import com.jalsator.nluengine.nlu.components.modes.Modes;
import com.jalsator.nluengine.workflow.entities.Entity;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * The dialog state of the turn: last system actions, current entities, intent, target and session,
 * whether the input is DTMF and into which slot DTMF digits go, and the n-best settings.
 */
@Builder
public class DialogContext {

    private List<SystemAction> systemActions;
    @Getter
    private boolean isDTMF;
    @Getter
    private String dtmfSlot;
    private boolean sensitiveData;
    @Getter
    private Modes nbest;
    @Getter
    private int maxNBest;
    private Target target;
    private Session session;
    private Map<String, Entity> entities;
    private ContextIntent contextIntent;
}
