/*
 * Exit reasons; LogTask stores their names as exit-reason strings.
 */
package com.jalsator.diamant.dialog.eventlogger;

public enum LogExitReason {
    NEAR, FAR, THANKS_EXIT, SESSION_TIMEOUT, CRITICAL_ERROR, TEARDOWN, DIRECTOR_TRANSFER_RQ, USER_TRANSFER_REQUEST, SETUP_ERROR, MAX_REJECTIONS, CANCELED_BY_USER, UNKNOWN
}
