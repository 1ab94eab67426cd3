package com.jalsator.diamant.dialog.components.grammars;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.grammars.rules.DtmfGrammars;
import com.jalsator.diamant.dialog.components.grammars.rules.DtmfLength;
import com.jalsator.diamant.dialog.components.grammars.rules.NLUGrammar;
import com.jalsator.diamant.dialog.components.grammars.rules.NLUGrammars;
import com.jalsator.diamant.parsers.appconfig.grammarmanager.GrammarAttributes;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds the grammars of an action (per locale, from the NLU and DTMF grammars of the application)
 * and prints them. The last grammars found are kept for the step: the speech and DTMF grammar, the
 * NLU grammar that interprets the answer, and whether a built-in DTMF grammar was used. The
 * application keeps one manager; each dialog works on a copy.
 */
public class GrammarManager {

    private final RuleList ruleList;
    private final List<String> targetScopes;
    private final List<String> slotFields;
    private final List<String> actionNames;
    private final NLUGrammars nluGrammars;
    private final Map<Locale, NLUGrammars> localeGrammars;
    private final DtmfGrammars dtmfGrammars;
    private final Application application;
    private final GrammarAttributes attributes;

    private NLUGrammar nluGrammar;
    private String speechGrammar = "";
    private String dtmfGrammar = "";
    private boolean builtinDtmfUsed;

    public GrammarManager(RuleList ruleList, List<String> targetScopes, List<String> slotFields, List<String> actionNames,
                          NLUGrammars nluGrammars, Map<Locale, NLUGrammars> localeGrammars, DtmfGrammars dtmfGrammars,
                          Application application, GrammarAttributes attributes) {
        this.ruleList = ruleList;
        this.targetScopes = targetScopes;
        this.slotFields = slotFields;
        this.actionNames = actionNames;
        this.nluGrammars = nluGrammars;
        this.localeGrammars = localeGrammars;
        this.dtmfGrammars = dtmfGrammars;
        this.application = application;
        this.attributes = attributes;
    }

    /**
     * A manager for one dialog: it shares the parsed grammars and starts with nothing found.
     */
    public GrammarManager getCopy() {
        return new GrammarManager(ruleList, targetScopes, slotFields, actionNames, nluGrammars, localeGrammars, dtmfGrammars,
                application, attributes);
    }

    /**
     * Finds the grammars of the action for the target and locale and keeps them for the step. With
     * print on, appends a VXML grammar element for each; with print off, appends a short line
     * naming the speech and DTMF grammar.
     * NLU grammars come from the locale's grammars (an unknown locale uses the default locale's,
     * then the locale-less ones): those of the action name, else of the target scope for the
     * action's fields, else of the fields, else the default rule. DTMF grammars are looked up the
     * same way, without a default.
     *
     * @param sb where the grammars are printed
     * @param targetName the current dialog target, for target-scoped rules
     * @param action the action whose answer the grammars recognise
     * @param print VXML grammar elements when true, a short log line when false
     * @param locale the locale of the dialog ("en-US"...)
     */
    public void printAndFindGrammar(StringBuilder sb, String targetName, PromptAction action, boolean print, String locale) {
        nluGrammar = null;
        speechGrammar = "";
        dtmfGrammar = "";
        builtinDtmfUsed = false;

        Locale grammarLocale = Locale.isValidLocale(locale) ? Locale.getLocale(locale) : Locale.getLocale(attributes.getGrammarLocale());
        String xmlLang = grammarLocale.getValue();
        List<String> fields = Arrays.asList(StringUtils.split(action.getFieldsToElicit(), ", "));

        NLUGrammars grammars = localeGrammars.get(grammarLocale);
        if (grammars == null) {
            grammars = localeGrammars.get(Locale.getLocale(attributes.getGrammarLocale()));
        }
        if (grammars == null) {
            grammars = nluGrammars;
        }

        for (NLUGrammar rule : grammars.findRules(action.getName(), targetName, fields)) {
            if (grammars.isDTMFmode(rule)) {
                if (dtmfGrammar.isEmpty()) {
                    dtmfGrammar = rule.getGrammarName();
                }
                if (print && !attributes.isNoDTMFModePrint()) {
                    printGrammar(sb, rule.getGrammarName(), "dtmf", xmlLang);
                }
            } else {
                if (nluGrammar == null) {
                    nluGrammar = rule;
                    speechGrammar = rule.getGrammarName();
                }
                if (print) {
                    printGrammar(sb, rule.getGrammarName(), attributes.isPrintModeOn() ? "voice" : null, xmlLang);
                }
            }
            DtmfLength length = grammars.getDTMFlength(rule.getAsrRule());
            if (length != null) {
                useBuiltinDtmf(sb, length, print);
            }
        }

        for (String rule : dtmfGrammars.findRules(action.getName(), targetName, fields)) {
            DtmfLength length = dtmfGrammars.getDTMFlength(rule);
            if (length != null) {
                useBuiltinDtmf(sb, length, print);
                continue;
            }
            String deepAsrRule = dtmfGrammars.getDeepAsrDtmfRule(rule);
            String grammar = deepAsrRule != null ? deepAsrRule : rule;
            if (dtmfGrammar.isEmpty()) {
                dtmfGrammar = grammar;
            }
            if (print) {
                printGrammar(sb, StringUtils.defaultString(attributes.getDefaultFile()) + "#" + grammar, "dtmf", xmlLang);
            }
        }

        if (!print) {
            sb.append("Speech grammar: '").append(speechGrammar).append("', DTMF grammar: '").append(dtmfGrammar).append("'");
        }
    }

