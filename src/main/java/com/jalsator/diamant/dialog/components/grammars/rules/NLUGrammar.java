package com.jalsator.diamant.dialog.components.grammars.rules;

import com.jalsator.diamant.modules.nlu.InterpretationCase;

import org.apache.commons.lang3.StringUtils;

/**
 * One grammar of the application: an ASR rule in a grammar file, with the NLU application and the
 * workflow (InterpretationCase) that interpret what it recognises.
 */
public class NLUGrammar {

    private final String asrRule;
    private final String fileName;
    /**
     * Empty when the NLU configuration is chosen by locale.
     */
    private String nluAppName = "";
    private InterpretationCase interpretationCase = new InterpretationCase("");

    public NLUGrammar(String asrRule, String fileName) {
        this.asrRule = asrRule;
        this.fileName = fileName;
    }

    /**
     * The grammar as "file#rule", or the rule alone when there is no file.
     */
    public String getGrammarName() {
        return StringUtils.isEmpty(fileName) ? asrRule : fileName + "#" + asrRule;
    }

    public String getAsrRule() {
        return asrRule;
    }

    public String getNluAppName() {
        return nluAppName;
    }

    public void setNluAppName(String nluAppName) {
        this.nluAppName = nluAppName;
    }

    public InterpretationCase getInterpretationCase() {
        return interpretationCase;
    }

    public void setInterpretationCase(InterpretationCase interpretationCase) {
        this.interpretationCase = interpretationCase;
    }

    @Override
    public String toString() {
        return getGrammarName();
    }
}
