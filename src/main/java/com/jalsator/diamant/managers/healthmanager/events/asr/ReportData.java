/*
 * Parses one periodic ASR report from semicolon-separated key=value text into typed fields, and
 * can merge later reports into itself through add to form a running aggregate. Merging sums the
 * counters, keeps maxima and minima, and recomputes the means from hidden totals. The result can
 * be rendered as HTML, as name-prefixed key=value text, or as rows in a list. markPosted and
 * expired track how long a posted aggregate stays valid, using an interval from the configuration.
 */
package com.jalsator.diamant.managers.healthmanager.events.asr;

import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.util.List;

/**
 * Parser for ASR periodic report.
 * 
 * Data format: key=value pairs separated by ';', e.g.
 * version=...;name=...;startTime=...;dt=...;maxConcurrentSessions=...;totalSessions=...;...
 */
public class ReportData {
	private String version;
	private String asrName;
	/**
	 * Read from the "startTime" key; isOlderFrom and checkDelta compare reports by it, and add
	 * never changes it, so an aggregate keeps its first report's start.
	 */
	private long startTime;
	/**
	 * Read from the "dt" key and in the same unit as startTime, since checkDelta subtracts it from
	 * a start-time difference; add sums it so the window covers every merged report.
	 */
	private long period;

	private long postedTime = 0;
	private int activeRtspSessions = 0;
	private int idleRtspSessions = 0;
	private int activeSmartSessions = 0;
	private int idleSmartSessions = 0;
	private int serverLosses = 0;
	/**
	 * -1 means the report carried no value; add treats -1 as unknown rather than as a real
	 * minimum.
	 */
	private int minVadEngines = -1;
	private int minRecEngines = -1;
	private int minBioEngines = -1;
	// rectified values (set as maximum of all)
	private int maxConcurrentSessions = 0; 
	// accumulated values
	private int totalSessions = 0;
	private int setupFailures = 0;
	private long meanSetupTime = 0;
	private long maxSetupTime = 0;
	/**
	 * Not a report key: parseData derives it as meanSetupTime times totalSessions so that means
	 * from several reports can be recombined by weight.
	 */
	private long totalSetupTime = 0;
	private int engineFailures = 0;
	// counters
	private long noInputs = 0;
	private long successRecs = 0;
	private long noMatches = 0;
	private long successDtmfs = 0;
	private long dtmfNoMatches = 0;
	private long prunnedResults = 0;
	private long recErrors = 0;
	private long totalRecs = 0;
	// result post
	private boolean posted = false;
	private long meanResultPostTime = 0;
	private long maxResultPostTime = 0;
	/**
	 * Read from "rpNum" and "rpTotal"; they are never printed and only let add recompute
	 * meanResultPostTime.
	 */
	private long resultPostCount = 0;
	private long resultPostTotal = 0;
	private float meanRtf = 0;
	private float maxRtf = 0;
	/**
	 * Read from "totalRtf" and "totalLatency"; add uses them with totalRecs to recompute the
	 * means.
	 */
	private float totalRtf = 0;
	private long meanLatency = 0;
	private long maxLatency = 0;
	private long totalLatency = 0;
	
	/**
	 * Passed to String.split, which takes a regex; ";" has no special meaning there.
	 */
	private static final String separator = ";";

	/**
	 * Any parse failure in parseData propagates, so no half-built object is returned.
	 */
	public ReportData(String source) throws Exception {
		parseData(source);
	}

