/*
 * Runs a background status loop that reports to Hubot, force-terminates dialogs idle longer than
 * the configured timeout, and logs a status snapshot that also feeds HealthManager and zeroes the
 * per-period dialog counters. The constructor only creates the loop thread and attaches the
 * instance to DialogManager. initialize() then takes a first status check, starts the thread and,
 * if enabled, schedules daily log recycling. Admin calls get an HTML status page and DRT viewer
 * registration, and health events are forwarded to HealthManager. The lock object is held when
 * counters are read and reset, and when active dialog keys are copied, by both the loop thread and
 * printStatus callers.
 */
package com.jalsator.diamant.managers.server;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.AppStartUpWarning;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogController;
import com.jalsator.diamant.exceptions.InitializationException;
import com.jalsator.diamant.hubot.HubotController;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.Manager;
import com.jalsator.diamant.managers.ManagerType;
import com.jalsator.diamant.managers.healthmanager.HealthManager;
import com.jalsator.diamant.managers.healthmanager.events.Event;
import com.jalsator.diamant.managers.healthmanager.events.Severity;
import com.jalsator.diamant.utils.DiaManTUtils;
import com.jalsator.diamant.utils.LogsRecycler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as its own thread body: run() is executed by serverThread, so the loop and the public
 * methods share this instance's fields.
 */
public class ServletManager extends Manager implements Runnable {
	/**
	 * Only code in this class synchronizes on it, covering counter read-and-reset in
	 * performStatusCheck and key snapshots in closeExpiredDialogs.
	 */
	private final Object lock = new Object();
	/**
	 * Set true only as the last step of initialize and cleared by close. close uses it so the
	 * thread is interrupted only once, and run uses it to stop logging the sleep message after
	 * close.
	 */
	private boolean started = false;
	private LogsRecycler logsRecycler;
	/**
	 * Stays null unless recycling is enabled and the configured time parsed. close checks for null
	 * before cancelling.
	 */
	private Timer logRecyclerTimer;
	private Thread serverThread;
	/**
	 * Null until the first append or set call, so getWarningMessageOnAppStart can return null.
	 */
	private StringBuilder warningMessage;
	/**
	 * In this class it is only ever set true, so the loop in run ends when an interrupt hits the
	 * sleep.
	 */
	private boolean running;

	public ServletManager() {
		this.running = true;
		// The thread is created here but not started; initialize starts it.
		this.serverThread = new Thread(this, "DiaManT.Server");
		DialogManager.getInstance().attachManager(ManagerType.SERVLET, this);
	}

    @Override
	public void initialize() throws InitializationException {
        DialogManager dm = DialogManager.getInstance();
        dm.logInfo("Initializing DiaManT v." + dm.getVersion() + " build " + dm.getBuild());
        dm.createManager(ManagerType.ASR);
        dm.getHealthManager().declareDiaManTStart();
        // Runs on the caller's thread, so a snapshot exists before the loop's first iteration,
        // which performs its own check at once without sleeping first.
        performStatusCheck(false, 0);
        serverThread.start();
        if (dm.getConfigurationManager().getPlatformConfigurationParser().isLogRecyclingEnabled()) {
            //schedule auto log recycling
            scheduleLogRecycling();
        }
        started = true;
        dm.logInfo("ServletManager initialized");
    }

	@Override
	public void close() {

        if (logRecyclerTimer != null) {
            logRecyclerTimer.cancel();
        }

		if (!started) {
			return;
		}

        started = false;
        // If the thread is busy rather than sleeping, the interrupt flag stays set and the next
        // Thread.sleep throws immediately, which ends the loop. close does not wait for the thread
        // to finish.
        serverThread.interrupt();
        DialogManager.getInstance().log("Interrupting DiaManT.Server thread...");

		DialogManager.getInstance().logGreen("DiaManT.Server shutted down!");
	}

