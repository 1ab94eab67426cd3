/*
 * Stand-in for the outside key-management client library (com.jalsator.kms / com.jalsator.vault),
 * whose Vault server cannot be had here. It does the work in-process on this machine: the Vault
 * address must be a local folder ("file:" URL); only the members that DiaManT calls are provided.
 */
package com.jalsator.kms;

/**
 * A key-management request failed.
 */
public class KeyManagementServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyManagementServiceException(String message) {
        super(message);
    }

    public KeyManagementServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
