/*
 * Encrypts a dialog step through the custom module using structured objects: the response's
 * utterance, audio and n-best results are packed into PlainData, and the module answers with
 * EncryptedData. A null reply, a FAIL status or any check in shouldFullMask sends the step to the
 * security service's full masking. Otherwise applyEncrypted copies the returned fields onto the
 * response.
 */
package com.jalsator.diamant.security.impl.custom;

import com.jalsator.diamant.api.model.NBestResult;
import com.jalsator.diamant.api.model.SemanticInterpretationResponse;
import com.jalsator.diamant.custommodule.CustomModule;
import com.jalsator.diamant.dialog.exceptions.DialogException;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.security.Encrypter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class CustomMasker implements Encrypter {

    private CustomModule module;

    public CustomMasker(CustomModule module) {
        this.module = module;
    }

    @Override
    public void encrypt(DialogResponse response, List<NBestResult> nBestResults, GenericLogger logger) throws DialogException {
        PlainData plainData = toPlainData(response);
        EncryptedData encryptedData = module.encrypt(plainData);

        if(encryptedData == null) {
            DialogManager.getInstance().getSecurityService().fullMaskData(response, nBestResults, logger);
            return;
        }

        switch(encryptedData.getStatus()) {
            case FAIL:
                DialogManager.getInstance().getSecurityService().fullMaskData(response, nBestResults, logger);
                return;
            case SUCCESS:
                // The encrypted flag is set here from the status, overriding what the module put
                // in isEncrypted; applyEncrypted reads it later.
                encryptedData.setEncrypted(true);
                break;
            case CUSTOM_MASK:
                encryptedData.setEncrypted(false);
                break;
            default:
                // do nothing
        }

        if(shouldFullMask(plainData, encryptedData, logger)) {
            DialogManager.getInstance().getSecurityService().fullMaskData(response, nBestResults, logger);
            return;
        }

        applyEncrypted(encryptedData, response);
    }

    /**
     * Checks run in order and the first hit wins: missing objects, an unchanged utterance,
     * unchanged non-empty audio, then the n-best count; for example, three plain results against
     * two returned fail, while two against three pass.
     */
    private boolean shouldFullMask(PlainData plainData, EncryptedData encryptedData, GenericLogger logger) {
        if(plainData == null || encryptedData == null) {
            return true;
        }

        // A null plain utterance skips this check.
        if(plainData.getUtterance() != null && plainData.getUtterance().equals(encryptedData.getUtterance())) {
            logger.logWarning("Encrypted utterance is the same as the plain one. Full masking will be applied");
            return true;
        }

        byte[] audio = plainData.getAudio();
        if(audio != null && audio.length != 0 && Arrays.equals(audio, encryptedData.getAudio())) {
            logger.logWarning("Encrypted audio is the same as the plain one. Full masking will be applied");
            return true;
        }

        List<NBestResult> plainNBest = plainData.getNBestResults();
        List<NBestResult> encNBest = encryptedData.getNBestResults();
        // An empty or null reply list is rejected only when the plain list had entries; if both
        // are empty, the check passes.
        if(CollectionUtils.isEmpty(encNBest) && CollectionUtils.isNotEmpty(plainNBest)) {
            logger.logWarning("Masked nbest results are empty but original ones are not. Full masking will be applied");
            return true;
        }

        if(CollectionUtils.isNotEmpty(encNBest) && plainNBest.size() > encNBest.size()) {
            logger.logWarning("Masked nbest are less than original ones. Full masking will be applied");
            return true;
        }

        return false;
    }

    private void applyEncrypted(EncryptedData encryptedData, DialogResponse response) {
        if(encryptedData == null || response == null) {
            return;
        }

        boolean encrypted = encryptedData.isEncrypted();
        // The response flag is numeric: 1 after SUCCESS, 0 after CUSTOM_MASK.
        response.setEncrypted(encrypted ? 1 : 0);
        response.setUtterance(encryptedData.getUtterance());
        response.getAsrData().setAudio(encryptedData.getAudio());
        response.setHasEncryptedData(encrypted);

        SemanticInterpretationResponse semInt = response.getSemanticInterpretation();
        List<NBestResult> nBestResults = encryptedData.getNBestResults();

        if(semInt == null) {
            return;
        }

        // Results are matched by their 1-based index: a result with index 2 takes its entities
        // from element 1 of the returned list, and its utterance is masked.
        for (NBestResult nBestResult : semInt.getNBestResults()) {
            NBestResult encryptedNBestResult = nBestResults.get(nBestResult.getIndex() - 1);
            nBestResult.setUtterance("*** sensitive content protected ***");
            nBestResult.setEntities(encryptedNBestResult.getEntities());
        }
    }

    /**
     * An absent semantic interpretation gives an empty n-best list rather than null.
     */
    private PlainData toPlainData(DialogResponse response) {
        String utterance = response.getUtterance();
        byte[] audio = response.getAsrData().getAudio();
        SemanticInterpretationResponse semInt = response.getSemanticInterpretation();
        List<NBestResult> nBestResults = new ArrayList<>();
        if(semInt != null) {
            nBestResults = semInt.getNBestResults();
        }
        return PlainData
                .builder()
                .utterance(utterance)
                .audio(audio)
                .nBestResults(nBestResults)
                .build();
    }
}