	//periodic status information -- checks if there are expired sessions
	public void run() {
		int expiredCount;
		while (running) {
			DialogManager dm = DialogManager.getInstance();
			HubotController hc = HubotController.INSTANCE;

            // The report result is stored in DialogManager as the Hubot registration flag on every
            // cycle, whether it succeeded or not.
            boolean status = hc.sendReport(hc.createReport());
            dm.setIsRegisteredToHubot(status);
            if (!status) {
                dm.logWarning("STATUSCHECK:> Hubot communication is down!");
            } else {
                dm.log("STATUSCHECK:> Hubot communication is ok.");
            }
            // Reset on every pass so that a failed sweep reports 0 expired dialogs instead of the
            // previous cycle's value.
            expiredCount = 0;
			try {
                expiredCount = closeExpiredDialogs(dm.getConfigurationManager().getInactiveSessionTimeout());
			} catch (Exception e) {
                dm.logError("STATUSCHECK:> Exception while checking sessions: \n" + DiaManTUtils.getStackTrace(e));
			}
			try {
				performStatusCheck(true, expiredCount);
			} catch (Exception e) {
                dm.logError("STATUSCHECK:> Exception on statusCheck: \n" + DiaManTUtils.getStackTrace(e));
			}
			// The interval is read from configuration on every iteration rather than once.
			long sleepTime = dm.getConfigurationManager().getInactiveSessionCheckInterval();
            if (started) {
                dm.logInfo("STATUSCHECK:> ServerThread going to sleep. Next check after: " + DiaManTUtils.parseTimeLongToString(sleepTime));
            }
            try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, then leaves the loop so the
                // thread terminates.
                dm.logWarning("STATUSCHECK:> SESSION_SEARCH THREAD INTERRUPTED: " + DiaManTUtils.getStackTrace(e));
                Thread.currentThread().interrupt();
                break;
			}
		}
	}//run

    /**
     * Memory values are in MB and the used percentage is taken against max, not total. For
     * example, total 512, free 128 and max 1024 give (384*100)/1024 = 37.5, which Math.round turns
     * into 38.
     */
    private void performStatusCheck(boolean trigger, int expiredCount) {
		DialogManager dm = DialogManager.getInstance();
		dm.logInfo("STATUSCHECK:> calling HealthManager check...");
        final Runtime runtime = Runtime.getRuntime();
        final int free = DiaManTUtils.toMB(runtime.freeMemory());
        final int total = DiaManTUtils.toMB(runtime.totalMemory());
        final int max = DiaManTUtils.toMB(runtime.maxMemory());
        int percent = Math.round(((total - free) * 100f) / max);
        final int threads = Thread.activeCount();

        DialogController dialogController = dm.getDialogController();
        final long count;
        final long peak;
        final long encCnt;
        final long encMax;
        final long encMean;
        final String[] eventsData;
        final String eventsDataStr;
        // The counters are read and zeroed in one block, so each snapshot covers exactly the
        // period since the previous check. In the events array, index 0 is appended to the log
        // line and index 1 is passed to HealthManager.
        synchronized (lock) {
            count = dialogController.getDialogsCnt();
            peak = dialogController.getDialogsPeak();
            encCnt = dialogController.getDrtEncCnt();
            encMax = dialogController.getDrtEncMax();
            encMean = dialogController.getDrtEncMean();
            dialogController.setDialogsCnt(0);
            dialogController.setDialogsPeak(0);
            dialogController.setExpiredDialogs(0);
            dialogController.setDrtEncMean(0L);
            dialogController.setDrtEncMax(0L);
            dialogController.setDrtEncCnt(0L);
            dialogController.setDrtEncTotal(0L);
            eventsData = dialogController.getEventsAndReset();
            eventsDataStr = eventsData[0];
        }
        // trigger is false only for the call from initialize and true for every loop check.
        dm.getHealthManager().check(trigger, free, total, max, threads, count, peak, eventsData[1]);

        String encInfo = "";
        // The DRT encoding segment is added to the log line only when at least one encoding was
        // counted in the period.
        if (encCnt>0) {
            encInfo = " [DRT encodings: number: "+encCnt+", mean: "+encMean+"ms, max: "+encMax+"ms]";
        }
        Map<String, Dialog> ds = dialogController.getActiveDialogs();
		dm.logGreen("STATUSCHECK:> " + "[Open dialogs: " + ds.size()+ "] [Memory: " + percent + "% used, " + free + "MB free, " + total + "MB total, " + max + "MB max] " + "[Threads: " + threads + "] [Total Dialogs: " + count + "] [Dialogs Peak: " + peak + "] [Expired Dialogs: "+expiredCount+"]" + eventsDataStr + encInfo);
	}

    /**
     * A dead thread cannot be restarted, so a new Thread on this same runnable replaces
     * serverThread. Since printStatus calls this, viewing the status page revives a stopped loop.
     */
    public void checkServerThread() {
        if (serverThread.isAlive()) {
            DialogManager.getInstance().log("ServerThread is alive.");
        } else {
            DialogManager.getInstance().logWarning("STATUSCHECK:> ServerThread found not alive!!! Starting it...");
            serverThread = new Thread(this, "DiaManT.Server");
            serverThread.start();
        }
    }

    /**
     * Counters are read without the lock and are not reset, so the page shows values gathered
     * since the last periodic check and does not disturb the next snapshot. expired stays -1 when
     * no sweep is requested, but it is printed only when one is.
     */
    public void printStatus(StringBuilder sb, boolean closeExpiredFlag) {
        DialogManager dm = DialogManager.getInstance();
        DialogController dialogController = dm.getDialogController();
        long dCount = dialogController.getDialogsCnt();
        long dPeak = dialogController.getDialogsPeak();
        long encCnt = dialogController.getDrtEncCnt();
        long encMax = dialogController.getDrtEncMax();
        long encMean = dialogController.getDrtEncMean();
        int expired = -1;
        long checkInterval = dm.getConfigurationManager().getInactiveSessionCheckInterval();
        long inactiveTimeout = dm.getConfigurationManager().getInactiveSessionTimeout();
        if (closeExpiredFlag) {
            // When requested, the sweep runs on the caller's thread and also sets the controller's
            // expired-dialog count.
            expired = closeExpiredDialogs(inactiveTimeout);
        }
        checkServerThread();

        Runtime runtime = Runtime.getRuntime();
        int free = DiaManTUtils.toMB(runtime.freeMemory());
        int total = DiaManTUtils.toMB(runtime.totalMemory());
        final int max = DiaManTUtils.toMB(runtime.maxMemory());
        // Uses the same used-percentage formula as performStatusCheck.
        final int percent = Math.round(((total - free) * 100f) / max);

		int threads = Thread.activeCount();
        Map<String, Dialog> ds = dialogController.getActiveDialogs();
        int openCount = ds.size();
		sb.append("<h3>[OPEN DIALOGS: <font color=\"yellow\">").append(openCount).append("</font>]</h3>");
        sb.append("<br><h3>[Stats since last check (check period is: ").append(DiaManTUtils.parseTimeLongToString(checkInterval)).append("): DIALOGS-COUNT: <font color=\"yellow\">").append(dCount).append("</font>, DIALOGS-PEAK: <font color=\"yellow\">").append(dPeak).append("</font>]</h3>");
        sb.append("<br><h3>[NLU Stats since last check]</h3>");
        sb.append(dialogController.getSumNluStats().toHTML());
        for (String row : dialogController.getNluStatRows()) {
            sb.append("<br> ").append(row);
        }
        sb.append("<br><h3>[Memory: <font color=\"red\">").append(percent).append("</font> % used, <font color=\"red\">").append(free).append("</font> MB free, <font color=\"red\">").append(total).append("</font> MB total, <font color=\"red\">").append(max).append("</font> MB max]</h3>");
        sb.append("<br><h3>[Threads: <font color=\"green\">").append(threads).append("</font>]</h3>");
        if (closeExpiredFlag) {
            sb.append("<br><h3>[Expired sessions found: <font color=\"red\">").append(expired).append("</font>]</h3>");
        }
        if (encCnt>0) {
            sb.append("<br><h3>[DRT encodings: number: <font color=\"yellow\">").append(encCnt)
                    .append("</font>, mean: <font color=\"yellow\">").append(encMean)
                    .append("</font>ms, max: <font color=\"yellow\">").append(encMax).append("</font>ms]");
        }
        HealthManager healthManager = dm.getHealthManager();
        String ars = healthManager.getLatestAsrReports();
        if (ars != null) {
            sb.append(ars);
        }
        Event serverCheck = healthManager.getLatestServerCheckEvent();
        if (serverCheck != null) {
            // Each '=' opens a yellow font tag and each ';' closes it. For example, "cpu=5;mem=7;"
            // becomes "cpu=<font color="yellow">5</font>; mem=<font color="yellow">7</font>; ".
            String data = serverCheck.getData().replace("=", "=<font color=\"yellow\">").replace(";", "</font>; ");
            sb.append("<br><h3>[ServerCheck results: ").append(data).append("]</h3>");
        }
        String srs = healthManager.getLatestServerReports();
        if (srs != null) {
            sb.append(srs);
        }
        sb.append("<br><h3>[<font color=\"yellow\">DiaManT build: ").append(dm.getBuild()).append("</font>]</h3>");
        sb.append("<br>[server time: ").append(DiaManTUtils.printDateTime(System.currentTimeMillis())).append("]");

        dm.log("ADMINCHECK:> " + "[Open dialogs: " + ds.size()+ "] [Memory: " + percent + "% used, " + free + "MB free, " + total + "MB total, " + max + "MB max] " + "[Threads: " + threads + "] " + "[D-Count: " + dCount + "] [D-Peak: " + dPeak + "]");
    }

    /**
     * Keys are copied under the lock and the dialogs are then checked without it. Each dialog is
     * looked up again and skipped if it has closed in the meantime. Expiry is strict: with a
     * 600000 ms timeout, a dialog idle for 700000 ms is terminated, but one idle for exactly
     * 600000 ms is not.
     */
    private int closeExpiredDialogs(long inactiveTimeout) {
        DialogManager dm = DialogManager.getInstance();
        dm.logInfo("STATUSCHECK:> Starting opened sessions check...");
        int expiredCount = 0;
        long now = System.currentTimeMillis();

        List<String> toCheck;
        synchronized (lock) {
            Map<String, Dialog> ds = dm.getDialogController().getActiveDialogs();
            toCheck = new ArrayList<>(ds.keySet());
        }
        for (String tc : toCheck) {
            Dialog d = dm.getDialogController().getActiveDialogs().get(tc);
            if (d == null) {
                continue;
            }
            //check for expired sessions and close them
            try {
                long lAccess = d.getLastAccessedTime();
                long inactivity = now-lAccess;
                dm.log("Found active dialog: "+d.getDialogId()+" LastAcess since: "+DiaManTUtils.toTime(inactivity) +" [inactive: "+inactivity+"]");
                if (inactivity > inactiveTimeout) {
                    dm.logWarning("STATUSCHECK:> Dialog: " + d.getTimestamp() + " has been inactive for " + DiaManTUtils.toTime(inactivity) + " Forcing termination...");
                    d.forceDialogTermination();
                    dm.logInfo("STATUSCHECK:> Termination done. (b)");
                    expiredCount ++;
                }
            } catch (Exception e) {
                String id = d.getDialogId();
                dm.logError("STATUSCHECK:> Exception while checking session of dialog.id: '"+id+"': " + e + ". Forcing termination...");
                dm.logError("exception-StackTrace: \n"+DiaManTUtils.getStackTrace(e));
                try {
                    d.forceDialogTermination();
                } catch (Exception ee) {
                    dm.logInfo("STATUSCHECK:> ForceDialogTermination retried with exception: dialog.id: '"+id+"': " + ee);
                    dm.logError("exception2-StackTrace: \n"+DiaManTUtils.getStackTrace(ee));
                }
                dm.logInfo("STATUSCHECK:> Termination done. (c)");
                expiredCount ++;
            }
        }

        //clear expired profiling keys (no ProfilesManager exists while profiling is off)
        if (dm.getProfilesManager() != null) {
            dm.getProfilesManager().clearExpiredKeys();
        }
        // Stores this sweep's count, which the next performStatusCheck reads and zeroes.
        dm.getDialogController().setExpiredDialogs(expiredCount);
        return expiredCount;
    }

    /**
     * The reply carries the number of active dialogs at the time of the call, for example "OK_3".
     */
    public String registerDRTViewer(String drtViewerUrl) {
    	DialogManager dm = DialogManager.getInstance();
        Map<String, Dialog> ds = dm.getDialogController().getActiveDialogs();
        dm.getDRTManager().setDRTViewerUrl(drtViewerUrl);
        return "OK_"+ds.size();
    }

	public String unregisterDRTViewer() {
		DialogManager.getInstance().getDRTManager().deactivateDRTLiveView();
		return "OK_drtLiveView_Deactivated";
	}

    /**
     * The viewer is registered only when the id is non-null and currently in the active map.
     * Otherwise the call returns the IGNORED reply and changes nothing.
     */
    public String registerDRTViewerForDialogSteps(String dialogId) {
		DialogManager dm = DialogManager.getInstance();
		Map<String, Dialog> ds = dm.getDialogController().getActiveDialogs();
		//server gets the dialog-id for live view - must be verified if it is running
		if (dialogId != null && ds.containsKey(dialogId)) {
			dm.getDRTManager().registerDRTViewerForLiveDialogSteps(ds.get(dialogId));
            return "OK_drtviewer_registered_for_dialog";
		}
        return "IGNORED_dialog_is_not_active";
    }

    //---------------------------------healthManager integration-----------------------------------
    public void declareSystemError(String component, String reason, boolean transferred, String comment) {
    	DialogManager.getInstance().getHealthManager().declareSystemError(component, reason, transferred, comment);
    }
    public void declareSystemWarning(String component, String txt, String details) {
    	DialogManager.getInstance().getHealthManager().declareSystemWarning(component, txt, details);
    }
    public void declareSystemInfo(String component, String info, String details) {
    	DialogManager.getInstance().getHealthManager().declareSystemInfo(component, info, details);
    }

    /**
     * The isError flag moves to the first position when forwarded.
     */
    public void declareAppError(String appname, String reason, boolean isError) {
    	DialogManager.getInstance().getHealthManager().declareAppError(isError, appname, reason);
    }
    public void declareAppError(String appname, String reason, boolean isError, String customData) {
    	DialogManager.getInstance().getHealthManager().declareAppError(isError, appname, reason, customData);
    }

    public void printEventViewer(StringBuilder sb) {
        DialogManager.getInstance().getHealthManager().printEventViewer(sb);
    }
    public String getHealthSummary(String ruleId) {
    	return DialogManager.getInstance().getHealthManager().getHealthSummary(ruleId);
    }
	/**
	 * Returns whatever reply string HealthManager produces for the DeepASR event.
	 */
	public String pushDeepASRNotification(Severity severity, String data, String description) {
		return DialogManager.getInstance().getHealthManager().declareDeepASREvent(severity, data, description);
	}
	public String pushOmServerNotification(String serverName, String data, String expireTime) {
		return DialogManager.getInstance().getHealthManager().declareOmServerEvent(serverName, data, expireTime);
	}
    public List<Event> getHealthSummaryEvents(long fromTime, long toTime) {
        return DialogManager.getInstance().getHealthManager().getHealthSummaryEvents(fromTime, toTime);
    }
    public void printHealthStatus(StringBuilder sb) {
        DialogManager.getInstance().getHealthManager().printStatus(sb);
    }



    /**
     * The configured "HH:mm" is combined with today's date, and if that moment has already passed,
     * the first run moves to tomorrow. For example, "02:30" configured at 14:00 first runs
     * tomorrow at 02:30 and then every 24 hours. A parse failure logs an error and schedules
     * nothing.
     */
    private void scheduleLogRecycling() {
        DialogManager dm = DialogManager.getInstance();
        String runAt = dm.getConfigurationManager().getPlatformConfigurationParser().getLogRecyclingTimeToRun();
        dm.log("Scheduling log recycler with time: "+runAt);

        logsRecycler = new LogsRecycler(dm.getLogger());

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        DateFormat df = new SimpleDateFormat("HH:mm");
        Date runtime;
        try {
            runtime = df.parse(runAt);
        } catch (ParseException ex) {
            dm.logError("Cannot parse configured time '"+runAt+"' like 'HH:mm'. LogRecycling schedule aborted!");
            return;
        }
        //lets take today's "dd:MM:yyyy" and configured "HH:mm" and make  "dd:MM:yyyy HH:mm"
        Calendar cal = new GregorianCalendar();
        Calendar timeToRun = new GregorianCalendar();
        timeToRun.setTime(runtime);
        cal.set(Calendar.HOUR_OF_DAY, timeToRun.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, timeToRun.get(Calendar.MINUTE));
        // Seconds and milliseconds come from the parsed time, which carries only hours and
        // minutes.
        cal.set(Calendar.SECOND, timeToRun.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, timeToRun.get(Calendar.MILLISECOND));
        runtime = cal.getTime();
        //if the time has already passed today, start tomorrow
        if (runtime.before(new Date())) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
            runtime = cal.getTime();
        }
        String startOn = sdf.format(runtime);
        dm.logInfo("LogsRecycler sheduled to run every day at: " + runAt + ". First execution: " + startOn);
        // 86,400,000 ms, one day. The value fits in int arithmetic before being widened to long.
        long period = 24 * 60 * 60 * 1000;

        // The timer thread is a daemon, so it does not keep the JVM alive by itself.
        logRecyclerTimer = new Timer("DiaManTLogRecycling", true);
        dm.logInfo("period = "+period);
        logRecyclerTimer.scheduleAtFixedRate(logsRecycler, runtime, period);
    }

    /**
     * logsRecycler is null when recycling was not scheduled at startup. In that case the request
     * is only logged and added to the app's startup warnings. Registration happens only if a path
     * or a format is non-empty.
     */
    public void registerToLogRecycler(String appName, int daysBefore, String logPath, String likeFormat, Application app) {
        if (logsRecycler == null) {
            DialogManager dm = DialogManager.getInstance();
            dm.logWarning("LogsRecycling was asked by app: " +appName +", but it is not enabled! Ignoring request...");
            app.addStartupWarning(new AppStartUpWarning(AppStartUpWarning.WarningType.SERVER_SETTINGS, "LogsRecycling was asked, but it is not enabled on DiaManT server! Recycle request ignored."));
            return;
        }
        if (StringUtils.isNotEmpty(logPath) || StringUtils.isNotEmpty(likeFormat)) {
            logsRecycler.register(appName, daysBefore, logPath, likeFormat, app);
        }
    }
    /**
     * Does nothing when recycling is disabled.
     */
    public void unRegisterFromLogRecycler(String appName) {
        if (logsRecycler != null) {
            logsRecycler.unregister(appName);
        }
    }
    /**
     * Returns the live builder, or null if nothing was ever appended or set.
     */
    public StringBuilder getWarningMessageOnAppStart() {
        return warningMessage;
    }

    /**
     * Each message gets a trailing " | " separator. For example, appending "a" and then "b" yields
     * "a | b | ".
     */
    public void appendWarningMessageOnAppStart(String warningMessage) {
        if (this.warningMessage == null) {
            this.warningMessage = new StringBuilder();
        }
        this.warningMessage.append(warningMessage).append(" | ");
    }
	/**
	 * Replaces anything accumulated so far and adds no separator.
	 */
	public void setWarningMessageOnAppStart(String warningMessage) {
		this.warningMessage = new StringBuilder(warningMessage);
	}

}
