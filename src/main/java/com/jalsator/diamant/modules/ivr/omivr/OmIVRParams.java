/*
 * Holds the settings of the AGI server that answers calls: whether it is enabled, its thread pool
 * sizes, its listening port and the name of a channel variable used as a flag, with default values
 * given as constants.
 */
package com.jalsator.diamant.modules.ivr.omivr;

public class OmIVRParams {

    public static final int DEFAULT_POOL_SIZE = 10;
    public static final int DEFAULT_MAX_POOL_SIZE = 100;
    public static final int DEFAULT_PORT = 4573;
    public static final String DEFAULT_APP_TO_APP_VARIABLE = "TRANSFER";

    //these are the OmIVR (JAgi) server params, and not the dialogs params!
    private boolean enabled;
    private int poolSize;
    private int maxPoolSize;
    private int port;
    private String appToAppVariable;

    public OmIVRParams(boolean enabled, int poolSize, int maxPoolSize, int port, String appToAppVariable) {
        this.enabled = enabled;
        this.poolSize = poolSize;
        this.maxPoolSize = maxPoolSize;
        this.port = port;
        this.appToAppVariable = appToAppVariable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns the variable name that OmIVRServer sets to "false" on each incoming channel.
     */
    public String getApaToAppVariable() {
        return appToAppVariable;
    }
}
