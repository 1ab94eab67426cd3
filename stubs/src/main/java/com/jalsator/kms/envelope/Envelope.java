/*
 * Stand-in for the outside key-management client library (com.jalsator.kms / com.jalsator.vault),
 * whose Vault server cannot be had here. It does the work in-process on this machine: the Vault
 * address must be a local folder ("file:" URL); only the members that DiaManT calls are provided.
 */
package com.jalsator.kms.envelope;

import com.jalsator.kms.AesGcm;
import com.jalsator.kms.KeyManagementServiceException;
import com.jalsator.kms.impl.VaultKMS;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Envelope encryption: a new random AES-256 data key per envelope encrypts the data (AES-GCM), and
 * the data key itself is kept only wrapped by the Vault key (see {@link #getEncryptedDataKey()}).
 */
public class Envelope {

    private final SecretKey dataKey;
    private final String encryptedDataKey;

    public Envelope(VaultKMS vaultKms) throws KeyManagementServiceException {
        try {
            final KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            this.dataKey = generator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new KeyManagementServiceException("Cannot create a data key", e);
        }
        this.encryptedDataKey = vaultKms.encryptData(Base64.getEncoder().encodeToString(dataKey.getEncoded()));
    }

    /**
     * Base64 of IV and cipher text of the UTF-8 text.
     */
    public String encryptData(String data) throws KeyManagementServiceException {
        return Base64.getEncoder().encodeToString(AesGcm.seal(dataKey, data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * IV followed by the cipher text.
     */
    public byte[] encryptData(byte[] data) throws KeyManagementServiceException {
        return AesGcm.seal(dataKey, data);
    }

    /**
     * The data key (Base64) encrypted by the Vault, in the form "vault:v1:..."; the Vault decryptData
     * gives it back.
     */
    public String getEncryptedDataKey() {
        return encryptedDataKey;
    }
}
