package com.jalsator.diamant.security.impl;

import com.jalsator.diamant.api.model.Entity;
import com.jalsator.diamant.api.model.NBestResult;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.security.Encrypter;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * The full mask encrypter masks the utterance, audio and entity data of a given DialogResponse.
 */
public class FullMaskEncrypter implements Encrypter {

    /**
     * Replaces the utterances of a given DialogResponse and its nbest results with mask text,
     * removes the audio and masks the entity instances.
     *
     * @param dialogResponse The dialog response that has been filled with step data.
     * @param nbestResultList List of nbest response that has been filled with nbest step data.
     * @param logger         The Logger use to log the encryption process.
     */
    @Override
    public void encrypt(DialogResponse dialogResponse, List<NBestResult> nbestResultList, GenericLogger logger){

        // The response's annotations are masked as the entities of the nbest results are.
        maskResponse(dialogResponse);

        for (NBestResult nbestResult : nbestResultList) {
            maskNBestResult(nbestResult);
        }

        // These flags are reset so the response does not report encrypted data or carry a data key
        // after masking.
        dialogResponse.setEncrypted(0);
        dialogResponse.setSensitivity("Full");
        dialogResponse.setHasEncryptedData(false);
        dialogResponse.setEncryptedKey(null);
    }

    private void maskResponse(DialogResponse dialogResponse){
        String maskValue     = "*** sensitive content protected ***";

        dialogResponse.setUtterance(maskValue);
        // The audio URI is cleared together with the audio, so the recording can't be reached
        // through the URI either.
        dialogResponse.getAsrData().setAudio(null);
        dialogResponse.getAsrData().setAudioUri(null);
        dialogResponse.getAnnotations().forEach(Entity::maskEntityInstances);
    }

    private void maskNBestResult(NBestResult nbestResult) {
        String maskValue     = "*** sensitive content protected ***";
        nbestResult.setUtterance(maskValue);

        List<Entity> entities = nbestResult.getEntities();
        if (CollectionUtils.isNotEmpty(entities)) {
            entities.forEach(Entity::maskEntityInstances);
        }
    }
}
