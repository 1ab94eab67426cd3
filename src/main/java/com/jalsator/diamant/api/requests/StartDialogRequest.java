package com.jalsator.diamant.api.requests;

import com.jalsator.diamant.api.model.User;

import lombok.Getter;
import lombok.Setter;

/**
 * Dialogs API request that starts a dialog of an application for a user.
 */
@Getter
@Setter
public class StartDialogRequest {
    private String applicationId;
    private String source;
    private User user;
}
