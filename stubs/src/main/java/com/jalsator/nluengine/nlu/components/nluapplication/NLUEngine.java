/*
 * Stand-in for the outside NLU engine library (com.jalsator.nluengine), which is not available here.
 * It is a small engine of our own that reads the JSON NLU model file described in README; only the
 * members that DiaManT calls are provided. The callers never name the engine class.
 */
package com.jalsator.nluengine.nlu.components.nluapplication;

import com.jalsator.nluengine.nlu.input.context.dialogcontext.DialogContext;
import com.jalsator.nluengine.nlu.output.SemanticResult;
import com.jalsator.nluengine.workflow.entities.Entity;
import com.jalsator.nluengine.workflow.entities.EntityInstance;
import com.jalsator.nluengine.workflow.intents.Constraint;
import com.jalsator.nluengine.workflow.intents.IntentRequestResult;
import com.jalsator.nluengine.workflow.intents.IntentResult;
import com.jalsator.nluengine.workflow.intents.SelectionEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Matches an utterance against a model of intents (phrases), entities (values with synonyms),
 * commands and yes/no phrases.
 *
 * Phrases match as whole words, ignoring case and punctuation. Entity values are taken longest
 * first without overlap; an intent matches when all words of one of its phrases occur, and the
 * longest such phrase wins (the first declared on a tie). Found items become entities: the intent
 * as "Intent", commands as "AUX_rule", yes/no in the confirmation slot, DTMF digits in the
 * context's dtmfSlot. Instance confidence is -1 (unknown).
 */
public class NLUEngine {

    private static final String INTENT_ENTITY = "Intent";
    private static final String COMMAND_ENTITY = "AUX_rule";
    private static final String DEFAULT_CONFIRMATION_SLOT = "AUX_confirm";
    private static final Pattern DTMF_KEYS = Pattern.compile("[0-9*#]+");
    private static final float UNKNOWN_CONFIDENCE = -1;

    private final Workflow shared;
    private final Map<String, List<List<String>>> commands;
    private final Map<String, List<List<String>>> confirmation;
    private final String confirmationSlot;

    NLUEngine(Map<?, ?> model) {
        if (model == null) {
            throw new IllegalArgumentException("NLU model is empty");
        }
        shared = new Workflow(model, "model");
        commands = phraseGroups(model.get("commands"), "commands");
        confirmation = phraseGroups(model.get("confirmation"), "confirmation");
        final Object slot = model.get("confirmationSlot");
        confirmationSlot = slot == null ? DEFAULT_CONFIRMATION_SLOT : slot.toString();
    }

    Set<String> getIntentNames() {
        return new LinkedHashSet<>(shared.intents.keySet());
    }

    Set<String> getIntentRelatedEntities() {
        final Set<String> names = new LinkedHashSet<>();
        shared.intents.values().forEach(intent -> names.addAll(intent.entities));
        return names;
    }

