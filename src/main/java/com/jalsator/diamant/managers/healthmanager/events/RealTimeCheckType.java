/*
 * Kinds of event stream a RealTimeCheck can watch; getName returns these names.
 */
package com.jalsator.diamant.managers.healthmanager.events;

public enum RealTimeCheckType {

	VXML_ERRORS,
	SYSTEM_ERRORS,
	APP_EVENTS,
	PLATFORM_EVENTS,
	OMASR_EVENTS,
    SETUP_ERRORS;
}
