/*
 * Declares the storage operations for roster users: lookups by user, Apple ID, identifier, class
 * membership and department, plus insert, update, unlink and delete operations.
 */
package com.pelreren.jss.objects.users.roster;

import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserAssistant;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RosterUserRepository {
	RosterUser lookupRosterUserFromUser(User user);

	RosterUser lookupRosterUserFromAppleId(String appleId);

	RosterUser lookupRosterUserFromUniqueIdentifier(String uniqueIdentifer);

	List<RosterUser> lookupRosterUserStudentsByRosterClassUniqueId(String rosterClassUniqueId);

	List<RosterUser> lookupRosterUserInstructorsByRosterClassUniqueId(String rosterClassUniqueId);

	/**
	 * Both batch lookups take a whole collection of classes and return lists grouped under integer
	 * keys.
	 */
	Map<Integer, List<RosterUser>> lookupInBatchRosterUserStudentsByRosterClasses(Collection<RosterClass> rosterClasses);

	Map<Integer, List<RosterUser>> lookupInBatchRosterUserInstructorsByRosterClasses(Collection<RosterClass> rosterClasses);

	Collection<RosterUser> lookupRosterUsersByDepId(int depId);

	/**
	 * Updates the roster user
	 * Returns false if failed
	 */
	boolean updateRosterUser(RosterUser rosterUser);

	/**
	 * Inserts the roster user
	 * Returns false if failed
	 */
	boolean insertRosterUser(RosterUser rosterUser);

	void createOrUpdateRosterUserForUser(User user);

	void unlinkRosterFromUser(RosterUser rosterUser);

	void deleteRosterUserByUser(int userObjectId);

	boolean deleteRosterUser(String rosterUniqueIdentifier);

	void deleteRosterUserNotIn(int depId, Set<String> uniqueIds);

	Collection<RosterUser> lookupRosterUsersByRosterUserCriteria(UserAssistant.UserImportSettings userImportSettings);

	/**
	 * RosterUserField.GRADE builds its options from this result, taking each string as both key
	 * and label.
	 */
	Collection<String> lookupGradesByAsmDepId(int asmDepId);

	String buildSelectFromCriteria(Collection<String> columns, Collection<RosterUserCriteria> criteria, List<Object> parameters, int depId);

	boolean deleteRosterUsersForDepId(int depId);
}
