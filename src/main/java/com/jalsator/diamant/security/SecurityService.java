/*
 * Builds and hands out the Encrypter implementations that protect dialog responses, and exposes
 * Vault decryption and the salt. When the settings enable Vault, init connects a VaultKMS to a
 * primary and a backup address using a token from a system property or the environment. It then
 * checks the connection's status, creates the one shared EnvelopeEncrypter and reads the salt;
 * without Vault the salt is empty and no envelope encrypter exists. getEncrypter maps a type
 * string to a new masker or custom encrypter, or to the shared envelope encrypter.
 */
package com.jalsator.diamant.security;

import com.jalsator.diamant.api.model.NBestResult;
import com.jalsator.diamant.custommodule.CustomModule;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.exceptions.InitializationException;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.security.impl.EnvelopeEncrypter;
import com.jalsator.diamant.security.impl.FullMaskEncrypter;
import com.jalsator.diamant.security.impl.custom.CustomEncrypter;
import com.jalsator.diamant.security.impl.custom.CustomMasker;
import com.jalsator.diamant.utils.DiaManTUtils;
import com.jalsator.kms.KeyManagementServiceException;
import com.jalsator.kms.impl.VaultKMS;
import com.jalsator.vault.client.status.StatusCode;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The SecurityService provides the encrypters for sensitive data in Dialog Response,
 * decrypts Vault encrypted values and reads the salt from Vault.
 */
public class SecurityService {


    /**
     * The Vault token is read from the "VAULT_TOKEN" system property or, if not set,
     * from the "VAULT_TOKEN" environment variable.
     */
    private static final String   VAULT_NAMESPACE         = "jalsator";  //Default Vault namespace used.
    /**
     * readVaultToken looks up both the system property and the environment variable under this one
     * name.
     */
    private static final String   VAULT_TOKEN_PROPERTY    = "VAULT_TOKEN";
    /**
     * Path and key of the Vault secret that readSalt loads as the salt.
     */
    private static final String   SALT_SECRET_PATH        = "salt";
    private static final String   SECRET_VALUE_KEY        = "value";

    /**
     * Set only when Vault is enabled and initialised; while it is null, getEnvelopeEncrypter
     * refuses envelope encryption.
     */
    private Encrypter             encrypter;
    private VaultKMS              vaultKms;
    /**
     * Null until init runs; after a successful init it holds the Vault secret or an empty string.
     */
    private String                salt;


    private void initVault(String primaryVault, String backupVault) throws InitializationException,
            KeyManagementServiceException {
        String vaultToken = readVaultToken();

        // The token is checked together with both addresses, so a token missing from both sources
        // fails initialisation before any connection is made.
        if (isVaultConfigIncomplete(primaryVault, backupVault, vaultToken)) {
            throw new InitializationException("VaultKMS failed to initialize");
        }

        //Add primary vault
        vaultKms = new VaultKMS(primaryVault, vaultToken, VAULT_NAMESPACE);

        //Add backup vault
        vaultKms.addBackupVault(backupVault, vaultToken);

        // Creating the client is not enough: the status call must answer OK, or initialisation
        // fails.
        checkVaultStatus();
    }

    private String readVaultToken() throws InitializationException {
        try {
            // The system property wins over the environment variable; if neither is set the result
            // is null, which isVaultConfigIncomplete then rejects.
            String vaultToken = System.getProperty(VAULT_TOKEN_PROPERTY);
            if (vaultToken != null) return vaultToken;

            return System.getenv(VAULT_TOKEN_PROPERTY);
        } catch (Exception e) {
            throw new InitializationException("Error reading VAULT_TOKEN variable", e);
        }
    }

    private void checkVaultStatus() throws InitializationException {
        try {
            if (vaultKms.getStatus().getCode() != StatusCode.OK) {
                throw new InitializationException("Vault connection failed.");
            }
        } catch (KeyManagementServiceException e) {
            throw new InitializationException("Vault connection failed", e);
        }
    }

