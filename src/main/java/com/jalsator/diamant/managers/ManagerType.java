package com.jalsator.diamant.managers;

/**
 * In order to have an EnumMap of managers, we have to declare all managers in an enum
 */
public enum ManagerType {
    /**
     * Declaration order is the EnumMap iteration order, and so the order in which managers close.
     */
    CONFIGURATION,
    APPLICATION,
    DRT,
    HEALTH,
    PROFILES,
    SERVLET,
    ASR
}
