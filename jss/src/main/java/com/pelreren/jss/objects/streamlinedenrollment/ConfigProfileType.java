/*
 * Maps the profile kinds to integer IDs and resolves an ID back to its constant.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import java.util.EnumSet;

public enum ConfigProfileType {
    Unknown(-1),
    Passcode(0),
    DirectoryBinding(1);

    private int id;

    private ConfigProfileType(int id) {
	this.id = id;
    }

    public int getId() {
	return id;
    }

    /**
     * Scans every constant: fromId(1) gives DirectoryBinding and fromId(-1) gives Unknown, while
     * an ID with no constant, such as 5, throws IllegalArgumentException.
     */
    public static ConfigProfileType fromId(int id) {
	for (ConfigProfileType t : EnumSet.allOf(ConfigProfileType.class)) {
	    if (t.getId() == id) {
		return t;
	    }
	}
	throw new IllegalArgumentException("No ConfigProfileType with id '" + id + "'");
    }
}
