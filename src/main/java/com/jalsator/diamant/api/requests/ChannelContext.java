package com.jalsator.diamant.api.requests;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Context sent by a channel with a dialogs API request. The semantics are an interpretation made by
 * the channel itself, used instead of running NLU.
 */
@Getter
@Setter
public class ChannelContext {
    private Map<String, String> semantics;
}
