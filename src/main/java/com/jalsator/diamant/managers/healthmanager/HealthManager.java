/*
 * Collects platform health events, keeps a bounded history of them and publishes them to logs,
 * Zabbix and e-mail. Callers declare events through the public declare methods. Each one is stored
 * by addEvent, counted per severity when aggregate reporting is on, and passed to reportEvent,
 * which forwards it according to the check's report policy. A periodic call to check runs the
 * configured scheduled checks and adds aggregate totals, deepASR reports and server reports. It
 * then sends the batch through sendReports, resets the per-period state and rebuilds the status
 * lines that printStatus prints. initialize must run before anything else, because it creates the
 * collections and applies the options.
 */
package com.jalsator.diamant.managers.healthmanager;

import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.Manager;
import com.jalsator.diamant.managers.ManagerType;
import com.jalsator.diamant.managers.healthmanager.events.Event;
import com.jalsator.diamant.managers.healthmanager.events.EventFactory;
import com.jalsator.diamant.managers.healthmanager.events.HealthOptions;
import com.jalsator.diamant.managers.healthmanager.events.RealTimeCheck;
import com.jalsator.diamant.managers.healthmanager.events.RealTimeCheckType;
import com.jalsator.diamant.managers.healthmanager.events.ScheduledCheck;
import com.jalsator.diamant.managers.healthmanager.events.Severity;
import com.jalsator.diamant.managers.healthmanager.events.asr.ReportData;
import com.jalsator.diamant.managers.healthmanager.events.asr.ServerData;
import com.jalsator.diamant.managers.healthmanager.zabbix.DataObject;
import com.jalsator.diamant.managers.healthmanager.zabbix.SenderResult;
import com.jalsator.diamant.managers.healthmanager.zabbix.ZabbixSender;
import com.jalsator.diamant.parsers.platformloggingconfig.PlatformLogConfigParser;
import com.jalsator.diamant.utils.DiaManTUtils;
import com.jalsator.diamant.utils.Mailer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Registers itself with DialogManager on construction. Shared state is guarded by several
 * monitors: this for the event history, eventsLock for counters, sentCodes and kpList, statusLock
 * for statusLines, and each report map locked on itself.
 */
public class HealthManager extends Manager {

	static private final String LOG_PREFIX = "HealthManager:> ";

    // Fields
	private List<Event> events;
	private boolean healthManagerEnabled = true;
	/**
	 * Upper bound on the history; addEvent drops the oldest entries once the list grows past it.
	 */
	private int eventsHistorySize = 100;

	// aggregate event counters per severity level
	private int[] vxmlErrorCounts = new int[3];
	/**
	 * Each counter array has three slots indexed by Severity.getLevel(). check only reads levels
	 * below 3, and resetAggregateCounters zeroes all five arrays together.
	 */
	private int[] systemErrorCounts = new int[3];
	private int[] appErrorCounts = new int[3];
	private int[] platformEventCounts = new int[3];
	private int[] setupErrorCounts = new int[3];

	/**
	 * Code strings already forwarded under the report-on-first policy. The list is cleared after
	 * each full scheduled report, so a repeated code is forwarded once again in the next period.
	 */
	private List<String> sentCodes;
	private HealthOptions healthOptions;
	private Mailer mailer;
	/**
	 * Minute-resolution stamp used in report file names and mail text. The instance is shared, so
	 * currentFileDate locks on it.
	 */
	private DateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
	/**
	 * Result of the most recent SERVER_SCRIPT check; it may be null when the script was missing or
	 * failed.
	 */
	private Event latestServerEvent = null;
	private ZabbixSender zabbixSender = null;

	/**
	 * Latest deepASR report per ASR name and latest server report per server name. The maps keep
	 * insertion order, and check drops entries once they report themselves expired.
	 */
	private LinkedHashMap<String, ReportData> asrReports;
	private LinkedHashMap<String, ServerData> serverReports;
	private boolean asrReportingEnabled = false;
	private boolean serverReportingEnabled = false;
    /**
     * Snapshot printed by printStatus. check replaces it as a whole under statusLock.
     */
    private List<String[]> statusLines;
    /**
     * Key/value lines from events that passed reportEvent since the last full check. They are
     * filled under eventsLock and moved into statusLines by check.
     */
    private List <String[]> kpList;
    private final Object statusLock = new Object();
    private final Object eventsLock = new Object();

    public HealthManager()
	{
		// Registration happens in the constructor, but the collections only exist after
		// initialize.
		DialogManager.getInstance().attachManager(ManagerType.HEALTH, this);
	}

    @Override
    public void initialize()
	{
		// The collections are created here rather than at declaration, so calls made before
		// initialize would meet null fields.
		events = new ArrayList<>();
		sentCodes = new ArrayList<>();
		asrReports = new LinkedHashMap<>();
        serverReports = new LinkedHashMap<>();
        statusLines = new ArrayList<>();
        kpList = new ArrayList<>();
		// Reads the health options from the current platform logging configuration, the same
		// source a reload passes in.
		HealthOptions hm = DialogManager.getInstance().getConfigurationManager().getPlatformLogConfigParser().getHealthOptions();
		applyOptions(hm);
		DialogManager.getInstance().logInfo("HealthManager initialized");
	}

	@Override
	public void close()
	{
		DialogManager.getInstance().logGreen(LOG_PREFIX + " Closed!");
	}

	/**
	 * Re-applies health options from a reloaded configuration. Counters, history and report maps
	 * are kept as they are.
	 */
	public void reloadPlatformLoggingConfig(PlatformLogConfigParser diamantLoggingConfig)
	{
		applyOptions(diamantLoggingConfig.getHealthOptions());
	}

	/**
	 * Copies the options into fields and derives the two scheduled-report flags. Both flags are
	 * cleared first, so a reload that disables a report type takes effect. When the manager is
	 * disabled the method returns before the mailer is built. The mailer is only replaced when
	 * mail posting is enabled; otherwise any earlier instance stays.
	 */
	private void applyOptions(HealthOptions health)
	{
		healthManagerEnabled = health.isHealthManagerEnabled();
		eventsHistorySize = health.getEventsHistorySize();
		healthOptions = health;
		asrReportingEnabled = false;
		serverReportingEnabled = false;

		// always recreate the zabbix sender
		zabbixSender = new ZabbixSender(healthOptions.getZabbixSettings().getHost(), healthOptions.getZabbixSettings().getPort());

		if (!healthManagerEnabled) {
			DialogManager.getInstance().logWarning(LOG_PREFIX + "HealthManager is not enabled!");
			return;
		}

		DialogManager dialogManager = DialogManager.getInstance();
		dialogManager.logInfo("HealthManager enabled");

		// Builds one multi-line log entry listing every scheduled check, and sets the deepASR and
		// server report flags from the enabled ones.
		StringBuilder s1 = new StringBuilder();
		for (ScheduledCheck sc : healthOptions.getScheduledChecks()) {
			s1.append("\n").append(sc.toString());
			// type 5: deepASR reports
			if (sc.getType() == ScheduledCheck.OMASR_REPORT && sc.isEnabled()) {
				asrReportingEnabled = true;
			}
			// type 6: server reports
			if (sc.getType() == ScheduledCheck.OMSERVER_REPORT && sc.isEnabled()) {
				serverReportingEnabled = true;
			}
		}
		dialogManager.log(LOG_PREFIX + "Scheduled checks: " + healthOptions.getScheduledChecks().size() + s1);

		StringBuilder s2 = new StringBuilder();
		for (Map.Entry<RealTimeCheckType, RealTimeCheck> entry : healthOptions.getRealTimeChecks().entrySet()) {
			RealTimeCheck rtc = entry.getValue();
			s2.append("\n").append(rtc.toString());
		}
		dialogManager.log(LOG_PREFIX + "Real time checks: " + healthOptions.getRealTimeChecks().size() + s2);

		if(healthOptions.getZabbixSettings().isEnabled()){
			dialogManager.logInfo("Zabbix support is enabled.");
		} else {
			dialogManager.log("Zabbix support is not enabled.");
		}

		if (healthOptions.isMailPostEnabled()) {
			mailer = new Mailer(healthOptions.getSmtpServer(),
					healthOptions.getMailFrom(),
					healthOptions.getMailList(),
					healthOptions.isMailDebug(),
					healthOptions.useMailAuthentication(),
					healthOptions.getMailUser(),
					healthOptions.getMailPsw(),
					healthOptions.useMailTLS(),
					healthOptions.getMailPort());
			dialogManager.log(LOG_PREFIX + "Email support is enabled");
		} else {
			dialogManager.log(LOG_PREFIX + "Email support is not enabled.");
		}
	}

