package com.jalsator.diamant.utils;

import java.util.Hashtable;

/**
 * A hash table of values with a type and a description.
 */

public class ValueTable extends Hashtable<String, Object> {

    private static final long serialVersionUID = 1L;
    /**
     * Hashtable's equals and hashCode ignore type and description, so two tables with the same
     * entries compare equal. Null keys or values are rejected with NullPointerException.
     */
    private String type;
    private String description;

    
    /**
     * Create a new value table
     * @param tName - The table name
     * @param desc - the corresponding description of the table  
     * */
    public ValueTable(String tName, String desc) {
        this.type = tName;
        description = desc;
    }

    
    /**
     * Create a new value table
     * @param hashType - the hash type
     */
    public ValueTable(String hashType) {
        this.type = hashType;
        this.description = "";
    }

    
    /**
     * Create a new value table
     * @param tName - the table name
     * @param size - the size of the table 
     */
    public ValueTable(String tName, int size) {
        // size is only the initial capacity; the table still grows past it.
        super(size);
        this.type = tName;
        description = "";
    }

    /**
     * get type
     * @return table type
     */
    public String getType() {
        return type;
    }


    /**
     * Get the hash table description
     * @return a description of that table
     */
    public String getDescription() {
        return description;
    }
}
