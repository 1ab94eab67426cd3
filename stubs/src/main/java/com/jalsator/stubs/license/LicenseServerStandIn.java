/*
 * Stand-in for the licence server, an outside server that cannot be had here. It speaks the
 * one-line TCP protocol of LicenseServer ("ACQUIRE <dialogId>") and refuses
 * EVERY request: it grants nothing, whatever is asked. It listens on this machine only
 * (127.0.0.1) and prints each request.
 *
 * Start: java -cp target/classes com.jalsator.stubs.license.LicenseServerStandIn [port]   (default 18082)
 * and point <License host="localhost" port="PORT"/> of DiaManT_Server_Config.xml at it.
 */
package com.jalsator.stubs.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

public class LicenseServerStandIn {

	public static final int DEFAULT_PORT = 18082;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Licence server stand-in listening on 127.0.0.1:" + port + " (refuses every request)");
			serve(server);
		}
	}

	/**
	 * Answers the requests that reach the socket until it is closed.
	 */
	public static void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(2000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String request = in.readLine();
				System.out.println(LocalDateTime.now() + " " + socket.getRemoteSocketAddress() + ": " + request);
				String answer = "REFUSED licence server stand-in grants no licence";
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				out.write(answer + "\n");
				out.flush();
			} catch (IOException e) {
				if (!server.isClosed()) {
					System.out.println(LocalDateTime.now() + " request failed: " + e);
				}
			}
		}
	}

}
