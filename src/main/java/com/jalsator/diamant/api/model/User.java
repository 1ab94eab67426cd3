package com.jalsator.diamant.api.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The user a dialogs API dialog is started for.
 */
@Getter
@Setter
public class User {
    private String userId;
    private String username;
    private String email;
    private String firstName;
    private String lastName;
    private String fullName;
    private String phoneNumber;
}
