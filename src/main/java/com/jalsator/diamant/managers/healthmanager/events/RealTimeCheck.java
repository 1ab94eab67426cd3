/*
 * Holds the settings of one real-time health check: the event type it watches, whether it is on, a
 * report policy and two flags for aggregate reports and warnings on critical transfers. The report
 * policy is a plain int that is meant to be one of the three REPORT_ constants, which
 * parseRealTimeReportValue can derive from a text setting.
 */
package com.jalsator.diamant.managers.healthmanager.events;

public class RealTimeCheck {

    public static final int REPORT_ONFIRST = 0;
    public static final int REPORT_ALWAYS = 1;
    public static final int REPORT_NEVER = 2;

    /**
     * Compares case-insensitively: "off" gives REPORT_NEVER, "always" gives REPORT_ALWAYS, and any
     * other word, or null, falls back to REPORT_ONFIRST.
     */
    public static int parseRealTimeReportValue(String value) {
        if ("off".equalsIgnoreCase(value)) {
            return REPORT_NEVER;
        } else if ("always".equalsIgnoreCase(value)) {
            return REPORT_ALWAYS;
        } else {
            return REPORT_ONFIRST;
        }
    }

    protected RealTimeCheckType type;
    protected boolean enabled;
    protected int reportPolicy;
    /**
     * These true defaults are overwritten by the only constructor, so the passed values always
     * win.
     */
    protected boolean aggregateReportEnabled = true;
    protected boolean warnOnCriticalTransfersEnabled = true;

    public RealTimeCheck(RealTimeCheckType type, boolean enabled, int reportPolicy, boolean aggregateReportEnabled, boolean warnOnCriticalTransfersEnabled) {

        this.type = type;
        this.enabled = enabled;
        this.reportPolicy = reportPolicy;
        this.aggregateReportEnabled = aggregateReportEnabled;
        this.warnOnCriticalTransfersEnabled = warnOnCriticalTransfersEnabled;
    }

    public RealTimeCheckType getType() {
        return type;
    }

    /**
     * Returns the enum constant name, such as VXML_ERRORS.
     */
    public String getName() {
        return type.name();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAggregateReportEnabled() {
        return aggregateReportEnabled;
    }

    public boolean isWarnOnCriticalTransfersEnabled() {
        return warnOnCriticalTransfersEnabled;
    }

    public int getReportPolicy() {
        return reportPolicy;
    }

    @Override
    public String toString() {
        return "" + getName() + " enabled: " + enabled + ", reportPolicy:" + reportPolicy + ", warnCriticalTr:" + warnOnCriticalTransfersEnabled + ",  aggregate:" + aggregateReportEnabled;
    }
}
