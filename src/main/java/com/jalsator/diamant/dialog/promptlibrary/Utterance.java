/*
 * Holds one spoken output made of numbered slots, each with one or more alternative prompt texts,
 * and turns it into a registered prompt ID at dialog time. After building,
 * createPromptCombinations expands the slots' alternatives into all full prompt strings, registers
 * each with the PromptLibrary and maps the returned IDs to their text, while normalizeWeights
 * turns raw weights into cumulative percentages. At run time getPromptID picks one text per slot
 * (fixed, weighted random, closest to the user's words, or by a field value), joins the picks and
 * looks the result up among the registered combinations. For a non-replay utterance the chosen ID
 * is recorded in the DialogState, and a later request for the same ID gets a new PromptID()
 * instead.
 */
package com.jalsator.diamant.dialog.promptlibrary;

import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.dialogstate.DialogState;
import com.jalsator.diamant.modules.ResultType;

import info.debatty.java.stringsimilarity.Cosine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class Utterance {

    private final String id;
    private final boolean replay;
    private final boolean visualize;
    private final boolean voice;
    private final boolean forcePlay;
    /**
     * Slot number to the alternatives for that slot. Map iteration order sets slot order in both
     * createPromptCombinations and getPromptID, so the two agree only while the map is left
     * unchanged between them.
     */
    private Map<Integer, List<PromptPart>> promptParts;
    /**
     * Every full prompt string from the cartesian product of the slots, filled by
     * createPromptCombinations.
     */
    private List<String> promptCombinations;
    /**
     * Registered prompt ID to its full text; getPromptID finds its result here by exact string
     * match.
     */
    private Map<PromptID, String> pidCombinations;

    /**
     * Takes the builder's collections by reference, not copies, so later changes to a builder's
     * map show in every Utterance it built.
     */
    private Utterance(UtteranceBuilder builder) {
        this.id = builder.id;
        this.replay = builder.replay;
        this.voice = builder.voice;
        this.visualize = builder.visualize;
        this.forcePlay = builder.forcePlay;
        this.promptParts = builder.promptParts;
        this.promptCombinations = builder.promptCombinations;
        this.pidCombinations = builder.pidCombinations;
    }

    /**
     * Rebuilds promptCombinations from scratch by folding each non-empty slot into the strings so
     * far, then registers each string for the given locale and file and stores the returned ID.
     * With slots {1:[Hello, Hi], 2:[there]} this registers "Hello there" and "Hi there". It must
     * run before getPromptID can match anything; with no slots nothing is registered.
     */
    public void createPromptCombinations(PromptLibrary promptLibrary, String file, Locale locale) {

        this.promptCombinations = new ArrayList<>();
        if (promptParts != null)

            for (Map.Entry<Integer, List<PromptPart>> entry : promptParts.entrySet())
                if (CollectionUtils.isNotEmpty(entry.getValue()))
                    this.promptCombinations = combineParts(entry.getValue(), promptCombinations);

        for (String prompt : this.promptCombinations) {
            PromptID pid = promptLibrary.registerPrompt(locale, prompt,
                    false, file, forcePlay);
            pidCombinations.put(pid, prompt);
        }
    }

    /**
     * Rewrites each slot's weights as running totals of percent shares. Weights 1, 1, 2 (sum 4)
     * become 25, 50, 100; weights 1, 1, 1 become 33, 66, 99, because each share is rounded to two
     * decimals before it is multiplied by 100. The sum counts only WEIGHTED parts, yet every part
     * in the list is rewritten, and a second call treats the running totals as fresh weights.
     */
    public void normalizeWeights() {

        if (promptParts == null)
            return;

        for (Map.Entry<Integer, List<PromptPart>> entry : promptParts.entrySet()) {
            if (CollectionUtils.isNotEmpty(entry.getValue())) {

                //Get sum of weights
                int sum = entry.getValue().stream()
                        .filter(p -> p.getSelection() == SelectionType.WEIGHTED)
                        .mapToInt(PromptPart::getWeight).sum();

                //If no weighted prompts do nothing
                if (sum == 0) continue;

                //Init previous value to 0
                BigDecimal previous = new BigDecimal(0);

                //For all the prompt parts, update the new weight
                for (PromptPart pp : entry.getValue()) {
                    //Get original value
                    int original = pp.getWeight();

                    //Calculate the updated value
                    previous = previous.add(new BigDecimal(original)
                            .divide(new BigDecimal(sum), 2, RoundingMode.HALF_UP)
                            .multiply(new BigDecimal(100)));

                    //Update the weight
                    pp.setWeight(previous.intValue());
                }
            }
        }
    }

    /**
     * Appends every alternative to every string built so far, separated by a space; on the first
     * non-empty slot the alternatives themselves start the list. Prompts [Hello, Hi] with parts
     * [A, B] give "Hello A", "Hi A", "Hello B", "Hi B".
     */
    private List<String> combineParts(List<PromptPart> promptParts, List<String> prompts) {
        List<String> merged = new ArrayList<>();
        for (PromptPart promptPart : promptParts)
            if (CollectionUtils.isEmpty(prompts))
                merged.add(promptPart.getPrompt());
            else
                for (String prompt : prompts)
                    merged.add(prompt + " " + promptPart.getPrompt());
        return merged;
    }

    /**
     * Builds a new Utterance from new lists and maps, copying each part and each prompt-ID key
     * through its own getCopy method.
     */
    public Utterance getCopy() {
        return new UtteranceBuilder()
                .id(this.id)
                .replay(this.replay)
                .listOfPromptParts(this.promptParts.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream().map(PromptPart::getCopy).collect(Collectors.toList()))))
                .promptCombination(this.promptCombinations.stream().map(String::new).collect(Collectors.toList()))
                .pidCombination(this.pidCombinations.entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey().getCopy(), Map.Entry::getValue)))
                .forcePlay(forcePlay)
                .voice(voice)
                .visualize(visualize)
                .build();
    }

    /**
     * Assembles one text per slot, trims it and returns the registered ID whose text equals it; if
     * none matches, the result is a new PromptID(). A slot with a single part is used as is. A
     * slot with several parts is chosen by its first part's selection type, and any other type
     * adds nothing, as an empty slot does.
     */
    public PromptID getPromptID(DialogState dialogState, FieldsContainer container) {

        PromptID pid = new PromptID();

        StringBuilder envelope = new StringBuilder();

        for (Map.Entry<Integer, List<PromptPart>> entry : promptParts.entrySet()) {

            List<PromptPart> part = entry.getValue();

            if (part.size() == 1) {
                envelope.append(part.get(0).getPrompt()).append(" ");
                continue;
            }

            if (part.size() > 1) {
                switch (selectionTypeOf(part)) {
                    case WEIGHTED:
                        envelope.append(pickWeightedPrompt(part)).append(" ");
                        continue;
                    case RAPPORT:
                        envelope.append(pickClosestPrompt(dialogState, container, part)).append(" ");
                        continue;
                    case FIELD_VALUE:
                        String fieldValPrompt = pickFieldValuePrompt(container, part);
                        // pickFieldValuePrompt already ends its text with a space, so none is
                        // added here.
                        envelope.append(fieldValPrompt);
                }
            }
        }

        String promptStr = envelope.toString().trim();

        // Both this string and the registered combinations join the parts with single spaces in
        // map order, so a pick made from unchanged slots equals one registered combination.
        for (Map.Entry<PromptID, String> entry : pidCombinations.entrySet())
            if (promptStr.equals(entry.getValue())) {
                pid = entry.getKey();
                break;
            }

        // Play-once handling: the first call records the ID in the dialog state, and any later
        // call for an ID already recorded gets a new PromptID() in its place.
        if (!replay) {
            if (!dialogState.getListOfPlayOncePromptIDs().contains(pid))
                dialogState.addPlayOncePromptID(pid);
            else
                pid = new PromptID();

        }

        // When a match was found, these flags are set on the object stored as a key in
        // pidCombinations, not on a copy.
        pid.setVisualize(visualize);
        pid.setVoice(voice);

        return pid;
    }

    /**
     * Draws a whole number from 0 up to and including the largest weight and returns the part with
     * the smallest weight not below it, which acts as a cumulative lookup after normalizeWeights.
     * With weights 25, 50, 100 a draw of 30 selects the 50 part, and draws 0 to 25 select the
     * first part. An empty list yields "".
     */
    private String pickWeightedPrompt(List<PromptPart> parts) {
        //Find random weight
        int min = 0;
        int max = parts.stream()
                .max(Comparator.comparingInt(PromptPart::getWeight))
                .map(PromptPart::getWeight)
                .orElse(0);
        Random random = new Random();
        int randomWeight = random.nextInt((max - min) + 1) + min;

        //@formatter:off
        return parts.stream()
                .filter(part -> (part.getWeight() - randomWeight) >= 0)
                .min(Comparator.comparing(part -> part.getWeight() - randomWeight))
                .map(PromptPart::getPrompt)
                .orElse("");
        //@formatter:on
    }

    /**
     * Returns the part with the smallest cosine distance, from the java-string-similarity library,
     * to the user's text; because of <= a tie goes to the later part. On no input the previous
     * utterance replaces the text, and on no match the previous utterance is put in front of it.
     */
    private String pickClosestPrompt(DialogState ds, FieldsContainer fc, List<PromptPart> parts) {
        double minDist = Double.MAX_VALUE;
        String closest = "";
        String utt = ds.getUserUtterance();
        if (StringUtils.isEmpty(utt) || "[noinput]".equals(utt) || ds.getResultType() == ResultType.NO_INPUT)
            utt = fc.getTranscriptionField().getPreviousUtterance();
        else if ("[nomatch]".equals(utt) || ds.getResultType() == ResultType.NO_MATCH)
            utt = fc.getTranscriptionField().getPreviousUtterance() + " " + utt;
        Cosine c = new Cosine();
        for (PromptPart part : parts) {
            String prt = part.getPrompt();
            double dist = c.distance(prt, utt);
            if (dist <= minDist) {
                minDist = dist;
                closest = prt;
            }
        }
        return closest;
    }

    /**
     * Reads the field named by the first part's condition field and returns the first part whose
     * condition value is among that field's instance values, or the default part if none is. The
     * result keeps a trailing space.
     */
    private String pickFieldValuePrompt(FieldsContainer fc, List<PromptPart> parts) {
        StringBuilder fieldValPrompt = new StringBuilder();
        List<String> fieldVals = fc.getField(parts.get(0).getConditionField()).getFieldInstanceValues();
        boolean matchPrompt = false;
        for (PromptPart pp : parts) {
            if (fieldVals.contains(pp.getConditionValue())) {
                matchPrompt = true;
                fieldValPrompt.append(pp.getPrompt()).append(" ");
                break;
            }
        }

        if (!matchPrompt) {
            PromptPart defPart = findDefaultPart(parts);
            fieldValPrompt.append(defPart.getPrompt()).append(" ");
        }

        return fieldValPrompt.toString();
    }

    /**
     * The first part flagged as default, or the first part in the list when no part is.
     */
    private PromptPart findDefaultPart(List<PromptPart> parts) {
        boolean found = false;
        PromptPart defPart = null;
        for (PromptPart part : parts) {
            if (part.isDefault()) {
                defPart = part;
                found = true;
                break;
            }
        }

        if (!found)
            defPart = parts.get(0);
        return defPart;
    }

    /**
     * A slot's selection type is read from its first part only; the types of the other parts are
     * ignored.
     */
    private SelectionType selectionTypeOf(List<PromptPart> parts) {
        return parts.get(0).getSelection();
    }

    /**
     * Defaults are replay, visualize and voice on, forcePlay off and empty collections; every
     * setter stores the reference it is given.
     */
    public static class UtteranceBuilder {
        private Map<Integer, List<PromptPart>> promptParts = new HashMap<>();
        private String id;
        private boolean replay = true;
        private boolean visualize = true;
        private boolean voice = true;
        private List<String> promptCombinations = new ArrayList<>();
        private Map<PromptID, String> pidCombinations = new HashMap<>();
        private boolean forcePlay = false;

        public Utterance build() {
            return new Utterance(this);
        }

        public UtteranceBuilder id(String id) {
            this.id = id;
            return this;
        }

        public UtteranceBuilder listOfPromptParts(Map<Integer, List<PromptPart>> promptParts) {
            this.promptParts = promptParts;
            return this;
        }

        public UtteranceBuilder replay(boolean replay) {
            this.replay = replay;
            return this;
        }

        public UtteranceBuilder visualize(boolean visualize) {
            this.visualize = visualize;
            return this;
        }

        public UtteranceBuilder voice(boolean voice) {
            this.voice = voice;
            return this;
        }

        public UtteranceBuilder forcePlay(boolean forcePlay) {
            this.forcePlay = forcePlay;
            return this;
        }

        public UtteranceBuilder promptCombination(List<String> promptCombination) {
            this.promptCombinations = promptCombination;
            return this;
        }

        public UtteranceBuilder pidCombination(Map<PromptID, String> pidCombination) {
            this.pidCombinations = pidCombination;
            return this;
        }
    }

}
