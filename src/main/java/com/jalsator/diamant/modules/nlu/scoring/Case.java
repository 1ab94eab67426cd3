/*
 * Describes one scoring case: which slot it targets (a name, none, or aux slots), how many options
 * its parameters offer, the highest confirmation level it accepts and its lowest acceptable
 * confidence. DiamantEntity uses isForSlot and onlyForSlot to pick a case, then reads the options
 * and parameters to score an instance.
 */
package com.jalsator.diamant.modules.nlu.scoring;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

/**
 * Represents one Form Scoring Case.
 */
public class Case {
    private boolean auxSlot;
    private String slotName;
    private int options;
    private int maxLevel;
    private List<Parameter> parameters;
    /**
     * Starts at 100 and is lowered only by findLowerConfidence; ScoringParameters.addCase reads
     * it.
     */
    private int lowerConf = 100;

    /**
     * Starts with an empty list that addParameter appends to.
     */
    public Case(boolean auxSlot, String slotName, int options, int maxLevel) {
        this.auxSlot = auxSlot;
        this.slotName = slotName;
        this.options = options;
        this.maxLevel = maxLevel;
        this.parameters = new ArrayList<>();
    }

    public Case(boolean auxSlot, String slotName, int options, int maxLevel, List<Parameter> parameters) {
        this.auxSlot = auxSlot;
        this.slotName = slotName;
        this.options = options;
        this.maxLevel = maxLevel;
        this.parameters = parameters;
    }


    /**
     * Copies each parameter through Parameter.getCopy, so the copy's value arrays are independent.
     */
    public Case getCopy() {
        Case copy = new Case(this.auxSlot, this.slotName, this.options, this.maxLevel, this.parameters.stream().map(Parameter::getCopy).collect(Collectors.toList()));
        copy.lowerConf = this.lowerConf;
        return copy;
    }

    public void addParameter(Parameter param) {
        parameters.add(param);
    }

    @Override
    public String toString() {
        String result = "\t";
        if (auxSlot) {
            result += " (for auxiliar slots)";
        }
        if (slotName != null) {
            result += " for entityName: " + slotName;
        }
        result += " [" + options + " options]" + " [maxLevel: " + maxLevel + "]";
        for (int i = 0; i < parameters.size(); i++) {
            result += "\n\t\t: " + parameters.get(i);
        }
        return result;
    }

    public boolean slotIsAux() {
        return auxSlot;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public int getOptions() {
        return options;
    }

    /**
     * Parses a comma-separated list of confidences and keeps the lowest one as the lowest acceptable confidence
     *
     * @param conf comma-separated confidences
     */
    public void findLowerConfidence(String conf) {
        // For example, "80, 65,90" yields 65, while values all above 100 leave 100; each token
        // must be an integer or parseInt throws.
        int lowerConf = 100;
        StringTokenizer st = new StringTokenizer(conf, ",");
        while (st.hasMoreTokens()) {
            int nextToken = Integer.parseInt(st.nextToken().trim());
            if (nextToken < lowerConf) {
                lowerConf = nextToken;
            }
        }
        this.lowerConf = lowerConf;
    }

    public int getLowerConf() {
        return lowerConf;
    }

    /**
     * A case without a slot name matches every slot.
     */
    public boolean isForSlot(String slot) {
        return slotName == null || slotName.equals(slot);
    }

    /**
     * Unlike isForSlot, a null slot name never matches.
     */
    public boolean onlyForSlot(String slot) {
        return slotName != null && slotName.equals(slot);
    }

    public int getMaxLevel() {
        return maxLevel;
    }

}
