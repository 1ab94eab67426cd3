/*
 * Input handed to the custom module, exposed only through getters. Unset builder fields default to
 * an empty utterance, null audio and an empty n-best list.
 */
package com.jalsator.diamant.security.impl.custom;

import com.jalsator.diamant.api.model.NBestResult;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class PlainData {

    @Builder.Default
    private String utterance = "";

    @Builder.Default
    private byte[] audio = null;

    @Builder.Default
    private List<NBestResult> nBestResults = new ArrayList<>();

}