	/**
	 * Appends under the instance monitor and trims from the front, so the history keeps the newest
	 * eventsHistorySize events in arrival order. Example: with a size of 100 and 100 events
	 * stored, the 101st add removes index 0. Returns the same event so callers can chain it.
	 */
	private synchronized Event addEvent(Event ev)
	{
		DialogManager.getInstance().logInfo(LOG_PREFIX + "Event added: " + ev);
		events.add(ev);
		while (events.size() > eventsHistorySize) {
			events.remove(0);
		}
		return ev;
	}

	/**
	 * Builds a status snapshot from the supplied figures. On a full check it also runs each
	 * enabled scheduled check, collects the events meant for the scheduled report, sends them,
	 * resets the per-period state and publishes the new status lines. Going by the status keys,
	 * the memory figures are in megabytes.
	 */
	public void check(boolean fullCheck, int freeMem, int totalMem, int maxMem, int activeThreads, long dialogsCount, long dialogsPeak, String nlu)
	{
		if (!healthManagerEnabled) return;
		DialogManager dialogManager = DialogManager.getInstance();
        List<Event> scheduledReportEvents = new ArrayList<>();
        List<String[]> status = new ArrayList<>();
        // These lists stay null when the matching check does not run, so the final status assembly
        // skips them.
        List<String[]> scheduleCheckReport = null;
        List<String[]> realTimeReport = new ArrayList<>();
        List<String[]> ASRReportList = null;
        List<String[]> omServerReportList = null;

		// The scheduled report always starts with a platform-working event, so the batch passed to
		// sendReports is never empty.
		scheduledReportEvents.add(EventFactory.generateDiaManTPlatformWorking());

        status.add(new String[] {"[diamant status]"});
		long time = System.currentTimeMillis();
		status.add(new String[] { "diamant.instanceName", DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName() });
		status.add(new String[] { "diamant.version", dialogManager.getVersion() });
		status.add(new String[] { "diamant.build", dialogManager.getBuild() });
        status.add(new String[] { "diamant.reportTime", DiaManTUtils.printDateTime(time) });
		// The interval shown as the next report time is the configured inactive-session check
		// interval.
		long nextCheck = dialogManager.getConfigurationManager().getInactiveSessionCheckInterval();
        status.add(new String[] {"diamant.nextReportAfter", DiaManTUtils.parseTimeLongToString(nextCheck)});
		// Percent of maxMem in use, rounded. Example: totalMem 800, freeMem 200 and maxMem 1000
		// give 600 * 100 / 1000 = 60. The float cast keeps the fraction until Math.round.
		int memPercent = Math.round(((float) (totalMem - freeMem)) * 100 / maxMem);
		status.add(new String[] { "diamant.usedMemoryPercent", Integer.toString(memPercent) });
		status.add(new String[] { "diamant.freeMemoryMB", Integer.toString(freeMem) });
        status.add(new String[] { "diamant.totalMemoryMB", Integer.toString(totalMem) });
        status.add(new String[] { "diamant.maxMemoryMB", Integer.toString(maxMem) });
		status.add(new String[] { "diamant.dialogsCount", Long.toString(dialogsCount) });
		status.add(new String[] { "diamant.latestDialogsPeak", Long.toString(dialogsPeak) });
		status.add(new String[] { "diamant.threads", Integer.toString(activeThreads) });

        // When fullCheck is false, only the basic status block is published, tagged as not
        // full, and the method returns here. No scheduled check runs and nothing is sent.
        // Aggregate counters, sentCodes and kpList are left untouched, so they carry over to the
        // next call.
        if (!fullCheck) {
            synchronized (statusLock) {
                statusLines = new ArrayList<>();
                status.add(new String[] {"[report not full due to fresh platform start]"});
                statusLines .addAll(status);
            }
            return;
        }

		Event ev;
		for (ScheduledCheck sc : healthOptions.getScheduledChecks()) {
			if (!sc.isEnabled()) continue;
			// Reset on every iteration, so an event from the previous check can never be added a
			// second time.
			ev = null;
			switch (sc.getType()) {
				case ScheduledCheck.MEMORY_CHECK: // memory
					ev = checkMemory(sc, freeMem, totalMem, maxMem, memPercent);
					break;
				case ScheduledCheck.THREAD_CHECK: // threads
					ev = checkThreads(sc, activeThreads);
					break;
				case ScheduledCheck.DIALOGS_COUNT: // dialogs count
					ev = checkDialogsCount(sc, dialogsCount);
					break;
				case ScheduledCheck.DIALOGS_PEAK: // dialogs peak
					ev = checkDialogsPeak(sc, dialogsPeak);
					break;
				case ScheduledCheck.SERVER_SCRIPT: // external server script
                    // A fresh list per run; runServerScript fills it with a header and the
                    // script's key/value lines.
                    scheduleCheckReport = new ArrayList<>();
					ev = runServerScript(sc, scheduleCheckReport);
					// Stored even when null, so getLatestServerCheckEvent always reflects the
					// latest run.
					latestServerEvent = ev;
					break;
				case ScheduledCheck.OMASR_REPORT: // deepASR reports
					if (!asrReports.isEmpty()) {
						synchronized (asrReports) {
							ArrayList<String> toRemove = new ArrayList<>();
                            ASRReportList = new ArrayList<>();
							for (Map.Entry<String, ReportData> entry : asrReports.entrySet()) {
								ReportData rd = entry.getValue();
								if (!rd.expired()) {
									// One INFO event per live report, described by its ASR name.
									ev = EventFactory.generateDeepASREvent(rd.toKeyValues(), "deepASR report from " + entry.getKey(), Severity.INFO);
									if (sc.isReportEnabled()) {
										scheduledReportEvents.add(ev);
										// With reporting on, each live report is added here, and
										// clearing ev stops the shared add after the switch from
										// adding the last one twice. With reporting off, ev keeps
										// the last event but the shared add skips it as well.
										ev = null;
									}
									rd.toList(ASRReportList);
									// Marks the report as posted. The next incoming report for
									// this ASR then replaces it instead of being merged into it
									// (see handleDeepAsrReport).
									rd.markPosted();
								} else {
									toRemove.add(entry.getKey());
								}
							}
							// Expired names are removed after the loop, because removing from the
							// map while iterating its entrySet would throw
							// ConcurrentModificationException.
							if (!toRemove.isEmpty()) {
								for (String name : toRemove) {
									asrReports.remove(name);
								}
							}
						}
					}
					break;
				case ScheduledCheck.OMSERVER_REPORT: // server reports
					if (!serverReports.isEmpty()) {
						synchronized (serverReports) {
							ArrayList<String> toRemove = new ArrayList<>();
                            omServerReportList = new ArrayList<>();
                            for (Map.Entry<String, ServerData> entry : serverReports.entrySet()) {
								// Server reports are never marked posted. An entry changes only
								// when declareOmServerEvent replaces it or when it expires here.
								ServerData rd = serverReports.get(entry.getKey());
								if (!rd.expired()) {
									ev = EventFactory.generateOmServerInfoEvent(rd.toKeyValues(), "server report from " + entry.getKey());
									if (sc.isReportEnabled()) {
										scheduledReportEvents.add(ev);
										ev = null;
									}
									rd.toList(omServerReportList);
								} else {
									toRemove.add(entry.getKey());
								}
							}
							if (!toRemove.isEmpty()) {
								for (String name : toRemove) {
									serverReports.remove(name);
								}
							}
						}
					}
					break;
                case ScheduledCheck.NLU_REPORT: // NLU report
                    // A null or empty nlu text produces no NLU event.
                    if(StringUtils.isNotEmpty(nlu)){
                        ev = EventFactory.generateNluInfoEvent(nlu, "NLU report");
                    }
                    break;
				default:
					break;
			}
			// Check results are only included in the scheduled report when the check enables
			// reporting. Any warnings or errors have already entered the history.
			if (ev != null && sc.isReportEnabled()) {
				scheduledReportEvents.add(ev);
			}
		}

		// check RealTime aggregate event reporting
		for (Map.Entry<RealTimeCheckType, RealTimeCheck> entry : healthOptions.getRealTimeChecks().entrySet()) {
			RealTimeCheck rtc = entry.getValue();
			// Only types with aggregate reporting add events, but the counters of every type are
			// reset below.
			if (!rtc.isAggregateReportEnabled()) continue;
			switch (rtc.getType()) {
				case VXML_ERRORS:
					for (Severity s : Severity.values()) {
						// The level guard keeps the index inside the three-slot arrays. One
						// aggregate event is produced per severity with a non-zero count.
						// realTimeReport is handed to each factory call and printed under its own
						// header if it ends up non-empty.
						if (s.getLevel() < 3 && vxmlErrorCounts[s.getLevel()] > 0) {
							scheduledReportEvents.add(EventFactory.generateAggregateVXMLEvent(s, vxmlErrorCounts[s.getLevel()], realTimeReport));
						}
					}
					break;
				case SYSTEM_ERRORS:
					for (Severity s : Severity.values()) {
						if (s.getLevel() < 3 && systemErrorCounts[s.getLevel()] > 0) {
							scheduledReportEvents.add(EventFactory.generateAggregateSystemEvent(s, systemErrorCounts[s.getLevel()], realTimeReport));
						}
					}
					break;
				case APP_EVENTS:
					for (Severity s : Severity.values()) {
						if (s.getLevel() < 3 && appErrorCounts[s.getLevel()] > 0) {
							scheduledReportEvents.add(EventFactory.generateAggregateAppEvent(s, appErrorCounts[s.getLevel()], realTimeReport));
						}
					}
					break;
				case PLATFORM_EVENTS:
					for (Severity s : Severity.values()) {
						if (s.getLevel() < 3 && platformEventCounts[s.getLevel()] > 0) {
							scheduledReportEvents.add(EventFactory.generateAggregatePlatformEvent(s, platformEventCounts[s.getLevel()], realTimeReport));
						}
					}
					break;
				case SETUP_ERRORS:
					for (Severity s : Severity.values()) {
						if (s.getLevel() < 3 && setupErrorCounts[s.getLevel()] > 0) {
							scheduledReportEvents.add(EventFactory.generateAggregateSetUpErrorEvent(s, setupErrorCounts[s.getLevel()], realTimeReport));
						}
					}
					break;
			}
		}

		// Send reports
		sendReports(scheduledReportEvents);

		// Clear aggregate event counters
		synchronized(eventsLock) {
			// Cleared only after sending, so the report carries every count of the period.
			// Clearing sentCodes also starts a new period in which report-on-first codes are
			// forwarded again.
			resetAggregateCounters();
			sentCodes.clear();
		}

        List<String[]> kpToSend ;
        synchronized(eventsLock) {
            // Copy and clear happen in one locked step, so each line added by reportEvent appears
            // in exactly one published snapshot.
            kpToSend = new ArrayList<>(kpList);
            kpList.clear();
        }
        synchronized (statusLock) {
           // A new list replaces the old one. Section order: basic status, server script output,
           // reported event lines, aggregate events, deepASR reports, server reports.
           statusLines = new ArrayList<>();
           statusLines.addAll(status);
           if(scheduleCheckReport != null) statusLines.addAll(scheduleCheckReport);
           statusLines.addAll(kpToSend);
           if(!realTimeReport.isEmpty()) {
               statusLines.add(new String[] {"[diamant aggregate events]"});
               statusLines.addAll(realTimeReport);
           }
           if(ASRReportList != null) statusLines.addAll(ASRReportList);
           if(omServerReportList != null) statusLines.addAll(omServerReportList);
        }
	}