    /**
     * Every value goes through formatValue or formatBold, which escape HTML, so report text cannot
     * inject markup.
     */
    public String toHtmlString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Report start time: ").append(DiaManTUtils.printDateTime(startTime)).append(" (period: ").append(DiaManTUtils.parseTimeLongToString(period)).append(") (version: ").append(formatBold(version)).append(")");
        builder.append("<br> --Max concurrent sessions: ").append(formatValue(maxConcurrentSessions)).append("  --Total sessions: ").append(formatValue(totalSessions));
        builder.append("<br> --RTSP: -Active session now: ").append(formatValue(activeRtspSessions)).append(" -Sessions left idle: ").append(formatValue(idleRtspSessions));
        builder.append("<br> --SMART: -Active session now: ").append(formatValue(activeSmartSessions)).append(" -Sessions left idle: ").append(formatValue(idleSmartSessions));
        builder.append("<br> --Minimum available engines: -Vad: ").append(formatValue(minVadEngines)).append(" -Rec: ").append(formatValue(minRecEngines)).append(" -Bio: ").append(formatValue(minBioEngines));
        builder.append("<br> --Setup failures: ").append(formatValue(setupFailures)).append(" --Engine failures: ").append(formatValue(engineFailures)).append(" --Server losses: ").append(formatValue(serverLosses));
        builder.append("<br> --Session setup response time in ms: -max: ").append(formatValue(maxSetupTime)).append(" -mean: ").append(formatValue(meanSetupTime));
        builder.append("<br>");
        builder.append("<br> total recs: ").append(formatValue(totalRecs)).append(" --success recs: ").append(formatValue(successRecs)).append(" --noMatches: ").append(formatValue(noMatches)).append(" --noInputs: ").append(formatValue(noInputs));
        builder.append("<br> --success dtmfs: ").append(formatValue(successDtmfs)).append(" --dtmfNoMatches: ").append(formatValue(dtmfNoMatches)).append(" --recErrors: ").append(formatValue(recErrors));
        builder.append("<br> --prunned results: ").append(formatValue(prunnedResults)).append(" --meanLatency: ").append(formatValue(meanLatency)).append(" --maxLatency: ").append(formatValue(maxLatency));
        builder.append("<br> --meanRTF: ").append(formatValue(meanRtf)).append(" --maxRTF: ").append(formatValue(maxRtf));
        // The result-post line appears only when some report gave a positive maxResultPostTime;
        // the same test guards the matching output in toKeyValues and toList.
        if(maxResultPostTime > 0) {
            builder.append("<br> --results post time: -max:").append(formatValue(maxResultPostTime)).append(" -mean: ").append(formatValue(meanResultPostTime));
        }
        return builder.toString();
    }
    private <T> String formatValue(T val) {
        return "<font color=\"#A4A4FF\"><b>"+escapeHtml(val)+"</b></font>";
    }
    private <T> String formatBold(T val) {
        return "<b>"+escapeHtml(val)+"</b>";
    }
    /**
     * String.valueOf turns null into the text "null"; only the five characters below are replaced.
     */
    private static String escapeHtml(Object val) {
        String s = String.valueOf(val);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
	/**
	 * Each key is prefixed with the ASR name, e.g. "asr1.totalSessions=12;", and the start time is
	 * formatted while the period stays a raw number.
	 */
	public String toKeyValues() {
		StringBuilder sb = new StringBuilder();
		sb.append(asrName).append(".version=").append(version).append(";");
		
		// report-related
		sb.append(asrName).append(".reportStartTime=").append(DiaManTUtils.printDateTime(startTime)).append(";");
		sb.append(asrName).append(".reportPeriod=").append(period).append(";");
		sb.append(asrName).append(".maxConcurrentSessions=").append(maxConcurrentSessions).append(";");
		sb.append(asrName).append(".totalSessions=").append(totalSessions).append(";");
		sb.append(asrName).append(".setupFailures=").append(setupFailures).append(";");
		sb.append(asrName).append(".engineFailures=").append(engineFailures).append(";");
		sb.append(asrName).append(".serverLosses=").append(serverLosses).append(";");
		sb.append(asrName).append(".maxSetupTime=").append(maxSetupTime).append(";");
		sb.append(asrName).append(".meanSetupTime=").append(meanSetupTime).append(";");
		
		sb.append(asrName).append(".successRecs=").append(successRecs).append(";");
		sb.append(asrName).append(".noMatches=").append(noMatches).append(";");
		sb.append(asrName).append(".successDtmfs=").append(successDtmfs).append(";");
		sb.append(asrName).append(".dtmfNoMatches=").append(dtmfNoMatches).append(";");
		sb.append(asrName).append(".noInputs=").append(noInputs).append(";");
		sb.append(asrName).append(".prunnedResults=").append(prunnedResults).append(";");
		sb.append(asrName).append(".recErrors=").append(recErrors).append(";");
		sb.append(asrName).append(".totalRecs=").append(totalRecs).append(";");
		
		sb.append(asrName).append(".activeRtspSessionsNow=").append(activeRtspSessions).append(";");
		sb.append(asrName).append(".rtspSessionsLeftIdle=").append(idleRtspSessions).append(";");
		sb.append(asrName).append(".activeSmartSessionsNow=").append(activeSmartSessions).append(";");
		sb.append(asrName).append(".smartSessionsLeftIdle=").append(idleSmartSessions).append(";");
		
		sb.append(asrName).append(".minAvailableVadEngines=").append(minVadEngines).append(";");
		sb.append(asrName).append(".minAvailableRecEngines=").append(minRecEngines).append(";");
		sb.append(asrName).append(".minAvailableBioEngines=").append(minBioEngines).append(";");
		
		sb.append(asrName).append(".meanRtf=").append(meanRtf).append(";");
		sb.append(asrName).append(".maxRtf=").append(maxRtf).append(";");
		
		sb.append(asrName).append(".meanLatency=").append(meanLatency).append(";");
		// No separator follows the last pair, so the optional pairs below begin with their own
		// ";".
		sb.append(asrName).append(".maxLatency=").append(maxLatency);
		if(maxResultPostTime > 0) {
			sb.append(";").append(asrName).append(".meanResultPostTime=").append(meanResultPostTime).append(";");
			sb.append(asrName).append(".maxResultPostTime=").append(maxResultPostTime);
		}
		
		return sb.toString();
	}

	/**
	 * Appends rows instead of returning them; the first row holds a single header element and
	 * every later row is a name/value pair.
	 */
	public void toList(List<String[]> list) {
		// Unlike toKeyValues, no rows are added for the start time or the period.
		list.add(new String[]{ "[deepASR report]" });

		// report-related
		list.add(new String[]{ asrName+".version", version });
		list.add(new String[]{ asrName+".maxConcurrentSessions", Integer.toString(maxConcurrentSessions) });
		list.add(new String[]{ asrName+".totalSessions", Integer.toString(totalSessions) });
		list.add(new String[]{ asrName+".setupFailures", Integer.toString(setupFailures) });
		list.add(new String[]{ asrName+".engineFailures", Integer.toString(engineFailures) });
		list.add(new String[]{ asrName+".serverLosses", Integer.toString(serverLosses) });
		list.add(new String[]{ asrName+".maxSetupTime", Long.toString(maxSetupTime) });
		list.add(new String[]{ asrName+".meanSetupTime", Long.toString(meanSetupTime) });
		
		list.add(new String[]{ asrName+".successRecs", Long.toString(successRecs) });
		list.add(new String[]{ asrName+".noMatches", Long.toString(noMatches) });
		list.add(new String[]{ asrName+".successDtmfs", Long.toString(successDtmfs) });
		list.add(new String[]{ asrName+".dtmfNoMatches", Long.toString(dtmfNoMatches) });
		list.add(new String[]{ asrName+".noInputs", Long.toString(noInputs) });
		list.add(new String[]{ asrName+".prunnedResults", Long.toString(prunnedResults) });
		list.add(new String[]{ asrName+".totalRecs", Long.toString(totalRecs) });
		list.add(new String[]{ asrName+".recErrors", Long.toString(recErrors) });

		list.add(new String[]{ asrName+".activeRtspSessionsNow", Integer.toString(activeRtspSessions) });
		list.add(new String[]{ asrName+".rtspSessionsLeftIdle", Integer.toString(idleRtspSessions) });
		list.add(new String[]{ asrName+".activeSmartSessionsNow", Integer.toString(activeSmartSessions) });
		list.add(new String[]{ asrName+".smartSessionsLeftIdle", Integer.toString(idleSmartSessions) });
		
		list.add(new String[]{ asrName+".minAvailableVadEngines", Integer.toString(minVadEngines) });
		list.add(new String[]{ asrName+".minAvailableRecEngines", Integer.toString(minRecEngines) });
		list.add(new String[]{ asrName+".minAvailableBioEngines", Integer.toString(minBioEngines) });
		
		list.add(new String[]{ asrName+".meanRtf", Float.toString(meanRtf )});
		list.add(new String[]{ asrName+".maxRtf", Float.toString(maxRtf) });
		
		list.add(new String[]{ asrName+".meanLatency", Long.toString(meanLatency) });
		list.add(new String[]{ asrName+".maxLatency", Long.toString(maxLatency) });
		if(maxResultPostTime > 0) {
			list.add(new String[]{ asrName+".meanResultPostTime", Long.toString(meanResultPostTime) });
			list.add(new String[]{ asrName+".maxResultPostTime", Long.toString(maxResultPostTime) });
		}
	}

	/**
	 * Unknown keys are ignored and a repeated key keeps its last value; the order of keys does not
	 * matter because totalSetupTime is derived only after the loop.
	 */
	private void parseData(String source) throws Exception {

		// A trailing ";" is harmless because split drops trailing empty strings, but an empty part
		// between two separators yields a one-element params array.
		String[] parts = source.split(separator);

		for (String part : parts) {
			// A value that itself contains "=" keeps only the text before its second "=".
			String[] params = part.split("=");
			String key = params[0].trim();
			// A part without "=" throws ArrayIndexOutOfBoundsException here, outside the try, so
			// it reaches the caller without the key message.
			String value = params[1].trim();
			try {
				if ("version".equals(key)) {
					version = value;
				} else if("name".equals(key)) {
					asrName = value;
				} else if ("startTime".equals(key)) {
					startTime = Long.parseLong(value);
				} else if ("dt".equals(key)) {
					period = Long.parseLong(value);
				} else if ("maxConcurrentSessions".equals(key)) {
					maxConcurrentSessions = Integer.parseInt(value);
				} else if ("totalSessions".equals(key)) {
					totalSessions = Integer.parseInt(value);
				} else if ("setupFailures".equals(key)) {
					setupFailures = Integer.parseInt(value);
				} else if ("engineFailures".equals(key)) {
					engineFailures = Integer.parseInt(value);
				} else if ("serverLosses".equals(key)) {
					serverLosses = Integer.parseInt(value);
				} else if ("maxSetupTime".equals(key)) {
					// maxSetupTime and meanSetupTime are parsed as int, so a value beyond the int
					// range fails although the fields are long.
					maxSetupTime = Integer.parseInt(value);
				} else if ("meanSetupTime".equals(key)) {
					meanSetupTime = Integer.parseInt(value);
				} else if ("successRecs".equals(key)) {
					successRecs = Long.parseLong(value);
				} else if ("noMatches".equals(key)) {
					noMatches = Long.parseLong(value);
				} else if ("successDtmfs".equals(key)) {
					successDtmfs = Long.parseLong(value);
				} else if ("dtmfNoMatches".equals(key)) {
					dtmfNoMatches = Long.parseLong(value);
				} else if ("noInputs".equals(key)) {
					noInputs = Long.parseLong(value);
				} else if ("prunnedResults".equals(key)) {
					prunnedResults = Long.parseLong(value);
				} else if ("totalRecs".equals(key)) {
					totalRecs = Long.parseLong(value);
				} else if ("recErrors".equals(key)) {
					recErrors = Long.parseLong(value);
				} else if ("activeRtspSessionsNow".equals(key)) {
					activeRtspSessions = Integer.parseInt(value);
				} else if ("rtspSessionsLeftIdle".equals(key)) {
					idleRtspSessions = Integer.parseInt(value);
				} else if ("activeSmartSessionsNow".equals(key)) {
					activeSmartSessions = Integer.parseInt(value);
				} else if ("smartSessionsLeftIdle".equals(key)) {
					idleSmartSessions = Integer.parseInt(value);
				} else if ("minAvailableVadEngines".equals(key)) {
					minVadEngines = Integer.parseInt(value);
				} else if ("minAvailableRecEngines".equals(key)) {
					minRecEngines = Integer.parseInt(value);
				} else if ("minAvailableBioEngines".equals(key)) {
					minBioEngines = Integer.parseInt(value);
				} else if ("meanResultPostTime".equals(key)) {
					meanResultPostTime = Long.parseLong(value);
				} else if ("maxResultPostTime".equals(key)) {
					maxResultPostTime = Long.parseLong(value);
				} else if ("rpNum".equals(key)) {
					resultPostCount = Long.parseLong(value);
				} else if ("rpTotal".equals(key)) {
					resultPostTotal = Long.parseLong(value);
				} else if ("meanRtf".equals(key)) {
					meanRtf = Float.parseFloat(value);
				} else if ("maxRtf".equals(key)) {
					maxRtf = Float.parseFloat(value);
				} else if ("totalRtf".equals(key)) {
					totalRtf = Float.parseFloat(value);
				} else if ("meanLatency".equals(key)) {
					meanLatency = Long.parseLong(value);
				} else if ("maxLatency".equals(key)) {
					maxLatency = Long.parseLong(value);
				} else if ("totalLatency".equals(key)) {
					totalLatency = Long.parseLong(value);
				}
			} catch (Exception e) {
				// Wraps the NumberFormatException from the number parsing, naming the key but not
				// the value.
				throw new Exception("Exception while parsing key '" + key + "'");
			}
		}
		// For example, a mean of 40 over 5 sessions gives a total of 200.
		totalSetupTime = meanSetupTime * totalSessions;
	}

	public String getAsrName() {
		return asrName;
	}

	/**
	 * True when the given report started later than this one.
	 */
	public boolean isOlderFrom(ReportData data) {
		return data.startTime > this.startTime;
	}
	
	/**
	 * Gap between the end of this report's window and the start of the given one: start 1000 and
	 * period 600, against a next start of 1700, gives 100; 0 means contiguous and a negative value
	 * means overlap.
	 */
	public long checkDelta(ReportData data) {
		return (data.startTime - this.startTime - this.period);
	}

	/**
	 * Only this object's state changes; version, asrName, startTime and the posted state stay
	 * those of the first report.
	 */
	public synchronized void add(ReportData data) {
		
		this.period += data.period;
		
		updateMaxConcurrentSessions(data.maxConcurrentSessions);
		
		this.totalSessions += data.totalSessions;
		
		this.setupFailures += data.setupFailures;
		this.engineFailures += data.engineFailures;
		this.serverLosses += data.serverLosses;
		
		// Recombines the means by weight: 5 sessions at mean 40 (total 200) plus 15 at mean 20
		// (total 300) gives 500 / 20 = 25, with integer division truncating any fraction.
		this.totalSetupTime += data.totalSetupTime;
		if(totalSessions > 0)
			this.meanSetupTime = totalSetupTime / totalSessions;
		if(data.maxSetupTime > maxSetupTime)
			maxSetupTime = data.maxSetupTime;
		
		successRecs += data.successRecs;
		noMatches += data.noMatches;
		successDtmfs += data.successDtmfs;
		dtmfNoMatches += data.dtmfNoMatches;
        noInputs += data.noInputs;
		prunnedResults += data.prunnedResults;
		
		totalRecs += data.totalRecs;
		recErrors += data.recErrors;
		
		// idle counts accumulate, active counts take the latest value
		idleRtspSessions += data.idleRtspSessions;
		idleSmartSessions += data.idleSmartSessions;
		activeRtspSessions = data.activeRtspSessions;
		activeSmartSessions = data.activeSmartSessions;

		// An unknown minimum first takes the incoming value, which may still be -1; e.g. -1 merged
		// with 3 gives 3, and a later 2 lowers it to 2.
		if(minVadEngines == -1)
			minVadEngines = data.minVadEngines;
		if(minRecEngines == -1)
			minRecEngines = data.minRecEngines;
		if(minBioEngines == -1)
			minBioEngines = data.minBioEngines;
		// An incoming -1 never lowers a known minimum.
		if(data.minVadEngines != -1 && data.minVadEngines < minVadEngines)
			minVadEngines = data.minVadEngines;
		if(data.minRecEngines != -1 && data.minRecEngines < minRecEngines)
			minRecEngines = data.minRecEngines;
		if(data.minBioEngines != -1 && data.minBioEngines < minBioEngines)
			minBioEngines = data.minBioEngines;
		
		// When no report carried rpNum, the count stays 0 and the mean parsed from the first
		// report is kept.
		resultPostCount += data.resultPostCount;
		resultPostTotal += data.resultPostTotal;
		if(resultPostCount > 0)
			meanResultPostTime = resultPostTotal / resultPostCount;
		if(data.maxResultPostTime > maxResultPostTime)
			maxResultPostTime = data.maxResultPostTime;
		
		totalRtf += data.totalRtf;
		totalLatency += data.totalLatency;
		// Both means are divided by totalRecs; meanRtf uses float division, while meanLatency uses
		// long division and truncates.
		if(totalRecs > 0) {
			meanRtf = totalRtf / totalRecs;
			meanLatency = totalLatency / totalRecs;
		}
		if(data.maxRtf > maxRtf)
			maxRtf = data.maxRtf;
		if(data.maxLatency > maxLatency)
			maxLatency = data.maxLatency;
	}
	private void updateMaxConcurrentSessions(int n) {
		if(n > this.maxConcurrentSessions)
			this.maxConcurrentSessions = n;
	}

	public void markPosted() {
		posted = true;
		postedTime = System.currentTimeMillis();
	}
	
	public boolean isPosted() {
		return posted;
	}
	
	/**
	 * Looks up the interval from the configuration on every call and compares it with
	 * milliseconds; a report that was never marked posted never expires.
	 */
	public boolean expired() {
        long checkInterval = DialogManager.getInstance().getConfigurationManager().getInactiveSessionCheckInterval();
		return posted && (System.currentTimeMillis() - postedTime) > checkInterval;
	}
}
