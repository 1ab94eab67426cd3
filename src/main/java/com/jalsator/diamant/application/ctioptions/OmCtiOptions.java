/*
 * Holds the omCTI settings of a WSDL address, a timeout and an enabled flag, and refuses at
 * construction any address that java.net.URL cannot parse; toString renders the timeout through
 * DiaManTUtils.parseTimeLongToString for logging.
 */
package com.jalsator.diamant.application.ctioptions;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class OmCtiOptions {
	private String wsdlUrl;
	private long timeout;
	private boolean enabled;

	public OmCtiOptions(String wsdlUrl, long timeout, boolean enabled) throws ApplicationException {
		this.wsdlUrl = wsdlUrl;
		this.timeout = timeout;
		this.enabled = enabled;

		// Building the URL only checks its syntax and opens no connection; a string with no known
		// protocol, such as "host/service?wsdl", makes the constructor throw.
		try {
			new URL(wsdlUrl);
		} catch (MalformedURLException e) {
			this.enabled = false;
			throw new ApplicationException("Ivalid wsdl url declared on omCTI.");
		}

	}
	@Override
	public String toString() {
		return "wsdl: " + wsdlUrl + " timeout:" + DiaManTUtils.parseTimeLongToString(timeout) + " enabled: " + enabled;
	}
	public String getWsdlUrl() {
		return wsdlUrl;
	}

	public long getTimeout() {
		return timeout;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
