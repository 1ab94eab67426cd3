/*
 * Checks how printAndFindGrammar chooses the speech grammar of an action for a dialog locale, with
 * its fallbacks, and when it uses a builtin DTMF grammar for a field of a target. manager builds a
 * GrammarManager with empty rule lists, the given locale and DTMF grammars and en-US as grammar
 * locale, and returns a copy of it. Each call appends grammar elements to the builder it is given
 * and sets what getSpeechGrammar, getNluGrammar, getDTMFGrammar and usedBuiltinDtmfGrammars
 * report, so every assert reads the result of the call just before it.
 */
package com.jalsator.diamant.dialog.components.grammars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.ActionAttributes;
import com.jalsator.diamant.dialog.components.actions.ActionType;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.grammars.rules.DtmfGrammars;
import com.jalsator.diamant.dialog.components.grammars.rules.NLUGrammar;
import com.jalsator.diamant.dialog.components.grammars.rules.NLUGrammars;
import com.jalsator.diamant.parsers.appconfig.grammarmanager.GrammarAttributes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GrammarManagerTest {

    private static PromptAction action(String name, String fields) {
        // Only the action name and its fields matter to the grammar choice; the other constructor
        // arguments are null.
        return new PromptAction(name, ActionType.ASK, new ActionAttributes.ActionAttributesBuilder().fields(fields).build(),
                null, null, null, null, null, null);
    }

    private static GrammarManager manager(Map<Locale, NLUGrammars> localeGrammars, DtmfGrammars dtmfGrammars) {
        // en-US is the default locale whose grammars are used when the dialog locale has none.
        GrammarAttributes attributes = new GrammarAttributes.GrammarAttributesBuilder().grammarLocale("en-US").build();
        return new GrammarManager(new RuleList(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new NLUGrammars(),
                localeGrammars, dtmfGrammars, null, attributes).getCopy();
    }

    @Test
    void choosesTheGrammarOfTheActionForTheDialogLocale() {
        Map<Locale, NLUGrammars> localeGrammars = new EnumMap<>(Locale.class);
        NLUGrammars english = new NLUGrammars();
        // Action rules are keyed by action name, slot rules by field name, and the default rule
        // serves everything else.
        english.addActionRules("askCity", new NLUGrammar("city", "en.grxml"));
        english.addSlotRule("date", new NLUGrammar("date", "en.grxml"));
        english.setDefaultRule(new NLUGrammar("main", "en.grxml"));
        localeGrammars.put(Locale.EN_US, english);
        NLUGrammars greek = new NLUGrammars();
        greek.addActionRules("askCity", new NLUGrammar("poli", "el.grxml"));
        localeGrammars.put(Locale.EL_GR, greek);
        GrammarManager grammarManager = manager(localeGrammars, new DtmfGrammars());

        StringBuilder vxml = new StringBuilder();
        // For el-GR the Greek action rule wins; its source is the file and the rule joined by '#',
        // giving "el.grxml#poli".
        grammarManager.printAndFindGrammar(vxml, "target", action("askCity", "city"), true, "el-GR");
        assertEquals("el.grxml#poli", grammarManager.getSpeechGrammar());
        assertEquals("\t<grammar xml:lang=\"el-GR\" src=\"el.grxml#poli\"/>\n", vxml.toString());

        // a locale without grammars uses the default locale's; an action without rules its fields', then the default
        grammarManager.printAndFindGrammar(new StringBuilder(), "target", action("askCity", "city"), false, "fr-FR");
        // fr-FR has no grammars, so the English action rule of askCity applies: "en.grxml#city".
        assertEquals("en.grxml#city", grammarManager.getSpeechGrammar());
        grammarManager.printAndFindGrammar(new StringBuilder(), "target", action("askDate", "date"), false, "en-US");
        // askDate has no action rule, so the slot rule of its field date is chosen.
        assertEquals("date", grammarManager.getNluGrammar().getAsrRule());
        grammarManager.printAndFindGrammar(new StringBuilder(), "target", action("askName", "name"), false, "en-US");
        // askName has neither an action rule nor a slot rule, so the default rule "main" is used.
        assertEquals("en.grxml#main", grammarManager.getSpeechGrammar());
    }

    @Test
    void builtinDtmfRuleOfTheFieldIsPrintedAndReported() {
        DtmfGrammars dtmfGrammars = new DtmfGrammars();
        // The rule pin4 holds only for the field pin in the target payment.
        dtmfGrammars.addTargetRule("payment", "pin", "pin4");
        // The length of 4 set here appears as length=4 in the builtin grammar URI.
        dtmfGrammars.setDTMFlength("dmt#pin4", "pin", 4, -1, -1);
        GrammarManager grammarManager = manager(new EnumMap<>(Locale.class), dtmfGrammars);

        StringBuilder vxml = new StringBuilder();
        grammarManager.printAndFindGrammar(vxml, "payment", action("askPin", "pin"), true, "en-US");
        assertTrue(grammarManager.usedBuiltinDtmfGrammars());
        assertEquals("builtin:dtmf/digits?length=4", grammarManager.getDTMFGrammar());
        assertEquals("\t<grammar mode=\"dtmf\" src=\"builtin:dtmf/digits?length=4\"/>\n", vxml.toString());

        // in another target the rule does not apply
        grammarManager.printAndFindGrammar(new StringBuilder(), "other", action("askPin", "pin"), false, "en-US");
        assertFalse(grammarManager.usedBuiltinDtmfGrammars());
        // With no DTMF grammar found, the getter returns an empty string, not null.
        assertEquals("", grammarManager.getDTMFGrammar());
    }
}
