/*
 * Carries one ASR server's name, cluster, host, port, connection timeout and recheck period in
 * final fields. AsrServer's constructor reads them through these package-private getters.
 */
package com.jalsator.diamant.managers.asr;

public class AsrServerConfig {

    private final String name;
    private final String cluster;
    private final int port;
    private final String host;
    /**
     * Both periods are in milliseconds as AsrServer uses them, and the timeout is narrowed to int
     * there.
     */
    private final long connectionTimeout;
    private final long recheckPeriod;

    public AsrServerConfig(String name, String cluster, int port, String host, long connectionTimeout, long recheckPeriod) {

        this.name = name;
        this.cluster = cluster;
        this.port = port;
        this.host = host;
        this.connectionTimeout = connectionTimeout;
        this.recheckPeriod = recheckPeriod;
    }

    String getName() {
        return name;
    }

    String getCluster() {
        return cluster;
    }

    int getPort() {
        return port;
    }

    String getHost() {
        return host;
    }

    long getConnectionTimeout() {
        return connectionTimeout;
    }

    long getRecheckPeriod() {
        return recheckPeriod;
    }


}
