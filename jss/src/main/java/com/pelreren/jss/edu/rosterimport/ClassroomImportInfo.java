/*
 * Pairs a classroom being built or updated with the roster class it comes from, and gathers the
 * unique identifiers of that class's students and instructors. ClassroomImportServiceImpl fills
 * one of these for each roster class in a preview. When saving, it reads the identifier sets back
 * and turns them into user ids.
 */
package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.classroom.RosterCourse;

import java.util.HashSet;
import java.util.Set;

public class ClassroomImportInfo {

    private Classroom classroom;
    private RosterClass rosterClass;
    /**
     * Both sets start empty in the constructor, so callers fill them through the getters with
     * addAll rather than replacing them.
     */
    private Set<String> studentUniqueIds;
    private Set<String> instructorUniqueIds;
    /**
     * Not set by the constructor, so it stays null until setRosterCourse runs;
     * buildClassroomPreview sets it, updateClassroom does not.
     */
    private RosterCourse rosterCourse;

    public ClassroomImportInfo(Classroom classroom, RosterClass rosterClass) {
        this.studentUniqueIds = new HashSet<>();
        this.instructorUniqueIds = new HashSet<>();
        this.classroom = classroom;
        this.rosterClass = rosterClass;
    }

    public Classroom getClassroom() {
        return classroom;
    }

    public void setClassroom(Classroom classroom) {
        this.classroom = classroom;
    }

    public RosterClass getRosterClass() {
        return rosterClass;
    }

    public void setRosterClass(RosterClass rosterClass) {
        this.rosterClass = rosterClass;
    }

    public Set<String> getStudentUniqueIds() {
        return studentUniqueIds;
    }

    public void setStudentUniqueIds(Set<String> studentUniqueIds) {
        this.studentUniqueIds = studentUniqueIds;
    }

    public Set<String> getInstructorUniqueIds() {
        return instructorUniqueIds;
    }

    public void setInstructorUniqueIds(Set<String> instructorUniqueIds) {
        this.instructorUniqueIds = instructorUniqueIds;
    }

    public RosterCourse getRosterCourse() {
        return rosterCourse;
    }

    public void setRosterCourse(RosterCourse rosterCourse) {
        this.rosterCourse = rosterCourse;
    }
}
