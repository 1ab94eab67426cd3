/*
 * Serializable record, built through the Lombok builder, of one web service call: name, URL,
 * method, timestamp, latency and input and output string maps, with getters but no setters.
 */
package com.jalsator.diamant.custommodule.response;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
public class WebService implements Serializable{

    private static final long serialVersionUID = 1384470163816581802L;

    /**
     * Builder defaults make unset strings empty and unset maps new empty HashMaps instead of null.
     */
    @Builder.Default
    private String name = "";

    @Builder.Default
    private String url = "";

    @Builder.Default
    private String method = "";

    private long timeStamp;
    private long latency;

    @Builder.Default
    private Map<String,String> inputMap = new HashMap<>();

    @Builder.Default
    private Map<String,String> outputMap = new HashMap<>();

}
