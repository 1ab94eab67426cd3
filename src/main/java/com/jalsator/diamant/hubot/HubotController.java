package com.jalsator.diamant.hubot;

import com.jalsator.diamant.application.ApplicationManager.AppCmdRequestSource;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.configuration.ConfigurationManager;
import com.jalsator.diamant.parsers.platformconfig.PlatformConfigParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Sends this instance's reports to the Hubot monitoring server named by
 * {@code <PlatformOptions><Hubot host="HOST:PORT" [alternateHost="HOST:PORT"]/>}: the periodic
 * status, the close report at shutdown, and the start, stop, reload and delete of applications.
 * <p>
 * Protocol: each report is one HTTP POST of a JSON object (see HubotFactory) to
 * {@code http://HOST:PORT/diamant/report}; any 2xx answer means it was received. When the main
 * host fails once, the alternate host (if any) becomes the main host for good and the report is
 * sent again there.
 * <p>
 * No method throws: the status thread calls sendReport outside any try. A failure answers false.
 */
public enum HubotController {
	INSTANCE;

	public static final String REPORT_PATH = "/diamant/report";
	private static final String LOG_PREFIX = "HubotController:> ";
	private static final Duration TIMEOUT = Duration.ofSeconds(2);

	private static final HttpClient client = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1)
			.connectTimeout(TIMEOUT)
			.build();
	private static final ObjectMapper mapper = new ObjectMapper()
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	/**
	 * @return the periodic status report
	 */
	public Map<String, Object> createReport() {
		return HubotFactory.createStatusReport();
	}

	/**
	 * @return true when Hubot received the report, false on any failure or when no Hubot host is configured
	 */
	public boolean sendReport(Map<String, Object> report) {
		return sendReport(report, platformConfig());
	}

	boolean sendReport(Map<String, Object> report, PlatformConfigParser config) {
		try {
			if (config == null || config.getHubotHost() == null) {
				log("No Hubot host configured; report not sent.");
				return false;
			}
			String body = mapper.writeValueAsString(report);
			if (post(config.getHubotHost(), body)) {
				return true;
			}
			String alternate = config.getAlternateHubotHost();
			if (alternate == null || alternate.equals(config.getHubotHost())) {
				return false;
			}
			config.switchToAlternateHubotHost();
			return post(config.getHubotHost(), body);
		} catch (Exception e) {
			log("Cannot send report to Hubot: " + ExceptionUtils.getRootCauseMessage(e));
			return false;
		}
	}

	public boolean sendAppStartReport(String appId, AppCmdRequestSource src, boolean ok, String configUuid, String error,
			long dynamicPropLastUpdate, long runTimeAudioLastUpdate) {
		return sendReport(HubotFactory.createAppReport(HubotFactory.APP_START, appId, src, ok, configUuid, error,
				dynamicPropLastUpdate, runTimeAudioLastUpdate));
	}

	public boolean sendAppReloadReport(String appId, AppCmdRequestSource src, boolean ok, String configUuid, String error,
			long dynamicPropLastUpdate, long runTimeAudioLastUpdate) {
		return sendReport(HubotFactory.createAppReport(HubotFactory.APP_RELOAD, appId, src, ok, configUuid, error,
				dynamicPropLastUpdate, runTimeAudioLastUpdate));
	}

	public boolean sendAppStopReport(String appId, AppCmdRequestSource src, String configUuid) {
		return sendReport(HubotFactory.createAppReport(HubotFactory.APP_STOP, appId, src, null, configUuid, null, null, null));
	}

	public boolean sendAppDeleteReport(String appId, AppCmdRequestSource src, String configUuid) {
		return sendReport(HubotFactory.createAppReport(HubotFactory.APP_DELETE, appId, src, null, configUuid, null, null, null));
	}

	/**
	 * @return true on a 2xx answer; false on any other answer, on a time-out or when the host cannot be reached
	 */
	private boolean post(String host, String body) {
		String url = (host.contains("://") ? host : "http://" + host) + REPORT_PATH;
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url))
					.timeout(TIMEOUT)
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
					.build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() / 100 == 2) {
				return true;
			}
			log("Hubot " + url + " answered " + response.statusCode());
		} catch (InterruptedException e) {
			// Keeps the interrupt that ends the status thread's loop at its next sleep.
			Thread.currentThread().interrupt();
			log("Interrupted while sending report to Hubot " + url);
		} catch (Exception e) {
			log("Cannot reach Hubot " + url + ": " + ExceptionUtils.getRootCauseMessage(e));
		}
		return false;
	}

	/**
	 * The platform configuration, or null until it is loaded.
	 */
	static PlatformConfigParser platformConfig() {
		ConfigurationManager cm = DialogManager.getInstance().getConfigurationManager();
		return cm == null ? null : cm.getPlatformConfigurationParser();
	}

	/**
	 * The logger is missing until the configuration is loaded.
	 */
	private static void log(String message) {
		DialogManager dm = DialogManager.getInstance();
		if (dm.getLogger() != null) {
			dm.log(LOG_PREFIX + message);
		}
	}

}
