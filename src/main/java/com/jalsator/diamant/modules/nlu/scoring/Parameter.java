/*
 * Models one named test of a scoring case with one value per option, where values[i] belongs to
 * option i. The constructor maps configuration words to a comparison kind (equals or greater) and
 * a value kind (boolean, integer, range or string). setValues fills the per-option values, and
 * DiamantEntity reads them through evaluate, getIntValue and printNameValue. Each evaluate
 * overload returns true only for the value kind it handles, so a kind mismatch evaluates as false.
 */
package com.jalsator.diamant.modules.nlu.scoring;

import java.util.StringTokenizer;

/**
 * Represents one Parameter of a Case of a Form Scoring
 */
public class Parameter {

    private static final int TYPE_EQUALS = 0;
    private static final int TYPE_GREATER = 1;

    private static final int VALUES_BOOLEAN = 0;
    private static final int VALUES_INTEGER = 1;
    private static final int VALUES_RANGE = 2;
    private static final int VALUES_STRING = 3;

    public static final String NAME_FIELD_ACTIVE = "Field is Active";
    public static final String NAME_VALIDATION = "Validation";

    public static final String NAME_FIELD_CONF = "Field Confidence";
    public static final String NAME_SET_CONF = "Set Confidence";

    private String name;
    private int valueCount;
    private int comparisonType;
    private int valueType;
    private String[] values;

    /**
     * Only "equal" selects equality, and any other type word means greater; unknown comparison
     * words fall back to integer values. The values array is sized to valueCount but stays empty
     * until setValues.
     */
    public Parameter(String name, int valueCount, String type, String comparison) {
        this.name = name;
        this.valueCount = valueCount;
        if (type.equals("equal")) {
            comparisonType = TYPE_EQUALS;
        } else {
            comparisonType = TYPE_GREATER;
        }

        if ("boolean".equals(comparison)) {
            valueType = VALUES_BOOLEAN;
        } else if ("range".equals(comparison)) {
            valueType = VALUES_RANGE;
        } else if ("string".equals(comparison)) {
            valueType = VALUES_STRING;
        } else {
            valueType = VALUES_INTEGER;
        }

        values = new String[valueCount];
    }

    /**
     * Stores the given array itself.
     */
    public Parameter(String name, int valueCount, int comparisonType, int valueType, String[] values) {
        this.name = name;
        this.valueCount = valueCount;
        this.comparisonType = comparisonType;
        this.valueType = valueType;
        this.values = values;
    }

    /**
     * Copies the array so the copy's values can be changed independently; the strings themselves
     * are shared.
     */
    public Parameter getCopy() {
        String[] valuesCopy = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            valuesCopy[i] = values[i];
        }
        return new Parameter(this.name, this.valueCount, this.comparisonType, this.valueType, valuesCopy);
    }

    /**
     * Reads the first valueCount comma-separated tokens, where a token "=" repeats the previous
     * option's value, e.g. "70,=,85" gives 70, 70, 85; fewer tokens than valueCount make nextToken
     * throw NoSuchElementException.
     */
    public void setValues(String values) {
        StringTokenizer st = new StringTokenizer(values, ",");
        for (int i = 0; i < valueCount; i++) {
            String v = st.nextToken().trim();
            if (v.equals("=")) {
                this.values[i] = this.values[i - 1];
            } else {
                this.values[i] = v;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("Parameter: '" + name + "'");
        switch (comparisonType) {
            case TYPE_EQUALS:
                result.append(" [type = equals]");
                break;
            case TYPE_GREATER:
                result.append(" [type = greater]");
                break;
            default:
                break;
        }
        switch (valueType) {
            case VALUES_BOOLEAN:
                result.append(" [values = boolean]");
                break;
            case VALUES_INTEGER:
                result.append(" [values = integer]");
                break;
            case VALUES_RANGE:
                result.append(" [values = range]");
                break;
            case VALUES_STRING:
                result.append(" [values = string]");
                break;
            default:
                break;
        }
        result.append("\n\t\t\t");

        for (int i = 0; i < valueCount; i++) {
            result.append("\t ").append(values[i]);
        }

        return result.toString();
    }

    public String getName() {
        return name;
    }

    /**
     * Gives "name:value" for option i, used in the scoring log.
     */
    public String printNameValue(int i) {
        return name + ":" + values[i];
    }

    /**
     * True only for a boolean equals parameter whose option value parses to the same boolean; any
     * text other than "true" (ignoring case) counts as false.
     */
    public boolean evaluate(int i, boolean b) {
        return valueType == VALUES_BOOLEAN && comparisonType == TYPE_EQUALS && b == Boolean.parseBoolean(values[i]);
    }

    /**
     * Integer values compare by greater-than or by equality, e.g. "50" with x 50 is false for
     * greater but true for equals; range values are "min-max" inclusive, so "60-90" accepts 60
     * through 90.
     */
    public boolean evaluate(int i, int x) {
        if (valueType == VALUES_INTEGER) {
            if (comparisonType == TYPE_GREATER) {
                return x > Integer.parseInt(values[i]);
            }
            return x == Integer.parseInt(values[i]);
        }

        if (valueType == VALUES_RANGE) {
            StringTokenizer st = new StringTokenizer(values[i], "-");
            int min = Integer.parseInt(st.nextToken());
            int max = Integer.parseInt(st.nextToken());

            return x >= min && x <= max;
        }

        return false;
    }

    /**
     * Exact, case-sensitive string equality, and only for string equals parameters.
     */
    public boolean evaluate(int i, String x) {
        return valueType == VALUES_STRING && comparisonType == TYPE_EQUALS && x.equals(values[i]);
    }

    /**
     * Non-integer parameters report 0, which as a field threshold lets any non-negative confidence
     * pass.
     */
    public int getIntValue(int n) {
        if (valueType == VALUES_INTEGER) {
            return Integer.parseInt(values[n]);
        }
        return 0;
    }
}
