/*
 * Wraps one server's free-form report: each key=value pair is stored as a two-element row whose
 * key is prefixed with the server name. The constructor also stamps the receive time and an expiry
 * deadline from a time spec, or "10m" when none is given, and rejects input it cannot parse. The
 * rows are then rendered as HTML, as key=value text or as list rows, and expired tells when the
 * deadline has passed.
 */
package com.jalsator.diamant.managers.healthmanager.events.asr;

import com.jalsator.diamant.utils.DiaManTUtils;

import java.util.ArrayList;
import java.util.List;

public class ServerData {

	private static final String defaultExpireTime = "10m";

	private String name;
	private String reportTime;

	private String expireSpec;
	private long expiresAt;

	private List<String[]> data;

	public ServerData(String serverName, String value, String expireTime) throws Exception {
		this.name = serverName;

		// A null or empty spec falls back to defaultExpireTime.
		if(expireTime != null && expireTime.length() != 0) {
		    this.expireSpec = expireTime;
		} else {
		    this.expireSpec = defaultExpireTime;
		}
		long expireMilis = DiaManTUtils.parseTimeStringToMilliSeconds(this.expireSpec);
		// A parsed duration of 0 counts as failure; the message shows the raw argument, which is
		// null when the spec was missing.
		if(expireMilis == 0) {
			throw new Exception("Cannot parse expire time: "+expireTime);
		}
		// The clock is read once, so reportTime and expiresAt come from the same instant.
		long now = System.currentTimeMillis();
		this.reportTime = DiaManTUtils.printDateTime(now);
		this.expiresAt = now + expireMilis;

		this.data = new ArrayList<>();
		// The expiry spec is checked first, so a bad spec is reported even when the data is also
		// missing.
		if(value == null || value.isEmpty())
			throw new Exception("No data found!");
		String[] pairs = value.split(";");
		// Happens when the value holds only separators: ";;" splits into an empty array.
		if(pairs.length == 0)
			throw new Exception("Data key-pairs are not valid!");
		for(String p : pairs) {
			String[] s = p.split("=");
			// "a=" splits to just ["a"] and is rejected, as is an empty part between two ";";
			// extra "=" pieces past the second are dropped.
			if(s.length < 2)
				throw new Exception("Data key '"+p+"' is not valid!");
			// With server "srv" and pair "load=5", the stored row is {"srv.load", "5"}.
			String k = name+"."+s[0].trim();
			String v = s[1].trim();
			data.add(new String[]{ k, v });
		}
	}

	@Override
	public String toString() {
		return "server:"+name+"|total.keys:"+data.size();
	}
    public String toHtmlString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Report recieved: ").append(reportTime).append(" (expires after: ").append(escapeHtml(expireSpec)).append(")<br> ");
        for(String[] entry : data) {
            builder.append(formatBold(entry[0])).append("=").append(formatValue(entry[1])).append("; ");
        }
        return builder.toString();
    }
    private <T> String formatValue(T val) {
        return "<font color=\"#A4A4FF\"><b>"+escapeHtml(val)+"</b></font>";
    }
    private <T> String formatBold(T val) {
        return "<b>"+escapeHtml(val)+"</b>";
    }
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
	 * Unlike ReportData.toKeyValues, every pair here, the last one included, ends with ";".
	 */
	public String toKeyValues() {
		StringBuilder sb = new StringBuilder();
		for(String[] entry : data) {
			sb.append(entry[0]).append("=").append(entry[1]).append(";");
		}
		return sb.toString();
	}

	public void toList(List<String[]> list) {
		list.add(new String[]{ "[omServer report]" });
		// addAll adds the same array objects, so a caller that edits a row also edits this
		// object's data.
		list.addAll(data);
	}
	
	/**
	 * Expires only once the current time is strictly past the deadline set in the constructor.
	 */
	public boolean expired() {
		return (System.currentTimeMillis()) > expiresAt;
	}
}
