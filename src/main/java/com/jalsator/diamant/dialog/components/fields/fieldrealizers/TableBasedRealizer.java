package com.jalsator.diamant.dialog.components.fields.fieldrealizers;

import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.utils.ValueTable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one ValueTable per realize type, with tables.get(0) as the default. tableStr maps each raw
 * value to plain text.
 */
public abstract class TableBasedRealizer implements FieldRealizer
{

    /** the various tables */
    protected List<ValueTable> tables = new ArrayList<>();

    /** Maps each raw value to its string realization */
    protected Map<String,String> tableStr = null;

    protected String preposition = null;

    /**
     * Until registerPrompts runs, log messages show "noName".
     */
    private String realizerName = "noName";

    protected boolean autoGrammarsEnabled;

    /**
     * Must fill tables, and may fill tableStr. It runs again on every registerPrompts call.
     */
    protected abstract void initTables();

    public void registerPrompts( PromptLibrary promptLibrary, String fieldRealizerName)
    {
        realizerName = fieldRealizerName;

        initTables();

        for (ValueTable table : tables)
        {
            registerTablePrompts(promptLibrary, table, fieldRealizerName);
        }
    }

    /** Replaces each table value by its registered prompt, described by the realizer name and the table type */
    private void registerTablePrompts(PromptLibrary promptLibrary, ValueTable table, String fieldRealizerName)
    {
        // Null and empty tables are skipped.
        if ((table == null)||(table.isEmpty()))
        {
            return ;
        }

        // The type must be at least 4 characters long, or substring(1) on the subtype throws.
        // Example: "MP_NA" gives subtype "NA" and nature "<name>: MiddlePart - no arthtro -
        // aitiatiki".
        String type = table.getType();

        // An unmatched prefix keeps the whole type as the start of the description.
        String nature = type;

        if (type.startsWith("MP")) {
            nature = "MiddlePart - ";
        } else if (type.startsWith("EQ")) {
            nature = "EndingQuestionPart - ";
        } else if (type.startsWith("EP")) {
            nature = "EndingPart - ";
        } else if (type.startsWith("SP")) {
            nature = "StartingPart - ";
        }

        String subtype = type.substring(3);

        if (subtype.startsWith("N"))
        {
            nature += "no arthtro - ";
        }
        else if (subtype.startsWith("P"))
        {
            nature += "preposition - ";
        }
        else if (subtype.startsWith("A"))
        {
            nature += "arthro - ";
        }

        String finaltype = subtype.substring(1);
        if (finaltype.startsWith("N"))
        {
            nature += "onomastiki";
        }
        else if (finaltype.startsWith("A"))
        {
            nature += "aitiatiki";
        }

        nature = fieldRealizerName + ": " + nature;

        for (Enumeration e=table.keys(); e.hasMoreElements(); )
        {
            // Each string value is replaced by its registered PromptID. After this, realizeValue
            // casts the table values to PromptID, so realizeValue must run only after
            // registerPrompts.
            String realizeValueRawValue = (String)e.nextElement();
            PromptID promptId = promptLibrary.registerFlaggedPrompt((String)table.remove(realizeValueRawValue), nature, false);
            table.put(realizeValueRawValue, promptId);
        }
    }


    public PromptID realizeValue(String realizeType, String rawValue, FieldsContainer fieldsContainer, DialogLogger logger)
    {
        // tables must hold at least one table, or this call throws. When no table matches
        // realizeType, the first table is used.
        ValueTable table = tables.get(0);
        //Find if there is a table that matched the search type
        boolean found = false;
        ValueTable table1 = null;
        for (Iterator it = tables.iterator(); it.hasNext();)
        {
            table1 = (ValueTable) it.next();
            if (realizeType.equals(table1.getType())) {
                found = true;
                break;
            }
        }

        if (found)
        {
            table = table1;
        }
        else
        {
            // This warning is logged even when rawValue turns out to be "undefined".
            logger.logWarning("TableBasedRealizer:> Realizer: " + realizerName
                    + " was asked for type: " + realizeType + " with rawValue: " + rawValue + ". type was NOT found. Using default type...");
        }

        // rawValue must not be null, since equals is called on it.
        if (rawValue.equals("undefined"))
        {
            // An empty PromptID is returned both for "undefined" and for an unknown raw value.
            return new PromptID();
        }

        PromptID prompt = (PromptID) table.get(rawValue);
        if (prompt == null) {
            logger.logWarning("TableBasedRealizer:> Realizer: " + realizerName
                    + " was asked for realizeType: " + realizeType + " with rawValue: " + rawValue + ".RawValue was NOT found. Returning empty prompt...");
            return new PromptID();
        }

        return prompt;

    }

