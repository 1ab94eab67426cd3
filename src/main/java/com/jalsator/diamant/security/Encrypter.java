package com.jalsator.diamant.security;

import com.jalsator.diamant.api.model.NBestResult;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.loggers.GenericLogger;

import java.util.List;

/**
 * Implementations change the given response and nbest results in place rather than returning new
 * objects.
 */
public interface Encrypter {

    /**
     * Encrypts the envelope and all step data of a Dialog Response.
     * @param dialogResponse The dialog response that has been filled with step data.
     * @param nbestResultList List of nbest response that has been filled with nbest step data.
     * @param logger         The Logger use to log the encryption process.
     */
    void encrypt(DialogResponse dialogResponse, List<NBestResult> nbestResultList, GenericLogger logger) throws
            Exception;
}
