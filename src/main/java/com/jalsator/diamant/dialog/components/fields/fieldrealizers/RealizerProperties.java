package com.jalsator.diamant.dialog.components.fields.fieldrealizers;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class RealizerProperties.
 */
public class RealizerProperties {

    /** The type of the Realizer */
    protected final RealizerType type;

    /** The name of the realizer */
    protected final String name;

    /** The class name that defines the Realizer. */
    protected final String className;

    /** The preposition to be used by the realizer. */
    protected final String preposition;

    /** true if the realizer has a preposition. */
    protected final boolean prepositionPresent;

    /** true if auto generated grammars are enabled for the realizer */
    protected final boolean autoGrammarsEnabled;

    /** supportMultipleValues */
    protected final boolean supportMultipleValues;

    /**
     * Resolves the class name of the realizer: an empty className gives the class prefix, a dot and the realizer name;
     * a className starting with a dot is appended to the class prefix; any other className is used as is.
     *
     * @param type the type of the realizer
     * @param name the name of the realizer
     * @param classPrefix the prefix used to build the class name
     * @param className the name of the field realizer implementation
     * @param preposition the preposition for this realizer (optional)
     * @param autoGrammarsEnabled boolean for auto generated grammars
     * @param supportMultipleValues whether the realizer supports multiple values
     */
    public RealizerProperties(RealizerType type, String name, String classPrefix, String className, String preposition, boolean autoGrammarsEnabled, boolean supportMultipleValues)
    {
        this.type = type;
        this.name = name;
        // isEmpty is true for both null and "". Example with prefix "a.b" and name "Money": an
        // empty className gives "a.b.Money", ".X" gives "a.b.X", and "c.Y" stays "c.Y".
        if (StringUtils.isEmpty(className)) {
            this.className = classPrefix + "." + name;
        } else {
            if (className.startsWith(".")) {
                this.className = classPrefix + className;
            } else {
                this.className = className;
            }
        }
        // A whitespace-only preposition counts as absent but is still stored and returned by
        // getPreposition.
        this.prepositionPresent = StringUtils.isNotBlank(preposition);
        this.preposition = preposition;
        this.autoGrammarsEnabled = autoGrammarsEnabled;
        this.supportMultipleValues = supportMultipleValues;

    }


    /**
     * Example: "CUSTOM_REALIZER: Money [P: to] [auto GR ON]". Each flag that is set adds one
     * bracket, in this order.
     */
    public String toString()
    {
        String toReturn = type + ": " + name;
        if (prepositionPresent)
        {
            toReturn += " [P: " + preposition + "]";
        }
        if (autoGrammarsEnabled)
        {
            toReturn += " [auto GR ON]";
        }
        if (supportMultipleValues)
        {
            toReturn += " [supportMultipleValues is ON]";
        }
        return toReturn;
    }

    public RealizerType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String getPreposition() {
        return preposition;
    }

    public boolean hasPreposistion() {
        return prepositionPresent;
    }

    public boolean isAutoGrammarsEnabled() {
        return autoGrammarsEnabled;
    }

    public boolean doSupportMultipleValues() { return supportMultipleValues; }
}
