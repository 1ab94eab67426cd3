package com.jalsator.diamant.modules.nlu;

import com.jalsator.diamant.api.model.NBestResult;
import com.jalsator.diamant.api.requests.ChannelContext;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.nluengine.nlu.output.SemanticInterpretation;
import com.jalsator.nluengine.nlu.output.SemanticResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds the n-best semantic results for one turn, together with the best result's index and
 * confidence derived from them.
 */
public class SemanticInterpretationDM {

	/**
	 * List of SemanticResults
	 */
	private List<SemanticResultDM> semanticResults;

	/**
	 * Highest (max) confidence level
	 */
	private float highestConfidence = 0;

	/**
	 * Index for the SemanticResult with highest confidence level
	 */
	private int highestConfIndex;

	/**
	 * Number of semantic results given the grammars
	 */
	private int numberOfSemanticResults = 0;
	
	private int firstRWIIndex;

	private boolean sensitiveData = false;
	private boolean interpretation;

	
	public SemanticInterpretationDM() {
		semanticResults = new ArrayList<>();
		interpretation = false;
	}
	
	/**
	 * A null interpretation or result list gives an empty result list. The best index and
	 * confidence stay at 0 until setSemanticInterpretationAttr runs.
	 */
	public static SemanticInterpretationDM newInstance(SemanticInterpretation semanticInterpretation, DialogLogger logger, Application application, String logMask, boolean sensitiveData, String markerPassed) {
		SemanticInterpretationDM semanticInterpretationDM = new SemanticInterpretationDM();
		List<SemanticResultDM> semanticResultsDM = new ArrayList<>();
		if (semanticInterpretation != null) {
			List<SemanticResult> semanticResults = semanticInterpretation.getSemanticResults();
			if( semanticResults != null) {
				for (SemanticResult semanticResult : semanticResults) {
					semanticResultsDM.add(SemanticResultDM.newInstance(semanticResult, logger, application, logMask, markerPassed));
				}
			}
		}
		semanticInterpretationDM.setSemanticResults(semanticResultsDM);

		// Starts the sensitive flag from sensitiveData. setSemanticInterpretationAttr can later raise it
		// but never clear it.
		semanticInterpretationDM.containsSensitiveData(sensitiveData);
		
		return semanticInterpretationDM;
	}
	
	/**
	 * Channel semantics always produce exactly one result.
	 */
	public static SemanticInterpretationDM newInstance(ChannelContext channelContext, DialogLogger logger, Application application, String logMask, boolean sensitiveData) {
		SemanticInterpretationDM semanticInterpretationDM = new SemanticInterpretationDM();
		List<SemanticResultDM> semanticResultsDM = new ArrayList<>();
		semanticResultsDM.add(SemanticResultDM.newInstance(channelContext.getSemantics(), logger, application, logMask));

		semanticInterpretationDM.setSemanticResults(semanticResultsDM);

		semanticInterpretationDM.containsSensitiveData(sensitiveData);
		
		return semanticInterpretationDM;
	}
	
	public void addSemanticResult(SemanticResultDM semanticResultDM) {
		if(this.semanticResults == null) {
			this.semanticResults = new ArrayList<>();
		}
		semanticResults.add(semanticResultDM);
	}

	/**
	 * Places the result at index, replacing an existing element. Missing positions up to index are
	 * first filled with null, so results may come in any order. The count rises by one on every call.
	 */
	public void addSemanticResult(int index, SemanticResultDM semanticResultDM) {
		if(this.semanticResults == null) {
			this.semanticResults = new ArrayList<>();
		}
		while (semanticResults.size() <= index) {
			semanticResults.add(null);
		}
		semanticResults.set(index, semanticResultDM);
		this.numberOfSemanticResults++;
	}
	
	/**
	 * Only results that have entities compete. Strict > keeps the earliest of equal confidences
	 * and never picks a result at 0 or below. For [0.4 with entities, 0.9 without, 0.7 with] the
	 * best is index 2 at 0.7.
	 */
	public void setSemanticInterpretationAttr() {
		this.sensitiveData = sensitiveData || semanticResults.stream().anyMatch(SemanticResultDM::hasSensitiveEntities);

		int index = 0;
		for (SemanticResultDM semanticResult : this.semanticResults) {
			// The count is added to its existing value, so each call adds the list size again. The
			// stored index is the list position, counted separately from the count.
			numberOfSemanticResults++;
			if (CollectionUtils.isNotEmpty(semanticResult.getDiamantEntities())) {
				float confidence = semanticResult.getConfidence();
				if (confidence > this.highestConfidence) {
					this.highestConfidence = confidence;
					this.highestConfIndex = index;
				}
			}
			index++;
		}
	}


