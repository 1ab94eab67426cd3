package com.jalsator.diamant.dialog.components.grammars.rules;

import java.util.HashMap;
import java.util.Map;

/**
 * The DTMF grammar rules: rule names by action, by target scope and field, and by field (slot),
 * with the lengths of built-in DTMF rules and the rules composed for deepASR.
 */
public class DtmfGrammars extends ScopedRules<String> {

    /**
     * By "dmt#" + rule name.
     */
    private final Map<String, DtmfLength> dtmfLengths = new HashMap<>();
    /**
     * The composed deepASR rule ("omDTMF_L:...") by rule name.
     */
    private final Map<String, String> deepAsrDtmfRules = new HashMap<>();

    public DtmfGrammars() {
    }

    public void setDTMFlength(String dmtRuleName, String field, int exact, int low, int high) {
        dtmfLengths.put(dmtRuleName, new DtmfLength(field, exact, low, high));
    }

    /**
     * @param field the field the rule fills; the composed rule carries all the rest
     */
    public void setDeepAsrDtmfRule(String ruleName, String field, String dtmfRule) {
        deepAsrDtmfRules.put(ruleName, dtmfRule);
    }

    /**
     * The built-in DTMF length of a rule, or null.
     */
    public DtmfLength getDTMFlength(String ruleName) {
        return dtmfLengths.get("dmt#" + ruleName);
    }

    /**
     * The composed deepASR rule of a rule, or null.
     */
    public String getDeepAsrDtmfRule(String ruleName) {
        return deepAsrDtmfRules.get(ruleName);
    }
}