	private void resetAggregateCounters()
	{
		// Relies on all five counter arrays having the same length as vxmlErrorCounts.
		for (int i = 0; i < vxmlErrorCounts.length; i++) {
			vxmlErrorCounts[i]=systemErrorCounts[i]=appErrorCounts[i]=platformEventCounts[i]=setupErrorCounts[i] = 0;
		}
	}

	// Checks start
	private Event checkMemory(ScheduledCheck sc, int freeMem, int totalMem, int maxMem, int memPercent)
	{
		DialogManager dialogManager = DialogManager.getInstance();
		Event ev;
		// A negative threshold turns that level off. Comparisons are strict: with errorThreshold
		// 90, a reading of 90 passes and 91 raises the error. The error test comes first, so a
		// value over both limits yields only the error. Unlike the other checks, the warning or
		// error event itself is returned and so also lands in the scheduled report.
		int warningThreshold = sc.getWarningThreshold();
		int errorThreshold = sc.getErrorThreshold();
		if (errorThreshold >= 0 && memPercent > errorThreshold ) {
			dialogManager.logError(LOG_PREFIX + "Memory too low error! [freeMem: " + freeMem + " totalMem: " + totalMem + " maxMem: " + maxMem + "] [percentUsed: " + memPercent + "]");
			ev = EventFactory.generateMemoryError(freeMem, totalMem, maxMem, memPercent);
			addEvent(ev);
			return ev;
		}

		if (warningThreshold >= 0 && memPercent > warningThreshold) {
			dialogManager.logWarning(LOG_PREFIX + "Memory too low warning! [freeMem: " + freeMem + " totalMem: " + totalMem + " maxMem: " + maxMem + "] [percentUsed: " + memPercent + "]");
			ev = EventFactory.generateMemoryWarning(freeMem, totalMem, maxMem, memPercent);
			addEvent(ev);
			return ev;
		}

		// Below both limits an info event is returned for the report without entering the history.
		ev = EventFactory.generateMemoryInfo(freeMem, totalMem, maxMem, memPercent);
		return ev;
	}

