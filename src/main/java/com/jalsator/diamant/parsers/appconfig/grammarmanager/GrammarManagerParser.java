/*
 * Reads a grammar configuration DOM element and builds a GrammarManager from it. parseElement
 * reads the element's attributes into local settings, then parseGrammars walks the NLUGrammars and
 * DTMFGrammars children. Their Grammar and DTMFGrammar children go to parseGrammar or
 * parseDtmfGrammar, which fill the shared nluGrammars, localeGrammars and dtmfGrammars fields;
 * DTMF modes branch into parseBuiltInDtmfRule or parseDeepAsrDtmfRule. Finally the settings go
 * into a GrammarAttributes and, with the filled collections, into a new GrammarManager that
 * getGrammarManager returns. The collections are instance fields, so repeated parseElement calls
 * on one parser add rules to the same objects.
 */
package com.jalsator.diamant.parsers.appconfig.grammarmanager;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.Platform;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.grammars.GrammarManager;
import com.jalsator.diamant.dialog.components.grammars.RuleList;
import com.jalsator.diamant.dialog.components.grammars.rules.DtmfGrammars;
import com.jalsator.diamant.dialog.components.grammars.rules.NLUGrammar;
import com.jalsator.diamant.dialog.components.grammars.rules.NLUGrammars;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.modules.nlu.InterpretationCase;
import com.jalsator.diamant.parsers.GenericParser;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GrammarManagerParser extends GenericParser {

    private GrammarManager grammarManager;
    private RuleList ruleList;
    /**
     * Set from the defaultFile attribute in parseElement and used by parseGrammar as the filename
     * of any rule that has no filename attribute. It keeps its previous value when a later element
     * lacks the attribute.
     */
    private String defaultFile = "";

    private NLUGrammars nluGrammars = new NLUGrammars();
    /**
     * Per-locale NLU grammar sets keyed by the Locale enum. parseGrammar creates a set the first
     * time a locale is seen and stores the set back after each rule.
     */
    private Map<Locale, NLUGrammars> localeGrammars = new EnumMap<>(Locale.class);
    private DtmfGrammars dtmfGrammars = new DtmfGrammars();
    private List<String> targetScopes = new ArrayList<>();
    private List<String> slotFields = new ArrayList<>();
    private List<String> actionNames = new ArrayList<>();

    public GrammarManagerParser(Application application) {
        super(application);
    }

    @Override
    public void parseElement(Node node) throws ApplicationException {
        String url = "";
        String voxeoUseUri = "";
        String defaultLocale;
        String useGrammarType = "";
        String useVersion = "";
        boolean printMode = false;

        boolean printInlineValue = false;
        boolean noDTMFModePrintValue = false;

        DialogManager.getInstance().log("AppConfigParser:> Parsing Grammar Rules...");

        // The rule list is created only once, so a second parseElement call reuses the same
        // RuleList instance.
        if (ruleList == null) {
            ruleList = new RuleList();
        }

        // defaultFile must be set before parseGrammars runs below, because the rules parsed there
        // read it as their fallback filename.
        if (node.getAttributes().getNamedItem("defaultFile") != null) {
            defaultFile = node.getAttributes().getNamedItem("defaultFile").getNodeValue();
        }

        if (node.getAttributes().getNamedItem("url") != null) {
            url = node.getAttributes().getNamedItem("url").getNodeValue();
        }

        // Host alias substitution runs whether or not the url attribute was present, so an absent
        // attribute passes the empty string through it.
        url = DialogManager.getInstance().checkForHostAliases(url);

        // Only a case-insensitive true or false produces the voxeo:useuri attribute text; any
        // other value leaves voxeoUseUri empty.
        if (node.getAttributes().getNamedItem("voxeoUseuri") != null) {
            if ("true".equalsIgnoreCase(node.getAttributes().getNamedItem("voxeoUseuri").getNodeValue())) {
                voxeoUseUri = "voxeo:useuri=\"true\"";
            } else {
                if ("false".equalsIgnoreCase(node.getAttributes().getNamedItem("voxeoUseuri").getNodeValue())) {
                    voxeoUseUri = "voxeo:useuri=\"false\"";
                }
            }
        }

        // An explicit defaultLocale is checked with Locale.isValidLocale, and an unknown value
        // aborts parsing. The fallback taken from the dm.locale application property is not
        // checked here, and GrammarAttributes replaces it with el-GR if it is null or empty.
        if (node.getAttributes().getNamedItem("defaultLocale") != null) {
            defaultLocale = node.getAttributes().getNamedItem("defaultLocale").getNodeValue();
            if (!Locale.isValidLocale(defaultLocale)) {
                throw new ApplicationException("GrammarManager:> Unknown Locale value '" + defaultLocale + "'.");
            }
        } else {
            defaultLocale = application.getApplicationProperty("dm.locale");
            DialogManager.getInstance().logInfo("GrammarManager:> defaultLocale attribute is missing. Proceeding with the default locale: " + Locale.EN_US.name());
        }

        // The three boolean attributes are true only for a case-insensitive true; any other value,
        // such as yes or 1, gives false.
        if (node.getAttributes().getNamedItem("printInline") != null) {
            printInlineValue = ("true".equalsIgnoreCase(node.getAttributes().getNamedItem("printInline").getNodeValue()));
        }

        if (node.getAttributes().getNamedItem("noDTMFModePrint") != null) {
            noDTMFModePrintValue = ("true".equalsIgnoreCase(node.getAttributes().getNamedItem("noDTMFModePrint").getNodeValue()));
        }

        // useGrammarType and useVersionAttribute are trimmed, so surrounding spaces do not reach
        // GrammarAttributes.
        if (node.getAttributes().getNamedItem("useGrammarType") != null) {
            useGrammarType = node.getAttributes().getNamedItem("useGrammarType").getNodeValue().trim();
        }

        if (node.getAttributes().getNamedItem("useVersionAttribute") != null) {
            useVersion = node.getAttributes().getNamedItem("useVersionAttribute").getNodeValue().trim();
        }

        if (node.getAttributes().getNamedItem("printMode") != null) {
            printMode = ("true".equalsIgnoreCase(node.getAttributes().getNamedItem("printMode").getNodeValue()));
        }

        // This override comes after all attribute reads, so on the Cisco platform version 1.0 and
        // print mode on win over whatever the element says.
        if (application.getPlatform() == Platform.CISCO) {
            useVersion = "1.0";
            printMode = true;
        }

        // Rules are parsed with the resolved default locale, which each NLUGrammars group may
        // replace with its own locale attribute.
        parseGrammars(node, defaultLocale);

        GrammarAttributes builder =
                new GrammarAttributes.GrammarAttributesBuilder()
                        .useVersion(useVersion)
                        .setGrammarURL(url)
                        .voxeoUseUri(voxeoUseUri)
                        .setDefaultFile(defaultFile)
                        .grammarLocale(defaultLocale)
                        .useGrammarType(useGrammarType)
                        .printInLine(printInlineValue)
                        .noDTMFModePrint(noDTMFModePrintValue)
                        .printMode(printMode)
                        .build();

        // Each call replaces the previous manager. The collections passed in are the parser's
        // shared fields, which earlier calls may also have filled.
        grammarManager =
                new GrammarManager(ruleList, targetScopes, slotFields, actionNames, nluGrammars, localeGrammars, dtmfGrammars, application, builder);
    }

    private void parseGrammars(Node node, String defaultLocale) throws ApplicationException {
        if (node == null) {
            return;
        }

        NodeList childList = node.getChildNodes();

        // The check counts every child node, including whitespace text, so it fires only on an
        // element with no children at all, such as an empty self-closed tag.
        if (childList.getLength() == 0) {
            throw new ApplicationException("No Grammars tag found under the Grammar tag.");
        }

        // Only element children are considered. NLUGrammars goes to parseNluGrammars with the
        // default locale, DTMFGrammars goes to parseDtmfGrammars, and any other element name is
        // ignored, so several groups of each kind may appear in any order.
        for (int i = 0; i < childList.getLength(); i++) {
            if (!isElementNode(childList.item(i))) {
                continue;
            }

            if ("NLUGrammars".equals(childList.item(i).getNodeName())) {
                parseNluGrammars(childList.item(i), defaultLocale);
            } else if ("DTMFGrammars".equals(childList.item(i).getNodeName())) {
                parseDtmfGrammars(childList.item(i));
            }
        }
    }

    private void parseNluGrammars(Node node, String defaultLocale) throws ApplicationException {
        if (node == null) {
            return;
        }

        NodeList childList = node.getChildNodes();

        if (childList.getLength() == 0) {
            throw new ApplicationException("No Grammar tag found under the NLUGrammar tag.");
        }

        // A group's locale attribute overrides the element-wide default for all Grammar children
        // in that group. defaultAsrRule and defaultWorkFlowID likewise supply fallbacks that each
        // Grammar may override, and both default to the empty string.
        String locale =
                (node.getAttributes().getNamedItem("locale") != null ? node.getAttributes().getNamedItem("locale").getNodeValue() : defaultLocale);

        String defaultAsrRule =
                (node.getAttributes().getNamedItem("defaultAsrRule") != null ? node.getAttributes().getNamedItem("defaultAsrRule").getNodeValue() : "");

        String defaultWorkFlowID =
                (node.getAttributes().getNamedItem("defaultWorkFlowID") != null ? node.getAttributes().getNamedItem("defaultWorkFlowID").getNodeValue() : "");

        for (int i = 0; i < childList.getLength(); i++) {
            // Children are filtered by name alone; text and comment nodes have names such as
            // #text, so they are skipped here without an element-type check.
            if (!"Grammar".equals(childList.item(i).getNodeName())) {
                continue;
            }

            parseGrammar(childList.item(i), locale, defaultAsrRule, defaultWorkFlowID);
        }
    }

    private void parseDtmfGrammars(Node node) throws ApplicationException {
        if (node == null) {
            return;
        }

        NodeList childList = node.getChildNodes();

        if (childList.getLength() == 0) {
            throw new ApplicationException("No Grammar tag found under the NLUGrammar tag.");
        }

        for (int i = 0; i < childList.getLength(); i++) {
            if (!isElementNode(childList.item(i))) {
                continue;
            }

            if ("DTMFGrammar".equals(childList.item(i).getNodeName())) {
                parseDtmfGrammar(childList.item(i));
            }
        }
    }

    private void parseGrammar(Node node, String localeName, String defaultAsrRule, String defaultWorkFlowID) throws ApplicationException {
        if (node == null) {
            return;
        }

        // An unrecognised locale name makes the rule silently ignored, unlike the explicit
        // defaultLocale check in parseElement, which throws.
        Locale locale = Locale.getLocale(localeName);
        if (locale == null) {
            return;
        }

        // The target set is nluGrammars for a node named SLMRule and otherwise the locale's
        // existing set. When no set exists yet, a new NLUGrammars is created. The put at the end
        // of the method stores whichever set was chosen under the locale, so later rules for that
        // locale add to it.
        NLUGrammars grammars;
        if ("SLMRule".equals(node.getNodeName())) {
            grammars = nluGrammars;
        } else {
            grammars = localeGrammars.get(locale);
        }
        if (grammars == null) {
            grammars = new NLUGrammars();
        }

        // asrRule and fileName take the attribute first, then the fallback. For example, a Grammar
        // without asrRule inside a group with defaultAsrRule="main" uses main, and a Grammar
        // without filename uses the parser's defaultFile.
        String asrRule = defaultAsrRule;
        if (node.getAttributes().getNamedItem("asrRule") != null) {
            asrRule = node.getAttributes().getNamedItem("asrRule").getNodeValue();
        }

        String fileName = defaultFile;
        if (node.getAttributes().getNamedItem("filename") != null) {
            fileName = node.getAttributes().getNamedItem("filename").getNodeValue();
        }

        NLUGrammar slmRule = new NLUGrammar(asrRule, fileName);

        /* Connect scope for a rule */
        if (node.getAttributes().getNamedItem("field") != null) {
            // A field with targetScope="a, b" registers the same rule twice, as addTargetRule("a",
            // field, rule) and addTargetRule("b", field, rule), since tokens are split on commas
            // and trimmed. Without targetScope the rule is bound to the field as a slot rule.
            // Without field, no scope or slot binding is made.
            String field = node.getAttributes().getNamedItem("field").getNodeValue();

            if (node.getAttributes().getNamedItem("targetScope") != null) {
                String targetScope = node.getAttributes().getNamedItem("targetScope").getNodeValue();
                StringTokenizer st = new StringTokenizer(targetScope, ",");
                while (st.hasMoreTokens()) {
                    String scope = st.nextToken().trim();
                    grammars.addTargetRule(scope, field, slmRule);
                }
            }
            /* No targetScope field is specified, so create a rule for slot */
            else {
                grammars.addSlotRule(field, slmRule);
            }
        }

        /* Connect rule to action */
        if (node.getAttributes().getNamedItem("action") != null) {
            String action = node.getAttributes().getNamedItem("action").getNodeValue();
            // Each comma-separated, trimmed action name is linked to the same rule object. This is
            // independent of the field handling above, so a rule can have both.
            StringTokenizer st = new StringTokenizer(action, ",");
            while (st.hasMoreTokens()) {
                String action_name = st.nextToken().trim();
                grammars.addActionRules(action_name, slmRule);
            }
        }

        // nluAppName defaults to the empty string. workFlowID falls back to the group's
        // defaultWorkFlowID and is wrapped in a new InterpretationCase for each rule.
        String nluAppName = "";
        if (node.getAttributes().getNamedItem("nluAppName") != null) {
            nluAppName = node.getAttributes().getNamedItem("nluAppName").getNodeValue();
        }

        slmRule.setNluAppName(nluAppName);

        String workFlowID = defaultWorkFlowID;
        if (node.getAttributes().getNamedItem("workFlowID") != null) {
            workFlowID = node.getAttributes().getNamedItem("workFlowID").getNodeValue();
        }
        slmRule.setInterpretationCase(new InterpretationCase(workFlowID));

        // Only a case-insensitive true marks the rule as the set's default.
        if (node.getAttributes().getNamedItem("default") != null) {
            if ("true".equalsIgnoreCase(node.getAttributes().getNamedItem("default").getNodeValue())) {
                grammars.setDefaultRule(slmRule);
            }
        }

        /* Check for DTMF mode */
        if (node.getAttributes().getNamedItem("mode") != null) {
            // Mode names are compared case-sensitively: DTMF marks the rule through setDTMFmode,
            // BuiltIn_DTMF also requires a length, and other values are ignored.
            String mode = node.getAttributes().getNamedItem("mode").getNodeValue();

            if ("DTMF".equals(mode)) {
                grammars.setDTMFmode(slmRule);
            }
            if ("BuiltIn_DTMF".equals(mode)) {

                /* NOTE 'length' attr. must follow 'mode="BuiltIn_DTMF"' in XML-file */
                if (node.getAttributes().getNamedItem("length") == null) {
                    DialogManager.getInstance().logError("length attribute must follow 'mode=\"BuiltIn_DTMF\"' in StaticRule tag!!!");
                    throw new ApplicationException("'length' attribute must follow 'mode=\"BuiltIn_DTMF\"' in StaticRule tag!");
                }
                String length = node.getAttributes().getNamedItem("length").getNodeValue();

                // -1 marks an unused bound. Length "4" gives exact=4 with low and high -1, while
                // "3-5" gives low=3, high=5 and exact -1. Text on either side of the dash that is
                // not an integer, as in "-5" or "3-", throws and is reported as a parse failure.
                int exact = -1;
                int low = -1;
                int high = -1;

                try {
                    int minus = length.indexOf('-');
                    if (minus > -1) {
                        low = Integer.parseInt(length.substring(0, minus));
                        high = Integer.parseInt(length.substring(minus + 1));
                    } else {
                        exact = Integer.parseInt(length);
                    }
                } catch (Exception ex) {
                    DialogManager.getInstance().logError("Failed to parse length of rule '" + slmRule + "': " + length);
                    throw new ApplicationException("Failed to parse length of rule '" + slmRule + "': " + length);
                }

                String dtmfField;
                // dtmfField falls back to the field attribute, so a BuiltIn_DTMF rule needs one of
                // the two.
                if (node.getAttributes().getNamedItem("dtmfField") != null) {
                    dtmfField = node.getAttributes().getNamedItem("dtmfField").getNodeValue();
                } else {
                    dtmfField = node.getAttributes().getNamedItem("field").getNodeValue();
                }
                // Here the length is registered under the plain asrRule name, whereas
                // parseBuiltInDtmfRule uses a dmt# prefix.
                grammars.setDTMFlength(asrRule, dtmfField, exact, low, high);
            }
        }

        // The put happens last, so when an exception is thrown above, a set created for a new
        // locale is never stored.
        localeGrammars.put(Locale.getLocale(localeName), grammars);
    }

    private void parseDtmfGrammar(Node node) throws ApplicationException {
        if (node == null) {
            return;
        }

        // The rule attribute must be present; its value names the rule in every binding below.
        String ruleName = node.getAttributes().getNamedItem("rule").getNodeValue();

        /* Connect scope for a rule */
        if (node.getAttributes().getNamedItem("field") != null) {
            // Same scope and slot logic as parseGrammar, except that the rule name string, not a
            // rule object, is registered, and it goes into dtmfGrammars.
            String field = node.getAttributes().getNamedItem("field").getNodeValue();

            if (node.getAttributes().getNamedItem("targetScope") != null) {
                String targetScope = node.getAttributes().getNamedItem("targetScope").getNodeValue();
                StringTokenizer st = new StringTokenizer(targetScope, ",");
                while (st.hasMoreTokens()) {
                    String scope = st.nextToken().trim();
                    dtmfGrammars.addTargetRule(scope, field, ruleName);
                }
            }
            /* No targetScope field is specified, so create a rule for slot */
            else {
                dtmfGrammars.addSlotRule(field, ruleName);
            }
        }

        /* Connect rule to action */
        if (node.getAttributes().getNamedItem("action") != null) {
            String action = node.getAttributes().getNamedItem("action").getNodeValue();
            StringTokenizer st = new StringTokenizer(action, ",");
            while (st.hasMoreTokens()) {
                String actionName = st.nextToken().trim();
                dtmfGrammars.addActionRules(actionName, ruleName);
            }
        }

        /* Check for DTMF mode */
        if (node.getAttributes().getNamedItem("mode") != null) {
            // BuiltIn_DTMF goes to parseBuiltInDtmfRule, and omASR_DTMF and deepASR_DTMF share
            // parseDeepAsrDtmfRule. Any other mode, or no mode, adds no DTMF length settings.
            String mode = node.getAttributes().getNamedItem("mode").getNodeValue();

            if ("BuiltIn_DTMF".equals(mode)) {
                parseBuiltInDtmfRule(node, ruleName);
            } else if ("omASR_DTMF".equals(mode) || "deepASR_DTMF".equals(mode)) {
                parseDeepAsrDtmfRule(node, ruleName);
            }
        }
    }

    /**
     * Validates the length and timeout attributes and registers a composed omDTMF_ rule string for
     * the given rule. It registers the rule only when a length attribute is present or the rule
     * name starts with omDTMF_; such a rule without length is registered under its own name.
     */
    private void parseDeepAsrDtmfRule(Node node, String ruleName) throws ApplicationException {
        if (node == null) {
            return;
        }

        // A dtmfField or field attribute must be present, since the field fallback is read before
        // the length check.
        String dtmfField;
        if (node.getAttributes().getNamedItem("dtmfField") != null) {
            dtmfField = node.getAttributes().getNamedItem("dtmfField").getNodeValue();
        } else {
            dtmfField = node.getAttributes().getNamedItem("field").getNodeValue();
        }

        String lengths = "";
        Node lengthAttribute = node.getAttributes().getNamedItem("length");
        if (lengthAttribute != null || ruleName.startsWith("omDTMF_")) {
            lengths = lengthAttribute != null ? lengthAttribute.getNodeValue() : "";

            // Commas become dots so the list can be split on dots and embedded in the composed
            // rule string. For example, 4,8:1100,10-12:800 becomes 4.8:1100.10-12:800.
            lengths = lengths.replace(",", ".");

            // A length of * skips validation and is embedded as is, giving omDTMF_L:*_TT:... in
            // the composed rule.
            if (lengthAttribute != null && !"*".equals(lengths)) {
                ArrayList<Integer> lengthList = new ArrayList<>();
                try {
                    StringTokenizer st2 = new StringTokenizer(lengths, ".");
                    while (st2.hasMoreTokens()) {
                        String tok = st2.nextToken();

                        // dummy removal of opt. report
                        int colon = tok.indexOf(':');
                        if (colon > -1) {
                            Long.parseLong(tok.substring(colon + 1));
                            tok = tok.substring(0, colon);
                        }
                        // end of dummy report removal

                        int minus = tok.indexOf('-');
                        // Continuing the example, tokens 4, 8 and 10-12 give lengthList [4, 8, 10,
                        // 11, 12], while a reversed range such as 12-10 adds nothing. The list is
                        // used only for validation; the composed rule keeps the dotted text with
                        // its suffixes.
                        if (minus == -1) {
                            lengthList.add(Integer.parseInt(tok));
                        } else {
                            int low = Integer.parseInt(tok.substring(0, minus));
                            int high = Integer.parseInt(tok.substring(minus + 1));
                            for (int i = low; i <= high; i++) {
                                lengthList.add(i);
                            }
                        }
                    }
                } catch (Exception ex) {
                    DialogManager.getInstance().logError("Failed to parse length attribute of rule '" + ruleName + "': " + lengths
                            + " (It should be comma separated numbers or ranges like: 4,8:1100,10-12:800. Or * for any length.)");
                    throw new ApplicationException("Failed to parse length of rule '" + ruleName + "': " + lengths
                            + " (It should be comma separated numbers or ranges like: 4,8:1100,10-12:800. Or * for any length.)");
                }
                // An attribute that yields no lengths, such as an empty string or only reversed
                // ranges, is rejected here.
                if (lengthList.isEmpty()) {
                    DialogManager.getInstance().logError("Error: length attribute of rule '" + ruleName
                            + "' is empty. (It should be comma separated numbers or ranges like: 4,8:1100,10-12:800. Or * for any length.)");
                    throw new ApplicationException("Error: length attribute of rule '" + ruleName
                            + "' is empty. (It should be comma separated numbers or ranges like: 4,8:1100,10-12:800. Or * for any length.)");
                }
            }

            // Timeouts default to 1000, 3000 and 700 and are kept as text. The three parses below
            // only confirm that each is an integer, so the composed rule holds valid numbers.
            String termTimeout = "1000";
            if (node.getAttributes().getNamedItem("termTimeout") != null) {
                termTimeout = node.getAttributes().getNamedItem("termTimeout").getNodeValue();
            }

            String interDigitTimeout = "3000";
            if (node.getAttributes().getNamedItem("interDigitTimeout") != null) {
                interDigitTimeout = node.getAttributes().getNamedItem("interDigitTimeout").getNodeValue();
            }

            String nextLengthTimeout = "700";
            if (node.getAttributes().getNamedItem("nextLengthTimeout") != null) {
                nextLengthTimeout = node.getAttributes().getNamedItem("nextLengthTimeout").getNodeValue();
            }

            try {
                Long.parseLong(termTimeout);
            } catch (Exception ex) {
                DialogManager.getInstance().logError("Failed to parse termTimeout attribute of rule '" + ruleName + "': " + termTimeout
                        + " (It should be an integer number of milliseconds)");
                throw new ApplicationException("Failed to parse termTimeout attribute of rule '" + ruleName + "': " + termTimeout
                        + " (It should be an integer number of milliseconds)");
            }

            try {
                Long.parseLong(interDigitTimeout);
            } catch (Exception ex) {
                DialogManager.getInstance().logError("Failed to parse interDigitTimeout attribute of rule '" + ruleName + "': " + interDigitTimeout
                        + " (It should be an integer number of milliseconds)");
                throw new ApplicationException("Failed to parse interDigitTimeout attribute of rule '" + ruleName + "': " + interDigitTimeout
                        + " (It should be an integer number of milliseconds)");
            }

            try {
                Long.parseLong(nextLengthTimeout);
            } catch (Exception ex) {
                DialogManager.getInstance().logError("Failed to parse nextLengthTimeout attribute of rule '" + ruleName + "': " + nextLengthTimeout
                        + " (It should be an integer number of milliseconds)");
                throw new ApplicationException("Failed to parse nextLengthTimeout attribute of rule '" + ruleName + "': " + nextLengthTimeout
                        + " (It should be an integer number of milliseconds)");
            }

            String termChars = "";
            if (node.getAttributes().getNamedItem("termChars") != null) {
                termChars = node.getAttributes().getNamedItem("termChars").getNodeValue();
            }

            /* assemble new syntax for deep ASR to use with GRAM rule_corresponding to the mode=deepASR_DTMF */
            String dtmfRule = "omDTMF_L:" + lengths + "_TT:" + termTimeout + "_IDT:" + interDigitTimeout + "_NLT:" + nextLengthTimeout;
            // With length 4,6, termChars #,* and default timeouts, the composed rule is
            // omDTMF_L:4.6_TT:1000_IDT:3000_NLT:700_TCL:#.*. Without termChars, the _TCL part is
            // left off.
            if (!termChars.isEmpty()) {
                dtmfRule += "_TCL:" + termChars.replace(",", ".");
            }
            // A rule named with the omDTMF_ prefix and no length attribute is used verbatim
            // instead of the composed string, which would otherwise carry an empty L: part.
            if (lengthAttribute == null && ruleName.startsWith("omDTMF_")) {
                dtmfRule = ruleName;
            }
            dtmfGrammars.setDeepAsrDtmfRule(ruleName, dtmfField, dtmfRule);
        }
    }

    private void parseBuiltInDtmfRule(Node node, String ruleName) throws ApplicationException {
        if (node == null) {
            return;
        }

        /* NOTE 'length' attr. must follow 'mode="BuiltIn_DTMF"' in XML-file */
        if (node.getAttributes().getNamedItem("length") == null) {
            DialogManager.getInstance().logError("length attribute must follow 'mode=\"BuiltIn_DTMF\"' in StaticDTMFRule tag!!!");
            throw new ApplicationException("'length' attribute must follow 'mode=\"BuiltIn_DTMF\"' in StaticDTMFRule tag!");
        }
        String length = node.getAttributes().getNamedItem("length").getNodeValue();

        // Same length parsing as the BuiltIn_DTMF branch of parseGrammar: 7 gives exact=7, and 2-4
        // gives low=2 and high=4, with -1 for unused values.
        int exact = -1;
        int low = -1;
        int high = -1;

        try {
            int minus = length.indexOf('-');
            if (minus > -1) {
                low = Integer.parseInt(length.substring(0, minus));
                high = Integer.parseInt(length.substring(minus + 1));
            } else {
                exact = Integer.parseInt(length);
            }
        } catch (Exception ex) {
            DialogManager.getInstance().logError("Failed to parse length of rule '" + ruleName + "': " + length);
            throw new ApplicationException("Failed to parse length of rule '" + ruleName + "': " + length);
        }

        String dtmfField;
        if (node.getAttributes().getNamedItem("dtmfField") != null) {
            dtmfField = node.getAttributes().getNamedItem("dtmfField").getNodeValue();
        } else {
            dtmfField = node.getAttributes().getNamedItem("field").getNodeValue();
        }

        // Built-in DTMF lengths from DTMFGrammar elements are registered under dmt# plus the rule
        // name, for example dmt#pin for rule pin.
        String dmtRuleName = "dmt#" + ruleName;
        dtmfGrammars.setDTMFlength(dmtRuleName, dtmfField, exact, low, high);
    }

    /**
     * Returns null until parseElement has completed once; each later call replaces the manager.
     */
    public GrammarManager getGrammarManager() {
        return grammarManager;
    }

}
