/*
 * Holds the health manager's settings as a mutable bean. It covers on/off flags and the event
 * history size, the scheduled checks and the real-time checks keyed by type, SMTP mail settings
 * set in one call, and Zabbix settings. It is filled through add and set calls and read through
 * getters that return the stored collections and values directly.
 */
package com.jalsator.diamant.managers.healthmanager.events;

import com.jalsator.diamant.managers.healthmanager.zabbix.ZabbixSettings;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class HealthOptions {

	/**
	 * Defaults before any configuration: manager off, built-in monitor on, and 100 events of
	 * history.
	 */
	private boolean healthManagerEnabled = false;
	private boolean builtinMonitorEnabled = true;
	private int eventsHistorySize = 100;

	
	private List<ScheduledCheck> scheduledChecks = new ArrayList<>();
	/**
	 * Because this is an EnumMap keyed by check type, it holds at most one real-time check per
	 * type, and iteration follows the enum's declaration order.
	 */
	private Map<RealTimeCheckType, RealTimeCheck> realTimeChecks = new EnumMap<>(RealTimeCheckType.class);

	//****** mail settings
	private boolean mailPostEnabled;
	private boolean mailAuthentication;
	private boolean mailDebug;
	private boolean mailTls;
	private String smtpServer;
	private String mailFrom;
	private String mailUser;
	private String mailPsw;
	private String mailPort;
	/**
	 * Null until setMailSettings runs; the list is stored by reference.
	 */
	private List<String> mailList;
	
	//****** ZABBIX settings
	private ZabbixSettings zabbixSettings;

	/**
	 * The parameter order differs from the fields: authTLS comes before debug, and the port string
	 * comes last. Swapping those two booleans at a call site compiles without complaint.
	 */
	public void setMailSettings(boolean mailPosting, String smtpServer, String mailFrom, List<String> personArr, boolean mailAuth, String userName, String psw, boolean authTLS, boolean debug, String mailport2){
		this.mailPostEnabled = mailPosting;
		this.smtpServer = smtpServer;
		this.mailFrom = mailFrom;
		this.mailList = personArr;
		this.mailAuthentication = mailAuth;
		this.mailUser = userName;
		this.mailPsw = psw;
		this.mailDebug = debug;
		this.mailTls = authTLS;
		this.mailPort = mailport2;		
	}

	public void addScheduledCheck(ScheduledCheck scheduledCheck){
		scheduledChecks.add(scheduledCheck);
	}
	public void addRealTimeCheck(RealTimeCheck realTimeCheck){
		// A later check of the same type replaces the earlier one. A null check or a null type
		// throws, because EnumMap rejects null keys.
		realTimeChecks.put(realTimeCheck.type, realTimeCheck);
	}

	public List<ScheduledCheck> getScheduledChecks() {
		return scheduledChecks;
	}

	public Map<RealTimeCheckType, RealTimeCheck> getRealTimeChecks() {
		return realTimeChecks;
	}

	public boolean isMailPostEnabled() {
		return mailPostEnabled;
	}

	public String getSmtpServer() {
		return smtpServer;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public List<String> getMailList() {
		return mailList;
	}

	public String getMailUser() {
		return mailUser;
	}

	public String getMailPsw() {
		return mailPsw;
	}

	public boolean useMailAuthentication(){
		return mailAuthentication;
	}

	public boolean isMailDebug(){
		return mailDebug;
	}

	public String getMailPort(){
		return mailPort;
	}

	public boolean useMailTLS(){
		return mailTls;
	}

	public boolean isHealthManagerEnabled() {
		return healthManagerEnabled;
	}

	public void setHealthManagerEnabled(boolean enabled) {
		this.healthManagerEnabled = enabled;
	}

	public boolean isBuiltinMonitorEnabled() {
		return builtinMonitorEnabled;
	}

	public void setBuiltinMonitorEnabled(boolean enabled) {
		this.builtinMonitorEnabled = enabled;
	}

	public int getEventsHistorySize() {
		return eventsHistorySize;
	}

	public void setEventsHistorySize(int historySize) {
		this.eventsHistorySize = historySize;
	}

	public ZabbixSettings getZabbixSettings() {
		// Creates a default ZabbixSettings on demand when none is set, including after
		// setZabbixSettings(null), so this getter never returns null.
		if (zabbixSettings == null){
			zabbixSettings = new ZabbixSettings(false, 0, "", "");
		}
		return zabbixSettings;
	}

	public void setZabbixSettings(ZabbixSettings zabbixSettings) {
		this.zabbixSettings = zabbixSettings;
	}
}