	private Event checkThreads(ScheduledCheck sc, int threads)
	{
		DialogManager dialogManager = DialogManager.getInstance();
		Event ev;
		// Errors and warnings go only into the history through addEvent. The event returned for
		// the scheduled report is always the info one.
		int warningThreshold = sc.getWarningThreshold();
		int errorThreshold = sc.getErrorThreshold();
		if (errorThreshold >= 0 && threads > errorThreshold ) {
			dialogManager.logError(LOG_PREFIX + "Threads too high error! [threads: " + threads
					+ "] [warning-threshold: " + warningThreshold + "] [error-threshold: " + errorThreshold + "]");
			ev = EventFactory.generateThreadsError(threads);
			addEvent(ev);
		} else if (warningThreshold >= 0 && threads > warningThreshold) {
			dialogManager.logWarning(LOG_PREFIX + "Threads too high warning! [threads: " + threads
					+ "] [warning-threshold: " + warningThreshold + "][error-threshold: " + errorThreshold + "]");
			ev = EventFactory.generateThreadsWarning(threads);
			addEvent(ev);
		}

		// the scheduled report always gets the info event
		ev = EventFactory.generateThreadsInfo(threads);
		return ev;
	}

	private Event checkDialogsCount(ScheduledCheck sc, long dialogsCount)
	{
		DialogManager dialogManager = DialogManager.getInstance();
		Event ev;
		// Same pattern as checkThreads: int thresholds are compared with the long count, negative
		// thresholds are disabled, and the info event is returned in every case.
		int warningDcThreshold = sc.getWarningThreshold();
		int errorDcThreshold = sc.getErrorThreshold();
		if (errorDcThreshold >= 0 && dialogsCount > errorDcThreshold){
			dialogManager.logError(LOG_PREFIX + "dialogsCount too high! [dialogsCount: " + dialogsCount
					+ "] [warning-threshold: " + warningDcThreshold + "] [error-threshold: " + errorDcThreshold + "]");
			ev = EventFactory.generateDialogsCountError(dialogsCount);
			addEvent(ev);
		} else if (warningDcThreshold >= 0 && dialogsCount > warningDcThreshold){
			dialogManager.logWarning(LOG_PREFIX + "dialogsCount too high warning! [dialogsCount: " + dialogsCount
					+ "] [warning-threshold: " + warningDcThreshold + "][error-threshold: " + errorDcThreshold + "]");
			ev = EventFactory.generateDialogsCountWarning(dialogsCount);
			addEvent(ev);
		}

		ev = EventFactory.generateDialogsCountInfo(dialogsCount);
		return ev;
	}

	private Event checkDialogsPeak(ScheduledCheck sc, long dialogsPeak)
	{
		DialogManager dialogManager = DialogManager.getInstance();
		Event ev;
		// Same pattern for the dialogs peak: strict comparison, error before warning, info event
		// always returned.
		int warningDcmThreshold = sc.getWarningThreshold();
		int errorDcmThreshold = sc.getErrorThreshold();
		if (errorDcmThreshold >= 0 && dialogsPeak > errorDcmThreshold) {
			dialogManager.logError(LOG_PREFIX + "dialogsPeak too high! [dialogsPeak: " + dialogsPeak
					+ "] [warning-threshold: " + warningDcmThreshold + "] [error-threshold: " + errorDcmThreshold + "]");
			ev = EventFactory.generateDialogsPeakError(dialogsPeak);
			addEvent(ev);
		} else if (warningDcmThreshold >= 0 && dialogsPeak > warningDcmThreshold) {
			dialogManager.logWarning(LOG_PREFIX + "dialogsPeak too high warning! [dialogsCount: " + dialogsPeak
					+ "] [warning-threshold: " + warningDcmThreshold + "][error-threshold: " + errorDcmThreshold + "]");
			ev = EventFactory.generateDialogsPeakWarning(dialogsPeak);
			addEvent(ev);
		}

		ev = EventFactory.generateDialogsPeakInfo(dialogsPeak);
		return ev;
	}

    private Event runServerScript(ScheduledCheck sc, List<String[]> report)
	{
		DialogManager dialogManager = DialogManager.getInstance();
		// Runs the configured script as ./name with its own folder as the working directory, and
		// turns its standard output into report lines and one system-script event. Returns null
		// when the file is missing, the process cannot start or reading fails.
		File scriptFile = new File(sc.getScriptPath());
		if (!scriptFile.exists()) {
			dialogManager.logWarning(LOG_PREFIX + "script file not found: " + scriptFile.getAbsolutePath());
			return null;
		}
        // Added before the process starts, so after a start failure the report holds only this
        // header.
        report.add(new String[] {"[diamant server report]"});

		ProcessBuilder pb = new ProcessBuilder("./" + scriptFile.getName());
		pb.directory(scriptFile.getParentFile());
		Process scriptProcess;
		try {
			scriptProcess = pb.start();
		} catch (IOException e) {
			dialogManager.logError(LOG_PREFIX + "exception while processing script '" + scriptFile.getName() + "': " + e);
			return null;
		}

		try (BufferedReader input = new BufferedReader(new InputStreamReader(scriptProcess.getInputStream()))) {
			String s;
			dialogManager.logInfo(LOG_PREFIX + "calling external script...");
			StringBuilder sb = new StringBuilder();
			int counter = 0;
			int eqPos;
			// At most 100 lines are read, because counter++ is tested before readLine. Lines
			// without '=' or starting with '=' are skipped. Example: "load = 0.5" gives key "load"
			// and value "0.5", appends "load=0.5;" to the event data, and adds {load, 0.5} to the
			// report.
			while (counter++ < 100 && (s = input.readLine()) != null) {
				eqPos = s.indexOf('=');
				if (eqPos > 0) {
					String key = s.substring(0, eqPos).trim();
					String value = s.substring(eqPos + 1).trim();
					sb.append(key).append("=").append(value).append(";");
					report.add(new String[]{key,value});
				}
			}
			dialogManager.log(LOG_PREFIX + "script '" + scriptFile.getName() + "' finished with result data: " + sb);
			return EventFactory.generateSystemScriptEvent(sb.toString());
		} catch (Exception e) {
			dialogManager.logError(LOG_PREFIX + "exception while running script '" + scriptFile.getName() + "': " + e);
		} finally {
			// The process is destroyed whether or not reading succeeded, so a script still running
			// after 100 lines is stopped.
			scriptProcess.destroy();
		}
		return null;
	}

	// checks end

