/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided.
 */
package com.jalsator.nluengine.nlu.input.entry;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The n-best entries of one turn, best first. Starts with an empty list.
 */
@Getter
@Setter
public class NLUInput {

    private List<NLUEntry> nluEntries = new ArrayList<>();
}
