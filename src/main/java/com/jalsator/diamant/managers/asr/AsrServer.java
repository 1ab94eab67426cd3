/*
 * Tracks one ASR server's reported status and session load, refreshing them over a short TCP
 * exchange at most once per recheck period. refreshStatus decides whether the cached status is
 * stale, and queryStatus sends a check line and reads one reply line. parseStatusReply turns that
 * reply into a status and an active session count, and clears pending sessions. Pending sessions
 * are the ones the manager has reserved since the last query, so getLoad adds them to the server's
 * own count.
 */
package com.jalsator.diamant.managers.asr;

import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class AsrServer {

    public static final String DEFAULT_CLUSTER = "base";
    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT = 4990;
    public static final long DEFAULT_CONNECTION_TIMEOUT = 400;
    public static final long DEFAULT_RECHECK_PERIOD = 400;

    private String name;
    private String host;
    private String cluster;
    private int port;
    /**
     * Applied only as the socket read timeout in milliseconds, after the connect done by the
     * Socket constructor.
     */
    private int connectionTimeout;
    private long recheckPeriod;
    private Status status;
    private int activeSessions;
    private int pendingSessions;
    /**
     * Starts at 0, so the first refreshStatus always queries the server.
     */
    private long lastCheckTime;
    private GenericLogger logger;

    private AsrServer(String name, String host, String cluster, int port, long connectionTimeout, long recheckPeriod, GenericLogger logger) {
        this.name = name;
        this.host = host;
        this.cluster = cluster;
        this.port = port;
        this.connectionTimeout = (int) connectionTimeout;
        this.recheckPeriod = recheckPeriod;
        // A server counts as NOT_WORKING until its first successful query.
        this.status = Status.NOT_WORKING;
        this.activeSessions = 0;
        this.pendingSessions = 0;
        this.logger = logger;
    }

    AsrServer(AsrServerConfig asrServerConfig, GenericLogger logger) {
       this(asrServerConfig.getName(), asrServerConfig.getHost(), asrServerConfig.getCluster(), asrServerConfig.getPort(), asrServerConfig.getConnectionTimeout(), asrServerConfig.getRecheckPeriod(), logger);
    }

    @Override
    public String toString() {
        return "asr: " + name + " at " + host + " cluster - " + cluster + ':' +  port;
    }

    public String getInfo() {
        return "asr: " + name + ", status: " + status.name() + ", sessions: " + activeSessions + " + " + pendingSessions;
    }

    int getLoad() {
        return activeSessions + pendingSessions;
    }

    void reserveSession() {
        pendingSessions++;
    }

    synchronized Status refreshStatus() {
        long checkTime = System.currentTimeMillis();
        // Within the recheck period the cached status is returned without contacting the server.
        // With a 400 ms period, calls at 1000 and 1300 ms make one query, and a call at 1400 ms
        // queries again.
        if (checkTime - lastCheckTime < recheckPeriod) {
            return status;
        }
        // The time is recorded before the query, so a slow or failed query still waits a full
        // period before the next attempt.
        lastCheckTime = checkTime;
        queryStatus();
        return status;
    }

    private void queryStatus() {
        logger.log("AsrServer:> Contacting asr: " + name + " to get its status...");
        try (Socket socket = new Socket(host , port)) {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(connectionTimeout);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            logger.log("AsrServer:> Socket to MRS server is opened.");

            // The check request is one newline-terminated line naming this platform instance; a
            // single reply line is read back.
            String msg = "DMTCHECK_" + DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName();
            String reply = null;
            if (sendCommand(writer, msg)) {
                reply = readReply(reader);
                logger.logInfo("AsrServer:> Got reply: " + reply);
            } else {
                logger.logError("AsrServer:> SentMsg failed!");
            }
            // A failed send leaves reply null, which becomes NOT_WORKING, as does an IOException.
            parseStatusReply( reply);
        } catch (IOException e) {
            logger.logError("AsrServer:> Failed to post command, exception is: " + e);
            parseStatusReply(null);
        }
        logger.logInfo("AsrServer:> asr: " + name + " has status: " + status.name() + " activeSessions: " + activeSessions);
    }

    private void parseStatusReply(String reply) {
        // Every reply, even a failed one, clears pending reservations, so reservations add to the
        // load only until the next query.
        pendingSessions = 0;
        if (reply == null || reply.isEmpty()) {
            status = Status.NOT_WORKING;
            activeSessions = 0;
            return;
        }
        // The expected form is STATUS#count: "LOW_TRAFFIC#12" gives LOW_TRAFFIC with 12 active
        // sessions, and "IDLE" alone gives IDLE with 0.
        String[] split = reply.split("#");
        try {
            status = Status.valueOf(split[0]);
        } catch (IllegalArgumentException e) {
            logger.logError("AsrServer:> cannot parse status: " + split[0]);
            // An unknown status name makes the server NOT_WORKING, but a valid count after it is
            // still recorded.
            status = Status.NOT_WORKING;
        }
        int sessions = 0;
        if (split.length > 1) {
            try {
                // A count that is not a number is treated as 0.
                sessions = Integer.parseInt(split[1]);
            } catch (NumberFormatException e) {
                //ignore
            }
        }
        activeSessions = sessions;
    }

    private boolean sendCommand(BufferedWriter writer, String msg) {
        try {
            writer.write(msg);
            writer.newLine();
            writer.flush();
            return true;
        } catch (IOException e) {
            logger.logError("exception on socket writing: " + DiaManTUtils.getStackTrace(e));
            return false;
        }
    }

    private String readReply(BufferedReader br) {
        try {
            // readLine blocks until a newline, end of stream, or the read timeout, whose
            // SocketTimeoutException is caught here as an IOException and yields null.
            return br.readLine();
        } catch (IOException e) {
            logger.logError("exception on socket reading: " + DiaManTUtils.getStackTrace(e));
            return null;
        }

    }

    public String getName() {
        return name;
    }

    public enum Status {
        NOT_WORKING, ISOLATED, IDLE, VERY_LOW_TRAFFIC, LOW_TRAFFIC, MEDIUM_TRAFFIC, HIGH_TRAFFIC, VERY_HIGH_TRAFFIC, FULL
    }

}
