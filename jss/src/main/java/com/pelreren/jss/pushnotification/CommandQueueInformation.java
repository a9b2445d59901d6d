/*
 * Immutable pair of a column name and an integer id that together identify a command queue entry.
 */
package com.pelreren.jss.pushnotification;

public class CommandQueueInformation {

    private String idColumn;
    private int id;

    public CommandQueueInformation(String idColumn, int id) {
        this.idColumn = idColumn;
        this.id = id;
    }

    public String getIdColumn() {
        return idColumn;
    }

    public int getId() {
        return id;
    }

    public String toString() {
        // Joins both parts with a colon, so column "x" with id 5 prints as "x:5".
        return idColumn + ":" + id;
    }

}
