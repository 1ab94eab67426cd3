/*
 * Stand-in for the outside key-management client library (com.jalsator.kms / com.jalsator.vault),
 * whose Vault server cannot be had here. It does the work in-process on this machine: the Vault
 * address must be a local folder ("file:" URL); only the members that DiaManT calls are provided.
 */
package com.jalsator.vault.client.status;

/**
 * Answer of a Vault status request. The name of this class is not known from the callers.
 */
public class Status {

    private final StatusCode code;

    public Status(StatusCode code) {
        this.code = code;
    }

    public StatusCode getCode() {
        return code;
    }
}
