/*
 * Splits the preview's existing users into those already in the target site and those that would
 * gain it. The lists are filled once in the constructor, so later changes to the preview are not
 * reflected.
 */
package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.roster.RosterUser;

import java.util.ArrayList;
import java.util.Collection;

public class UserImportPreviewDisplay {

    private Collection<RosterUser> updatedUsers = new ArrayList<>();
    private Collection<RosterUser> existingUsers = new ArrayList<>();

    public UserImportPreviewDisplay(UserImportPreview preview) {
        for (User user : preview.getUsersExisting()) {
            // With no site chosen, every existing user counts as unchanged.
            if (preview.getSiteForUsers().equals(Site.NO_SITE) || user.containsSite(preview.getSiteForUsers())) {
                existingUsers.add(user.getRosterUser());
            } else {
                updatedUsers.add(user.getRosterUser());
            }
        }
    }

    public Collection<RosterUser> getUpdatedUsersForDisplay() {
        return updatedUsers;
    }

    public Collection<RosterUser> getExistingUsersForDisplay() {
        return existingUsers;
    }
}
