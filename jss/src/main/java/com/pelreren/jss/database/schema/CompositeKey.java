package com.pelreren.jss.database.schema;

/**
 * A named index over several columns.
 */
public class CompositeKey extends Key {

    /**
     * Starts empty. TableMySQL writes it unquoted in INDEX clauses and backquoted in DROP INDEX.
     */
    private String keyName = "";

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }
}
