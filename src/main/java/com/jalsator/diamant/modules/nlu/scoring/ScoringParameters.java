/*
 * Holds the list of scoring cases together with the lowest acceptable confidence across them and a
 * default maximum level. Cases added through addCase lower lowerConf when their own lowest
 * confidence is smaller, and getCopy gives an independent deep copy.
 */
package com.jalsator.diamant.modules.nlu.scoring;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Store the confidence scoring parameters
 */
public class ScoringParameters {

    private List<Case> cases;
    /**
     * Starts at 100; only addCase lowers it, and the list constructor takes the value as given.
     */
    private int lowerConf = 100;
    /**
     * Stays 5 unless set through the constructor or setDefaultMaxLevel.
     */
    private int defaultMaxLevel = 5;

    public ScoringParameters() {
        this.cases = new ArrayList<>();
    }

    /**
     * Uses the given list itself.
     */
    public ScoringParameters(List<Case> cases, int lowerConf, int defaultMaxLevel) {
        this.lowerConf = lowerConf;
        this.defaultMaxLevel = defaultMaxLevel;
        this.cases = cases;
    }

    /**
     * Each case is copied via Case.getCopy, so editing the copy's cases or parameters leaves this
     * instance intact.
     */
    public ScoringParameters getCopy() {
        List<Case> copyCases = this.cases.stream()
                .map(Case::getCopy).collect(Collectors.toList());

        return new ScoringParameters(copyCases, this.lowerConf, this.defaultMaxLevel);
    }

    public void setDefaultMaxLevel(int ml) {
        this.defaultMaxLevel = ml;
    }

    public int getDefaultMaxLevel() {
        return this.defaultMaxLevel;
    }

    public void addCase(Case cp) {
        cases.add(cp);

        if (cp.getLowerConf() < lowerConf) {
            lowerConf = cp.getLowerConf();
        }
    }

    public List<Case> getCases() {
        return cases;
    }

    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder("Scoring Parameters: \n");
        for (int i = 0; i < cases.size(); i++) {
            toString.append("\n\tCase: ").append(i).append(cases.get(i));
        }
        toString.append("\n Lower acceptable confidence is: ").append(lowerConf);
        toString.append("\n Default maxLevel is: ").append(defaultMaxLevel);
        return toString.toString();
    }

    public int getLowerConf() {
        return lowerConf;
    }
}
