/*
 * Holds the processed, failed and total counts and the elapsed seconds that ZabbixSender parses
 * from the server's reply, or only the short-reply flag when the reply was too short to parse.
 */
package com.jalsator.diamant.managers.healthmanager.zabbix;

import com.alibaba.fastjson.JSON;

public class SenderResult {
	private int processed;
	private int failed;
	private int total;
	private float spentSeconds;

	private boolean returnEmptyArray = false;

	// zabbix返回内容过短时置位，此时success()返回false
	public boolean success() {
		// A result whose counts were never set has processed and total both at 0, so success() is
		// true unless the short-reply flag is set.
		return !returnEmptyArray && processed == total;
	}

	public int getProcessed() {
		return processed;
	}

	public void setProcessed(int processed) {
		this.processed = processed;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public float getSpentSeconds() {
		return spentSeconds;
	}

	public void setSpentSeconds(float spentSeconds) {
		this.spentSeconds = spentSeconds;
	}

	public void setbReturnEmptyArray(boolean returnEmptyArray) {
		this.returnEmptyArray = returnEmptyArray;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
