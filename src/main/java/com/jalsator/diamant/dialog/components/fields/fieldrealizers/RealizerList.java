/*
 * Collects realizer settings keyed by name, building each entry with the class prefix given at
 * construction. addRealizer stores a plain RealizerProperties and records whether a custom
 * realizer was ever added; addTTSRealizer stores a TTSRealizerProperties. Adding an existing name
 * replaces the earlier entry.
 */
package com.jalsator.diamant.dialog.components.fields.fieldrealizers;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Field Realizer Properties, keyed by realizer name
 */
public class RealizerList {

    private Map<String, RealizerProperties> realizers;
    private String classPrefix;
    /**
     * Set only by addRealizer with CUSTOM_REALIZER and never cleared, even if that entry is later
     * replaced under the same name.
     */
    boolean customRealizers;

    public RealizerList(String classPrefix)
    {
        super();
        this.classPrefix = classPrefix;
        customRealizers = false;
        this.realizers = new HashMap<>();
    }

    public void addRealizer(RealizerType type, String name,String className, String preposition, boolean autoGrammarsEnabled,boolean supportMultipleValues)
    {
        RealizerProperties properties = new RealizerProperties(type, name, classPrefix,className, preposition, autoGrammarsEnabled,supportMultipleValues);
        realizers.put(name, properties);
        if (type == RealizerType.CUSTOM_REALIZER)
        {
            customRealizers = true;
        }
    }

    public void addTTSRealizer(RealizerType type, String name,  String xmlLang, String rate, String volume, String intAs, boolean interjectionSpace)
    {
        TTSRealizerProperties properties = new TTSRealizerProperties(type, name,classPrefix, xmlLang, rate, volume, intAs, interjectionSpace);
        // TTS entries never set customRealizers, whatever type is passed.
        realizers.put(name, properties);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("RealizerList");
        if (realizers.isEmpty())
        {
            sb.append(": No Realizers declared!");
        }
        else
        {
            // HashMap order, so lines come in no fixed order; each entry adds "\n --> " and its
            // toString, whose type shows as the constant name, e.g. "RealizerList\n -->
            // CUSTOM_REALIZER: city [auto GR ON]".
            sb.append(realizers.entrySet().stream().map(r -> "\n --> " + r.getValue()).collect(Collectors.joining()));
        }

        return sb.toString();
    }

    public boolean hasCustomRealizers(){
        return customRealizers;
    }

    public Map<String, RealizerProperties> getRealizerProperties() {
        // Returns the live map, so callers' changes alter this list but do not update
        // customRealizers.
        return realizers;
    }
}
