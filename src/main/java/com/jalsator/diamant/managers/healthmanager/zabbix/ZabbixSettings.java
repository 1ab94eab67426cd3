/*
 * Holds an enabled switch and port, host and monitorHost values, with plain getters and setters
 * and no checks on any of them.
 */
package com.jalsator.diamant.managers.healthmanager.zabbix;

public class ZabbixSettings {

	private boolean enabled;
	private int port;
	private String host;
	private String monitorHost;

	/**
	 * The parameter order is enabled, port, host, monitorHost, so port comes before host, unlike
	 * in the ZabbixSender constructor.
	 */
	public ZabbixSettings(boolean enabled, int port, String host, String monitorHost) {
		this.enabled = enabled;
		this.port = port;
		this.host = host;
		this.monitorHost = monitorHost;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getMonitorHost() {
		return monitorHost;
	}
	
	public void setMonitorHost(String monitorHost) {
		this.monitorHost = monitorHost;
	}

}
