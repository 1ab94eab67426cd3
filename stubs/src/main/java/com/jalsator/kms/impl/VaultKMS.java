/*
 * Stand-in for the outside key-management client library (com.jalsator.kms / com.jalsator.vault),
 * whose Vault server cannot be had here. It does the work in-process on this machine: the Vault
 * address must be a local folder ("file:" URL); only the members that DiaManT calls are provided.
 */
package com.jalsator.kms.impl;

import com.jalsator.kms.AesGcm;
import com.jalsator.kms.KeyManagementServiceException;
import com.jalsator.vault.client.status.Status;
import com.jalsator.vault.client.status.StatusCode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Local Vault: each address is a folder on this machine given as a "file:" URL. Secrets are read
 * from "&lt;folder&gt;/&lt;path&gt;.properties"; the encryption key is derived from the token and
 * namespace (SHA-256), so values encrypted with a token decrypt with the same token. The primary
 * vault is used when its folder exists, else the first backup whose folder exists.
 */
public class VaultKMS {

    private static final String CIPHER_PREFIX = "vault:v1:";

    private final String namespace;
    private final List<Vault> vaults = new ArrayList<>();

    public VaultKMS(String address, String token, String namespace) {
        this.namespace = namespace;
        vaults.add(new Vault(address, token));
    }

    public void addBackupVault(String address, String token) {
        vaults.add(new Vault(address, token));
    }

    /**
     * OK when a vault folder on this machine can be used.
     */
    public Status getStatus() throws KeyManagementServiceException {
        return new Status(activeVault() != null ? StatusCode.OK : StatusCode.UNAVAILABLE);
    }

    /**
     * Value of "key" in the secret file "path".properties.
     */
    public String readSecret(String path, String key) throws KeyManagementServiceException {
        final Path file = requireVault().folder.resolve(path + ".properties");
        final Properties secret = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            secret.load(in);
        } catch (IOException e) {
            throw new KeyManagementServiceException("Cannot read secret " + path, e);
        }
        final String value = secret.getProperty(key);
        if (value == null) {
            throw new KeyManagementServiceException("Secret " + path + " has no key " + key);
        }
        return value;
    }

    /**
     * Encrypts text into the form "vault:v1:&lt;Base64 of IV and cipher text&gt;".
     */
    public String encryptData(String plainText) throws KeyManagementServiceException {
        return CIPHER_PREFIX + Base64.getEncoder().encodeToString(AesGcm.seal(key(requireVault()), plainText.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypts a value made by encryptData.
     */
    public String decryptData(String cipherText) throws KeyManagementServiceException {
        if (cipherText == null || !cipherText.startsWith(CIPHER_PREFIX)) {
            throw new KeyManagementServiceException("Not a Vault encrypted value");
        }
        final byte[] sealed;
        try {
            sealed = Base64.getDecoder().decode(cipherText.substring(CIPHER_PREFIX.length()));
        } catch (IllegalArgumentException e) {
            throw new KeyManagementServiceException("Not a Vault encrypted value", e);
        }
        return new String(AesGcm.open(key(requireVault()), sealed), StandardCharsets.UTF_8);
    }

    private Vault activeVault() {
        for (Vault vault : vaults) {
            if (vault.folder != null && Files.isDirectory(vault.folder) && vault.token != null && !vault.token.isEmpty()) {
                return vault;
            }
        }
        return null;
    }

    private Vault requireVault() throws KeyManagementServiceException {
        final Vault vault = activeVault();
        if (vault == null) {
            throw new KeyManagementServiceException("No Vault folder on this machine is available");
        }
        return vault;
    }

    private SecretKey key(Vault vault) throws KeyManagementServiceException {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest((namespace + ":" + vault.token).getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new KeyManagementServiceException("Cannot derive the Vault key", e);
        }
    }

    private static final class Vault {
        private final Path folder;
        private final String token;

        /**
         * An address that is not a "file:" URL gives no folder, so that vault is never used.
         */
        private Vault(String address, String token) {
            Path path = null;
            try {
                if (address != null && address.startsWith("file:")) {
                    path = Paths.get(URI.create(address));
                }
            } catch (IllegalArgumentException e) {
                path = null;
            }
            this.folder = path;
            this.token = token;
        }
    }
}
