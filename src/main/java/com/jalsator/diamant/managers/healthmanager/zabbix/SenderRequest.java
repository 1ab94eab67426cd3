/*
 * Frames a batch of DataObject samples as one binary request. fastjson serializes the request
 * name, clock and data list through the getters, and toBytes puts a fixed header and a length
 * field in front of that JSON. ZabbixSender fills in data and clock, then writes the bytes to its
 * socket.
 */
package com.jalsator.diamant.managers.healthmanager.zabbix;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

public class SenderRequest {
	private static final byte[] magicHeader = new byte[] { 'Z', 'B', 'X', 'D', 0x01 };

	private String request = "sender data";
	private long clock;
	private List<DataObject> data;

	public byte[] toBytes() {
		byte[] json = JSON.toJSONBytes(this, new SerializerFeature[0]);
		// The layout is header, an 8-byte length field, then the JSON, so a 300-byte JSON body
		// gives an array of 5 + 8 + 300 = 313 bytes.
		byte[] requestBytes = new byte[magicHeader.length + 8 + json.length];
		System.arraycopy(magicHeader, 0, requestBytes, 0, magicHeader.length);

		// set the length of json string as little endian long
		requestBytes[magicHeader.length] = (byte) (json.length & 0xFF);
		// Only the low four of the eight length bytes are set, and the rest stay zero from array
		// creation. A length of 300 (0x12C) gives 0x2C, 0x01, 0, 0.
		requestBytes[magicHeader.length + 1] = (byte) ((json.length >> 8) & 0xFF);
		requestBytes[magicHeader.length + 2] = (byte) ((json.length >> 16) & 0xFF);
		requestBytes[magicHeader.length + 3] = (byte) ((json.length >> 24) & 0xFF);
		System.arraycopy(json, 0, requestBytes, magicHeader.length + 8, json.length);

		return requestBytes;
	}
	
	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public long getClock() {
		return clock;
	}

	public void setClock(long clock) {
		this.clock = clock;
	}

	public List<DataObject> getData() {
		return data;
	}

	public void setData(List<DataObject> data) {
		this.data = data;
	}
}
