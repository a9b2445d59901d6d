/*
 * Pairs a candidate user with the value it was matched on and its Levenshtein distance to the
 * roster user's value; the distance stays null until matchUsers sets it.
 */
package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.objects.users.User;

public class UserMatch {

    private User user;
    private String match;
    private Integer levenshteinDistance;

    public UserMatch(User user, String match) {
        this.user = user;
        this.match = match;
    }

    public User getUser() {
        return user;
    }

    public String getMatch() {
        return match;
    }

    /**
     * Equality and hash use only the user, so two candidates for the same user with different
     * values are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        UserMatch userMatch = (UserMatch) o;

        return user != null ? user.equals(userMatch.user) : userMatch.user == null;
    }

    @Override
    public int hashCode() {
        return user != null ? user.hashCode() : 0;
    }

    public Integer getLevenshteinDistance() {
        return levenshteinDistance;
    }

    public void setLevenshteinDistance(Integer levenshteinDistance) {
        this.levenshteinDistance = levenshteinDistance;
    }
}
