/*
 * Builds import previews from roster data, then turns a preview into saved users. Both
 * buildUserPreview overloads sort roster users into those already linked to a user and those
 * needing a match. They pass the latter to UserImportMatcherService and keep roster users without
 * any candidate as users to add. createOrUpdateUsers then saves new and matched users, collects
 * IDs for existing ones, adds the chosen site to all of them and refreshes users once at the end.
 * A single shared instance is reached through getInstance.
 */
package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.users.roster.RosterUserCriteria;
import com.pelreren.jss.objects.users.roster.RosterUserMatcher;
import com.pelreren.jss.objects.users.roster.RosterUserRepository;
import com.pelreren.jss.objects.users.roster.RosterUserRepositoryImpl;
import com.pelreren.jss.utils.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class UserImportServiceImpl implements UserImportService {

    private RosterUserRepository rosterUserRepository = RosterUserRepositoryImpl.getInstance();
	private static UserImportService INSTANCE = new UserImportServiceImpl();

	public static final UserImportService getInstance() {
        return INSTANCE;
    }

    private UserImportServiceImpl() {
    }

    @Override
    public UserImportPreview buildUserPreview(Collection<RosterClass> rosterClasses, Site site, final int depId) {
        final UserImportPreview preview = new UserImportPreview();

        Map<Integer, RosterUser> rosterUsersNeedingMatch = new HashMap<>();
        Map<Integer, RosterUserMatch> rosterUsersMatches = new HashMap<>();
        
        // Class IDs collected here scope the candidate query.
        Set<Integer> rosterClassIds = new HashSet<>(rosterClasses.size());

        Map<Integer, List<RosterUser>> students = rosterUserRepository.lookupInBatchRosterUserStudentsByRosterClasses(rosterClasses);
        Map<Integer, List<RosterUser>> instructors = rosterUserRepository.lookupInBatchRosterUserInstructorsByRosterClasses(rosterClasses);

        // A set, so a roster user found in several classes, or as both student and instructor, is
        // processed once if its instances are equal.
        Set<RosterUser> allUsers = new HashSet<>();
        for (RosterClass rosterClass : rosterClasses) {
        	rosterClassIds.add(rosterClass.getId());
        	if (students.containsKey(rosterClass.getId())) {
        		allUsers.addAll(students.get(rosterClass.getId()));
        	}
        	if (instructors.containsKey(rosterClass.getId())) {
        		allUsers.addAll(instructors.get(rosterClass.getId()));
        	}
        }
        
        for (RosterUser rosterUser : allUsers) {
        	
            // -1 marks a roster user with no linked user. A linked user that can no longer be
            // loaded is left out of the preview altogether.
            if (rosterUser.getUserObjectId() != -1) {
                User user = UserHelper.getUserById(rosterUser.getUserObjectId());
                if (user != null) {
                    preview.getUsersExisting().add(user);
                }
            } else {
                rosterUsersNeedingMatch.put(rosterUser.getId(), rosterUser);
            }
        }

        // The matcher configuration comes from the instance registered for depId.
        final RosterUserMatcher matcher = AppleSchoolManagerInstanceHelper.getInstance().getASMInstanceForDEPId(depId).getRosterUserMatcher();
		final UserImportMatcherService userImportMatcherService = new UserImportMatcherService(matcher);
		final List<RosterUserMatchResult> matchResults = userImportMatcherService.getMatchResultsForClasses(rosterClassIds, depId);
        userImportMatcherService.extractResults(rosterUsersNeedingMatch, rosterUsersMatches, matchResults);
        userImportMatcherService.matchUsers(rosterUsersMatches);

        // Every roster user that got at least one candidate leaves the add list, whether or not
        // matchUsers assigned it a user; it stays reachable through the matches instead.
        for (int studentId : rosterUsersMatches.keySet()) {
            rosterUsersNeedingMatch.remove(studentId);
        }

        preview.getUsersAdded().addAll(rosterUsersNeedingMatch.values());

        // values() of a HashMap is a live view, so the preview holds a view of the map rather than
        // a copy.
        preview.setMatches(rosterUsersMatches.values());
        preview.setSiteForUsers(site);
        return preview;
    }

	@Override
	public UserImportPreview buildUserPreview(Collection<RosterUser> rosterUsers, Collection<RosterUserCriteria> rosterUserCriteria, final int depId, Site site) {
		final UserImportPreview preview = new UserImportPreview();
		
		Map<Integer, RosterUser> rosterUsersNeedingMatch = new HashMap<>();
		Map<Integer, RosterUserMatch> rosterUserMatches = new HashMap<>();
		
		for (RosterUser rosterUser : rosterUsers) {
			
			if (rosterUser.getUserObjectId() != -1) {
				User user = UserHelper.getUserById(rosterUser.getUserObjectId());
				if (user != null) {
					preview.getUsersExisting().add(user);
				}
			} else {
				rosterUsersNeedingMatch.put(rosterUser.getId(), rosterUser);
			}
		}
		
		final RosterUserMatcher matcher = AppleSchoolManagerInstanceHelper.getInstance().getASMInstanceForDEPId(depId).getRosterUserMatcher();
		final UserImportMatcherService userImportMatcherService = new UserImportMatcherService(matcher);
		final List<RosterUserMatchResult> matchResults = userImportMatcherService.getMatchResultsForCriteria(rosterUserCriteria, depId);
		userImportMatcherService.extractResults(rosterUsersNeedingMatch, rosterUserMatches, matchResults);
		userImportMatcherService.matchUsers(rosterUserMatches);
		
		for (int studentId : rosterUserMatches.keySet()) {
			rosterUsersNeedingMatch.remove(studentId);
		}
		
		preview.getUsersAdded().addAll(rosterUsersNeedingMatch.values());
		preview.setMatches(rosterUserMatches.values());
		preview.setSiteForUsers(site);
		return preview;
	}

	/**
     * This method takes the preview object and creates or updates all the users in it.
     * The return value is a map of roster unique ID to the jss user ID created or updated.
     */
    @Override
    public Map<String, Integer> createOrUpdateUsers(UserImportPreview userImportPreview) {
        Map<String, Integer> userIds = new HashMap<>();
        int userId;

        // The counter restarts, so repeated calls on one preview count only the current run.
        userImportPreview.setUsersImported(0);
        
        for (RosterUser rosterUser : userImportPreview.getUsersAdded()) {
            // An added roster user that is already linked keeps its user ID and is not saved
            // again.
            if (rosterUser.getUserObjectId() == -1) {
                User user = createOrUpdateUser(null, rosterUser);
                userId = user.getID();
            } else {
                userId = rosterUser.getUserObjectId();
            }
            userIds.put(rosterUser.getUniqueIdentifier(), userId);
            userImportPreview.setUsersImported(userImportPreview.getUsersImported() + 1);
        }

        // Existing users are only recorded, keyed by their roster unique identifier; nothing is
        // saved for them.
        for (User user : userImportPreview.getUsersExisting()) {
            userIds.put(user.getRosterUser().getUniqueIdentifier(), user.getID());
        }

        // Matched pairs are saved through createOrUpdateUser, which still creates a new user if
        // the existing one is linked to a different roster user. Keys are unique identifiers, so a
        // later put for the same roster user overwrites an earlier one.
        for (Map.Entry<RosterUser, User> entry : userImportPreview.getUsersMatched().entrySet()) {
            userId = createOrUpdateUser(entry.getValue(), entry.getKey()).getID();
            userIds.put(entry.getKey().getUniqueIdentifier(), userId);
            userImportPreview.setUsersImported(userImportPreview.getUsersImported() + 1);
        }

        // site all users
        if (!Site.NO_SITE.equals(userImportPreview.getSiteForUsers()) && CollectionUtils.isNotEmpty(userIds.values())) {
            SiteHelper.addSiteToObjectIds(userIds.values(), ObjectConstants.TYPE_USER, userImportPreview.getSiteForUsers().getID());
        }
        // Saves go through saveNoRefresh, so this single refresh covers the whole batch.
        UserHelper.triggerRefresh();
        return userIds;
    }

    /**
     * Creates or updates a single user using the supplied RosterUser
     * 
     * @param existingUser an optional jss-incarnation of the user - if null (or if it is linked to a different roster user) then a new user will be created.
     * @param rosterUser the roster user to build the user from
     * @return the created or updated user
     */
    private User createOrUpdateUser(User existingUser, RosterUser rosterUser) {
        // Because && binds tighter than ||, an existing user with no roster user is kept and
        // linked as it is, with its fields left alone; fields are set only on a newly created
        // user.
        User user = existingUser;
        if (user == null || user.getRosterUser() != null && !rosterUser.equals(user.getRosterUser())) {
            user = new User();
            setUserFields(rosterUser, user);
        }
        user.setRosterUser(rosterUser);
        UserHelper.getInstance().saveNoRefresh(user);
        return user;
    }

    /**
     * Add the supplied users to the provided site
     * 
     * @param userObjectIds a list of userObjectIds to add to the site
     * @param siteId the id of the site to add the users to
     */
	@Override
	public void setSiteOnUsers(Collection<Integer> userObjectIds, int siteId) {
		// The object type passed here is the one a fresh User reports, whereas createOrUpdateUsers
		// passes ObjectConstants.TYPE_USER.
		SiteHelper.addSiteToObjectIds(userObjectIds, new User().getObjectID(), siteId);
	}

	private void setUserFields(RosterUser rosterUser, User user) {
        if (StringUtils.isNotBlank(rosterUser.getManagedAppleId())) {
            // The username is the text before the first '@', or the whole ID when it has none.
            user.setUsername(rosterUser.getManagedAppleId().split("@")[0]);
        }
        user.setRealname(rosterUser.getName());
        String email = rosterUser.getManagedAppleId();
        // Only the part from the '@' onward goes through the replace, so the name before it is
        // kept as is. An ID with no '@' is stored as the email unchanged.
        if (StringUtils.isNotBlank(email) && email.indexOf('@') != -1) {
            String name = email.substring(0, email.indexOf('@'));
            String domain = StringUtils.replace(email.substring(email.indexOf('@')), "appleid.", ""); // drop "appleid." from the domain name
            email = name + domain;
        }
        user.setEmail(email);
    }

}