	/**
	 * creating and getting List of NBestResult instances for logging,
	 * for at most the first 5 semantic results
	 *
	 * @return List<NBestResult>
	 */
	public List<NBestResult> getResultSetsForDRTLogs(boolean sensitiveData, int maxSensitiveFieldsLength) {
		List<NBestResult> nbestResults = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(semanticResults)) {
			// Logs at most the first 5 results. Ranks are 1-based.
			for (int i = 0; i < semanticResults.size() && i < 5; i++) {
				SemanticResultDM semanticResult = semanticResults.get(i);
				nbestResults.add(semanticResult.toNBestResult(sensitiveData, (i + 1), maxSensitiveFieldsLength));
			}
		}
		
		return nbestResults;
	}

	/**
	 * Get the utterance from the most confident SemanticResult.
	 *
	 * @return String representing the utterance
	 */
	public String getUtterance(boolean removeSensitive, int maxSensitiveFieldsLength) {
		// An empty or null result list gives "".
		if (CollectionUtils.isNotEmpty(semanticResults)) {
			return getBestSemanticResult().getUtterance(removeSensitive, maxSensitiveFieldsLength);
		}
		return "";
	}

	/**
	 * Get the SemanticResult at the highest confidence index, or an empty
	 * one if that index is out of range
	 *
	 * @return the most confident SemanticResult
	 */
	SemanticResultDM getBestSemanticResult() {
		// An index past the end gives an empty result instead of throwing. A negative index set
		// through the setter still makes get throw.
		if (highestConfIndex < semanticResults.size()) {
			return semanticResults.get(highestConfIndex);
		} else {
			return new SemanticResultDM();
		}
	}

	/**
	 * One-based number, for example index 0 becomes 1.
	 */
	int getFirstRWINumber() {
		return this.firstRWIIndex + 1;
	}
	
	/**
	 * @return the semanticResults
	 */
	public List<SemanticResultDM> getSemanticResults() {
		return semanticResults;
	}

	/**
	 * @return the highestConf
	 */
	public float getHighestConfidence() {
		return highestConfidence;
	}

	/**
	 * @return the highestConfIndex
	 */
	public int getHighestConfIndex() {
		return highestConfIndex;
	}

	/**
	 * @return the numberOfSemanticResults
	 */
	public int getNumberOfSemanticResults() {
		return numberOfSemanticResults;
	}

	/**
	 * @return the firstRWIIndex
	 */
	public int getFirstRWIIndex() {
		return firstRWIIndex;
	}

	/**
	 * @return the containsSensitiveData
	 */
	public boolean containsSensitiveData() {
		return sensitiveData;
	}

	public boolean hasInterpretation() {
		return interpretation;
	}

	/**
	 * @param semanticResults the semanticResults to set
	 */
	public void setSemanticResults(List<SemanticResultDM> semanticResults) {
		this.semanticResults = semanticResults;
	}

	/**
	 * @param highestConfidence the highestConfidence to set
	 */
	public void setHighestConfidence(float highestConfidence) {
		this.highestConfidence = highestConfidence;
	}

	/**
	 * @param highestConfIndex the highestConfIndex to set
	 */
	public void setHighestConfIndex(int highestConfIndex) {
		this.highestConfIndex = highestConfIndex;
	}

	/**
	 * @param numberOfSemanticResults the numberOfSemanticResults to set
	 */
	public void setNumberOfSemanticResults(int numberOfSemanticResults) {
		this.numberOfSemanticResults = numberOfSemanticResults;
	}

	/**
	 * @param firstRWIIndex the firstRWIIndex to set
	 */
	public void setFirstRWIIndex(int firstRWIIndex) {
		this.firstRWIIndex = firstRWIIndex;
	}

	/**
	 * @param sensitiveData the sensitive data flag to set
	 */
	public SemanticInterpretationDM containsSensitiveData(boolean sensitiveData) {
		this.sensitiveData = sensitiveData;
		return this;
	}

	public SemanticInterpretationDM hasInterpretation(boolean interpretation) {
		this.interpretation = interpretation;
		return this;
	}
}
