/*
 * Pushes key/value pairs to a remote SOAP call-information service and reads them back, both keyed
 * by a ucid, through the CallInfo proxy that CallInfoService builds. The first setCallData or
 * getCallData call runs initService, which creates the proxy, sets its timeouts and raises the
 * initialized flag that both methods check before using callInfoPort. Failures reported by the
 * service, and null replies, go to the caller's GenericLogger rather than being thrown.
 * getCallData also returns the pairs flattened into one string.
 */
package com.jalsator.diamant.dialog.output.omcti;

import com.jalsator.diamant.dialog.output.omcti.wsclient.CallData;
import com.jalsator.diamant.dialog.output.omcti.wsclient.CallInfo;
import com.jalsator.diamant.dialog.output.omcti.wsclient.CallInfoService;
import com.jalsator.diamant.dialog.output.omcti.wsclient.OperationDataResponse;
import com.jalsator.diamant.dialog.output.omcti.wsclient.OperationResponse;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class OmCtiService {

	private URL serviceUrl;
	private CallInfo callInfoPort;
	/**
	 * Raised only at the end of initService, so if building the proxy throws it stays false and
	 * the next call tries again.
	 */
	private boolean initialized = false;
	private long connectionTimeout;

	/**
	 * Only the URL is parsed and the timeout stored here, so a malformed URL fails at construction.
	 * Building the service waits until the first service call.
	 */
	public OmCtiService(String omCtiServerUrl, long connectionTimeout) throws MalformedURLException {
		serviceUrl = new URL(omCtiServerUrl);
		this.connectionTimeout = connectionTimeout;
	}
	
	private void initService(GenericLogger logger) {
		logger.log("omCTI:> initializing service...");
		CallInfoService ctiService = new CallInfoService(serviceUrl);
		callInfoPort = ctiService.getCallInfoPort();
		Map<String, Object> requestContext = ((BindingProvider) callInfoPort).getRequestContext();
		// Clamps the long to int range because these JAX-WS properties take an Integer of
		// milliseconds; for example 5000000000 becomes 2147483647.
		Integer timeout = Integer.valueOf((int) Math.min(connectionTimeout, Integer.MAX_VALUE));
		requestContext.put("com.sun.xml.ws.connect.timeout", timeout);
		requestContext.put("com.sun.xml.ws.request.timeout", timeout);
		logger.logInfo("omCTI:> service initialized.");
		initialized = true;
	}
	
	public void setCallData(String ucid, List<String[]> callData, GenericLogger logger) {
		if (StringUtils.isEmpty(ucid)) {
			logger.logWarning("omCTI:> setCallData service called with no valid ucid! Ignored.");
			return;
		}
		if (CollectionUtils.isEmpty(callData)) {
			logger.logWarning("omCTI:> setCallData service called with no attached data! Ignored.");
			return;
		}
		
		// Runs after the input checks, so calls rejected there never build the proxy.
		if (!initialized) {
			initService(logger);
		}
		
		logger.log("omCTI:> setting call data (size: "+callData.size()+") to omCTI for ucid: "+ucid);
		List<CallData> omCtiData = new ArrayList<CallData>();
		for (String[] data : callData) {
			CallData callDataRecord = new CallData();
			// Each array is read as {key, value}; entries past index 1 are ignored, and an array
			// shorter than two throws ArrayIndexOutOfBoundsException.
			callDataRecord.setKey(data[0]);
			callDataRecord.setValue(data[1]);
			omCtiData.add(callDataRecord);
		}
		DialogManager sessionManager = DialogManager.getInstance();
		// The instance name from the platform configuration is sent as the server name beside the
		// ucid.
		String diamantInstance = sessionManager.getConfigurationManager().getPlatformConfigurationParser()
				.getDiamantInstanceName();
		
		OperationResponse resp = callInfoPort.setCallDataByUcid(ucid, diamantInstance, omCtiData);
		// The outcome is only logged; the caller gets no return value or exception for a failed
		// update.
		if (resp != null) {
			if (resp.isSuccess()) {
				logger.logInfo("omCTI:> setCallData service responded successfully.");
			} else {
				logger.logError("omCTI:> setCallData service responded with error: "+resp.getErrorDescription());
			}
		} else {
			logger.logError("omCTI:> setCallData service responded with null!");
		}
	}

	public String getCallData(String ucid, GenericLogger logger) {
		if (StringUtils.isEmpty(ucid)) {
			logger.logWarning("omCTI:> getCallData service called with no valid ucid! Ignored.");
			return null;
		}
		
		if (!initialized) {
			initService(logger);
		}

		logger.log("omCTI:> getting call data from omCTI for ucid: "+ucid);
		OperationDataResponse resp = callInfoPort.getCallDataByUcid(ucid);
		if (resp != null) {
			if (resp.isSuccess()) {
				logger.logInfo("omCTI:> getCallData service responded successfully. data size: "+resp.getCallDataSize());
				List<CallData> callDataResp = resp.getCallDataArray();
				String callDataString = "";
				for (CallData data : callDataResp) {
					logger.log("omCTI:> call data found: key: " + data.getKey() + ",  value: " + data.getValue());
					// For pairs (a,1) and (b,2) this builds a:'1';b:'2'; and the trailing
					// semicolon is cut below, giving a:'1';b:'2'.
					callDataString += data.getKey() + ":'" + data.getValue() + "';";
				}
				// With no pairs the empty string is returned, not null; null means a blank ucid, a
				// null response or an error response.
				if (!callDataString.isEmpty()) {
					callDataString = callDataString.substring(0, callDataString.length() - 1);
				}
				return callDataString;
			} else {
				logger.logError("omCTI:> getCallData service responded with error: "+resp.getErrorDescription());
			}
		} else {
			logger.logError("omCTI:> getCallData service responded with null!");
		}
		return null;
	}
	
}
