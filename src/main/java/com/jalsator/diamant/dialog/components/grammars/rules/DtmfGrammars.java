package com.jalsator.diamant.dialog.components.grammars.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DTMF grammar rules: rule names by action, by target scope and field, and by field (slot),
 * with the lengths of built-in DTMF rules and the rules composed for deepASR.
 */
public class DtmfGrammars {

    private final Map<String, List<String>> actionRules = new HashMap<>();
    /**
     * Target scope, then field.
     */
    private final Map<String, Map<String, List<String>>> targetRules = new HashMap<>();
    private final Map<String, List<String>> slotRules = new HashMap<>();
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

    public void addActionRules(String actionName, String ruleName) {
        actionRules.computeIfAbsent(actionName, k -> new ArrayList<>()).add(ruleName);
    }

    public void addTargetRule(String targetScope, String field, String ruleName) {
        targetRules.computeIfAbsent(targetScope, k -> new HashMap<>()).computeIfAbsent(field, k -> new ArrayList<>()).add(ruleName);
    }

    public void addSlotRule(String field, String ruleName) {
        slotRules.computeIfAbsent(field, k -> new ArrayList<>()).add(ruleName);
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
     * The rule names of an action: those of the action name first, else those of the target scope
     * for the action's fields, else those of the fields.
     */
    public List<String> findRules(String actionName, String targetScope, List<String> fields) {
        List<String> rules = new ArrayList<>(actionRules.getOrDefault(actionName, new ArrayList<>()));
        if (rules.isEmpty() && targetRules.containsKey(targetScope)) {
            for (String field : fields) {
                rules.addAll(targetRules.get(targetScope).getOrDefault(field, new ArrayList<>()));
            }
        }
        if (rules.isEmpty()) {
            for (String field : fields) {
                rules.addAll(slotRules.getOrDefault(field, new ArrayList<>()));
            }
        }
        return rules;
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
