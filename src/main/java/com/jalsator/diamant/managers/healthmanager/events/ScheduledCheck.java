/*
 * Holds the settings of one scheduled health check, named by an int index into typeNames, plus
 * on/report flags, warning and error thresholds and a script path. parseType turns a configured
 * name into that index, and getName turns the index back into text. The thresholds and the script
 * path are all stored, but toString shows the script path only for SERVER_SCRIPT and the
 * thresholds for every other type.
 */
package com.jalsator.diamant.managers.healthmanager.events;

public class ScheduledCheck {

    /**
     * Each constant equals the position of its name in typeNames, so the two lists must keep the
     * same order.
     */
    public static final int MEMORY_CHECK = 0;
    public static final int THREAD_CHECK = 1;
    public static final int DIALOGS_COUNT = 2;
    public static final int DIALOGS_PEAK = 3;
    public static final int SERVER_SCRIPT = 4;
    public static final int OMASR_REPORT = 5;
    public static final int OMSERVER_REPORT = 6;
    public static final int NLU_REPORT = 7;
    
    /**
     * The text names are what parseType accepts; some differ from the constant names, e.g.
     * SERVER_SCRIPT is written "SERVER_SCRIPT_CHECK".
     */
    private static final String[] typeNames = { "MEMORY_CHECK", "THREAD_CHECK", "DIALOGS_COUNT", "DIALOGS_PEAK", "SERVER_SCRIPT_CHECK", "OmASR_REPORT", "OmServer_REPORT", "NLU_REPORT" };

    /**
     * Linear, case-insensitive search: "omasr_report" matches "OmASR_REPORT" and returns 5, which
     * equals OMASR_REPORT; an unknown name or null returns -1.
     */
    public static int parseType(String typeName) {
        for(int i=0;i<typeNames.length;i++) {
            if(typeNames[i].equalsIgnoreCase(typeName))
                return i;
        }
        return -1;
    }

    protected int type;
    private boolean enabled;
    private boolean reportEnabled;
    private int warningThreshold;
    private int errorThreshold;
    private String scriptPath;

    public ScheduledCheck(int type, boolean enabled, boolean reportEnabled, int warningThreshold, int errorThreshold, String scriptPath) {

        this.type = type;
        this.enabled = enabled;
        this.reportEnabled = reportEnabled;
        this.warningThreshold = warningThreshold;
        this.errorThreshold = errorThreshold;
        this.scriptPath = scriptPath;
    }

    public int getType() {
        return type;
    }

    /**
     * The type must be 0 to 7, because it is used directly as an array index.
     */
    public String getName() {
        return typeNames[type];
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isReportEnabled() {
        return reportEnabled;
    }

    public int getWarningThreshold() {
        return warningThreshold;
    }

    public int getErrorThreshold() {
        return errorThreshold;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    @Override
    public String toString() {
        if(type == SERVER_SCRIPT)
            return "" + getName() + " enabled: " + enabled + ", report:" + reportEnabled + ", script:" + scriptPath ;
        else
            return "" + getName() + " enabled: " + enabled + ", report:" + reportEnabled + ", warnThr:" + warningThreshold + ",  errThr:" + errorThreshold;
    }
}
