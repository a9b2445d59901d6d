/*
 * Holds the outcome of building a roster user import, read later to show a preview and to create
 * or update users. The getters hand out the collections of roster users to add, existing users and
 * matched pairs directly, so callers fill them in place. The site defaults to Site.NO_SITE, which
 * means no site is applied.
 */
package com.pelreren.jss.edu.rosterimport;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.roster.RosterUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserImportPreview {

    private int usersImported;
    private List<RosterUser> usersAdded;
    private List<User> usersExisting;
    /**
     * A BiMap, so each roster user maps to one user and each user to one roster user; putting a
     * user already bound to another key throws.
     */
    private BiMap<RosterUser, User> usersMatched;
    private Site siteForUsers = Site.NO_SITE;
    private Collection<RosterUserMatch> matches;

    public UserImportPreview() {
        usersAdded = new ArrayList<>();
        usersExisting = new ArrayList<>();
        usersMatched = HashBiMap.create();
        matches = new ArrayList<>();
    }

    public UserImportPreviewDisplay generateDisplayFields() {
        return new UserImportPreviewDisplay(this);
    }

    public List<RosterUser> getUsersAdded() {
        return usersAdded;
    }

    public List<User> getUsersExisting() {
        return usersExisting;
    }

    public BiMap<RosterUser, User> getUsersMatched() {
        return usersMatched;
    }

    public Collection<RosterUserMatch> getMatches() {
        return matches;
    }

    public void setMatches(Collection<RosterUserMatch> matches) {
        this.matches = matches;
    }

    public Site getSiteForUsers() {
        return siteForUsers;
    }

    public void setSiteForUsers(Site siteForUsers) {
        this.siteForUsers = siteForUsers;
    }

    public int getUsersImported() {
        return usersImported;
    }

    /**
     * createOrUpdateUsers resets this to 0 and adds one for each user it imports.
     */
    public void setUsersImported(int usersImported) {
        this.usersImported = usersImported;
    }

}
