/*
 * Sends samples to a server over a new TCP connection for each call and turns the reply into a
 * SenderResult. Each send overload ends in send(list, clock), which frames the list through
 * SenderRequest, writes it, reads the reply, skips its 13-byte header and parses the counts from
 * the JSON info text. Host, port and timeouts are read on every call, so a setter change takes
 * effect from the next send.
 */
package com.jalsator.diamant.managers.healthmanager.zabbix;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

public class ZabbixSender {
	private String host;
	private int port;
	/**
	 * Timeouts are in milliseconds, as Socket.connect and setSoTimeout take them: connectTimeout
	 * bounds the connect, and socketTimeout bounds each blocking read.
	 */
	private int connectTimeout = 3000;
	private int socketTimeout = 3000;
	
	public ZabbixSender(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	public ZabbixSender(String host, int port, int connectTimeout, int socketTimeout) {
		this(host, port);
		this.connectTimeout = connectTimeout;
		this.socketTimeout = socketTimeout;
	}

	public SenderResult send(DataObject data) throws IOException {
		// Uses the current Unix time in seconds as the request clock, as send(list) also does.
		return this.send(data, System.currentTimeMillis() / 1000);
	}
	
	public SenderResult send(DataObject data, long clock) throws IOException {
		List<DataObject> list = new LinkedList<>();
		list.add(data);
		
		return this.send(list, clock);
	}
	
	public SenderResult send(List<DataObject> list) throws IOException {
		return this.send(list, System.currentTimeMillis() / 1000);
	}
	
	public SenderResult send(List<DataObject> list, long clock) throws IOException {

		SenderResult result = new SenderResult();
		Socket socket = null;
		InputStream input = null;
		OutputStream output = null;

		try {
			socket = new Socket();
			// The read timeout is set before connecting, so a silent server makes input.read throw
			// SocketTimeoutException after socketTimeout ms instead of blocking.
			socket.setSoTimeout(this.socketTimeout);
			socket.connect(new InetSocketAddress(this.host, this.port), this.connectTimeout);

			input = socket.getInputStream();
			output = socket.getOutputStream();

			SenderRequest request = new SenderRequest();
			request.setData(list);
			request.setClock(clock);

			output.write(request.toBytes());
			output.flush();

			int offset = 0;
			byte[] readBuffer = new byte[512];
			int read;
			// The loop ends when the server closes the stream (read returns -1) or when the
			// 512-byte buffer is full. At that point the requested length is 0 and read returns 0,
			// so anything past 512 bytes is never read.
			while ((read = input.read(readBuffer, offset, readBuffer.length - offset)) > 0) {
				offset += read; // receive byte array
			}

			// 解析bytes为字符串，截掉头部的zabbix响应过来的13字节
			if (offset < 13) {
				// A reply shorter than the header leaves every count at 0, and this flag makes
				// success() false.
				result.setbReturnEmptyArray(true);
				return result;
			}
			String jsonStr = new String(readBuffer, 13, offset - 13);
			JSONObject json = JSON.parseObject(jsonStr);
			String info = json.getString("info");
			// 按“非数字和点”拆分
			String[] keywords = info.split("[^0-9\\.]+");
			// For info "processed: 1; failed: 0; total: 1; seconds spent: 0.000055" the split
			// gives "", "1", "0", "1", "0.000055". The leading separator yields an empty first
			// element, which is why the numbers start at index 1.
			result.setProcessed(Integer.parseInt(keywords[1]));
			result.setFailed(Integer.parseInt(keywords[2]));
			result.setTotal(Integer.parseInt(keywords[3]));
			result.setSpentSeconds(Float.parseFloat(keywords[4]));

			return result;
		} finally {
			// 确保socket和流被关闭
			if (socket != null) {
				// The finally block runs on a normal return, on the early short-reply return and
				// on any exception, so the connection is closed in each case.
				socket.close();
			}
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		}
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}
}
