/*
 * Lists the user fields an import can match on, each pairing a stored column name with a display
 * label.
 */
package com.pelreren.jss.objects.users.roster;

/**
 * Supported import columns.
 */
public enum UserColumn {
    Email("email", "Email (JSS)"),
    Username("username", "Username (JSS)"),
    ExtensionAttribute("value_on_client", "Extension Attribute");

    private final String column;
    private final String display;

    /**
     * Both strings are fixed per constant when it is created.
     */
    UserColumn(String column, String display) {
        this.column = column;
        this.display = display;
    }

    public String getColumn() {
        return column;
    }

    public String getDisplay() {
        return display;
    }
}
