package com.jalsator.diamant.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class HttpRequestUtils {

    private static final String ANI_PARAMETER = "ani";
    private static final String FORWARDED_FOR_HEADER = "X-FORWARDED-FOR";

    private HttpRequestUtils() {
        // To prevent instantiation
    }

    /**
     * Tries to find the ANI, capturing it from several places (parameters, remote address, etc...)
     *
     * @param req HttpServlet Request
     * @return The ANI or an empty String in case it could not be extracted
     */
    public static String getANI(HttpServletRequest req) {
        // The explicit ani parameter wins over X-Forwarded-For, which wins over the socket
        // address. The forwarded header is returned whole, so it may hold a comma-separated list
        // of addresses.
        String ani = req.getParameter(ANI_PARAMETER);
        if (StringUtils.isNotEmpty(ani))
            return ani;

        ani = req.getHeader(FORWARDED_FOR_HEADER);
        if (StringUtils.isNotEmpty(ani))
            return ani;

        ani = req.getRemoteAddr();
        if (StringUtils.isNotEmpty(ani))
            return ani;

        return "";
    }

}
