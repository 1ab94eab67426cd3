/*
 * Holds, in final fields, the ASR manager's on/off switch, its server selection policy and the
 * settings for each server. AsrManager.applyConfig reads it once to build its server list.
 */
package com.jalsator.diamant.managers.asr;

import java.util.List;

public class ASRManagerConfig {

    private final boolean enabled;
    private final AsrManager.Policy policy;
    private final List<AsrServerConfig> asrServers;

    public ASRManagerConfig(boolean enabled, AsrManager.Policy policy, List<AsrServerConfig> asrServersConfigs) {
        this.enabled = enabled;
        this.policy = policy;
        this.asrServers = asrServersConfigs;
    }

    public List<AsrServerConfig> getAsrServers() {
        return asrServers;
    }

    public AsrManager.Policy getPolicy() {
        return policy;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
