/*
 * Carries one monitoring sample as a clock, host, key and value. It can be built through the
 * constructors and setters or through the fluent Builder, and toString renders it as JSON through
 * fastjson. SenderRequest holds a list of these samples and serializes them into its request body.
 */
package com.jalsator.diamant.managers.healthmanager.zabbix;

import com.alibaba.fastjson.JSON;

public class DataObject {
	
	private long clock;
	private String host;
	private String key;
	private String value;
	
	public DataObject(long clock, String host, String key, String value) {
		this.clock = clock;
		this.host = host;
		this.key = key;
		this.value = value;
	}
	
	public DataObject() {
	}

	public static Builder builder() {
		return new Builder();
	}
	
	public long getClock() {
		return clock;
	}

	public void setClock(long clock) {
		this.clock = clock;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}

	public static class Builder {
		/**
		 * The clock is boxed so that null can mark a clock that was never set, which build() then
		 * fills in. Host, key and value stay null if their setters are skipped.
		 */
		Long clock;
		String host;
		String key;
		String value;

		Builder() {
		}

		/**
		 * Takes a primitive, so once this is called the clock is never null and build() keeps it,
		 * even an explicit 0.
		 */
		public DataObject.Builder clock(long clock) {
			this.clock = clock;
			return this;
		}

		public DataObject.Builder host(String host) {
			this.host = host;
			return this;
		}

		public DataObject.Builder key(String key) {
			this.key = key;
			return this;
		}

		public DataObject.Builder value(String value) {
			this.value = value;
			return this;
		}

		public DataObject build() {
			// An unset clock defaults to the time build() runs, in seconds.
			if (this.clock == null) {
				this.clock = System.currentTimeMillis() / 1000L;
			}
			return new DataObject(this.clock, this.host, this.key, this.value);
		}
	}
}