    /**
     * Interprets one entry with the intents and entities of the model, whatever the workflow. Never
     * null; nothing found gives no entities and no intent.
     */
    public SemanticResult interpret(String workFlowId, String utterance, DialogContext dialogContext) {
        final String text = utterance == null ? "" : utterance;
        final List<Token> tokens = tokenize(text);
        final Map<String, List<EntityInstance>> found = new LinkedHashMap<>();

        // intent
        IntentDef bestIntent = null;
        int bestLength = 0;
        final Set<String> words = new HashSet<>();
        tokens.forEach(token -> words.add(token.word));
        for (IntentDef intent : shared.intents.values()) {
            for (List<String> phrase : intent.phrases) {
                if (phrase.size() > bestLength && words.containsAll(phrase)) {
                    bestIntent = intent;
                    bestLength = phrase.size();
                }
            }
        }
        if (bestIntent != null) {
            add(found, INTENT_ENTITY, instance(bestIntent.name, 0, text.length(), text));
        }

        // entity values (longest first, no overlap)
        final List<Candidate> candidates = new ArrayList<>();
        for (EntityDef entity : shared.entities.values()) {
            findPhrases(tokens, entity.values, entity.name, candidates);
        }
        addCandidates(found, text, tokens, candidates);

        // DTMF digits into the slot the last prompt names
        if (dialogContext != null && dialogContext.isDTMF() && dialogContext.getDtmfSlot() != null && !dialogContext.getDtmfSlot().isEmpty()) {
            final String digits = text.replaceAll("\\s", "");
            if (DTMF_KEYS.matcher(digits).matches()) {
                add(found, dialogContext.getDtmfSlot(), instance(digits, 0, text.length(), text));
            }
        }

        // yes/no and commands
        final List<Candidate> confirmations = new ArrayList<>();
        findPhrases(tokens, confirmation, confirmationSlot, confirmations);
        addCandidates(found, text, tokens, confirmations);
        final List<Candidate> commandCandidates = new ArrayList<>();
        findPhrases(tokens, commands, COMMAND_ENTITY, commandCandidates);
        addCandidates(found, text, tokens, commandCandidates);

        final Map<String, Entity> result = new LinkedHashMap<>();
        found.forEach((name, instances) -> result.put(name, Entity.builder().name(name).entityInstances(instances).build()));

        final List<IntentRequestResult> intentRequestResults = new ArrayList<>();
        if (bestIntent != null) {
            final List<SelectionEntity> selection = new ArrayList<>();
            for (String name : bestIntent.entities) {
                if (found.containsKey(name)) {
                    selection.add(new SelectionEntity(name, found.get(name).get(0).getValue()));
                }
            }
            intentRequestResults.add(new IntentRequestResult(Collections.singletonList(new IntentResult(bestIntent.name, new Constraint(selection)))));
        }
        return new SemanticResult(text, result, intentRequestResults);
    }

    /**
     * Keeps the longest candidates that do not overlap an already kept one (the earlier on equal
     * length), and adds them in text order.
     */
    private static void addCandidates(Map<String, List<EntityInstance>> found, String text, List<Token> tokens, List<Candidate> candidates) {
        candidates.sort(Comparator.comparingInt((Candidate c) -> c.start - c.end).thenComparingInt(c -> c.start));
        final boolean[] used = new boolean[tokens.size()];
        final List<Candidate> kept = new ArrayList<>();
        for (Candidate candidate : candidates) {
            boolean free = true;
            for (int i = candidate.start; i < candidate.end; i++) {
                free &= !used[i];
            }
            if (free) {
                for (int i = candidate.start; i < candidate.end; i++) {
                    used[i] = true;
                }
                kept.add(candidate);
            }
        }
        kept.sort(Comparator.comparingInt(c -> c.start));
        for (Candidate candidate : kept) {
            final int begin = tokens.get(candidate.start).begin;
            final int end = tokens.get(candidate.end - 1).end;
            add(found, candidate.entity, instance(candidate.value, begin, end, text.substring(begin, end)));
        }
    }

    /**
     * Finds the phrases of each value (value to its phrases) as candidates of the entity.
     */
    private static void findPhrases(List<Token> tokens, Map<String, List<List<String>>> phrasesByValue, String entity, List<Candidate> candidates) {
        phrasesByValue.forEach((value, phrases) -> phrases.forEach(phrase -> findPhrase(tokens, phrase, entity, value, candidates)));
    }

    private static void findPhrase(List<Token> tokens, List<String> phrase, String entity, String value, List<Candidate> candidates) {
        for (int start = 0; start + phrase.size() <= tokens.size(); start++) {
            boolean match = true;
            for (int i = 0; i < phrase.size() && match; i++) {
                match = tokens.get(start + i).word.equals(phrase.get(i));
            }
            if (match) {
                candidates.add(new Candidate(entity, value, start, start + phrase.size()));
            }
        }
    }

    private static void add(Map<String, List<EntityInstance>> found, String name, EntityInstance instance) {
        found.computeIfAbsent(name, key -> new ArrayList<>()).add(instance);
    }

