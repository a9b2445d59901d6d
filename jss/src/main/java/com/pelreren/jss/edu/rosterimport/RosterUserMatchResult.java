/*
 * Immutable holder that pairs a user object id and its string value with a roster user id and its
 * string value. Every field is final and set once in the constructor, and the class has no
 * setters.
 */
package com.pelreren.jss.edu.rosterimport;

public class RosterUserMatchResult {

    private final int userObjectId;
    private final String userValue;
    private final int rosterUserId;
    private final String rosterValue;

    public RosterUserMatchResult(int userObjectId, String userValue, int rosterUserId, String rosterValue) {
        this.userObjectId = userObjectId;
        this.userValue = userValue;
        this.rosterUserId = rosterUserId;
        this.rosterValue = rosterValue;
    }

    public int getUserObjectId() {
        return userObjectId;
    }

    public String getUserValue() {
        return userValue;
    }

    public int getRosterUserId() {
        return rosterUserId;
    }

    public String getRosterValue() {
        return rosterValue;
    }

}
