/*
 * Holds the outcome of previewing a roster import: one ClassroomImportInfo per roster class, the
 * user preview built for those classes, and a count of saved classrooms. buildClassroomPreview
 * fills it, and importClassroom consumes and updates it.
 */
package com.pelreren.jss.edu.rosterimport;

import java.util.ArrayList;
import java.util.List;

public class ClassroomImportPreview {

    private List<ClassroomImportInfo> classroomImportInfos;

    private UserImportPreview userImportPreview;

    /**
     * Stays 0 until saveClassroom resets it and then adds one for each classroom it saves.
     */
    private int classroomsImported;

    public ClassroomImportPreview() {
        classroomImportInfos = new ArrayList<>();
        userImportPreview = new UserImportPreview();
    }

    public List<ClassroomImportInfo> getClassroomImportInfos() {
        return classroomImportInfos;
    }

    public void setClassroomImportInfos(List<ClassroomImportInfo> classrooms) {
        this.classroomImportInfos = classrooms;
    }

    public UserImportPreview getUserImportPreview() {
        return userImportPreview;
    }

    public void setUserImportPreview(UserImportPreview userImportPreview) {
        this.userImportPreview = userImportPreview;
    }

    public int getClassroomsImported() {
        return classroomsImported;
    }

    public void setClassroomsImported(int classroomsImported) {
        this.classroomsImported = classroomsImported;
    }
}
