/*
 * Enumerates the channels a dialog can come through, each tied to a lowercase string. A map filled
 * once at class load turns such a string back into its constant.
 */
package com.jalsator.diamant.dialog;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Channel {
    IVR("ivr"),
    CHAT("chat"),
    MOBILE_APP("mobile-app"),
    FB("fb"),
    ALEXA("alexa"),
    SLACK("slack"),
    UNKNOWN("unknown")
    ;

    private String value;

    private static final Map<String, Channel> channelsByValue = new HashMap<>();

    static {
        for (Channel e : EnumSet.allOf(Channel.class)) {
            channelsByValue.put(e.getValue(), e);
        }
    }

    Channel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
    public static Channel getChannel (String channel)
    {
        // Lookup is exact and case sensitive, and there is no null key, so "web", "IVR" or null
        // all fall back to CHAT, not UNKNOWN.
        Channel value = channelsByValue.get(channel);
        if (value==null)
            value = CHAT;

        return value;
    }

}
