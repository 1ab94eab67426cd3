package com.jalsator.diamant.dialog.components.grammars.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grammar rules by action, by target scope and field, and by field (slot), as NLUGrammars and
 * DtmfGrammars keep them.
 *
 * @param <T> what a rule is (an NLUGrammar, or the name of a DTMF rule)
 */
abstract class ScopedRules<T> {

    private final Map<String, List<T>> actionRules = new HashMap<>();
    /**
     * Target scope, then field.
     */
    private final Map<String, Map<String, List<T>>> targetRules = new HashMap<>();
    private final Map<String, List<T>> slotRules = new HashMap<>();

    public void addActionRules(String actionName, T rule) {
        actionRules.computeIfAbsent(actionName, k -> new ArrayList<>()).add(rule);
    }

    public void addTargetRule(String targetScope, String field, T rule) {
        targetRules.computeIfAbsent(targetScope, k -> new HashMap<>()).computeIfAbsent(field, k -> new ArrayList<>()).add(rule);
    }

    public void addSlotRule(String field, T rule) {
        slotRules.computeIfAbsent(field, k -> new ArrayList<>()).add(rule);
    }

    /**
     * The rules of an action: those of the action name first, else those of the target scope for
     * the action's fields, else those of the fields.
     */
    public List<T> findRules(String actionName, String targetScope, List<String> fields) {
        List<T> rules = new ArrayList<>(actionRules.getOrDefault(actionName, new ArrayList<>()));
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
}
