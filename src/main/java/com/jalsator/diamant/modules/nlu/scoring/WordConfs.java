/*
 * Keeps the words of one utterance with each word's recognizer confidence and character offsets
 * that it computes itself. add appends a word starting one character after the previous word's
 * end, so the offsets assume single separators. addFirst and remove shift the stored offsets when
 * text is prepended or a word is dropped. getConfidence combines the confidences of the words
 * inside a span into a percentage, and toJson renders offsets and percentages for logging.
 */
package com.jalsator.diamant.modules.nlu.scoring;

import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;

import java.util.ArrayList;

/**
 * This class contains for an utterance its word confidence information.
 */

public class WordConfs {

    private ArrayList<WC> words = new ArrayList<WC>();

    // these are needed as we only receive words (with starting character offset)
    // so to construct the correct ending char offsets, we need info from last word:
    int l_end = -1;           // last word end offset...
    /**
     * Bounds value of the last added word, kept only to check that the bounds keep rising.
     */
    float l_bounds = -1;

    public static final int SLOT_CONF_AVERAGE = 1;
    public static final int SLOT_CONF_PRODUCT = 2;


    public boolean isEmpty() {
        return words.isEmpty();
    }

    public String toString() {
        return words.toString();
    }


    public String toJson(GenericLogger logger) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < words.size(); i++) {
            WC wc = words.get(i);
            // Each entry holds the computed offsets and the confidence as a rounded percentage,
            // e.g. 0.856 becomes 86.
            sb.append("{\"bounds\":\"" + wc.start + "-" + wc.end + "\",\"value\":\"" + this.toPercent(wc.confidence) + "\"}");
            // The check runs after an entry is appended, so the result can exceed 1000 characters
            // by one entry plus the closing bracket.
            if (sb.length() > 1000) {
                logger.logWarning("DRT:> json wordconfs truncated to length 1000.");
                break;
            }
            if (i < words.size() - 1) {
                sb.append(",");
            }
        }
        sb.append("]");

        return sb.toString();
    }


    private  int toPercent(float conf) {
        return Math.round(conf * 100);
    }


    public void add(String word, String conf, String bounds) {

        GenericLogger logger = DialogManager.getInstance().getLogger();

        // If parsing fails, the value that was not parsed stays -1; the error is logged and the
        // word is still added.
        float fConf = -1f;
        float fBounds = -1f;
        try {
            fConf = Float.parseFloat(conf);
            fBounds = Float.parseFloat(bounds);
        } catch (Exception e) {
            logger.logError("WordConfs:> exception while parsing numbers!" + e);
        }

        // An out-of-order word is only logged, never rejected.
        if (fBounds <= l_bounds) {
            logger.logError("WordConfs:> the new word does not start after the last one!!!");
        }
        l_bounds = fBounds;


        // For example, after "hello" at 0-5 the word "you" gets 6-9; the received bounds play no
        // part in these offsets.
        int wStart = l_end + 1;
        int wEnd = wStart + word.length();

        l_end = wEnd;

        WC nw = new WC(word, fConf, wStart, wEnd);
        words.add(nw);
    }


    @Deprecated
    public int getConfidence(int start, int end, GenericLogger logger, boolean censor, int slotConfMethod) {
        float floatConf = -1f;
        int count = 0;
        float confSum = 0.0f;
        float confProduct = 1.0f;
        String wordsStr = "";

        for (WC wc : words) {
            // Only words lying wholly inside start..end count, and the scan stops at the first
            // word starting at or after end.
            if (wc.start >= start && wc.end <= end) {
                count++;
                confSum += wc.confidence;
                confProduct *= wc.confidence;
                wordsStr += wc.text + " ";
            }
            if (wc.start >= end) {
                break;
            }
        }

        if (count > 0) {
            floatConf = confSum / count;
        }

        int intConf = -1;

        // For example, 0.9 and 0.8 give product 0.72 (72) or average 0.85 (85). With no covered
        // words, either method returns -1.
        float recConf = (slotConfMethod == SLOT_CONF_PRODUCT) ? (count > 0 ? confProduct : -1f) : floatConf;

        if (recConf >= 0f) {
            // The float is truncated, not rounded, to an int percentage, and the result stays -1
            // when no word was covered.
            intConf = (int) (recConf * 100);
        }

        // Only the logged word list is hidden; the returned confidence is unaffected.
        if (censor) {
            wordsStr = "*** sensitive content protected ***";
        }

        String method = (slotConfMethod == SLOT_CONF_PRODUCT) ? "Product" : "Average";

        logger.log("WordConf:> Slot Confidence Method: " + method);

        logger.log("WordConf:> confidence for bounds: " + start + "-" + end + ": " + intConf + " (" + count + " word(s): '" + wordsStr + "') " +
                "confSum: " + confSum + " floatConfAvg: " + floatConf + " floatConfProduct: " + confProduct);

        return intConf;
    }


    /**
     * Shifts every word and l_end by the text length plus one separator, then inserts the text at
     * index 0 with confidence 0; e.g. "you" at 0-3 becomes 4-7 after addFirst("hey").
     */
    public void addFirst(String text) {
        int diff = text.length() + 1;
        l_end += diff;

        for (WC w : words) {
            w.start += diff;
            w.end += diff;
        }

        int wStart = 0;
        int wEnd = wStart + text.length();

        WC nw = new WC(text, 0, wStart, wEnd);
        words.add(0, nw);
    }


    /**
     * Copies every word, so changing offsets in the copy does not reach this instance.
     */
    public WordConfs copy() {
        WordConfs nwc = new WordConfs();

        nwc.l_end = this.l_end;
        nwc.l_bounds = this.l_bounds;
        for (WC w : words) {
            nwc.words.add(w.copy());
        }
        return nwc;
    }


    /**
     * Drops the word at index start and moves the offsets of every later word, and l_end, back by
     * diffCount; nothing happens when there are no words.
     */
    public void remove(int start, int end, int diffCount) {
        if (words.isEmpty()) {
            return;
        }
        l_end -= diffCount;
        int i = start + 1;
        while (i < words.size()) {
            words.get(i).start = words.get(i).start - diffCount;
            words.get(i).end = words.get(i).end - diffCount;
            i++;
        }
        words.remove(start);
    }

    /**
     * One word with its confidence and computed offsets, where end equals start plus the word's
     * length.
     */
    class WC {
        String text;
        float confidence;
        int start, end;

        public WC(String t, float c, int s, int e) {
            text = t;
            confidence = c;
            start = s;
            end = e;
        }

        public String toString() {
            return text + ":" + confidence + ":" + start + "-" + end;
        }

        public WC copy() {
            return new WC(this.text, this.confidence, this.start, this.end);
        }
    }

}
