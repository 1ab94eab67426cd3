/*
 * Declares a service contract that is initialised with DatabaseOptions and ProfileOptions,
 * receives dialog start, step and close events, loads and stores profile fields by connection and
 * profile ID, and has a shutdown hook. Any required order of calls is left to the implementations.
 */
package com.jalsator.diamant.logging;

import com.jalsator.diamant.dialog.components.fields.ApiField;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.exceptions.LoggingServiceException;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.profiles.ProfileOptions;

import java.util.List;

public interface LoggingAndProfileService {

    void init(DatabaseOptions databaseOptions, ProfileOptions profileOptions) throws LoggingServiceException;

    void onDialogStart(DialogResponse dialogResponse, GenericLogger logger) throws LoggingServiceException;

    void onStepCompleted(DialogResponse dialogResponse, GenericLogger logger) throws LoggingServiceException;

    void onDialogClose(DialogResponse dialogResponse, GenericLogger logger) throws LoggingServiceException;

    /**
     * loadProfile, storeProfile and deleteExpiredKeysFromProfile declare no checked exception, so
     * an implementation must handle or wrap its own failures.
     */
    List<com.jalsator.diamant.dialog.components.fields.ApiField> loadProfile(String connectionID, String profileID, DialogLogger logger);

    void storeProfile(String connectionID, String profileID, ApiField field, DialogLogger logger);
    void deleteExpiredKeysFromProfile();

    void onDiamantClose() throws LoggingServiceException;

}
