package com.jalsator.diamant.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalsator.diamant.dialog.components.grammars.GrammarManager;
import com.jalsator.diamant.dialog.components.grammars.rules.NLUGrammar;

import java.io.Serializable;

import lombok.Getter;

/**
 * The grammars used by the step: the NLU workflow id and the DTMF and speech grammars.
 */
@Getter
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Grammars implements Serializable {

	private static final long serialVersionUID = -1402796415328290161L;

	@JsonProperty("workflow_id")
	private String workFlowId;

	@JsonProperty("dtmf_grammar")
	private String dtmfGrammar;

	@JsonProperty("speech_grammar")
	private String speechGrammar;

	/**
	 * The workflow id is that of the current NLU grammar, "" when there is none (as in
	 * SemanticInterpreter).
	 */
	public static Grammars newInstance(GrammarManager grammarManager) {
		Grammars grammars = new Grammars();
		NLUGrammar nluGrammar = grammarManager.getNluGrammar();
		grammars.workFlowId = nluGrammar != null ? nluGrammar.getInterpretationCase().getWorkFlowID() : "";
		grammars.dtmfGrammar = grammarManager.getDTMFGrammar();
		grammars.speechGrammar = grammarManager.getSpeechGrammar();
		return grammars;
	}
}
