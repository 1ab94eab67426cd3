/*
 * Immutable holder for the grammar-level settings read from the grammar configuration element:
 * version, locale, grammar type, URL, voxeo URI text, default file and three print flags.
 * Instances are made only through the nested builder. Each builder setter stores one value and
 * returns the builder for chaining. build() copies the builder's current values into a new object,
 * so later setter calls do not change objects already built.
 */
package com.jalsator.diamant.parsers.appconfig.grammarmanager;

import org.apache.commons.lang3.StringUtils;

public class GrammarAttributes {

    private final String useVersion;
    private final String grammarLocale;
    private final String useGrammarType;
    private final String grammarURL;
    private final String voxeoURI;
    private final String defaultFile;
    /**
     * The three flags are false when the builder's matching setter is never called, because they
     * copy unset boolean builder fields.
     */
    private final boolean printInLine;
    private final boolean noDTMFModePrint;
    private final boolean printMode;

    private GrammarAttributes(GrammarAttributesBuilder builder) {
        this.useVersion = builder.useVersion;
        // A null or empty locale from the builder falls back to el-GR. For example, the parser
        // passes the dm.locale application property when the element has no defaultLocale
        // attribute; if that property is empty, the stored locale becomes el-GR.
        this.grammarLocale = StringUtils.isNotEmpty(builder.grammarLocale) ? builder.grammarLocale : "el-GR";
        this.useGrammarType = builder.useGrammarType;
        this.grammarURL = builder.grammarURL;
        // Holds the full attribute text prepared by GrammarManagerParser, such as
        // voxeo:useuri="true". It is an empty string when the setting was absent or was neither
        // true nor false.
        this.voxeoURI = builder.voxeoUseUri;
        this.defaultFile = builder.defaultFile;
        this.printMode = builder.printMode;
        this.printInLine = builder.printInLine;
        this.noDTMFModePrint = builder.noDTMFModePrint;
    }

    public static class GrammarAttributesBuilder {

        private String useVersion;
        private String grammarLocale;
        private String useGrammarType;
        private String grammarURL;
        private String voxeoUseUri;
        private String defaultFile;
        private boolean printInLine;
        private boolean noDTMFModePrint;
        private boolean printMode;

        public GrammarAttributes build() {
            return new GrammarAttributes(this);
        }

        /**
         * This setter and setDefaultFile have package access, so only code in this package can set
         * the URL and the default file; the other setters are public.
         */
        GrammarAttributesBuilder setGrammarURL(String grammarURL) {
            this.grammarURL = grammarURL;
            return this;
        }

        GrammarAttributesBuilder setDefaultFile(String defaultFile) {
            this.defaultFile = defaultFile;
            return this;
        }

        public GrammarAttributesBuilder voxeoUseUri(String voxeoUseUri) {
            this.voxeoUseUri = voxeoUseUri;
            return this;
        }

        public GrammarAttributesBuilder useVersion(String useVersion) {
            this.useVersion = useVersion;
            return this;
        }

        public GrammarAttributesBuilder grammarLocale(String grammarLocale) {
            this.grammarLocale = grammarLocale;
            return this;
        }

        public GrammarAttributesBuilder useGrammarType(String useGrammarType) {
            this.useGrammarType = useGrammarType;
            return this;
        }

        public GrammarAttributesBuilder printInLine(boolean printInLine) {
            this.printInLine = printInLine;
            return this;
        }

        public GrammarAttributesBuilder noDTMFModePrint(boolean noDTMFModePrint) {
            this.noDTMFModePrint = noDTMFModePrint;
            return this;
        }

        public GrammarAttributesBuilder printMode(boolean printMode) {
            this.printMode = printMode;
            return this;
        }

    }

    public String getUseVersion() {
        return useVersion;
    }

    public String getGrammarLocale() {
        return grammarLocale;
    }

    public String getUseGrammarType() {
        return useGrammarType;
    }

    public String getGrammarURL() {
        return grammarURL;
    }

    public String getVoxeoURI() {
        return voxeoURI;
    }

    public String getDefaultFile() {
        return defaultFile;
    }

    public boolean doPrintInLine() {
        return printInLine;
    }

    public boolean isNoDTMFModePrint() {
        return noDTMFModePrint;
    }

    public boolean isPrintModeOn() {
        return printMode;
    }

}
