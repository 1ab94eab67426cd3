/*
 * Parses plain text from the "utt" parameter into an NLUInput and sets the inherited resultType to
 * match. parseParameters sends missing, empty and whitespace-only text to no-input handling and
 * passes the rest to parseTxtResults. That method first checks for one of four bracketed control
 * flags; any other text is read as a semicolon-separated n-best list whose words may carry
 * per-word confidences.
 */
package com.jalsator.diamant.modules.textinput;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.modules.PayloadRequestReader;
import com.jalsator.diamant.modules.ResultType;
import com.jalsator.diamant.modules.nlu.scoring.ScoringParameters;
import com.jalsator.nluengine.nlu.input.entry.NLUInput;
import com.jalsator.nluengine.nlu.input.entry.WordConfidence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

public class TextInputRequestPayloadReader extends PayloadRequestReader {

    public TextInputRequestPayloadReader(Application application, DialogLogger logger, ScoringParameters scoringParameters) {
        super(application, logger, scoringParameters);
    }

    @Override
    public NLUInput parseParameters(Map<String, String> map) {
        logger.log("TextInputRequestPayloadReader:> Got txt result from TxtPrinter. Parsing it...");

        NLUInput nluInput = new NLUInput();
        ArrayList nluEntries = new ArrayList<>();

        String txtResult = map.get("utt");

        // StringUtils.isEmpty is true for both a missing key (null) and "", so either case yields
        // one [noinput] entry at confidence 100.
        if (StringUtils.isEmpty(txtResult)) {
            addNluEntry(nluEntries, "[noinput]", "100", new ArrayList<>());
            nluInput.setNluEntries(nluEntries);

            resultType = ResultType.NO_INPUT;
        } else {
            // Whitespace-only text passes the check above but trims to empty, and goes to the
            // inherited handleEmptyUtterance instead.
            String utt = txtResult.trim();
            if (utt.isEmpty()) {
                handleEmptyUtterance("TextInputRequestPayloadReader", nluInput, nluEntries, "[noinput]", "100", new ArrayList<>());
            } else {
                nluInput = parseTxtResults(utt);
            }
        }

        return nluInput;
    }

    private NLUInput parseTxtResults(String nbestResult) {
        NLUInput nluInput = new NLUInput();
        ArrayList nluEntries = new ArrayList<>();
        // Each flag must match the whole trimmed text, ignoring case; it yields one entry that
        // repeats the flag and sets the matching resultType.
        if (nbestResult.equalsIgnoreCase("[hup]")) {
            logger.logInfo("TextInputRequestPayloadReader:> parseTxtResults: hup flag parsed");
            addNluEntry(nluEntries, "[hup]", "100", new ArrayList<>());
            nluInput.setNluEntries(nluEntries);

            resultType = ResultType.USER_HANGUP;
        } else if (nbestResult.equalsIgnoreCase("[nomatch]")) {
            logger.logInfo("TextInputRequestPayloadReader:> parseTxtResults: nomatch flag parsed");
            addNluEntry(nluEntries, "[nomatch]", "100", new ArrayList<>());
            nluInput.setNluEntries(nluEntries);

            resultType = ResultType.NO_MATCH;
        } else if (nbestResult.equalsIgnoreCase("[noinput]")) {
            logger.logInfo("TextInputRequestPayloadReader:> parseTxtResults: noinput flag parsed");
            addNluEntry(nluEntries, "[noinput]", "100", new ArrayList<>());
            nluInput.setNluEntries(nluEntries);

            resultType = ResultType.NO_INPUT;
        } else if (nbestResult.equalsIgnoreCase("[error]")) {
            logger.logInfo("TextInputRequestPayloadReader:> parseTxtResults: error flag parsed");
            addNluEntry(nluEntries, "[error]", "100", new ArrayList<>());
            nluInput.setNluEntries(nluEntries);

            resultType = ResultType.ERROR;
        } else {

            // Every other text is an n-best list; each semicolon-separated item becomes its own
            // entry, in order.
            List<String> items = Arrays.asList(nbestResult.split(";"));
            for (String item : items) {
                // Drop everything up to and including a "||" separator
                int pos = item.indexOf("||");
                // Because the test is pos > 0, a "||" at the very start of an item is not
                // stripped.
                if (pos > 0) {
                    item = item.substring(pos + 2);
                }

                // Process word confidences
                String utterance = "";
                // Word positions are 1-based: the first word gets start 1 and end 2, the second
                // start 2 and end 3.
                int i = 0;
                StringTokenizer stringTokenizer = new StringTokenizer(item, " ");
                ArrayList<WordConfidence> wordConfidences = new ArrayList<WordConfidence>();
                while (stringTokenizer.hasMoreTokens()) {
                    i++;
                    String word = stringTokenizer.nextToken().trim();
                    float conf = 99; // default confidence when a word carries none
                    int confpos = word.indexOf('|');
                    // An integer percent may follow '|', e.g. "book|85" gives word "book" and
                    // 0.85, while a bare word gets the default 99, i.e. 0.99. A non-integer suffix
                    // makes Integer.parseInt throw NumberFormatException, and a '|' at index 0 is
                    // kept as part of the word.
                    if (confpos > 0) {
                        conf = Integer.parseInt(word.substring(confpos + 1));
                        word = word.substring(0, confpos);
                    }
                    conf = conf / 100;
                    utterance = utterance + word + " ";
                    wordConfidences.add(
                            WordConfidence.builder()
                                    .word(word)
                                    .confidence(conf)
                                    .startIndex(i)
                                    .endIndex(i + 1)
                                    .build());
                }

                // Add the n-best entry
                String utterance2 = utterance.trim();
                // For example "0||book|85 a table" becomes "book|85 a table", then the utterance
                // "book a table" with confidences 0.85, 0.99 and 0.99; an item with no words ends
                // up empty here.
                if (utterance2.length() == 0) {
                    handleEmptyUtterance("TextInputRequestPayloadReader", nluInput, nluEntries, utterance2, "100", wordConfidences);
                } else {
                    // The entry's own confidence is always the string "100", whatever the word
                    // confidences are.
                    addNluEntry(nluEntries, utterance2, "100", wordConfidences);
                    nluInput.setNluEntries(nluEntries);
                }
            }
            // This is set after the loop, so any text that is not one of the four flags ends as
            // RESULTS_READY.
            resultType = ResultType.RESULTS_READY;
        }

        return nluInput;
    }

}
