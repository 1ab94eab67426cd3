package com.jalsator.diamant.license;

import com.jalsator.diamant.managers.DialogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Client of the licence server named by {@code <PlatformOptions><License host port [secondaryHost]
 * [secondaryPort]/>}. Every dialog takes one licence when it is created. A licence is asked from the primary server first and then from the secondary one; a dialog
 * is refused when neither grants it, and also when the server config has no {@code <License>}.
 * <p>
 * Protocol: one TCP connection per request carrying one text line each way (UTF-8):
 * {@code ACQUIRE <dialogId>} answered by {@code GRANTED} or {@code REFUSED <reason>}.
 */
public class LicenseServer {

	private static final String LOG_PREFIX = "LicenseServer:> ";
	private static final int TIMEOUT_MS = 2000;
	static final String ACQUIRE = "ACQUIRE";
	static final String GRANTED = "GRANTED";

	private final String host;
	private final String port;
	private final String secondaryHost;
	private final String secondaryPort;

	public LicenseServer(String host, String port, String secondaryHost, String secondaryPort) {
		this.host = host;
		this.port = port;
		this.secondaryHost = secondaryHost;
		this.secondaryPort = secondaryPort;
	}

	/**
	 * Acquires the licence of a new dialog.
	 * @param server the server from PlatformConfigParser.getLicenseServer(); null when the config has no {@code <License>}
	 * @param dialogId the id of the dialog to create
	 * @throws LicenseException when no server is configured or none grants the licence
	 */
	public static void acquire(LicenseServer server, String dialogId) throws LicenseException {
		if (server == null) {
			throw new LicenseException("No licence for dialog " + dialogId + ": no <License> server is configured");
		}
		server.acquire(dialogId);
	}

	private void acquire(String dialogId) throws LicenseException {
		String primaryError = request(host, port, dialogId);
		if (primaryError == null) {
			return;
		}
		if (StringUtils.isEmpty(secondaryHost)) {
			throw new LicenseException("No licence for dialog " + dialogId + ": " + primaryError);
		}
		String secondaryError = request(secondaryHost, secondaryPort, dialogId);
		if (secondaryError != null) {
			throw new LicenseException("No licence for dialog " + dialogId + ": " + primaryError + "; " + secondaryError);
		}
	}

	/**
	 * @return null when the server granted the licence, otherwise why not
	 */
	private String request(String licenseHost, String licensePort, String dialogId) {
		String address = licenseHost + ":" + licensePort;
		try {
			String answer = exchange(licenseHost, licensePort, ACQUIRE + " " + dialogId);
			if (GRANTED.equals(answer)) {
				DialogManager.getInstance().log(LOG_PREFIX + "Licence granted by " + address + " for dialog " + dialogId);
				return null;
			}
			DialogManager.getInstance().logWarning(LOG_PREFIX + address + " refused the licence for dialog " + dialogId + ": " + answer);
			return address + " answered " + answer;
		} catch (Exception e) {
			DialogManager.getInstance().logWarning(LOG_PREFIX + "Cannot ask " + address + " for a licence: " + ExceptionUtils.getRootCauseMessage(e));
			return address + " unreachable: " + ExceptionUtils.getRootCauseMessage(e);
		}
	}

	/**
	 * Sends one line and reads the one-line answer.
	 */
	private static String exchange(String licenseHost, String licensePort, String line) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(licenseHost, Integer.parseInt(licensePort.trim())), TIMEOUT_MS);
			socket.setSoTimeout(TIMEOUT_MS);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(line + "\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String answer = in.readLine();
			if (answer == null) {
				throw new IOException("connection closed without an answer");
			}
			return answer.trim();
		}
	}

}
