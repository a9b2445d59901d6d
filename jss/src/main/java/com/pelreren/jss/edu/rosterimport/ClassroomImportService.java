/*
 * Turns roster classes into an unsaved classroom preview, imports a confirmed preview, and
 * re-syncs one existing classroom from its roster class.
 */
package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.classroom.RosterCourse;
import com.pelreren.jss.objects.site.Site;

import java.util.Collection;

import org.apache.commons.lang3.tuple.Pair;

public interface ClassroomImportService {

    void updateClassroom(RosterClass rosterClass);

    ClassroomImportPreview buildClassroomPreview(Collection<Pair<RosterCourse, RosterClass>> rosterClasses, Site site);

    Collection<ClassroomImportInfo> importClassroom(ClassroomImportPreview classroomImportPreview);

}