    public String realizeValueToString(String rawValue, FieldsContainer fieldsContainer, DialogLogger logger)
    {
        // With no tableStr, every value gives "" and a warning is logged. "undefined" also gives
        // "", but with no warning.
        if (tableStr == null)
        {
            logger.logWarning("TableBasedRealizer:> realizeValueToString: " + realizerName
                    + " was called, with rawValue: " + rawValue + " . tableStr was NOT found. Returning empty string...");
            return "";
        }
        else if (rawValue.equals("undefined"))
        {
            return "";
        }
        else
        {
            String value = tableStr.get(rawValue);
            if (value == null)
            {
                logger.logWarning("TableBasedRealizer:> realizeValueToString: " + realizerName
                        + " was called, with rawValue = " + rawValue + " .RawValue was NOT found. Returning empty string...");
                return "";
            }
            return value;
        }
    }


    /**
     * Makes a copy of tableStr as a table of the given type, each value preceded by prefix and typerealizer
     * @param typerealizer the word put before each value, followed by a space if not empty
     * @param type the type of the new table
     * @param prefix the text put at the start of each value
     * @return the new table, or null if typerealizer or tableStr is null
     */
    protected ValueTable copyTable(String typerealizer, String type, String prefix)
    {
        // A null typerealizer or a missing tableStr gives null instead of a table.
        if ((typerealizer == null) || ( tableStr == null))
        { 
            return null;
        }

        ValueTable valueTable = new ValueTable(type,tableStr.size());
        for (Map.Entry<String, String> e : tableStr.entrySet())
        {
            String rawValue = e.getKey();
            String stringValue = e.getValue();

            String stringNew;
            // An empty typerealizer avoids a stray space. Example: prefix "go ", typerealizer "to"
            // and value "Paris" give "go to Paris". An empty typerealizer gives "go Paris".
            if (typerealizer.length() > 0)
            {
                stringNew = prefix + typerealizer + " " + stringValue;
            }
            else {
                stringNew = prefix + stringValue;
            }
            valueTable.put(rawValue, stringNew);
        }
        return valueTable;
    }



    /**
     * Makes a copy of tableStr as a table of the given type, each value preceded by prefix and typerealizer and followed by suffix
     * @param typerealizer e.g. "στον" for "τον Μοσχάτο"
     * @param suffix the text appended to each value
     * @param type the new type
     * @param prefix the text put at the start of each value
     * @return the new table, or null if typerealizer or tableStr is null
     */
    protected ValueTable copyTable(String typerealizer, String suffix, String type, String prefix) {
        // A null typerealizer or a missing tableStr gives null instead of a table.
        if ((typerealizer == null) || ( tableStr == null))
        {
            return null;
        }

        ValueTable valueTable = new ValueTable(type,tableStr.size());
        for (Map.Entry<String, String> e : tableStr.entrySet())
        {
            String rawValue = e.getKey();
            String stringValue = e.getValue();

            String stringNew;
            // Example: prefix "go ", typerealizer "to", value "Paris" and suffix "!" give "go to
            // Paris!".
            if (typerealizer.length() > 0)
            {
                stringNew = prefix  + typerealizer + " " + stringValue;
            }
            else {
                stringNew = prefix + stringValue;
            }
            // suffix must not be null, since its length is read.
            if (suffix.length() > 0)
            {
                stringNew += suffix;
            }
            valueTable.put(rawValue, stringNew);
        }
        return valueTable;
    }



}
