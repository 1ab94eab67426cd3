/*
 * Stand-in for the config decryptor of the outside NLU engine library (com.jalsator.nluengine),
 * which is not available here. It decrypts nothing: it always refuses, so the plain diamant/ folder
 * must be used.
 */
package com.jalsator.nluengine.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reading the encrypted diamant.dmt archive is not supported: the configuration must be given as
 * the plain diamant/ folder under DIAMANT_HOME.
 */
public final class Decryptor {

    private Decryptor() {
    }

    public static InputStream getEncryptedByteStream(File file) throws IOException {
        throw new IOException("Encrypted configuration archive " + file + " is not supported: put DiaManT_Server_Config.xml and DiaManT_Logging_Config.xml in the plain diamant/ folder under DIAMANT_HOME.");
    }
}