    private boolean isVaultConfigIncomplete(String primaryVault, String backupVault, String vaultToken) {
        // StringUtils.isEmpty treats null and "" alike, e.g. a backup address of "" makes the
        // configuration incomplete.
        return StringUtils.isEmpty(primaryVault) || StringUtils.isEmpty(backupVault) || StringUtils.isEmpty(vaultToken);
    }

    private void setUpEncryption(SecuritySettings securitySettings) throws InitializationException,
            KeyManagementServiceException {
        if (securitySettings.isVaultEnabled()) {
            initVault(securitySettings.getPrimaryVault(), securitySettings.getBackupVault());
            // The encrypter is created before the salt is read, so a failed salt read still leaves
            // envelope encryption available.
            encrypter = new EnvelopeEncrypter(vaultKms);
            readSalt();
        }
        else {
            // Without Vault no envelope encrypter or VaultKMS exists, so only the masking and
            // custom types of getEncrypter can be used.
            salt = "";
        }
    }

    private void readSalt() {
        try {
            salt = vaultKms.readSecret(SALT_SECRET_PATH, SECRET_VALUE_KEY);
        } catch (KeyManagementServiceException e) {
            DialogManager.getInstance().logWarning("Failed to read secret.");
            // A failed secret read only logs a warning; the salt falls back to an empty string and
            // init still succeeds.
            salt = "";
        }
    }

    /**
     * Sets up the encryption implementation using the 'securitySettings'.
     *
     * @param securitySettings the {@link SecuritySettings} object
     * @throws InitializationException if the initialization of the encryption implementation is failed
     */
    public void init(SecuritySettings securitySettings) throws InitializationException {
        try {
            setUpEncryption(securitySettings);
        } catch (Exception e) {
            // Every failure, including KeyManagementServiceException from the Vault client, is
            // wrapped so callers handle only InitializationException.
            throw new InitializationException("Security Service failed to initialize.", e);
        }
    }

    /**
     * Returns the Encrypter instance based in encryption 'type'.
     * @param 	type 		the encryption type
     * @return the Encrypter instance
     */
    public Encrypter getEncrypter(String type, CustomModule customModule) throws KeyManagementServiceException {
        // A null or empty type gives no encrypter, and so does any unrecognised type, so callers
        // must check for null.
        if (StringUtils.isEmpty(type)) return null;

        // The custom types get a new instance per call, bound to the given module, while both
        // envelope types share the one EnvelopeEncrypter from init; e.g. CCEnvelopeEncryption
        // throws KeyManagementServiceException when Vault is disabled.
        if (type.equals("CustomEncryption") || type.equals("CC_CustomEncryption")) {
            return new CustomEncrypter(customModule);
        }
        else if (type.equals("FullEnvelopeEncryption") || type.equals("CCEnvelopeEncryption")) {
            return getEnvelopeEncrypter();
        }
        else if (type.equals("Full")) {
            return new FullMaskEncrypter();
        }
        else if ("CC_Custom".equals(type) || "Custom".equals(type)){
            return new CustomMasker(customModule);
        }
        else {
            return null;
        }
    }

    private Encrypter getEnvelopeEncrypter() throws KeyManagementServiceException {
        if (encrypter == null)
            throw new KeyManagementServiceException("Envelope encryption is not initialized");
        else
            return encrypter;
    }

    public void fullMaskData(DialogResponse dialogResponse, List<NBestResult> nbestResults, GenericLogger logger) {
        try {
            // The Full type ignores the module, so null is passed; any failure is logged with its
            // stack trace and not rethrown.
            Encrypter encryptUtil = getEncrypter("Full", null);
            if (encryptUtil != null)
                encryptUtil.encrypt(dialogResponse, nbestResults, logger);
        } catch (Exception e) {
            logger.logError("Dialog's data full masking failed." + DiaManTUtils.getStackTrace(e));
        }
    }

    public String decrypt(String encryptedValue) throws KeyManagementServiceException {
        // Relies on the VaultKMS created by init, so init must have run with Vault enabled.
        return vaultKms.decryptData(encryptedValue);
    }

    public String getSalt() {
        return this.salt;
    }
}
