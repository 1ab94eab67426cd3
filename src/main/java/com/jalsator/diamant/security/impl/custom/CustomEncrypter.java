/*
 * Encrypts a dialog step's sensitive fields through the custom module by flattening them into an
 * ordered list of byte arrays, sending that list in one call and writing the results back by
 * position. Index 0 holds the audio, index 1 the utterance bytes, and each further index one
 * n-best result's first marked value or whole interpretation, in list order. If the module returns
 * a list of a different length, the whole step is masked. Otherwise restoreParts maps each output
 * back and masks any non-empty field the module returned unchanged.
 */
package com.jalsator.diamant.security.impl.custom;

import com.jalsator.diamant.api.model.Entity;
import com.jalsator.diamant.api.model.NBestResult;
import com.jalsator.diamant.custommodule.CustomModule;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.security.Encrypter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class CustomEncrypter implements Encrypter {

    private static final int ENCRYPTED_YES = 1;
    private static final int ENCRYPTED_NO = 0;
    private CustomModule module;

    public CustomEncrypter(CustomModule module) {
        this.module = module;
    }

    /**
     * Single call into the custom module; its output must keep the input's length and order, since
     * restoreParts reads it by index.
     */
    protected List<byte[]> encryptBytes(List<byte[]> dataSnapshots) {
        return module.encrypt(dataSnapshots);
    }

    @Override
    public void encrypt(DialogResponse response, List<NBestResult> nBestResults, GenericLogger logger) {
        // Runs setInterpretation on each result before toByteParts reads the interpretations
        // below.
        nBestResults.forEach(NBestResult::setInterpretation);
        List<byte[]> originalByteParts = toByteParts(response, nBestResults, logger);

        List<byte[]> outputParts = encryptBytes(originalByteParts);

        // Only the counts are compared; a shorter or longer reply means positions can no longer be
        // matched to fields, so everything is masked.
        if(sizesDiffer(originalByteParts, outputParts)) {
            logger.logError("Dialog step's sensitive data are missing after custom module encryption. They will be fully masked.");
            maskResponse(response, nBestResults);
        } else {
            restoreParts(response, nBestResults, originalByteParts, outputParts, logger);
        }
    }

    /**
     * Builds the fixed layout [audio, utterance, nbest1, nbest2, ...]; for example, two n-best
     * results give a list of four arrays, and the audio goes in as returned, possibly null.
     */
    private List<byte[]> toByteParts(DialogResponse response, List<NBestResult> nBestResults, GenericLogger logger) {
        List<byte[]> byteParts = new ArrayList<>();
        byteParts.add(response.getAsrData().getAudio());
        byteParts.add(textToBytes(response.getUtterance(), logger));

        for (NBestResult nBestResult : nBestResults) {
            byteParts.add(nbestToBytes(nBestResult, logger));
        }
        return byteParts;
    }

    /**
     * Masks one result: the utterance is replaced and every entity instance value becomes "***"; a
     * null or empty entity list is skipped.
     */
    private void maskResult(NBestResult nBestResult) {
        nBestResult.setUtterance("*** sensitive content protected ***");
        List<Entity> entities = nBestResult.getEntities();
        if (CollectionUtils.isNotEmpty(entities)) {
            for (Entity entity : entities) {
                entity.getInstances().forEach(
                        instance -> instance.setValue("***")
                );
            }
        }
    }

    private void restoreParts(DialogResponse response, List<NBestResult> nBestResults,
                              List<byte[]> originalByteParts, List<byte[]> encryptedParts,
                              GenericLogger logger) {
        // The utterance is set to the Base64 text of the module's bytes, or to the protected
        // string when the module left it unchanged.
        response.setUtterance(checkText(originalByteParts.get(1), encryptedParts.get(1), logger));
        byte[] encryptedAudio = checkAudio(originalByteParts.get(0), encryptedParts.get(0), logger);
        response.getAsrData().setAudio(encryptedAudio);

        // Size 2 means no n-best results were sent, so only the utterance and audio have anything
        // to restore.
        if (!hasNBestParts(originalByteParts)) {
            return;
        }

        // Output index starts at 2 because slots 0 and 1 hold audio and utterance; it advances
        // once per result, following the same order as toByteParts.
        int i = 2;
        for (NBestResult nBestResult : nBestResults) {
            byte[] originalPart = originalByteParts.get(i);
            byte[] encryptedPart = encryptedParts.get(i++);
            // Every result's utterance is masked, whatever happens to its interpretation.
            nBestResult.setUtterance("*** sensitive content protected ***");
            // Empty interpretations were sent as empty arrays and have no value to restore.
            if(StringUtils.isEmpty(nBestResult.getInterpretation())) {
                continue;
            }

            String originalValue = new String(originalPart, StandardCharsets.UTF_8);
            String encryptedValue = checkText(originalPart, encryptedPart, logger);
            if (firstMarkedValue(nBestResult.getInterpretation()) == null) {
                // Without markers the whole interpretation was sent, so it is replaced whole.
                nBestResult.setInterpretation(encryptedValue);
                continue;
            }
            // Example: the interpretation "acct={[#_1234_#]}" sent the bytes of "1234"; its marker
            // is swapped for one that wraps the Base64 text of the returned bytes, while markers
            // holding other values stay as they are.
            String originalInterpretationSubstring = "{[#_" + originalValue + "_#]}";
            String encryptedInterpretationSubstring = "{[#_" + encryptedValue + "_#]}";

            nBestResult.setInterpretation(nBestResult.getInterpretation().replace(originalInterpretationSubstring, encryptedInterpretationSubstring));
        }
    }

    private boolean hasNBestParts(List<byte[]> originalByteParts) {
        return originalByteParts.size() > 2;
    }

    /**
     * Returns null when the custom module left non-empty audio unchanged,
     * so that it gets fully masked
     */
    private byte[] checkAudio(byte[] originalPart, byte[] encryptedPart, GenericLogger logger) {
        // Null or empty original audio is passed through as the module returned it; only non-empty
        // audio is compared byte for byte.
        if(originalPart != null && originalPart.length != 0) {
            if(Arrays.equals(originalPart, encryptedPart)){
                logger.logWarning("Audio was not encrypted by custom module. It will be fully masked");
                return null;
            }
        }
        return encryptedPart;
    }

    /**
     * Returns the "*** sensitive content protected ***" string when the
     * custom module left a non-empty field unchanged
     */
    private String checkText(byte[] originalPart, byte[] encryptedPart, GenericLogger logger) {
        String originalData = toBase64(originalPart);
        String encryptedData = toBase64(encryptedPart);

        // The comparison is on Base64 strings; an empty original is never flagged, so empty fields
        // keep the module's output.
        if(!originalData.equals("") && originalData.equals(encryptedData)) {
            logger.logError("Sensitive field was not encrypted by custom module. It will be fully masked");
            encryptedData = "*** sensitive content protected ***";
        }
        return encryptedData;
    }

    /**
     * Fallback when output positions can't be matched: audio is set to null, and the utterance and
     * every n-best result are masked.
     */
    private void maskResponse(DialogResponse response, List<NBestResult> nBestResults) {
        response.setUtterance("*** sensitive content protected ***");
        response.getAsrData().setAudio(null);
        nBestResults.forEach(this::maskResult);
    }

    private boolean sizesDiffer(List<byte[]> originalByteParts, List<byte[]> outputParts) {
        return originalByteParts.size() != outputParts.size();
    }

    /**
     * An empty interpretation still takes one zero-length slot so that later results keep their
     * indexes.
     */
    private byte[] nbestToBytes(NBestResult nBestResult, GenericLogger logger) {
        String interpretation = nBestResult.getInterpretation();
        if(StringUtils.isEmpty(interpretation)) {
            return new byte[0];
        }

        String markedValue = firstMarkedValue(interpretation);
        return textToBytes(markedValue == null ? interpretation : markedValue, logger);
    }

    /**
     * The first {[#_..._#]} value of the interpretation, or null when it has no markers.
     */
    private static String firstMarkedValue(String interpretation) {
        // Example: "a={[#_x_#]} b={[#_y_#]}" yields "x"; only the first marked value is sent to
        // the module.
        String[] markedValues = StringUtils.substringsBetween(interpretation, "{[#_", "_#]}");
        return markedValues == null || markedValues.length == 0 ? null : markedValues[0];
    }

    private String toBase64(byte[] bytePart) {
        return new Base64().encodeAsString(bytePart);
    }

    /**
     * Conversion errors, including a null text, are caught, logged and turned into an empty array
     * instead of stopping encryption.
     */
    private byte[] textToBytes(String text, GenericLogger logger) {
        byte[] result;
        try {
            result = text.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.logError("Failed to convert text to bytes. Exception: " + ExceptionUtils.getStackTrace(e));
            result = new byte[0];
        }
        return result;
    }

}
