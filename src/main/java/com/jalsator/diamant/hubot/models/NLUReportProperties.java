package com.jalsator.diamant.hubot.models;

import lombok.Getter;
import lombok.Setter;

/**
 * NLU statistics of one workflow (or their sum) as reported to Hubot; filled by NluStats.
 */
@Getter
@Setter
public class NLUReportProperties {
	private double runs;
	private double meanTime;
	private double maxTime;
	private double meanConcurrents;
	private double maxConcurrents;
	private double meanNBest;
}
