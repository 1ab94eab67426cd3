/*
 * Hands out ASR servers to callers according to a selection policy. initialize reads the ASR
 * section from the configuration manager, and applyConfig rebuilds the server list under the
 * shared lock. requestServer then picks one server per call: the only server, the next one in
 * turn, or the least-loaded usable one. A configuration reload reruns initialize, which replaces
 * every server and resets the round-robin counter.
 */
package com.jalsator.diamant.managers.asr;

import com.jalsator.diamant.exceptions.InitializationException;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.Manager;
import com.jalsator.diamant.managers.ManagerReload;
import com.jalsator.diamant.managers.ManagerType;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class AsrManager extends Manager implements ManagerReload {

    public static final Policy DEFAULT_POLICY = Policy.LOAD_BALANCE;

    public enum Policy {
        SINGLE_SERVER,
        ROUND_ROBIN,
        LOAD_BALANCE,
        FAILOVER
    }

    /**
     * Guards enabled, policy, servers and roundRobinCounter between applyConfig and requestServer.
     */
    private final Object lock = new Object();
    private GenericLogger logger;
    private boolean enabled = false;
    private Policy policy;
    private List<AsrServer> servers;
    /**
     * Grows by one per round-robin request; only its value modulo the server count is used.
     */
    private int roundRobinCounter;

    public AsrManager() {
        // Registering here makes this manager reachable through DialogManager, including from the
        // configuration reload loop. The logger captured here is the one every AsrServer built
        // later uses.
        DialogManager.getInstance().attachManager(ManagerType.ASR, this);
        logger = DialogManager.getInstance().getLogger();
    }

    @Override
    public String toString() {
        return enabled ? "AsrManager has " + servers.size() + " server(s) on " + policy + " policy: \n" + servers : "AsrManager not enabled.";
    }

    private void applyConfig(ASRManagerConfig asrManagerConfig) {
        synchronized (lock) {
            // A fresh list each time drops the old servers together with their cached status and
            // session counts.
            servers = new ArrayList<>();
            this.enabled = asrManagerConfig.isEnabled();
            this.policy = asrManagerConfig.getPolicy();
            for (AsrServerConfig asrServerConfig : asrManagerConfig.getAsrServers()) {
                AsrServer asrServer = new AsrServer(asrServerConfig, logger);
                servers.add(asrServer);
            }
            roundRobinCounter = 0;
        }
    }

    @Override
    public void initialize() throws InitializationException {
        DialogManager manager = DialogManager.getInstance();
        ASRManagerConfig asrManagerConfig = manager.getConfigurationManager().getASRManagerConfig() ;
        // A missing ASR section counts as disabled. In that case the old server list is left as it
        // is, but requestServer returns null.
        this.enabled = asrManagerConfig != null && asrManagerConfig.isEnabled();
        if (enabled) {
            applyConfig( asrManagerConfig);
            if (CollectionUtils.isEmpty(servers)) {
                manager.logError("AsrManager:> initialized without asr servers!");
                synchronized (lock) { enabled = false; }
                throw new InitializationException("AsrManager initialized with no asr server!");
            }
            // With exactly one server the configured policy is overridden, so requestServer always
            // returns that server.
            if (servers.size() == 1) {
                policy = Policy.SINGLE_SERVER;
                manager.logInfo("AsrManager:> AsrManager initialized with one server: " + servers);
            } else {
                manager.logInfo("AsrManager:> AsrManager initialized with " + servers.size() + " servers on " + policy + " policy: \n" + servers);
            }
        }
    }

    @Override
    public boolean reloadPlatformConfig() {
        try {
            initialize();
            return true;
        } catch (Exception e) {
            // Any failure, including the InitializationException for an empty server list, is
            // logged and reported as false, which stops the configuration manager's reload loop.
            DialogManager.getInstance().logError("AsrManager:> AsrManager failed to be reloaded. " + DiaManTUtils.getStackTrace(e));
            return false;
        }
    }

    @Override
    public void close() {

    }

    public AsrServer requestServer() {
        synchronized (lock) {
            if (!enabled) {
                return null;
            }
            switch (policy) {
                case SINGLE_SERVER:
                    return servers.get(0);
                case ROUND_ROBIN:
                    return selectRoundRobin();
                // FAILOVER and LOAD_BALANCE both reach the load-balanced choice.
                default:
                    return selectLoadBalanced();
            }
        }
    }

    private AsrServer selectRoundRobin() {
        return servers.get(nextRoundRobinIndex());
    }

    private synchronized int nextRoundRobinIndex() {
       // floorMod keeps the index in range even after the counter overflows to negative. With
       // three servers, counts 0,1,2,3 give 0,1,2,0, and Integer.MIN_VALUE gives 1.
       return Math.floorMod(roundRobinCounter++, servers.size());
    }

    private AsrServer selectLoadBalanced() {
        AsrServer bestServer = null;
        int minLoad = Integer.MAX_VALUE;
        for (AsrServer server : servers) {
            AsrServer.Status status = server.refreshStatus();
            // Servers that are down, full or isolated are never chosen; every other status
            // competes on load alone.
            if (status == AsrServer.Status.NOT_WORKING || status == AsrServer.Status.FULL || status == AsrServer.Status.ISOLATED) {
                continue;
            }
            int load = server.getLoad();
            // Strict less-than keeps the earliest server on a tie: loads 3, 1, 1 select the second
            // server.
            if (load < minLoad) {
                minLoad = load;
                bestServer = server;
            }
        }
        if (bestServer != null) {
            // Counting the session as pending makes the next caller within the recheck period see
            // this server as busier.
            bestServer.reserveSession();
        } else {
            logger.logWarning("AsrManager:> Failed to find a working asr!");
        }
        return bestServer;
    }

    public void printStatus() {
        // Only the load-balance policy logs anything, and it refreshes each server's status first,
        // which may contact the server.
        switch (policy) {
            case SINGLE_SERVER:
                break;
            case ROUND_ROBIN:
                break;
            case LOAD_BALANCE:
                for (AsrServer server : servers) {
                    server.refreshStatus();
                    logger.log("AsrManager:> server status: " + server.getInfo());
                }
                break;
            case FAILOVER:
                break;
        }
    }
}
