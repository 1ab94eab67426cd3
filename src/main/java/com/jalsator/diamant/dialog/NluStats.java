/*
 * Collects running totals for one named NLU source and turns them into report strings or a report
 * object. addStats adds one sample to sums and maxima under a shared lock. The means are not kept
 * up to date on each add; computeMeans recalculates them from the sums whenever getShortStats,
 * getKeyValues or toHTML runs. getNLUReportProperties copies the cached means without
 * recalculating them, and reset zeroes every counter and mean.
 */
package com.jalsator.diamant.dialog;

import com.jalsator.diamant.hubot.models.NLUReportProperties;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stores all the NLU statistics and gives methods for analyzing
 */
public class NluStats {
  /**
   * Guards every counter and mean; computeMeans takes no lock itself and relies on its callers
   * holding this one.
   */
  private final Object lock = new Object();
  private String name;
  /**
   * Counts are doubles, so reports show them with a fraction, e.g. "runs:3.0".
   */
  private double runCount = 0;
  private double totalTime = 0;
  private double totalConcurrents = 0;
  private double totalNLength = 0;
  private double maxConcurrents = 0;
  private double maxTime = 0;

  /**
   * Cached results that only computeMeans writes; they stay 0 until a report method runs with at
   * least one sample.
   */
  private double meanTime = 0;
  private double meanConcurrents = 0;
  private double meanNLength = 0;

  public NluStats(String name) {
    this.name = name;
  }

  private String highlight(String s) {
    return "<font color=\"green\">" + s + "</font>";
  }

  public void addStats(long timeInterval, int concurrents, int nbestLength) {
    synchronized (lock) {
      runCount++;
      totalTime += timeInterval;
      totalConcurrents += concurrents;
      totalNLength += nbestLength;
      // Maxima start at 0, so a negative sample never becomes the maximum.
      maxTime = timeInterval > maxTime ? timeInterval : maxTime;
      maxConcurrents = concurrents > maxConcurrents ? concurrents : maxConcurrents;
    }
  }

  private void computeMeans() {
    BigDecimal bigTotalTime = BigDecimal.valueOf(totalTime);
    BigDecimal bigRunCount = BigDecimal.valueOf(runCount);
    // With no runs, it returns before dividing, which avoids an ArithmeticException from
    // BigDecimal and keeps the previous means.
    if (BigDecimal.ZERO.compareTo(bigRunCount) == 0)
      return;

    BigDecimal bigConcurrency = BigDecimal.valueOf(totalConcurrents);
    BigDecimal bigNlength = BigDecimal.valueOf(totalNLength);
    // Means are rounded half-up to two decimals, e.g. totalTime 250 over 3 runs gives 83.33.
    meanTime = bigTotalTime.divide(bigRunCount, 2, RoundingMode.HALF_UP).doubleValue();
    meanConcurrents = bigConcurrency.divide(bigRunCount, 2, RoundingMode.HALF_UP).doubleValue();
    meanNLength = bigNlength.divide(bigRunCount, 2, RoundingMode.HALF_UP).doubleValue();
  }

  public void reset() {
    synchronized (lock) {
      runCount = 0;
      totalTime = 0;
      totalConcurrents = 0;
      totalNLength = 0;
      maxTime = 0;
      maxConcurrents = 0;
      meanTime = 0;
      meanConcurrents = 0;
      meanNLength = 0;
    }
  }

  public String getShortStats() {
    StringBuilder sb = new StringBuilder();
    synchronized (lock) {
      computeMeans();
      sb.append(" [NLU: runs:").append(runCount);
      // With zero runs only the count is printed, e.g. " [NLU: runs:0.0]".
      if (runCount > 0) {
        sb.append(", meanTime:").append(meanTime).append(", maxTime:").append(maxTime);
        sb.append(", meanConcurrents:").append(meanConcurrents).append(", maxConcurrents:").append(maxConcurrents);
        sb.append(", meanNLength:").append(meanNLength);
      }
      sb.append("]");
    }
    return sb.toString();
  }

  public String getKeyValues() {
    StringBuilder sb = new StringBuilder();
    // Each key is prefixed with the name, e.g. name "asr" gives "nlu.asr.runs=2.0;".
    String nameVal = "nlu." + name + ".";
    synchronized (lock) {
      computeMeans();
      sb.append(nameVal).append("runs=").append(runCount).append(";");
      if (runCount > 0) {
        sb.append(nameVal).append("time.mean=").append(meanTime).append(";");
        sb.append(nameVal).append("time.max=").append(maxTime).append(";");
        sb.append(nameVal).append("concurrents.mean=").append(meanConcurrents).append(";");
        sb.append(nameVal).append("concurrents.max=").append(maxConcurrents).append(";");
        sb.append(nameVal).append("nLength.mean=").append(meanNLength).append(";");
      }
    }
    return sb.toString();
  }

  public NLUReportProperties getNLUReportProperties() {
    NLUReportProperties toRet = new NLUReportProperties();
    synchronized (lock) {
      // Means come from the last report call that computed them, or 0 if none has.
      toRet.setRuns(runCount);
      toRet.setMeanTime(meanTime);
      toRet.setMaxTime(maxTime);
      toRet.setMeanConcurrents(meanConcurrents);
      toRet.setMaxConcurrents(maxConcurrents);
      toRet.setMeanNBest(meanNLength);
    }
    return toRet;
  }

  public String toHTML() {
    StringBuilder sb = new StringBuilder();
    synchronized (lock) {
      computeMeans();
      sb.append("<b>").append(name).append(":</b> ");
      // Unlike the other reports, every value is printed even with zero runs.
      sb.append(" Runs:").append(highlight(Double.toString(runCount)));
      sb.append(", Time mean:").append(highlight(Double.toString(meanTime))).append(", max:").append(highlight(Double.toString(maxTime)));
      sb.append(", Concurrents mean:").append(highlight(Double.toString(meanConcurrents))).append(", max:").append(highlight(Double.toString(maxConcurrents)));
      sb.append(", NBest.length mean:").append(highlight(Double.toString(meanNLength)));
    }
    return sb.toString();
  }
}
