package com.jalsator.diamant.hubot;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.dialog.DialogController;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.platformconfig.PlatformConfigParser;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static factory of the reports sent to Hubot. A report is a map that HubotController sends as a
 * JSON object; its "type" tells what it reports. Every report names the instance it comes from.
 * Parts that are not set up yet (configuration, applications, dialogs) are left out, and nothing
 * here throws, because the status thread builds its report outside any try.
 */
public class HubotFactory {

	public static final String TYPE = "type";
	public static final String STATUS = "STATUS";
	public static final String CLOSE = "CLOSE";
	public static final String APP_START = "APP_START";
	public static final String APP_STOP = "APP_STOP";
	public static final String APP_RELOAD = "APP_RELOAD";
	public static final String APP_DELETE = "APP_DELETE";

	private HubotFactory() { }

	/**
	 * The periodic status: instance, version and build, open dialogs, memory, threads, the
	 * applications and the NLU statistics.
	 */
	public static Map<String, Object> createStatusReport() {
		Map<String, Object> report = createReport(STATUS);
		try {
			DialogManager dm = DialogManager.getInstance();
			Runtime runtime = Runtime.getRuntime();
			report.put("freeMemoryMB", DiaManTUtils.toMB(runtime.freeMemory()));
			report.put("totalMemoryMB", DiaManTUtils.toMB(runtime.totalMemory()));
			report.put("maxMemoryMB", DiaManTUtils.toMB(runtime.maxMemory()));
			report.put("threads", Thread.activeCount());

			DialogController dialogController = dm.getDialogController();
			if (dialogController != null) {
				report.put("openDialogs", dialogController.getActiveDialogs().size());
				report.put("nlu", dialogController.getSumNluStats().getNLUReportProperties());
			}

			ApplicationManager applicationManager = dm.getApplicationManager();
			if (applicationManager != null) {
				List<Map<String, Object>> apps = new ArrayList<>();
				for (Application app : applicationManager.getApplications().values()) {
					Map<String, Object> entry = new LinkedHashMap<>();
					entry.put("appId", app.getId());
					entry.put("name", app.getAppName());
					entry.put("version", app.getVersion());
					entry.put("configUuid", app.getAppConfigUuid());
					entry.put("initialized", app.isInitialized());
					apps.add(entry);
				}
				report.put("applications", apps);
			}
		} catch (Exception e) {
			report.put("reportError", "Incomplete report: " + e);
		}
		return report;
	}

	/**
	 * Sent first at shutdown.
	 */
	public static Map<String, Object> createCloseReport() {
		return createReport(CLOSE);
	}

	/**
	 * A start, stop, reload or delete of an application. ok, error and the two last-update times
	 * are only given for start and reload.
	 */
	public static Map<String, Object> createAppReport(String type, String appId, ApplicationManager.AppCmdRequestSource src,
			Boolean ok, String configUuid, String error, Long dynamicPropLastUpdate, Long runTimeAudioLastUpdate) {
		Map<String, Object> report = createReport(type);
		report.put("appId", appId);
		report.put("source", src == null ? null : src.name());
		report.put("configUuid", configUuid);
		if (ok != null) {
			report.put("ok", ok);
			report.put("error", error);
			report.put("dynamicPropLastUpdate", dynamicPropLastUpdate);
			report.put("runTimeAudioLastUpdate", runTimeAudioLastUpdate);
		}
		return report;
	}

	/**
	 * The part every report has: type, time and the instance it comes from.
	 */
	private static Map<String, Object> createReport(String type) {
		Map<String, Object> report = new LinkedHashMap<>();
		report.put(TYPE, type);
		report.put("reportTime", System.currentTimeMillis());
		try {
			DialogManager dm = DialogManager.getInstance();
			report.put("version", dm.getVersion());
			report.put("build", dm.getBuild());
			PlatformConfigParser config = HubotController.platformConfig();
			if (config != null) {
				report.put("instanceName", config.getDiamantInstanceName());
				report.put("url", config.getDiamantURL());
				report.put("cluster", config.getDiamantCluster());
				report.put("site", config.getDiamantSite());
			}
		} catch (Exception e) {
			report.put("reportError", "Incomplete report: " + e);
		}
		return report;
	}

}
