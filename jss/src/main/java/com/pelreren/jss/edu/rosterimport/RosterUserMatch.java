package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.roster.RosterUser;

import java.util.HashMap;
import java.util.Map;

/**
 * One roster user together with the local users it could be matched to and the one chosen, if any.
 */
public class RosterUserMatch {

    //this is the user in the roster that we are trying to match to one of the local user objects
    private RosterUser rosterUser;

    //This is a map of what local user objects the rosterUser might match to, keyed by user id.
    private Map<Integer, UserMatch> userMatches;

    //This is the user we have matched to the rosterUser.
    private User matchedUser;

    //this is the user field in the roster that we are matching.
    private String rosterMatch;

    public RosterUserMatch(RosterUser rosterUser, String rosterMatch) {
        this.rosterUser = rosterUser;
        this.rosterMatch = rosterMatch;
        userMatches = new HashMap<>();
    }

    public RosterUser getRosterUser() {
        return rosterUser;
    }

    public void setRosterUser(RosterUser rosterUser) {
        this.rosterUser = rosterUser;
    }

    public Map<Integer, UserMatch> getUserMatches() {
        return userMatches;
    }

    public void setUserMatches(Map<Integer, UserMatch> userMatches) {
        this.userMatches = userMatches;
    }

    public String getRosterMatch() {
        return rosterMatch;
    }

    public void setRosterMatch(String rosterMatch) {
        this.rosterMatch = rosterMatch;
    }

    public User getMatchedUser() {
        return matchedUser;
    }

    public void setMatchedUser(User matchedUser) {
        this.matchedUser = matchedUser;
    }
}