	// public API to create events
	public void declareSystemError(String name, String data, boolean transferred, String comment)
	{
		if (!healthManagerEnabled) return;
		// Events are classified by the prefix of data. "VXML" uses the VXML branch and the
		// VXML_ERRORS check. "SETUP_ERROR" uses the setup branch but the SYSTEM_ERRORS check.
		// Anything else, including null data, is a system error.
		boolean isVXML = (data != null && data.startsWith("VXML"));
		boolean isSetUp = (data != null && data.startsWith("SETUP_ERROR"));
		String warnMsg = "Dialog transferred due to: ";
		if (!transferred) warnMsg = "Dialog closed due to: ";
		DialogManager dialogManager = DialogManager.getInstance();
		String msg = warnMsg + (data != null ? data : "Undefined error description.");
		RealTimeCheckType rtct = isVXML ? RealTimeCheckType.VXML_ERRORS : RealTimeCheckType.SYSTEM_ERRORS;
		RealTimeCheck check = healthOptions.getRealTimeChecks().get(rtct);
		if (check != null && check.isEnabled()) {
            synchronized(eventsLock) {
                Event ev;
                if (isVXML) {
                    // With warn-on-critical-transfers enabled, a transferred dialog produces the
                    // warning variant (false). Every other case produces the error variant.
                    if (check.isWarnOnCriticalTransfersEnabled() && transferred) {
                        dialogManager.logWarning(LOG_PREFIX + msg);
                        ev = addEvent(EventFactory.generateVXMLError(false, name, msg, comment));
                    } else {
                        dialogManager.logError(LOG_PREFIX + msg);
                        ev = addEvent(EventFactory.generateVXMLError(true, name, msg, comment));
                    }
                    // The counter slot comes from the severity of the event just created, so the
                    // warning and error variants are counted apart.
                    if (check.isAggregateReportEnabled()) vxmlErrorCounts[ev.getSeverity().getLevel()]++;
                } else if (isSetUp) {
                    if (check.isWarnOnCriticalTransfersEnabled() && transferred) {
                        dialogManager.logWarning(LOG_PREFIX + msg);
                        ev = addEvent(EventFactory.generateSetUpError(false, name, msg, comment));
                    } else {
                        dialogManager.logError(LOG_PREFIX + msg);
                        ev = addEvent(EventFactory.generateSetUpError(true, name, msg, comment));
                    }
                    if (check.isAggregateReportEnabled()) setupErrorCounts[ev.getSeverity().getLevel()]++;
                } else {
                    if (check.isWarnOnCriticalTransfersEnabled() && transferred) {
                        dialogManager.logWarning(LOG_PREFIX + msg);
                        // System events carry the raw data, while the VXML and setup branches
                        // carry the prefixed message.
                        ev = addEvent(EventFactory.generateSystemError(false, name, data, comment));
                    } else {
                        dialogManager.logError(LOG_PREFIX + msg);
                        ev = addEvent(EventFactory.generateSystemError(true, name, data, comment));
                    }
                    if (check.isAggregateReportEnabled()) systemErrorCounts[ev.getSeverity().getLevel()]++;
                }
                // Reporting runs while eventsLock is held, so on this path isNewCode and kpList
                // see one caller at a time.
                reportEvent(ev, check.getReportPolicy());
            }
		}
	}

	public void declareSystemWarning(String name, String data, String comment)
	{
		if (!healthManagerEnabled) return;
		// Warnings share the SYSTEM_ERRORS check and counters. The non-error variant of the system
		// event is always used.
		RealTimeCheck rtc = healthOptions.getRealTimeChecks().get(RealTimeCheckType.SYSTEM_ERRORS);
		if (rtc != null && rtc.isEnabled()) {
            synchronized(eventsLock) {
                DialogManager.getInstance().logWarning(LOG_PREFIX + "Got System Warning Event: " + data + " with data: " + comment);
                Event ev = addEvent(EventFactory.generateSystemError(false, name, data, comment));
                if (rtc.isAggregateReportEnabled()) systemErrorCounts[ev.getSeverity().getLevel()]++;
                reportEvent(ev, rtc.getReportPolicy());
            }
		}
	}

    public void declareSystemInfo(String name, String data, String comment)
	{
		if (!healthManagerEnabled) return;
		// Info events are also gated by the SYSTEM_ERRORS check and counted in systemErrorCounts
		// under their own severity level.
		RealTimeCheck rtc = healthOptions.getRealTimeChecks().get(RealTimeCheckType.SYSTEM_ERRORS);
		if (rtc != null && rtc.isEnabled()) {
            synchronized(eventsLock) {
                DialogManager.getInstance().logInfo(LOG_PREFIX + "Got System Info Event: " + data + " with data: " + comment);
                Event ev = addEvent(EventFactory.generateSystemInfo(name, data, comment));
                if (rtc.isAggregateReportEnabled()) systemErrorCounts[ev.getSeverity().getLevel()]++;
                reportEvent(ev, rtc.getReportPolicy());
            }
		}
	}

    public void declareAppError(boolean isError, String appName, String appCode)
	{
		// Convenience overload that passes an empty custom data string.
		declareAppError(isError, appName, appCode, "");
	}

	public void declareAppError(boolean isError, String appName, String appCode, String customData)
	{
		if (!healthManagerEnabled) return;
		// Logs before taking eventsLock. Here the counter is increased after the event is
		// reported.
		RealTimeCheck check = healthOptions.getRealTimeChecks().get(RealTimeCheckType.APP_EVENTS);
		if (check != null && check.isEnabled()) {
			DialogManager dialogManager = DialogManager.getInstance();
			if (isError) {
				dialogManager.logError(LOG_PREFIX + "AppError: " + appCode);
			} else {
				dialogManager.logWarning(LOG_PREFIX + "AppWarning: " + appCode);
			}
			synchronized(eventsLock) {
				Event ev = addEvent(EventFactory.generateAppError(isError, appName, appCode, customData));
				reportEvent(ev, check.getReportPolicy());
				if (check.isAggregateReportEnabled()) appErrorCounts[ev.getSeverity().getLevel()]++;
			}
		}
	}

	/**
	 * Returns a status string instead of throwing. REPORT severity is not stored as an event: it
	 * goes to handleDeepAsrReport, whose result is returned. Other severities are stored and
	 * reported. The OK text tells whether reportEvent mailed the event, which needs both the
	 * report policy and mail posting to allow it.
	 */
	public String declareDeepASREvent(Severity severity, String data, String description) {
		if (!healthManagerEnabled) return "FAIL: HealthManager is not enabled on DiaManT";
		RealTimeCheck check = healthOptions.getRealTimeChecks().get(RealTimeCheckType.OMASR_EVENTS);
		if (check != null && check.isEnabled()) {
			DialogManager dialogManager = DialogManager.getInstance();
			String outMsg;
			switch (severity) {
				case REPORT:
					dialogManager.log(LOG_PREFIX + "Got deepASR report event: " + data);
					return handleDeepAsrReport(data);
				case INFO:
					dialogManager.logInfo(LOG_PREFIX + "Got deepASR info event: '" + description + "' data: " + data);
					break;
				case WARNING:
					dialogManager.logWarning(LOG_PREFIX + "Got deepASR warning event: '" + description + "' data: " + data);
					break;
				case ERROR:
					dialogManager.logError(LOG_PREFIX + "Got deepASR error event: '" + description + "' data: " + data);
					break;
			}
			Event ev = addEvent(EventFactory.generateDeepASREvent(data, description, severity));
			boolean pushed = reportEvent(ev, check.getReportPolicy());
            if (pushed) {
                outMsg = "OK: deepASR event pushed in real time report";
            } else {
                outMsg = "OK: deepASR event accepted, but not pushed due to real time report policy on DiaManT";
            }
			return outMsg;
		}
		return "FAIL: deepASR event reporting is not enabled on DiaManT";
	}

	public String declareOmServerEvent(String name, String data, String expirationTime)
	{
		// Parses before locking, so a bad payload leaves the map unchanged. A valid report
		// replaces any earlier one under the same name and lives until check finds it expired.
		if (!healthManagerEnabled) return "FAIL: HealthManager is not enabled on DiaManT";
		if (!serverReportingEnabled) return "FAIL: OmServer reporting is not enabled on DiaManT";
		ServerData srvData;
        try {
            srvData = new ServerData(name, data, expirationTime);
        } catch (Exception e) {
            DialogManager.getInstance().logError(LOG_PREFIX +  "omServer data parse error: " + e);
			return "FAIL: Cannot parse server report data: " + e.getMessage();
        }
        synchronized (serverReports) {
			serverReports.put(name, srvData);
		}
		return "OK: server report event accepted: " + srvData;
	}

