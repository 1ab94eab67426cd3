/*
 * Encrypts the sensitive parts of a dialog response and its n-best results through one Envelope
 * built on a VaultKMS. encrypt first encrypts the response's utterance, audio and sensitive entity
 * values and stores the envelope's encrypted data key on the response. It then encrypts each
 * n-best result's utterance and entities with that same envelope. Entity values are rewritten
 * according to the entity's sensitivity level, with ciphertext wrapped in {[#_ and _#]} markers.
 * Any encryption failure is logged and rethrown as DialogException.
 */
package com.jalsator.diamant.security.impl;

import com.jalsator.diamant.api.model.Entity;
import com.jalsator.diamant.api.model.EntityInstance;
import com.jalsator.diamant.api.model.NBestResult;
import com.jalsator.diamant.dialog.exceptions.DialogException;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.security.Encrypter;
import com.jalsator.kms.envelope.Envelope;
import com.jalsator.kms.impl.VaultKMS;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class EnvelopeEncrypter implements Encrypter {

    private VaultKMS  vaultKms;

    public EnvelopeEncrypter(VaultKMS vaultKms) {
        this.vaultKms = vaultKms;
    }

    /**
     * Encrypts the envelope and all step data of a given DialogResponse object with the given encrypter.
     *
     * @param dialogResponse The dialog response that has been filled with step data.
     * @param nbestResultList List of nbest response that has been filled with nbest step data.
     * @param logger         The Logger use to log the encryption process.
     */
    @Override
    public void encrypt(DialogResponse dialogResponse, List<NBestResult> nbestResultList, GenericLogger logger) throws
            Exception {

        // One Envelope serves the whole call, so the response and every n-best result go through
        // the same instance, and only the response records its encrypted key.
        Envelope envelope = new Envelope(vaultKms);

        encryptResponse(envelope, dialogResponse, logger);

        for(NBestResult nbestResult : nbestResultList){
            encryptNBestResult(envelope, nbestResult, logger);
        }

        // These flags are set only after every step succeeded, so an exception leaves them
        // untouched; the value 1 contrasts with the 0 that FullMaskEncrypter writes.
        dialogResponse.setEncrypted(1);
        dialogResponse.setHasEncryptedData(true);
    }

    private void encryptResponse(Envelope envelope, DialogResponse dialogResponse, GenericLogger logger) throws
            DialogException {
        String encryptedUtterance  = encryptText(envelope, dialogResponse.getUtterance(), logger);

        byte[] audioBytes          = dialogResponse.getAsrData().getAudio();
        byte[] encryptedAudioBytes = encryptAudio(envelope, audioBytes, logger);

        // Both results are computed before either field is written, so a failing audio encryption
        // leaves the utterance unchanged.
        dialogResponse.setUtterance(encryptedUtterance);
        dialogResponse.getAsrData().setAudio(encryptedAudioBytes);
        encryptEntities(envelope, dialogResponse.getAnnotations(), logger);

        dialogResponse.setEncryptedKey(envelope.getEncryptedDataKey());
    }

    private void encryptNBestResult(Envelope envelope, NBestResult nbestResult, GenericLogger logger)
            throws DialogException {
        String encryptedUtterance  = encryptText(envelope, nbestResult.getUtterance(), logger);
        // Only the utterance and entities of an n-best result are encrypted, and the utterance is
        // written after the entities.
        encryptEntities(envelope, nbestResult.getEntities(), logger);

        nbestResult.setUtterance(encryptedUtterance);
    }

    private byte[] encryptAudio (Envelope envelope, byte[] audioBytes, GenericLogger logger)
            throws DialogException {
        // Null or empty audio becomes null rather than an encrypted empty array.
        if (audioBytes == null || audioBytes.length == 0) return null;

        try {
            return envelope.encryptData(audioBytes);
        } catch (Exception e) {
            logger.logError("Error encrypting step's audio. " + "Exception: " + ExceptionUtils.getStackTrace(e));
            throw new DialogException("Error encrypting step's audio. " + "Exception: " + ExceptionUtils
                    .getStackTrace(e));
        }
    }

    private String encryptText(Envelope envelope, String text, GenericLogger logger) throws DialogException {

        // Null or empty text becomes an empty string, so an absent utterance ends up as "" rather
        // than null.
        if (StringUtils.isEmpty(text)) return "";

        try {
            return envelope.encryptData(text);
        } catch (Exception e) {
            logger.logError("Error encrypting step's sensitive data. " + "Exception: " + ExceptionUtils.getStackTrace
                    (e));
            throw new DialogException("Error encrypting step's sensitive data. " + "Exception: " + ExceptionUtils
                    .getStackTrace(e));
        }
    }

    private void encryptEntities(Envelope envelope, List<Entity> entities, GenericLogger logger) throws
            DialogException {
        if (CollectionUtils.isEmpty(entities)) return;

        for (Entity entity : entities) {
            List<EntityInstance> entityInstances = entity.getInstances();
            String sensitivityLevel = entity.getSensitivityLevel();

            // Entities without a sensitivity level or without instances are left unchanged.
            if (StringUtils.isEmpty(sensitivityLevel) || CollectionUtils.isEmpty(entityInstances)) continue;

            for (EntityInstance entityInstance : entityInstances) {
                // Spaces are stripped before any encryption, e.g. 1234 5678 9012 3456 becomes
                // 1234567890123456; for a level the switch does not match, this stripped text is
                // written back unencrypted.
                String originalValue = entityInstance.getValue().replace(" ", "");
                String entityValue = originalValue;

                switch (sensitivityLevel) {
                    case "FullEnvelopeEncryption":
                        String encryptedValue = encryptText(envelope, originalValue, logger);
                        entityValue = "{[#_" + encryptedValue + "_#]}";
                        break;
                    case "CCEnvelopeEncryption":
                        // Only values longer than 12 characters keep clear text: the first six
                        // characters and everything from the thirteenth on stay visible, and
                        // characters 7 to 12 are encrypted, e.g. 1234567890123456 becomes 123456,
                        // then the wrapped ciphertext of 789012, then 3456; a value of 12 or fewer
                        // characters is encrypted whole.
                        if (originalValue.length() > 12) {
                            String prefix = originalValue.substring(0, 6);
                            String creditCardPart = originalValue.substring(6, 12);
                            String postfix = originalValue.substring(12, originalValue.length());

                            String encryptedCCPart = encryptText(envelope, creditCardPart, logger);
                            entityValue = prefix + "{[#_" + encryptedCCPart + "_#]}"
                                    + postfix;
                        } else {
                            entityValue = "{[#_" + encryptText(envelope, originalValue, logger) + "_#]}";
                        }
                        break;
                }
                // Each instance is updated in place, so the caller's entity objects carry the
                // result.
                entityInstance.setValue(entityValue);
            }
        }
    }
}
