package com.jalsator.diamant.api.requests;

import lombok.Getter;
import lombok.Setter;

/**
 * Dialogs API request carrying one user utterance for a running dialog.
 */
@Getter
@Setter
public class SendMessageRequest {
    private String utterance;
}
