/*
 * Declares storage for roster courses: lookup by unique identifier, insert, update, delete by
 * unique identifier, and per-dep-id listing and bulk deletion.
 */
package com.pelreren.jss.objects.classroom;

import java.util.Collection;
import java.util.Set;

public interface RosterCourseRepository {
    RosterCourse lookupRosterCourseByUniqueId(String uniqueIdentifier);

    boolean insertRosterCourse(RosterCourse rosterCourse);
    
    boolean updateRosterCourse(RosterCourse rosterCourse);

    boolean deleteRosterCourse(String uniqueIdentifier);

    void deleteRosterCoursesNotIn(int depId, Set<String> notIn);

    Collection<RosterCourse> lookupRosterCoursesByAsmDepId(int depId);

    boolean deleteRosterCourseForDepId(int depId);
}
