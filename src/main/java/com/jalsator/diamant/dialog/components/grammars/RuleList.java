package com.jalsator.diamant.dialog.components.grammars;

import com.jalsator.diamant.dialog.components.grammars.rules.NLUGrammar;
import com.jalsator.diamant.utils.GenericList;

/**
 * List of grammar rules of an application, handed to its GrammarManager.
 */
public class RuleList extends GenericList<NLUGrammar> {

    public RuleList() {
        super();
    }
}
