/*
 * Carries the custom module's reply to CustomMasker, which sets isEncrypted from the status.
 * Builder defaults give SUCCESS, a masked utterance, null audio and an empty list, so unset fields
 * come out masked.
 */
package com.jalsator.diamant.security.impl.custom;

import com.jalsator.diamant.api.model.NBestResult;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class EncryptedData {

    private boolean isEncrypted;

    @Builder.Default
    private Status status = Status.SUCCESS;

    @Builder.Default
    private String utterance = "*** sensitive content protected ***";

    @Builder.Default
    private byte[] audio = null;

    @Builder.Default
    private List<NBestResult> nBestResults = new ArrayList<>();

    public enum Status {
        SUCCESS, FAIL, CUSTOM_MASK;
    }

}
