/*
 * Declares the storage operations for roster classes: lookup by numeric id or unique identifier,
 * insert, update and delete, per-dep-id listing and bulk deletion, and reading or replacing a
 * class's student and instructor memberships. Memberships are keyed by class unique identifier and
 * hold user unique identifiers, returned either for one class or, by the ...ForClasses methods, as
 * a map from class unique identifier to a set of user identifiers.
 */
package com.pelreren.jss.objects.classroom;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public interface RosterClassRepository {
    RosterClass lookupRosterClassById(int id);
    RosterClass lookupRosterClassByUniqueId(String uniqueIdentifier);

    boolean insertRosterClass(RosterClass rosterClass);
    boolean updateRosterClass(RosterClass rosterClass);
    boolean deleteRosterClass(String rosterClass);
    void deleteRosterClassesNotIn(int depId, Set<String> notIn);

    void storeInstructorMembership(String uniqueIdentifier, String[] instructorUniqueIdentifiers);
    void storeStudentMembership(String uniqueIdentifier, String[] studentUniqueIdentifiers);

    Collection<RosterClass> lookupRosterClassesNotAssociatedWithClassByDepId(int depId);

    Collection<RosterClass> lookupRosterClassesByDepId(int depId);

    boolean deleteRosterClassesForDepId(int depId);

    Collection<String> lookupStudentUniqueIdentifiersForClass(RosterClass rosterClass);

    Collection<String> lookupInstructorUniqueIdentifiersForClass(RosterClass rosterClass);

    List<Pair<RosterCourse, RosterClass>> lookupRosterClassesAndCoursesByDepId(int deviceEnrollmentProgramInstanceId);

    Map<String, Set<String>> lookupStudentUniqueIdentifiersForClasses(Collection<RosterClass> rosterClasses);

    Map<String, Set<String>> lookupInstructorUniqueIdentifiersForClasses(Collection<RosterClass> rosterClasses);
}
