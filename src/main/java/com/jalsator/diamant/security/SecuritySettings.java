/*
 * Immutable values that decide whether SecurityService connects to Vault and to which primary and
 * backup addresses; the address getters are package-private, so only this package reads them.
 */
package com.jalsator.diamant.security;

public class SecuritySettings {

    private final String primaryVault;
    private final String backupVault;
    private final boolean vaultEnabled;
    public static final String VAULT_ENCRYPTED_VALUE_PREFIX = "vault";

    public SecuritySettings(String primaryVault, String backupVault, boolean vaultEnabled) {
        this.primaryVault     = primaryVault;
        this.backupVault      = backupVault;
        this.vaultEnabled     = vaultEnabled;
    }

    String getPrimaryVault() {
        return primaryVault;
    }

    String getBackupVault() {
        return backupVault;
    }

	public boolean isVaultEnabled()
	{
		return vaultEnabled;
	}
}
