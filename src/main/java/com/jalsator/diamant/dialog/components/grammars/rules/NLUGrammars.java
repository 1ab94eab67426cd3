package com.jalsator.diamant.dialog.components.grammars.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The NLU grammars of one locale: rules by action, by target scope and field, and by field (slot),
 * a default rule, the rules that are DTMF grammars, and the lengths of built-in DTMF rules.
 */
public class NLUGrammars extends ScopedRules<NLUGrammar> {

    private final List<NLUGrammar> dtmfModeRules = new ArrayList<>();
    /**
     * By ASR rule.
     */
    private final Map<String, DtmfLength> dtmfLengths = new HashMap<>();
    private NLUGrammar defaultRule;

    public NLUGrammars() {
    }

    public void setDefaultRule(NLUGrammar defaultRule) {
        this.defaultRule = defaultRule;
    }

    /**
     * Marks the rule as a DTMF grammar.
     */
    public void setDTMFmode(NLUGrammar rule) {
        dtmfModeRules.add(rule);
    }

    public void setDTMFlength(String asrRule, String field, int exact, int low, int high) {
        dtmfLengths.put(asrRule, new DtmfLength(field, exact, low, high));
    }

    /**
     * The rules of an action: those of the action name first, else those of the target scope for
     * the action's fields, else those of the fields, else the default rule (if any).
     */
    @Override
    public List<NLUGrammar> findRules(String actionName, String targetScope, List<String> fields) {
        List<NLUGrammar> rules = super.findRules(actionName, targetScope, fields);
        if (rules.isEmpty() && defaultRule != null) {
            rules.add(defaultRule);
        }
        return rules;
    }

    public boolean isDTMFmode(NLUGrammar rule) {
        return dtmfModeRules.contains(rule);
    }

    /**
     * The built-in DTMF length of an ASR rule, or null.
     */
    public DtmfLength getDTMFlength(String asrRule) {
        return dtmfLengths.get(asrRule);
    }
}