    private void useBuiltinDtmf(StringBuilder sb, DtmfLength length, boolean print) {
        builtinDtmfUsed = true;
        if (dtmfGrammar.isEmpty()) {
            dtmfGrammar = length.getBuiltinGrammar();
        }
        if (print) {
            sb.append("\t<grammar mode=\"dtmf\" src=\"").append(length.getBuiltinGrammar()).append("\"/>\n");
        }
    }

    /**
     * One grammar element with the attributes of the application's Grammars element; the source is
     * the grammar URL followed by "file#rule".
     */
    private void printGrammar(StringBuilder sb, String grammarName, String mode, String xmlLang) {
        String src = StringUtils.defaultString(attributes.getGrammarURL()) + grammarName;
        sb.append("\t<grammar");
        if (StringUtils.isNotEmpty(attributes.getUseVersion())) {
            sb.append(" version=\"").append(attributes.getUseVersion()).append("\"");
        }
        if (StringUtils.isNotEmpty(attributes.getUseGrammarType())) {
            sb.append(" type=\"").append(attributes.getUseGrammarType()).append("\"");
        }
        if (mode != null) {
            sb.append(" mode=\"").append(mode).append("\"");
        }
        sb.append(" xml:lang=\"").append(xmlLang).append("\"");
        if (StringUtils.isNotEmpty(attributes.getVoxeoURI())) {
            sb.append(" ").append(attributes.getVoxeoURI());
        }
        if (attributes.doPrintInLine()) {
            // The grammar is written in the page, with a single rule referring to the source.
            sb.append(" root=\"main\">\n\t\t<rule id=\"main\"><ruleref uri=\"").append(src).append("\"/></rule>\n\t</grammar>\n");
        } else {
            sb.append(" src=\"").append(src).append("\"/>\n");
        }
    }

    /**
     * The NLU grammar found last (the first speech grammar of the action), or null.
     */
    public NLUGrammar getNluGrammar() {
        return nluGrammar;
    }

    /**
     * The speech grammar found last, as "file#rule"; empty when none.
     */
    public String getSpeechGrammar() {
        return speechGrammar;
    }

    /**
     * The DTMF grammar found last; empty when none.
     */
    public String getDTMFGrammar() {
        return dtmfGrammar;
    }

    public String getGrammarLocale() {
        return attributes.getGrammarLocale();
    }

    public boolean usedBuiltinDtmfGrammars() {
        return builtinDtmfUsed;
    }
}
