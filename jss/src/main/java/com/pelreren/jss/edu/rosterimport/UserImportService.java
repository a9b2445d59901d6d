package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.users.roster.RosterUserCriteria;

import java.util.Collection;
import java.util.Map;

/**
 * Builds import previews of roster users and turns them into users. In each preview, roster users
 * already linked to a user are listed as existing, and the remaining roster users are added unless
 * a match candidate was found for them.
 */
public interface UserImportService {

    /** Given a list of roster classrooms, build a preview of users that will be added from these classrooms. */
    UserImportPreview buildUserPreview(Collection<RosterClass> rosterClasses, Site site, int depId);

	/** Build a preview of users that will be added from roster users that match the supplied criteria **/
    UserImportPreview buildUserPreview(Collection<RosterUser> users, Collection<RosterUserCriteria> rosterUserCriteria, int depId, Site site);

    /** Given a user preview object, create or update all users in that preview. */
    Map<String, Integer> createOrUpdateUsers(UserImportPreview userImportPreview);

	/** Set the site on the collection of users */
	void setSiteOnUsers(Collection<Integer> users, int siteId);
}
