package com.jalsator.diamant.modules.nlu;

import com.jalsator.diamant.application.appdata.WorkFlowConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Bean Class
 * NLUConfiguration contains the parameters that configure the DM's
 * interaction with the NLU.
 *
 */
public class NLUConfiguration {

    /**
     * The source File that NLUConfiguration corresponds to.
     */
    private final String srcFile;

    /**
     * The name of the NLUConfiguration
     */
    private final String name;

    /**
     * The locale of the NLUConfiguration
     */
    private final String locale;

    /**
     * A map of the different workflow configurations against their names
     */
    private final Map<String, WorkFlowConfiguration> workFlowConfigurations;

    /**
     * The number of maximum allowed NLU calls defined at the application-level
     */
    public static final int DEFAULT_SIMULTANEOUS_ANALYZERS = 2;

    /**
     *
     * @param srcFile The source File that NLUConfiguration corresponds to.
     * @param name The name of the NLUConfiguration
     * @param locale The locale of the NLUConfiguration
     * @param workFlowConfigurations A map of the different workflow configurations against their names
     */

    public NLUConfiguration(String srcFile, String name, String locale, Map<String, WorkFlowConfiguration> workFlowConfigurations) {
        this.srcFile = srcFile;
        this.name = name;
        this.locale = locale;
        this.workFlowConfigurations = workFlowConfigurations;
    }

    // --------------------
    // getters / setters
    // --------------------

    /**
     *
     * @return the source File that NLUConfiguration corresponds to
     */
    public String getSrcFile() {
        return srcFile;
    }

    /**
     *
     * @param workFlowName the name of the workflow
     * @return A map of the properties contained inside the specific workflow
     */
    Map<String, String> getWorkflowProperties(String workFlowName) {
        // With no workflow map, or no entry for the name, a new empty map is returned. Entries put
        // into that map are not kept anywhere.
        if (workFlowConfigurations == null) {
            return new HashMap<>();
        }
        // The map is looked up twice. For a known workflow the result is whatever
        // getWorkFlowProperties returns.
        return workFlowConfigurations.get(workFlowName) != null ? workFlowConfigurations.get(workFlowName).getWorkFlowProperties() : new HashMap<>();
    }

    /**
     *
     * @return A map of the different workflow configurations against the number of maximum allowed NLU calls
     */
    public Map<String, Integer> getSimultaneousAnalayzersMap() {
        // A null workflow map yields an empty map rather than null.
        if (workFlowConfigurations == null) {
            return new HashMap<>();
        }
        return workFlowConfigurations.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getSimultaneousAnalayzers()));
    }

    /**
     *
     * @param application the application that The NLUConfiguration belongs to
     * @return the complex name comprises the NLUApplication's name, the name and the locale of the NLUConfiguration that it corresponds to
     */
    public String getNluAppName(String application) {
        // StringUtils.isEmpty treats null and "" alike, and application must be non-null for the
        // StringBuilder. For "bank", "main", "en-US" the result is "bank_main_en-US". With an
        // empty name it is "bank_en-US".
        return new StringBuilder(application).append(StringUtils.isEmpty(name) ? "" : "_" + name).append(StringUtils.isEmpty(locale) ? "" : "_" + locale).toString();
    }

    /**
     *
     * @param o the object that the NLUConfiguration is compared to
     * @return True if equal, False otherwise
     */
    @Override
    public boolean equals(Object o) {
        // Two configurations are equal when all four fields match, with two nulls counting as
        // equal. hashCode must use the same four fields.
        if (o == this) {
            return true;
        }
        if (!(o instanceof NLUConfiguration)) {
            return false;
        }
        final NLUConfiguration other = (NLUConfiguration) o;
        // canEqual lets a subclass refuse equality, keeping equals symmetric across types.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$srcFile = this.srcFile;
        final Object other$srcFile = other.srcFile;
        if (this$srcFile == null ? other$srcFile != null : !this$srcFile.equals(other$srcFile)) {
            return false;
        }
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) {
            return false;
        }
        final Object this$locale = this.getLocale();
        final Object other$locale = other.getLocale();
        if (this$locale == null ? other$locale != null : !this$locale.equals(other$locale)) {
            return false;
        }
        final Object this$workFlowConfigurations = this.workFlowConfigurations;
        final Object other$workFlowConfigurations = other.workFlowConfigurations;
        return this$workFlowConfigurations == null ? other$workFlowConfigurations == null : this$workFlowConfigurations.equals(other$workFlowConfigurations);
    }

    protected boolean canEqual(Object other) {
        return other instanceof NLUConfiguration;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, using 59 as the multiplier and 43 for a null field.
        final int PRIME = 59;
        int result = 1;
        final Object $srcFile = this.srcFile;
        result = result * PRIME + ($srcFile == null ? 43 : $srcFile.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $locale = this.getLocale();
        result = result * PRIME + ($locale == null ? 43 : $locale.hashCode());
        final Object $workFlowConfigurations = this.workFlowConfigurations;
        result = result * PRIME + ($workFlowConfigurations == null ? 43 : $workFlowConfigurations.hashCode());
        return result;
    }

    /**
     *
     * @return the name of the NLUConfiguration
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @return the locale of the NLUConfiguration
     */
    public String getLocale() {
        return locale;
    }

}
