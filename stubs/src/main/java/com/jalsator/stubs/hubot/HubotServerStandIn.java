/*
 * Stand-in for the Hubot monitoring server, an outside server that cannot be had here. It only
 * receives the reports that HubotController sends (HTTP POST of JSON to /diamant/report), prints
 * each one, and answers 200. It listens on this machine only (127.0.0.1) and sends no commands.
 *
 * Start: java -cp target/classes com.jalsator.stubs.hubot.HubotServerStandIn [port]   (default 18081)
 * and point <Hubot host="localhost:PORT"/> of DiaManT_Server_Config.xml at it.
 */
package com.jalsator.stubs.hubot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

public class HubotServerStandIn {

	public static final int DEFAULT_PORT = 18081;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", HubotServerStandIn::handle);
		server.start();
		System.out.println("Hubot stand-in listening on 127.0.0.1:" + port + " (POST /diamant/report)");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println(LocalDateTime.now() + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
				+ " from " + exchange.getRemoteAddress() + "\n" + body);
		boolean ok = "POST".equals(exchange.getRequestMethod()) && "/diamant/report".equals(exchange.getRequestURI().getPath());
		byte[] answer = (ok ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(ok ? 200 : 404, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

}
