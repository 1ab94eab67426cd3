/*
 * Fallback logging and profile service that DialogManager installs when the database service is
 * disabled. Only step completion produces output: the response is written to the caller's logger
 * as pretty-printed JSON. Dialog start, dialog close, profile storage and key expiry do nothing,
 * and profile loads return an empty list.
 */
package com.jalsator.diamant.logging.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalsator.diamant.dialog.components.fields.ApiField;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.logging.DatabaseOptions;
import com.jalsator.diamant.logging.LoggingAndProfileService;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.profiles.ProfileOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * This is the default logging and profile service handler, in case a custom
 * one is not registered. it has methods for logging a DialogResponse
 * and it's no-op for profile storing and loading.
 */
public class DefaultLoggingAndProfileServiceImpl implements LoggingAndProfileService {

    private void logResponseAsJson(DialogResponse response, GenericLogger logger) {
        // A null response produces no output at all, not even a warning.
        if (response == null) {
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Serialization uses the response's public getters or fields through Jackson's default
            // rules, with a new mapper built on each call.
            logger.log(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(response));
        } catch (JsonProcessingException e) {
            // A JSON failure is logged as a stack trace instead of thrown, so the caller never
            // sees a logging error for that step.
            logger.logError(ExceptionUtils.getStackTrace(e));
        }
    }

    @Override
    public void init(DatabaseOptions databaseOptions, ProfileOptions profileOptions) {
        DialogManager.getInstance().logInfo("Default Dialog Logging loaded");
    }

    @Override
    public void onDialogStart(DialogResponse response, GenericLogger logger) {
    }
    @Override
    public void onStepCompleted(DialogResponse response, GenericLogger logger) {
        logResponseAsJson(response, logger);
    }

    @Override
    public void onDialogClose(DialogResponse response, GenericLogger logger) {
    }

    @Override
    public List<ApiField> loadProfile(String profileField, String profileKey, DialogLogger logger) {
        // Each call returns a fresh empty list, so a caller that adds to it does not affect later
        // loads.
        return new ArrayList<ApiField>();
    }

    @Override
    public void storeProfile(String profileField, String profileKey, ApiField field, DialogLogger logger) {

    }

    @Override
    public void deleteExpiredKeysFromProfile() {
    }


    @Override
    public void onDiamantClose() {
        DialogManager.getInstance().logInfo("Default Logging implementation closed.");
    }
}