	/**
	 * Keeps at most one report per ASR name. A new name, or a name whose report was already
	 * posted, is stored outright. An unposted report is merged with a newer one via add, and a
	 * report that is not newer is rejected with FAIL. Example: two updates arriving between
	 * scheduled checks are merged; after check marks the entry posted, the next update starts a
	 * fresh entry.
	 */
	private String handleDeepAsrReport(String data) {
        DialogManager dialogManager = DialogManager.getInstance();
		ReportData newRd;
		// This repeats the manager check because the method builds its own FAIL answers; the ASR
		// flag comes from the scheduled checks in applyOptions.
		if(!healthManagerEnabled) return "FAIL: HealthManager is not enabled on DiaManT";
        if(!asrReportingEnabled) return "FAIL: deepASR scheduled reporting is not enabled on DiaManT";
        try {
            newRd = new ReportData(data);
        } catch (Exception e) {
            dialogManager.logError(LOG_PREFIX + "deepASR data parse error: " + e);
            return "FAIL: Cannot parse OmASR event data";
        }

		synchronized (asrReports) {
			String asrName = newRd.getAsrName();
			if (!asrReports.containsKey(asrName)) {
				dialogManager.logInfo(LOG_PREFIX + "parsed deepASR report from new deepASR: " + asrName);
				asrReports.put(asrName, newRd);
			} else {
				ReportData oldRd = asrReports.get(asrName);
				if (oldRd.isPosted()) {
					dialogManager.logInfo(LOG_PREFIX + "parsed new deepASR report from: " + asrName);
					asrReports.put(asrName, newRd);
				} else {
					if (oldRd.isOlderFrom(newRd)) {
						long delta = oldRd.checkDelta(newRd);
						// log a big delta between reports
						if(delta > 5) {
							dialogManager.log(LOG_PREFIX + "delta time between deepASR reports found: " + delta);
						}
						dialogManager.log(LOG_PREFIX + "parsed deepASR report update from " + asrName + ". Report delta: " + delta);
						oldRd.add(newRd);
					} else {
						dialogManager.logError(LOG_PREFIX + "parsed deepASR report is not fresh!");
						return "FAIL: parses deepASR event is not fresh!";
					}
				}
			}
		}
		return "OK: OmASR report event accepted";
	}

	/**
	 * Rows are written newest first under the instance monitor, the same lock addEvent uses. Each
	 * event's list index is passed to its own HTML rendering.
	 */
	public void printEventViewer(StringBuilder res)
	{
		if (!healthManagerEnabled) {
			res.append("<i>HealthManager is disabled!</i>");
			return;
		}
		res.append("<table width=\"95%\">\n<tr>\n<th nowrap=\"nowrap\" width=\"10%\" align=\"left\"><i><SMALL>time</SMALL></i></th>" +
				"\n<th nowrap=\"nowrap\" width=\"3%\" align=\"left\"><i><SMALL>severity</SMALL></i></th>" +
				"\n<th nowrap=\"nowrap\" width=\"10%\" align=\"left\"><i><SMALL>module</SMALL></i></th>" +
				"\n<th nowrap=\"nowrap\" width=\"5%\" align=\"left\"><i><SMALL>app</SMALL></i></th>" +
				"\n<th nowrap=\"nowrap\" width=\"2%\" align=\"left\"><i><SMALL>code</SMALL></i></th>" +
				"\n<th nowrap=\"nowrap\" width=\"30%\" align=\"left\"><i><SMALL>title</SMALL></i></th>" +
				"\n<th width=\"15%\" align=\"left\"><i><SMALL>comments</SMALL></i></th>" +
				"\n<th width=\"25%\" align=\"left\"><i><SMALL>event data</SMALL></i></th>\n</tr>\n");
		synchronized (this) {
			for (int i = events.size() - 1; i >= 0 ; i--) {
				res.append(events.get(i).toHTMLString(i));
			}
		}
		res.append("\n</table>");
	}

	public void declareDiaManTStart()
	{
		if (!healthManagerEnabled) return;
		RealTimeCheck check = healthOptions.getRealTimeChecks().get(RealTimeCheckType.PLATFORM_EVENTS);
		if (check != null && check.isEnabled()) {
			Event ev = addEvent(EventFactory.generateDiaManTStart());
			// Start, config reload and app close are always counted as INFO, independent of the
			// created event's severity.
			if (check.isAggregateReportEnabled()) platformEventCounts[Severity.INFO.getLevel()]++;
			reportEvent(ev, check.getReportPolicy());
		}
	}

	public void declareDiaManTConfigReload()
	{
		if (!healthManagerEnabled) return;
		RealTimeCheck check = healthOptions.getRealTimeChecks().get(RealTimeCheckType.PLATFORM_EVENTS);
		if (check != null && check.isEnabled()) {
			Event ev = addEvent(EventFactory.generateDiaManTConfigReload());
			if (check.isAggregateReportEnabled()) platformEventCounts[Severity.INFO.getLevel()]++;
			reportEvent(ev, check.getReportPolicy());
		}
	}

	public void declareAppConfigReload(String appName, String appVersion, boolean result, ApplicationManager.AppCmdRequestSource source)
	{
		if (!healthManagerEnabled) return;
		RealTimeCheck check = healthOptions.getRealTimeChecks().get(RealTimeCheckType.PLATFORM_EVENTS);
		if (check != null && check.isEnabled()) {
			Event ev = addEvent(EventFactory.generateAppConfigReload(appName, appVersion, result, source));
			// A failed app reload is counted as WARNING and a successful one as INFO.
			if (check.isAggregateReportEnabled()) platformEventCounts[result ? Severity.INFO.getLevel() : Severity.WARNING.getLevel()]++;
			reportEvent(ev, check.getReportPolicy());
		}
	}

	public void declareAppClose(String appName, String appVersion, ApplicationManager.AppCmdRequestSource source)
	{
		if (!healthManagerEnabled) return;
		RealTimeCheck check = healthOptions.getRealTimeChecks().get(RealTimeCheckType.PLATFORM_EVENTS);
		if (check != null && check.isEnabled()) {
			Event ev = addEvent(EventFactory.generateAppClose(appName, appVersion, source));
			if (check.isAggregateReportEnabled()) platformEventCounts[Severity.INFO.getLevel()]++;
			reportEvent(ev, check.getReportPolicy());
		}
	}

	public void declareAppStart(String appName, String appVersion, boolean result, ApplicationManager.AppCmdRequestSource source, int penalty)
	{
		if (!healthManagerEnabled) return;
		RealTimeCheck check = healthOptions.getRealTimeChecks().get(RealTimeCheckType.PLATFORM_EVENTS);
		if (check != null && check.isEnabled()) {
			Event ev = addEvent(EventFactory.generateAppStart(appName, appVersion, result, source, penalty));
			// A failed app start is counted as ERROR and a successful one as INFO.
			if (check.isAggregateReportEnabled()) platformEventCounts[result ? Severity.INFO.getLevel() : Severity.ERROR.getLevel()]++;
			reportEvent(ev, check.getReportPolicy());
		}
	}

	public synchronized String getHealthSummary(String timestamp)
	{
		// Returns the latest error since startTime if there is one, else the latest warning, else
		// an OK event. The chosen event's text is followed by a tab and an LC: stamp of the
		// current time.
		Event lastError = null;
		Event lastWarning = null;
		Event response;
		long curTime = System.currentTimeMillis();
		long startTime = parseHealthSummaryTime(timestamp);
		// get latest warnings and errors from the events array
		for (int i = events.size() - 1; i >= 0 ; i--) {
			Event e = events.get(i);
			// The backward walk stops at the first event older than startTime. This relies on
			// events being stored in the order they were added.
			if (e.getTimeStamp() < startTime) break;
			switch (e.getSeverity()) {
				case WARNING:
					// Latest warning
					if (lastWarning == null) lastWarning = e;
					break;
				case ERROR:
					if (lastError == null) lastError = e;
					break;
				default:
			}
		}
		// Latest Error is the most important
		if (lastError != null) {
			response = lastError;
		} else {
			// Latest warning as a second option
			if (lastWarning != null) {
				response = lastWarning;
			} else {
				// System OK
				response = EventFactory.generateEventOk();
			}
		}
		String resp = response.toString() + "\tLC:" + EventFactory.printTime(curTime);
		DialogManager.getInstance().log(LOG_PREFIX + "Health summary response: " + resp);
		return resp;
	}