    private static EntityInstance instance(String value, int begin, int end, String coveredText) {
        return new EntityInstance.EntityInstanceBuilder()
                .bothValues(value)
                .begin(begin)
                .end(end)
                .confidence(UNKNOWN_CONFIDENCE)
                .coveredText(coveredText)
                .entityFeatures(new HashMap<>())
                .build();
    }

    /**
     * Words are runs of letters and digits, lower-cased, with their character offsets.
     */
    private static List<Token> tokenize(String text) {
        final List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                int end = i;
                while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
                    end++;
                }
                tokens.add(new Token(text.substring(i, end).toLowerCase(Locale.ROOT), i, end));
                i = end;
            } else {
                i++;
            }
        }
        return tokens;
    }

    private static List<String> words(String phrase) {
        final List<String> words = new ArrayList<>();
        tokenize(phrase).forEach(token -> words.add(token.word));
        return words;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value, String where) {
        if (value == null) {
            return new LinkedHashMap<>();
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("NLU model: '" + where + "' must be an object");
        }
        return (Map<String, Object>) value;
    }

    /**
     * Phrases as word lists; empty phrases are left out.
     */
    private static List<List<String>> phrases(Object value, String where) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("NLU model: '" + where + "' must be a list of strings");
        }
        final List<List<String>> phrases = new ArrayList<>();
        for (Object phrase : (List<?>) value) {
            final List<String> words = words(String.valueOf(phrase));
            if (!words.isEmpty()) {
                phrases.add(words);
            }
        }
        return phrases;
    }

    private static Map<String, List<List<String>>> phraseGroups(Object value, String where) {
        final Map<String, List<List<String>>> groups = new LinkedHashMap<>();
        asMap(value, where).forEach((key, phrases) -> groups.put(key, phrases(phrases, where + "." + key)));
        return groups;
    }

    private static final class Workflow {
        private final Map<String, IntentDef> intents = new LinkedHashMap<>();
        private final Map<String, EntityDef> entities = new LinkedHashMap<>();

        private Workflow(Map<?, ?> model, String where) {
            asMap(model.get("intents"), where + ".intents").forEach((name, intent) -> intents.put(name, new IntentDef(name, asMap(intent, where + ".intents." + name), where + ".intents." + name)));
            asMap(model.get("entities"), where + ".entities").forEach((name, entity) -> entities.put(name, new EntityDef(name, asMap(entity, where + ".entities." + name), where + ".entities." + name)));
        }
    }

    private static final class IntentDef {
        private final String name;
        private final List<List<String>> phrases;
        private final List<String> entities = new ArrayList<>();

        private IntentDef(String name, Map<String, Object> intent, String where) {
            this.name = name;
            this.phrases = phrases(intent.get("phrases"), where + ".phrases");
            final Object entityNames = intent.get("entities");
            if (entityNames instanceof List) {
                ((List<?>) entityNames).forEach(entity -> entities.add(String.valueOf(entity)));
            } else if (entityNames != null) {
                throw new IllegalArgumentException("NLU model: '" + where + ".entities' must be a list of strings");
            }
        }
    }

    private static final class EntityDef {
        private final String name;
        private final Map<String, List<List<String>>> values = new LinkedHashMap<>();

        /**
         * A value's own name is one of its synonyms.
         */
        private EntityDef(String name, Map<String, Object> entity, String where) {
            this.name = name;
            asMap(entity.get("values"), where + ".values").forEach((value, synonyms) -> {
                final List<List<String>> phrases = phrases(synonyms, where + ".values." + value);
                final List<String> own = words(value);
                if (!own.isEmpty()) {
                    phrases.add(0, own);
                }
                values.put(value, phrases);
            });
        }
    }

    private static final class Token {
        private final String word;
        private final int begin;
        private final int end;

        private Token(String word, int begin, int end) {
            this.word = word;
            this.begin = begin;
            this.end = end;
        }
    }

    private static final class Candidate {
        private final String entity;
        private final String value;
        private final int start;
        private final int end;

        private Candidate(String entity, String value, int start, int end) {
            this.entity = entity;
            this.value = value;
            this.start = start;
            this.end = end;
        }
    }
}
