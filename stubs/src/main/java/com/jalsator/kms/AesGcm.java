/*
 * Stand-in for the outside key-management client library (com.jalsator.kms / com.jalsator.vault),
 * whose Vault server cannot be had here. It does the work in-process on this machine: the Vault
 * address must be a local folder ("file:" URL); only the members that DiaManT calls are provided.
 */
package com.jalsator.kms;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM with a random 12-byte IV written in front of the cipher text (and its 128-bit tag).
 */
public final class AesGcm {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AesGcm() {
    }

    public static byte[] seal(SecretKey key, byte[] plain) throws KeyManagementServiceException {
        try {
            final byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            final byte[] sealed = cipher.doFinal(plain);
            return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
        } catch (GeneralSecurityException e) {
            throw new KeyManagementServiceException("Encryption failed", e);
        }
    }

    /**
     * Fails when the data was not sealed with this key or was changed.
     */
    public static byte[] open(SecretKey key, byte[] sealed) throws KeyManagementServiceException {
        if (sealed.length <= IV_LENGTH) {
            throw new KeyManagementServiceException("Encrypted data is too short");
        }
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, Arrays.copyOf(sealed, IV_LENGTH)));
            return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new KeyManagementServiceException("Decryption failed", e);
        }
    }
}