	public synchronized List<Event> getHealthSummaryEvents(long startTime, long endTimeParam)
	{
		List<Event> res = new ArrayList<>();
		// startTime is the later bound and endTimeParam the earlier one, both inclusive. Zero
		// means ten minutes before start. Example: start 1,000,000 ms with end 0 gives a window
		// from 400,000 to 1,000,000. Results come newest first.
		long endTime = endTimeParam;
		if(endTime == 0) endTime = startTime-600_000;   // 10min
		// collect the events within the time window
		for (int i = events.size() - 1; i >= 0 ; i--) {
			long eventTime = events.get(i).getTimeStamp();
			if (eventTime < endTime) continue;
			if (eventTime > startTime) continue;
			res.add(events.get(i));
		}
		return res;
	}

	private long parseHealthSummaryTime(String timestamp)
	{
		long startTime;
		DialogManager dialogManager = DialogManager.getInstance();
		// "none" and any unparsable value both fall back to five minutes ago. A null timestamp
		// throws NullPointerException at equals.
		if (timestamp.equals("none")) {
			startTime = System.currentTimeMillis() - 300_000;  // 5min ago
			dialogManager.logError(LOG_PREFIX + "Request for HealthSum had no date. Using timestamp of 5m ago...");
		} else {
			try {
				startTime = EventFactory.parseTime(timestamp).getTime();
			} catch (ParseException e) {
				startTime = System.currentTimeMillis() - 300_000;
				dialogManager.logError(LOG_PREFIX + "Failed to parse timestamp: '" + timestamp + "'. Using timestamp of 5m ago...");
			}
		}
		return startTime;
	}

