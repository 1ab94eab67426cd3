/*
 * Declares four target states: inactive, initiated, partially completed and completed.
 */
package com.jalsator.diamant.dialog.components.targets;

public enum TargetStatus {
    INACTIVE,
    INITIATED,
    PARTIALLY_COMPLETED,
    COMPLETED
}
