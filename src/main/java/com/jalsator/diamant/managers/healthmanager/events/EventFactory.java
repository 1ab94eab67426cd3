/*
 * Builds the Event objects that the health manager reports, with one static generator per
 * situation. Each generator fixes a CodeTypes code, a Severity, a ModuleTypes name, an application
 * name, a title and a key=value data string. The caller decides the level: metric generators come
 * in Info, Warning and Error triples, and error generators take an isError flag that chooses ERROR
 * or WARNING. Aggregate generators also append a named counter to a list the caller supplies. A
 * shared SimpleDateFormat, guarded by a lock, formats and parses timestamps.
 */
package com.jalsator.diamant.managers.healthmanager.events;

import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.managers.DialogManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EventFactory {

	/**
	 * A single formatter is shared by all callers. SimpleDateFormat keeps mutable state while
	 * formatting and parsing, so printTime and parseTime lock on this instance before using it.
	 * The pattern runs from a four-digit year down to milliseconds on a 24-hour clock, in the JVM
	 * default time zone.
	 */
	private static DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * The private constructor keeps the class static-only.
	 */
	private EventFactory() { }

	/**
	 * The memory Info, Warning and Error generators share this data layout and differ only in
	 * code, severity and title; the caller picks one after comparing its own readings. Example:
	 * (100, 512, 1024, 80) gives "freeMem=100; totalMem=512; maxMem=1024; percentUsed=80", with
	 * entries separated by "; " including a space.
	 */
	public static Event generateMemoryInfo(int freeMem, int totalMem, int maxMem, int percentUsed) {
		String data = "freeMem=" + freeMem + "; totalMem=" + totalMem + "; maxMem=" + maxMem + "; percentUsed=" + percentUsed;
		return new Event(CodeTypes.CODE_INF_MEMORY, Severity.INFO, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", "DiaManT's web server memory status is normal", data);
	}

	public static Event generateMemoryWarning(int freeMem, int totalMem, int maxMem, int percentUsed) {
		String data = "freeMem=" + freeMem + "; totalMem=" + totalMem + "; maxMem=" + maxMem + "; percentUsed=" + percentUsed;
		return new Event(CodeTypes.CODE_WARN_MEMORY, Severity.WARNING, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", "Check DiaManT's web server memory status", data);
	}
	public static Event generateMemoryError(int freeMem, int totalMem, int maxMem, int percentUsed) {
		String data = "freeMem=" + freeMem + "; totalMem=" + totalMem + "; maxMem=" + maxMem + "; percentUsed=" + percentUsed;
		return new Event(CodeTypes.CODE_ERR_MEMORY, Severity.ERROR, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", "Restart DiaManT's web server", data);
	}
	/**
	 * The thread generators follow the same triple pattern with a single value, so threadsNum 250
	 * gives the data "threadsNum=250" at every level.
	 */
	public static Event generateThreadsInfo(int threadsNum) {
		String data = "threadsNum=" + threadsNum;
		return new Event(CodeTypes.CODE_INF_THREAD, Severity.INFO, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", "DiaManT's web server threads are normal", data);
	}
	public static Event generateThreadsWarning(int threadsNum) {
		String data = "threadsNum=" + threadsNum;
		return new Event(CodeTypes.CODE_WARN_THREAD, Severity.WARNING, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", "Check DiaManT's web server thread status", data);
	}

	public static Event generateThreadsError(int threadsNum) {
		String data = "threadsNum=" + threadsNum;
		return new Event(CodeTypes.CODE_ERR_THREAD, Severity.ERROR, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", "Restart DiaManT's web server", data);
	}

	/**
	 * The count is a long and is printed in full. All three dialog-count levels, and the
	 * dialog-peak ones below, are reported under the status module with an empty app field.
	 */
	public static Event generateDialogsCountInfo(long dialogsCount) {
		String data = "dialogsCount=" + dialogsCount;
		return new Event(CodeTypes.CODE_INF_DCOUNT, Severity.INFO, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", "Total dialogs for this period are normal", data);
	}

	public static Event generateDialogsCountWarning(long dialogsCount) {
		String data = "dialogsCount=" + dialogsCount;
		return new Event(CodeTypes.CODE_WARN_DCOUNT, Severity.WARNING, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", "Total dialogs for this period are high", data);
	}

	public static Event generateDialogsCountError(long dialogsCount) {
		String data = "dialogsCount=" + dialogsCount;
		return new Event(CodeTypes.CODE_ERR_DCOUNT, Severity.ERROR, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", "Total dialogs for this period are too many", data);
	}

	public static Event generateDialogsPeakInfo(long dialogsPeak) {
		String data = "dialogsPeak=" + dialogsPeak;
		return new Event(CodeTypes.CODE_INF_DPEAK, Severity.INFO, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", "Concurrent dialogs for this period are normal", data);
	}

	public static Event generateDialogsPeakWarning(long dialogsPeak) {
		String data = "dialogsPeak=" + dialogsPeak;
		return new Event(CodeTypes.CODE_WARN_DPEAK, Severity.WARNING, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", "Concurrent dialogs for this period are high", data);
	}

	public static Event generateDialogsPeakError(long dialogsPeak) {
		String data = "dialogsPeak=" + dialogsPeak;
		return new Event(CodeTypes.CODE_ERR_DPEAK, Severity.ERROR, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", "Concurrent dialogs for this period are too many", data);
	}

	/**
	 * isError picks the pair: true gives ERROR with code 313, and false gives WARNING with code
	 * 213. There is no info variant. app, title and data pass through unchanged under the VXML
	 * module name.
	 */
	public static Event generateVXMLError(boolean isError, String app, String title, String data) {
		Severity severity = Severity.WARNING;
		CodeTypes code = CodeTypes.CODE_WARN_VXML;
		if (isError){
			severity = Severity.ERROR;
			code = CodeTypes.CODE_ERR_VXML;
		}
		
		return new Event(code, severity, ModuleTypes.MODULE_VXML.name, app, title, data);
	}

	/**
	 * Uses the same isError switch (352 or 252) and reports under the "DiaManT.Dialog" module,
	 * which system errors and system info also use.
	 */
	public static Event generateSetUpError(boolean isError, String app, String title, String data) {
		Severity severity = Severity.WARNING;
		CodeTypes code = CodeTypes.CODE_WARN_SETUP;
		if (isError){
			severity = Severity.ERROR;
			code = CodeTypes.CODE_ERR_SETUP;
		}
		return new Event(code, severity, ModuleTypes.MODULE_SYSERROR.name, app, title, data);
	}
	
	public static Event generateSystemError(boolean isError, String app, String title, String data) {
		Severity severity = Severity.WARNING;
		CodeTypes code = CodeTypes.CODE_WARN_SYSERR;
		if (isError){
			severity = Severity.ERROR;
			code = CodeTypes.CODE_ERR_SYSERR;
		}
		return new Event(code, severity, ModuleTypes.MODULE_SYSERROR.name, app, title, data);
	}

	/**
	 * Info counterpart of generateSystemError: always INFO with code 139 under the same module.
	 */
	public static Event generateSystemInfo(String app, String title, String data) {
		Severity severity = Severity.INFO;
		CodeTypes code = CodeTypes.CODE_INF_SYSTEM;
		return new Event(code, severity, ModuleTypes.MODULE_SYSERROR.name, app, title, data);
	}

	/**
	 * isError chooses ERROR with code 322 or WARNING with code 221, under the application module.
	 */
	public static Event generateAppError(boolean isError, String app, String title, String data) {
		Severity severity = Severity.WARNING;
		CodeTypes code = CodeTypes.CODE_WARN_APP;
		if (isError){
			severity = Severity.ERROR;
			code = CodeTypes.CODE_ERR_APP;
		}
		return new Event(code, severity, ModuleTypes.MODULE_APP.name, app, title, data);
	}

	/**
	 * Formats epoch milliseconds in the default time zone, and the last three digits are the
	 * millisecond field, so time 1500 ends in ".500".
	 */
	public static String printTime(long time){
		synchronized (timeFormat) {
			return timeFormat.format(new Date(time));
		}
	}
	/**
	 * Uses the same lock and pattern, applied to the current instant.
	 */
	public static String printTime(){
		synchronized (timeFormat) {
			return timeFormat.format(new Date());
		}
	}

	/**
	 * Inverse of printTime. It parses text in the same pattern and time zone and throws
	 * ParseException when the start of the string does not match. The lock is needed because
	 * parsing also changes the formatter's state.
	 */
	public static Date parseTime(String timeStr) throws ParseException{
		synchronized (timeFormat) {
			return timeFormat.parse(timeStr);
		}
	}

	/**
	 * Reads build and version from the DialogManager singleton at call time, so the title and data
	 * show whatever that manager reports now. generateDiaManTStart builds the same title and data
	 * under code 111 instead of 110.
	 */
	public static Event generateDiaManTPlatformWorking() {
		return new Event(CodeTypes.CODE_PLATFORM_W, Severity.INFO, ModuleTypes.MODULE_DIAMANT.name, 
				"", "DiaManT build " + DialogManager.getInstance().getBuild(), 
				"build=" + DialogManager.getInstance().getBuild() + ";version=" + DialogManager.getInstance().getVersion());
	}


	public static Event generateDiaManTStart() {
		return new Event(CodeTypes.CODE_DIAMANT_START, Severity.INFO, ModuleTypes.MODULE_DIAMANT.name, 
				"", "DiaManT build " + DialogManager.getInstance().getBuild(), 
				"build=" + DialogManager.getInstance().getBuild() + ";version=" + DialogManager.getInstance().getVersion());
	}

	/**
	 * Uses the five-argument Event constructor, so no data string is passed; the build appears
	 * only in the title.
	 */
	public static Event generateDiaManTConfigReload() {
		return new Event(CodeTypes.CODE_DIAMANT_RELOAD, Severity.INFO, ModuleTypes.MODULE_DIAMANT.name, 
				"", "DiaManT build " + DialogManager.getInstance().getBuild());
	}

	/**
	 * A failed reload is only a WARNING (215), whereas a failed start in generateAppStart is an
	 * ERROR (316). The data uses ";" without spaces, unlike the status events: app "ivr" with
	 * version "2" gives "app=ivr;requestSource=...;version=2", where source is rendered by string
	 * concatenation.
	 */
	public static Event generateAppConfigReload(String app, String version, boolean isSuccessful, ApplicationManager.AppCmdRequestSource source) {
		if (!isSuccessful){
			return new Event(CodeTypes.CODE_WARN_APP_RELOAD_F, Severity.WARNING, ModuleTypes.MODULE_DIAMANT.name, app, "Application '" + app + "' failed to reload.", "app=" + app + ";requestSource=" + source + ";version=" + version);
		}else{
			return new Event(CodeTypes.CODE_APP_RELOAD, Severity.INFO, ModuleTypes.MODULE_DIAMANT.name, app, "Application '" + app + "' reloaded.", "app=" + app + ";requestSource=" + source + ";version=" + version);
		}

	}

	/**
	 * Same layout as the reload event plus a trailing ";warnings=N" count, which is reported on
	 * success as well as on failure.
	 */
	public static Event generateAppStart(String app, String version, boolean isSuccessful, ApplicationManager.AppCmdRequestSource source, int warningsCount) {
		if (!isSuccessful){
			return new Event(CodeTypes.CODE_ERR_APP_START_F, Severity.ERROR, ModuleTypes.MODULE_DIAMANT.name, app, "Application '" + app + "' failed to start.", "app=" + app + ";requestSource=" + source + ";version=" + version + ";warnings=" + warningsCount);
		}else{
			return new Event(CodeTypes.CODE_APP_START, Severity.INFO, ModuleTypes.MODULE_DIAMANT.name, app, "Application '" + app + "' started.", "app=" + app + ";requestSource=" + source + ";version=" + version + ";warnings=" + warningsCount);
		}
	}

	/**
	 * Closing has no failure branch and always yields INFO with code 123.
	 */
	public static Event generateAppClose(String app, String version, ApplicationManager.AppCmdRequestSource source) {
		return new Event(CodeTypes.CODE_APP_CLOSE, Severity.INFO, ModuleTypes.MODULE_DIAMANT.name, app, "Application '" + app + "' closed", "app=" + app + ";requestSource=" + source + ";version=" + version);
	}

	/**
	 * Uses the five-argument constructor with code 100 and no data string.
	 */
	public static Event generateEventOk(){
		return new Event(CodeTypes.CODE_DIAMANT_OK, Severity.INFO, ModuleTypes.MODULE_DIAMANT.name, "", "No errors or warnings appeared");
	}


	//**** AGGREGATED
	public static Event generateAggregateVXMLEvent(Severity severity, int eventCount, List<String[]> externalCounters) {
		// Besides building the event, each aggregate generator appends a {counterName, count} pair
		// to externalCounters. The list must therefore be non-null and accept add, or an exception
		// is thrown before any event is returned. Example: WARNING with 7 adds
		// {"totalVxmlWarningEvents","7"} and returns code 231 with data "totalEvents=7".
		String data = "totalEvents=" + eventCount;
		CodeTypes code;
		String title;	
		// A null severity throws NullPointerException at the switch. Any level other than ERROR or
		// WARNING takes the default branch: it gets the info code and counter name but keeps the
		// given severity.
		switch (severity) {
		case ERROR:
			code = CodeTypes.CODE_AGGREGATE_VXML_ERR;
			title = "VXML_Error events have occured.";
			externalCounters.add(new String[]{"totalVxmlErrorEvents", eventCount + ""});
			break;
		case WARNING:
			code = CodeTypes.CODE_AGGREGATE_VXML_WARN;
			title = "VXML_Error warning events have occured.";
			externalCounters.add(new String[]{"totalVxmlWarningEvents", eventCount + ""});
			break;
		default:
			code = CodeTypes.CODE_AGGREGATE_VXML_INF;
			title = "VXML_Error info events have occured.";
			externalCounters.add(new String[]{"totalVxmlInfoEvents", eventCount + ""});
			break;
		}
		
		
		// Aggregates are reported under the status module, not under the module the counted events
		// came from.
		return new Event(code, severity, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", title, data);
	}

	/**
	 * Same shape as the VXML aggregate, with codes 335, 235 or 166 and counter names of the form
	 * totalSetup...Events.
	 */
	public static Event generateAggregateSetUpErrorEvent(Severity severity, int eventCount, List<String[]> externalCounters) {
		String data = "totalEvents=" + eventCount;
		CodeTypes code;
		String title;
		switch (severity) {
		case ERROR:
			code = CodeTypes.CODE_AGGREGATE_SETUP_ERR;
			title = "SETUP_ERROR events have occured.";
			externalCounters.add(new String[]{"totalSetupErrorEvents", eventCount + ""});
			break;
		case WARNING:
			code = CodeTypes.CODE_AGGREGATE_SETUP_WARN;
			title = "SETUP_ERROR warning events have occured.";
			externalCounters.add(new String[]{"totalSetupWarningEvents", eventCount + ""});
			break;
		default:
			code = CodeTypes.CODE_AGGREGATE_SETUP_INF;
			title = "SETUP_ERROR info events have occured.";
			externalCounters.add(new String[]{"totalSetupInfoEvents", eventCount + ""});
			break;
		}
		
		
		return new Event(code, severity, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", title, data);
	}

	/**
	 * Same shape, with codes 332, 232 or 134 and counter names of the form totalSystem...Events.
	 */
	public static Event generateAggregateSystemEvent(Severity severity, int eventCount, List<String[]> externalCounters) {
		String data = "totalEvents=" + eventCount;
		CodeTypes code;
		String title;
		switch (severity) {
		case ERROR:
			code = CodeTypes.CODE_AGGREGATE_SYSERR_ERR;
			title = "System_Error events have occured.";
			externalCounters.add(new String[]{"totalSystemErrorEvents", eventCount + ""});
			break;
		case WARNING:
			code = CodeTypes.CODE_AGGREGATE_SYSERR_WARN;
			title = "System_Error warning events have occured.";
			externalCounters.add(new String[]{"totalSystemWarningEvents", eventCount + ""});
			break;
		default:
			code = CodeTypes.CODE_AGGREGATE_SYSERR_INF;
			title = "System_Error info events have occured.";
			externalCounters.add(new String[]{"totalSystemInfoEvents", eventCount + ""});
			break;
		}
		
		return new Event(code, severity, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", title, data);
	}

	/**
	 * Example: ERROR with 5 adds {"totalAppErrorEvents","5"} and yields code 333 with data
	 * "totalEvents=5".
	 */
	public static Event generateAggregateAppEvent(Severity severity, int eventCount, List<String[]> externalCounters) {
		String data = "totalEvents=" + eventCount;
		CodeTypes code;
		String title;
		switch (severity) {
		case ERROR:
			code = CodeTypes.CODE_AGGREGATE_APP_ERR;
			title = "Application error events have occured.";
			externalCounters.add(new String[]{"totalAppErrorEvents", eventCount + ""});
			break;
		case WARNING:
			code = CodeTypes.CODE_AGGREGATE_APP_WARN;
			title = "Application warning events have occured.";
			externalCounters.add(new String[]{"totalAppWarningEvents", eventCount + ""});
			break;
		default:
			code = CodeTypes.CODE_AGGREGATE_APP_INF;
			title = "Application info events have occured.";
			externalCounters.add(new String[]{"totalAppInfoEvents", eventCount + ""});
			break;
		}
		
		return new Event(code, severity, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", title, data);
	}

	/**
	 * Same shape, with codes 334, 234 or 136 and counter names of the form totalPlatform...Events.
	 */
	public static Event generateAggregatePlatformEvent(Severity severity, int eventCount, List<String[]> externalCounters) {
		String data = "totalEvents=" + eventCount;
		CodeTypes code;
		String title;
		switch (severity) {
		case ERROR:
			code = CodeTypes.CODE_AGGREGATE_PLATFORM_ERR;
			title = "Platform error events have occured.";
			externalCounters.add(new String[]{"totalPlatformErrorEvents", eventCount + ""});
			break;
		case WARNING:
			code = CodeTypes.CODE_AGGREGATE_PLATFORM_WARN;
			title = "Platform warning events have occured.";
			externalCounters.add(new String[]{"totalPlatformWarningEvents", eventCount + ""});
			break;
		default:
			code = CodeTypes.CODE_AGGREGATE_PLATFORM_INF;
			title = "Platform info events have occured.";
			externalCounters.add(new String[]{"totalPlatformInfoEvents", eventCount + ""});
			break;
		}
		
		
		return new Event(code, severity, ModuleTypes.MODULE_DIAMANT_STATUS.name, 
				"", title, data);
	}

	
	/*
	 *  ****** ServerCheck events.
	 */
	public static Event generateSystemScriptEvent(String checkResultsMsg) {
		// The script's result text becomes the data field unchanged, always as INFO with code 141.
		return new Event(CodeTypes.CODE_SERVERCHECK, Severity.INFO, ModuleTypes.MODULE_SERVERCHECK.name, "", "Custom script execution results", checkResultsMsg);
	}	
	/*
	 *  ****** deepASR events.
	 */
	public static Event generateDeepASREvent(String data, String title, Severity severity) {
		// Severity maps to code 351, 251 or 151, and any level other than ERROR or WARNING falls
		// to the info code. The parameters list data before title, the reverse of the order passed
		// to Event.
		CodeTypes codeType;
		switch (severity) {
		case ERROR:
			codeType = CodeTypes.CODE_deepASR_ERR;
			break;
		case WARNING:
			codeType = CodeTypes.CODE_deepASR_WARN;
			break;
		default:
			codeType = CodeTypes.CODE_deepASR_INFO;
			break;
		}
		return new Event(codeType, severity, ModuleTypes.MODULE_deepASR.name, "", title, data);
	}

	/*
	 * ********************************    OMSERVER    ****************************************
	 */
	public static Event generateOmServerInfoEvent(String data, String title) {
		// As with deepASR, data comes first among the parameters but is passed after title.
		return new Event(CodeTypes.CODE_OmServer_INFO, Severity.INFO, ModuleTypes.MODULE_OmSERVER.name, "", title, data);
	}

	/*
	 * ********************************    DIAMANT NLU    ***********************************
	 */
	public static Event generateNluInfoEvent(String data, String title) {
		// Always INFO with code 154. The data and title parameters are swapped into Event's title,
		// data order.
		return new Event(CodeTypes.CODE_NLU_INFO, Severity.INFO, ModuleTypes.MODULE_DIAMANT_NLU.name, "", title, data);
	}

	/**
	 * Module labels that events carry. The enum is private, so only this factory picks modules,
	 * and the outer class reads the private name field directly.
	 */
	private enum ModuleTypes{
		MODULE_DIAMANT("DiaManT.Platform"),
		MODULE_DIAMANT_STATUS("DiaManT.StatusCheck"),
		MODULE_VXML("DiaManT.VXMLPrinter"), 
		MODULE_SYSERROR("DiaManT.Dialog"),
		MODULE_APP("DiaManT.Application"), 
		MODULE_SERVERCHECK("ServerCheck"),
		MODULE_deepASR("deeASR"),
		MODULE_OmSERVER("omServer"),
		MODULE_DIAMANT_NLU("DiaManT.NLU");
		
		private String name;
		ModuleTypes(String name){
			this.name = name;
		}
		
	}
	
	//**** CODE TYPES
	public static enum CodeTypes{
			/**
			 * Each constant pairs a numeric code with a short title. The hundreds digit follows
			 * the level in the constant name: 1xx for info and OK, 2xx for WARN, 3xx for ERR.
			 * Every number is distinct, but titles repeat across levels, as with the aggregates
			 * and the VXML error pair.
			 */
			CODE_DIAMANT_OK(100, "CHECK OK"),
			CODE_PLATFORM_W(110, "DIAMANT PLATFORM WORKING"),
			CODE_DIAMANT_START(111, "DIAMANT PLATFORM START"),
			CODE_DIAMANT_RELOAD(112, "DIAMANT PLATFORM RELOAD"),

			CODE_APP_START(121, "DIAMANT APP START"),
			CODE_APP_RELOAD(122, "DIAMANT APP RELOAD"),
			CODE_APP_CLOSE(123, "DIAMANT APP CLOSE"),

			CODE_INF_MEMORY(131, "MEMORY USAGE OK"),
			CODE_INF_THREAD(132, "THREADS OK"),
			CODE_INF_DCOUNT(137, "TOTAL DIALOGS OK"),
			CODE_INF_DPEAK(138, "CONCURRENT DIALOGS OK"),
			CODE_INF_SYSTEM(139, "DIALOG INFO EVENT"),

			CODE_WARN_MEMORY(211, "HIGH MEMORY USAGE"),
			CODE_WARN_THREAD(212, "HIGH THREADS NUMBER"),
			CODE_WARN_VXML(213, "VXML ERROR EVENT"),
			CODE_WARN_SYSERR(214, "DIALOG ERROR EVENT"),
			CODE_WARN_APP_RELOAD_F(215, "DIAMANT APP RELOAD FAILED"), 

			CODE_WARN_APP(221, "APP WARNING EVENT"),
			CODE_WARN_DCOUNT(237, "TOTAL DIALOGS HIGH"),
			CODE_WARN_DPEAK(238, "CONCURRENT DIALOGS HIGH"),
			
			CODE_ERR_MEMORY(311, "MEMORY USAGE TOO HIGH"),
			CODE_ERR_THREAD(312, "TOO HIGH THREADS NUMBER"),
			CODE_ERR_VXML(313, "VXML ERROR EVENT"),
			CODE_ERR_SYSERR(314, "DIALOG ERROR EVENT"),
			CODE_ERR_APP_START_F(316, "DIAMANT APP START FAILED"), 
			
			CODE_ERR_APP(322, "APP ERROR EVENT"),
			CODE_ERR_DCOUNT(337, "TOO MANY TOTAL DIALOGS"),
			CODE_ERR_DPEAK(338, "TOO MANY CONCURRENT DIALOGS"),
			
//			same events in different "severity" channels
			CODE_AGGREGATE_VXML_INF(133, "VXML ERRORS"),
			CODE_AGGREGATE_VXML_WARN(231, "VXML ERRORS"),
			CODE_AGGREGATE_VXML_ERR(331, "VXML ERRORS"),
			CODE_AGGREGATE_SYSERR_INF(134, "DIALOG ERRORS"),
			CODE_AGGREGATE_SYSERR_WARN(232, "DIALOG ERRORS"),
			CODE_AGGREGATE_SYSERR_ERR(332, "DIALOG ERRORS"),
			CODE_AGGREGATE_APP_INF(135, "APP EVENTS"),
			CODE_AGGREGATE_APP_WARN(233, "APP EVENTS"),
			CODE_AGGREGATE_APP_ERR(333, "APP EVENTS"),
			CODE_AGGREGATE_PLATFORM_INF(136, "PLATFORM EVENTS"),
			CODE_AGGREGATE_PLATFORM_WARN(234, "PLATFORM EVENTS"),
			CODE_AGGREGATE_PLATFORM_ERR(334, "PLATFORM EVENTS"),
			CODE_AGGREGATE_SETUP_INF(166, "SETUP ERRORS"),
			CODE_AGGREGATE_SETUP_WARN(235, "SETUP ERRORS"),
			CODE_AGGREGATE_SETUP_ERR(335, "SETUP ERRORS"),
			
			CODE_ERR_SETUP(352, "SETUP ERROR"),
			CODE_WARN_SETUP(252, "SETUP ERROR"),
			
			CODE_SERVERCHECK(141, "SERVER CHECK"),
			
			CODE_deepASR_INFO(151, "deepASR INFO"),
			CODE_deepASR_WARN(251, "deepASR WARNING"),
			CODE_deepASR_ERR(351, "deepASR ERROR"),
			
			CODE_OmServer_INFO(153, "omServer INFO"),
			
			CODE_NLU_INFO(154, "NLU INFO");
			
			
		private int code;
		private String title;
		CodeTypes(int code, String title){
			this.code = code;
			this.title = title;
		}
		public int getCode(){
			return code;
		}
		public String getTitle(){
			return title;
		}

	}


}