	private void sendReports(List<Event> events)
    {
		DialogManager dialogManager = DialogManager.getInstance();
		// Zabbix gets the whole batch first, independently of mail. When mail posting is off the
		// method ends after it.
		if(healthOptions.getZabbixSettings().isEnabled()){
			sendToZabbix(events);
		}

		if (!healthOptions.isMailPostEnabled()) {
			dialogManager.log("Mail posts are disabled!");
			return;
		}

		// Otherwise the batch is built as HTML, plain text and XML, and events are counted per
		// severity level. The XML is written to report_<yyyyMMdd_HHmm>.xml in the log folder, all
		// three forms are mailed with that file attached, and the file is then deleted.
		int[] count = new int[3];
		String currentDate = currentFileDate();
		StringBuilder tsb = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		StringBuilder xsb = new StringBuilder();
		xsb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xsb.append("<EventList version=\"1.0\" diamantServerName=\"")
				.append(DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName())
				.append("\" type=\"scheduledReport\" time=\"")
				.append(EventFactory.printTime()).append("\" build=\"")
				.append(dialogManager.getBuild()).append("\" >\n");
		for (Event ev : events) {
			// Each event's level indexes the three-slot count, so every level in the batch must be
			// 0, 1 or 2.
			count[ev.getSeverity().getLevel()]++;
			sb.append(ev.printToHTML());
			tsb.append(ev.printToText());
			xsb.append(ev.printToXML());
		}

		String mailMsg = "Scheduled report from <b>" +
				DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName() +
				"</b>, at <b>" + currentDate + "</b><br>Total events since last report: <b>" + events.size() + "</b>" +
				"<br> - errors: <b>" + count[Severity.ERROR.getLevel()] + "</b>, warnings: <b>" +
				count[Severity.WARNING.getLevel()] + "</b>, info: <b>" + count[Severity.INFO.getLevel()] + "</b>" +
				"<br><br>EventList:<br><table>" + sb.toString() + "</table>";
		String mailText = "Scheduled report from " +
				DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName() +
				", at " + currentDate + "\nTotal events since last report: " + events.size() +
				"\n - errors: " + count[Severity.ERROR.getLevel()] + ", warnings: " +
				count[Severity.WARNING.getLevel()] + ", info: " + count[Severity.INFO.getLevel()] +
				"\n\nEventList:" + tsb.toString();
		xsb.append("\n</EventList>\n");
		String mailSubject = DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName() +
				" , Scheduled Report [errors: " + count[Severity.ERROR.getLevel()] + ", warnings: " +
				count[Severity.WARNING.getLevel()] + ", info: " + count[Severity.INFO.getLevel()] + "]";
		String xmlFileName = "report_" + currentDate + ".xml";
		String logPath = dialogManager.getLogger().getFileLogPath();
		File reportFile = new File(logPath, xmlFileName);
		try(
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(reportFile), "UTF-8")
		) {
			w.write(xsb.toString());
			dialogManager.log(LOG_PREFIX + "scheduled report events saved to file: " + reportFile.getAbsolutePath());
		} catch (Exception e) {
			dialogManager.logWarning(LOG_PREFIX + "Exception while saving report events to file '" + reportFile.getAbsolutePath() + "': " + e);
		}
		// The mail is sent even when writing the file failed above.
		mailer.sendMail(mailSubject, mailMsg, mailText, reportFile);
		try {
			FileUtils.forceDelete(reportFile);
		} catch (IOException e) {
			dialogManager.log(LOG_PREFIX + "Failed to delete file. " + ExceptionUtils.getStackTrace(e));
		}
		dialogManager.log(LOG_PREFIX + "email-report sent");
	}

	/**
	 * Wraps a single event so real-time reports reuse the batch sender.
	 */
	private void sendToZabbix(Event event)
	{
		List<Event> events = new ArrayList<>();
		events.add(event);
		sendToZabbix(events);
	}
	private void sendToZabbix(List<Event> events)
	{
		DialogManager dialogManager = DialogManager.getInstance();
		dialogManager.log(LOG_PREFIX + "sending message to zabbix with " + events.size() + " event(s)...");
		// Reads each event's data as "key=value" pairs separated by ';'. Each pair becomes one
		// data object for the configured monitor host, stamped with the current time in seconds.
		// Example: "threads=40;peak=7" gives two objects. A pair without '=' gets the value
		// "unknown", and from "a=b=c" only "b" is kept.
		List<DataObject> dataObjects = new LinkedList<>();

		for(Event event:events){
			String data = event.getData();
			dialogManager.log(LOG_PREFIX + "creating dataObjects for zabbix to send event data: " + data);

			if(data != null && !data.isEmpty()){
				String[] itemsWithValues = data.split(";");
				for(String strValue:itemsWithValues){
					DataObject dataObject = new DataObject();
					String[] valuePair = strValue.split("=");
					String key = valuePair[0]!=null?valuePair[0].trim():"unknown";
					String value = valuePair.length > 1 && valuePair[1]!=null?valuePair[1].trim():"unknown";

					// aggregate totals are sent under a key naming their category
					if(key.equalsIgnoreCase("totalEvents")){
						// The category comes from the description prefix. A description that
						// matches none of the four prefixes keeps the key totalEvents.
						String description = event.getDescription();
						if(description.startsWith("VXML_Error")){
							key = "VXML_errors";
						}else if(description.startsWith("System_Error")){
							key = "system_errors";
						}else if(description.startsWith("Application")){
							key = "application_errors";
						}else if(description.startsWith("Platform")){
							key = "platform_errors";
						}
					}

					dataObject.setHost(healthOptions.getZabbixSettings().getMonitorHost());
					dataObject.setKey(key);
					dataObject.setValue(value);
					dataObject.setClock(System.currentTimeMillis() / 1000);

					dataObjects.add(dataObject);
				}
			}
		}
		dialogManager.log("HealthManager:>total zabbix dataObjects to send: " + dataObjects.size());

		try {
			// Nothing is sent when no event had data. A null result is logged as not sent, and
			// exceptions are logged rather than thrown, so Zabbix trouble never reaches the
			// caller.
			if(!dataObjects.isEmpty()) {
				SenderResult sResult = zabbixSender.send(dataObjects);
				if(sResult != null){
					dialogManager.log("HealthManager:>Zabbix message was sent successfully. Total events: " + sResult.getTotal() + ". Processed: " + sResult.getProcessed());
				}else{
					dialogManager.logError("HealthManager:>Zabbix message was NOT sent");
				}
			}
		} catch (Exception e) {
			dialogManager.logError("HealthManager:>Exception while sending zabbix message: " + e);
			dialogManager.logError("HealthManager:>stack trace: " + DiaManTUtils.getStackTrace(e));
		}
	}

	private boolean reportEvent(Event event, int reportPolicy)
	{
		// Decides by policy whether an event is forwarded: REPORT_ONFIRST passes only codes not
		// yet seen this period, REPORT_ALWAYS passes all, and any other value passes none. A
		// forwarded event is added to kpList, sent to Zabbix when enabled, and mailed when mail
		// posting is on. Returns true only when the mail step ran.
		boolean doMailPost = false;
		DialogManager dialogManager = DialogManager.getInstance();
		switch (reportPolicy) {
			case RealTimeCheck.REPORT_ONFIRST: // ONCE
				// isNewCode records the code as a side effect, so a second event with the same
				// code is held back until check clears sentCodes.
				doMailPost = isNewCode(event);
				break;
			case RealTimeCheck.REPORT_ALWAYS: // ALWAYS
				doMailPost = true;
				break;
		}
        if(!doMailPost) return false;
        synchronized(eventsLock) {
            event.printToKpList(kpList);
        }
		if(healthOptions.getZabbixSettings()!=null && healthOptions.getZabbixSettings().isEnabled()){
			sendToZabbix(event);
		}else{
			dialogManager.log("HealthManager:>Zabbix is not enabled");
		}
		if (!healthOptions.isMailPostEnabled()) {
			return false;
		}
		// Post to email list
		String currentDate = currentFileDate();
		StringBuilder tsb = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		StringBuilder xsb = new StringBuilder();
		xsb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xsb.append("<EventList version=\"1.0\" diamantServerName=\"")
				.append(DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName())
				.append("\" type=\"realTimeReport\" time=\"")
				.append(EventFactory.printTime()).append("\" build=\"")
				.append(dialogManager.getBuild()).append("\" >\n");
		sb.append(event.printToHTML());
		tsb.append(event.printToText());
		xsb.append(event.printToXML());

		String mailMsg = "RealTime report from <b>" +
				DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName()
				+ "</b>, at <b>" + currentDate + "</b>"
				+ "<br><br>Event:<br><table>" + sb.toString() + "</table>";
		String mailText = "RealTime report from " +
				DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName()
				+ ", at " + currentDate + "\n\nEvent:" + tsb.toString();
		xsb.append("\n</EventList>\n");
		String mailSubject = DialogManager.getInstance().getConfigurationManager().getPlatformConfigurationParser().getDiamantInstanceName()
				+ " , RealTime Report [severity: " + event.getSeverity() + "]";
		// The _RT suffix keeps real-time files apart from scheduled ones written in the same
		// minute. Two real-time reports in one minute share a file name.
		String xmlFileName = "report_" + currentDate + "_RT.xml";
		String logPath = dialogManager.getLogger().getFileLogPath();
		File reportFile = new File(logPath, xmlFileName);
		try(
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(reportFile), "UTF-8")
		) {
			w.write(xsb.toString());
			dialogManager.log("real time report saved to file: " + reportFile.getAbsolutePath());
		} catch (Exception e) {
			dialogManager.logWarning("Exception while saving real time report to file '"
					+ reportFile.getAbsolutePath() + "': " + e);
		}
		// The file is attached and then deleted in the same way as in sendReports.
		mailer.sendMail(mailSubject, mailMsg, mailText, reportFile);
		try {
			FileUtils.forceDelete(reportFile);
		} catch (IOException e) {
			dialogManager.log(LOG_PREFIX + "Failed to delete file. " + ExceptionUtils.getStackTrace(e));
		}

		return true;
	}

	private boolean isNewCode(Event e)
	{
		// Linear lookup on the code string. Adding only when absent keeps the list free of
		// duplicates.
		boolean found = sentCodes.contains(e.getCodeString());
		if (!found) {
			sentCodes.add(e.getCodeString());
		}
		return !found;
	}

	private String currentFileDate()
	{
		Date currentDate = new Date();
		// SimpleDateFormat keeps internal state while formatting, so the shared instance is locked
		// for each call.
		synchronized (fileDateFormat) {
			return fileDateFormat.format(currentDate);
		}
	}

	public Event getLatestServerCheckEvent()
	{
		// Set only by the SERVER_SCRIPT check in check; null before the first run or after a
		// failed run.
		return latestServerEvent;
	}

	public String getLatestAsrReports()
	{
		// Returns null when deepASR reporting is off, a placeholder heading when no report is
		// stored, and otherwise one HTML block per ASR in insertion order with the name
		// HTML-escaped.
		if(!asrReportingEnabled) return null;
		StringBuilder s = new StringBuilder();
		synchronized (asrReports) {
			if (asrReports.isEmpty()) {
				s.append("<br><h3>[no deepASR report received]</h3>");
			} else {
				for (Map.Entry<String, ReportData> entry : asrReports.entrySet()) {
					ReportData rd = entry.getValue();
					String reportName = entry.getKey();
					s.append("<br><h3>deepASR report of: ").append(StringEscapeUtils.escapeHtml4(reportName)).append(":</h3>").append("<div style=\"margin-left:30\">");
					s.append(rd.toHtmlString()).append("<br></div>");
				}
			}
		}
		return s.toString();
	}

	public String getLatestServerReports()
	{
	    // Same layout as getLatestAsrReports, for server reports, gated by the server report flag.
	    if(!serverReportingEnabled) return null;
		StringBuilder s = new StringBuilder();
		synchronized (serverReports) {
			if (serverReports.isEmpty()) {
				s.append("<br><h3>[no server report received]</h3>");
			} else {
				for (Map.Entry<String, ServerData> entry : serverReports.entrySet()) {
					ServerData rd = entry.getValue();
					String reportName = entry.getKey();
					s.append("<br><h3>server report of: ").append(StringEscapeUtils.escapeHtml4(reportName)).append(":</h3>").append("<div style=\"margin-left:30\">");
					s.append(rd.toHtmlString()).append("<br></div>");
				}
			}
		}
		return s.toString();
	}

	public void printStatus(StringBuilder sb)
	{
        // Two-element entries print as "key = value"; any other entry prints its first element as
        // a heading line. Example: {diamant.threads, 40} prints "diamant.threads = 40".
        synchronized (statusLock) {
            for (String[] ss : statusLines) {
                if (ss.length == 2) {
                    sb.append(ss[0]).append(" = ").append(ss[1]).append("\n");
                } else {
                    sb.append(ss[0]).append("\n");
                }
            }
        }
	}

	public List<Event> getEventList()
	{
		// Returns a read-only view of the live history list, not a copy, so it shows later
		// additions and trimming.
		return Collections.unmodifiableList(events);
	}

}
