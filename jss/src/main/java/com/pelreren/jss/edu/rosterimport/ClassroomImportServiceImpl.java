/*
 * Builds classrooms from roster classes and saves them with resolved users. buildClassroomPreview
 * makes an unsaved Classroom for each course and class pair, copies the roster's student and
 * instructor unique identifiers onto its info, and attaches one user preview for the batch.
 * importClassroom creates or updates users from that preview, reloads each classroom's site and
 * saves the classrooms, looking up user ids by unique identifier. updateClassroom sends a single
 * already-linked classroom through the same path when its membership differs from the roster,
 * accepting candidate user matches automatically. A single shared instance is reached through
 * getInstance.
 */
package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.classroom.RosterClassRepositoryImpl;
import com.pelreren.jss.objects.classroom.RosterCourse;
import com.pelreren.jss.objects.classroom.RosterCourseRepositoryImpl;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.users.roster.RosterUserRepositoryImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class ClassroomImportServiceImpl implements ClassroomImportService {

    /**
     * Created eagerly; the private constructor keeps other code from making more instances.
     */
    private static ClassroomImportService INSTANCE = new ClassroomImportServiceImpl();

    public final static ClassroomImportService getInstance() {
        return INSTANCE;
    }

    private ClassroomImportServiceImpl() {
    }

    @Override
    public ClassroomImportPreview buildClassroomPreview(Collection<Pair<RosterCourse, RosterClass>> rosterClassPairs, Site site) {

        ClassroomImportPreview classroomImportPreview = new ClassroomImportPreview();

        // The classes are collected first so the student lookup, the instructor lookup and the
        // user preview each run once for the whole batch rather than once per class.
        List<RosterClass> rosterClasses = new ArrayList<>(rosterClassPairs.size());
        for (Pair<RosterCourse, RosterClass> rosterClassPair : rosterClassPairs) {
            rosterClasses.add(rosterClassPair.getRight());
        }

        // Each pass of the loop overwrites depId, so only the last pair's department id reaches
        // buildUserPreview; with no pairs it stays 0.
        int depId = 0;

        // Both maps are keyed by roster class unique identifier; a class absent from a map simply
        // keeps an empty identifier set.
        Map<String, Set<String>> rosterClassUniqueIdsToStudentUniqueIds = RosterClassRepositoryImpl.getInstance().lookupStudentUniqueIdentifiersForClasses(rosterClasses);
        Map<String, Set<String>> rosterClassUniqueIdsToInstructorUniqueIds = RosterClassRepositoryImpl.getInstance().lookupInstructorUniqueIdentifiersForClasses(rosterClasses);

        for (Pair<RosterCourse, RosterClass> rosterClassPair : rosterClassPairs) {

            RosterClass rosterClass = rosterClassPair.getRight();
            RosterCourse rosterCourse = rosterClassPair.getLeft();

            depId = rosterClass.getDepId();
            // The classroom is not saved here; it only gets a name, its roster class link and the
            // site, so the preview can be shown and saved later by importClassroom.
            Classroom classroom = new Classroom();
            classroom.setName(getNameForRosterClass(rosterClass));
            classroom.setRosterClassId(rosterClass.getId());
            classroom.setSiteForEdit(site);

            ClassroomImportInfo classroomImportInfo = new ClassroomImportInfo(classroom, rosterClass);

            if (rosterClassUniqueIdsToStudentUniqueIds.containsKey(rosterClass.getUniqueIdentifier())) {
                classroomImportInfo.getStudentUniqueIds().addAll(rosterClassUniqueIdsToStudentUniqueIds.get(rosterClass.getUniqueIdentifier()));
            }
            if (rosterClassUniqueIdsToInstructorUniqueIds.containsKey(rosterClass.getUniqueIdentifier())) {
                classroomImportInfo.getInstructorUniqueIds().addAll(rosterClassUniqueIdsToInstructorUniqueIds.get(rosterClass.getUniqueIdentifier()));
            }
            classroomImportInfo.setRosterCourse(rosterCourse);

            classroomImportPreview.getClassroomImportInfos().add(classroomImportInfo);
        }
        classroomImportPreview.setUserImportPreview(UserImportServiceImpl.getInstance().buildUserPreview(rosterClasses, site, depId));

        return classroomImportPreview;
    }

    /**
     * Expects users to map each roster unique identifier to a local user id, as returned by
     * createOrUpdateUsers; an identifier absent from the map yields null from get, and that null
     * is passed on unchanged.
     */
    private ClassroomImportPreview saveClassroom(ClassroomImportPreview classroomImportPreview, Map<String, Integer> users) {

        // Reset first so the count reflects only the classrooms saved in this run.
        classroomImportPreview.setClassroomsImported(0);
        for (ClassroomImportInfo info : classroomImportPreview.getClassroomImportInfos()) {
            for (String studentId : info.getStudentUniqueIds()) {
                info.getClassroom().addUserIdToStudents(users.get(studentId));
            }
            for (String instructorId : info.getInstructorUniqueIds()) {
                info.getClassroom().addUserIdToInstructors(users.get(instructorId));
            }

            // Each save is made through saveNoRefresh, and ClassroomHelper is refreshed once after
            // the loop to pick up the whole batch.
            info.getClassroom().saveNoRefresh(null);

            // Runs after the save, using whatever site the classroom carries at that point.
            SiteHelper.updateSiteForObject(info.getClassroom(), info.getClassroom().getSite());

            classroomImportPreview.setClassroomsImported(classroomImportPreview.getClassroomsImported() + 1);
        }
        ClassroomHelper.getInstance().refresh();

        return classroomImportPreview;
    }

    @Override
    public Collection<ClassroomImportInfo> importClassroom(ClassroomImportPreview classroomImportPreview) {

        // Users must exist first, because the returned map from unique identifier to user id is
        // what saveClassroom uses to fill classroom membership.
        Map<String, Integer> users = UserImportServiceImpl.getInstance().createOrUpdateUsers(classroomImportPreview.getUserImportPreview());
        for (ClassroomImportInfo info : classroomImportPreview.getClassroomImportInfos()) {
            // Each classroom's site is swapped for one fetched again by its ID before saving; this
            // needs getSite to be non-null.
            info.getClassroom().setSiteForEdit(SiteHelper.getSiteByIDNoSite(info.getClassroom().getSite().getID()));
        }
        saveClassroom(classroomImportPreview, users);

        return classroomImportPreview.getClassroomImportInfos();
    }

    @Override
    public void updateClassroom(RosterClass rosterClass) {
        // Works only on a classroom already linked to this roster class; when none is found,
        // nothing happens.
        Classroom classroom = ClassroomHelper.getInstance().selectClassroomForRosterClass(rosterClass);
        if (classroom != null) {
            // A membership change triggers a full rebuild: rename, clear both id lists, then
            // refill them through importClassroom from the roster's current identifiers. When only
            // the name differs, the classroom is renamed and saved directly.
            if (classroomUsersChanged(rosterClass, classroom)) {
                classroom.setName(getNameForRosterClass(rosterClass));
                classroom.getInstructorJssUserIds().clear();
                classroom.getStudentJssUserIds().clear();

                ClassroomImportPreview classroomImportPreview = new ClassroomImportPreview();
                ClassroomImportInfo classroomImportInfo = new ClassroomImportInfo(classroom, rosterClass);
                classroomImportInfo.getStudentUniqueIds().addAll(RosterClassRepositoryImpl.getInstance().lookupStudentUniqueIdentifiersForClass(rosterClass));
                classroomImportInfo.getInstructorUniqueIds().addAll(RosterClassRepositoryImpl.getInstance().lookupInstructorUniqueIdentifiersForClass(rosterClass));

                classroomImportPreview.getClassroomImportInfos().add(classroomImportInfo);

                List<RosterClass> rosterClasses = new ArrayList<>();
                rosterClasses.add(rosterClass);
                // Uses the classroom's existing site and the roster class's own department id.
                classroomImportPreview.setUserImportPreview(UserImportServiceImpl.getInstance().buildUserPreview(rosterClasses, classroom.getSite(), rosterClass.getDepId()));

                // No one confirms matches on this path, so candidate matches are accepted
                // automatically before the import.
                matchUsersNaively(classroomImportPreview.getUserImportPreview());

                importClassroom(classroomImportPreview);

            } else if (!classroom.getName().equals(getNameForRosterClass(rosterClass))) {
                classroom.setName(getNameForRosterClass(rosterClass));
                classroom.save(null);
            }
        }
    }

    /**
     * Walks the matches in order and records each roster user with its matched local user. Matches
     * with no matched user are skipped, as are local users already taken by an earlier match, so
     * no local user goes to two roster users. Example: if roster users A then B both have matched
     * user 7, only A is put into usersMatched.
     */
    private void matchUsersNaively(UserImportPreview userImportPreview) {
        Set<Integer> matchedUserIds = new HashSet<>();
        for (RosterUserMatch match : userImportPreview.getMatches()) {
            if (match.getMatchedUser() == null || matchedUserIds.contains(match.getMatchedUser().getID())) {
                continue;
            }
            userImportPreview.getUsersMatched().put(match.getRosterUser(), match.getMatchedUser());
            matchedUserIds.add(match.getMatchedUser().getID());
        }
    }

    /**
     * Students are checked first; because of short-circuit evaluation, instructors are only looked
     * up when the students are unchanged.
     */
    private boolean classroomUsersChanged(RosterClass rosterClass, Classroom classroom) {
        return classroomStudentsChanged(rosterClass, classroom) || classroomInstructorsChanged(rosterClass, classroom);
    }

    /**
     * Compares sizes first, then checks that each roster instructor's user object id is in the
     * classroom. Example: roster ids 5 and 6 against classroom ids 5 and 7 have the same size, but
     * 6 is missing, so the result is true.
     */
    private boolean classroomInstructorsChanged(RosterClass rosterClass, Classroom classroom) {
        List<RosterUser> rosterUsers = RosterUserRepositoryImpl.getInstance().lookupRosterUserInstructorsByRosterClassUniqueId(rosterClass.getUniqueIdentifier());
        if (rosterUsers.size() != classroom.getInstructorJssUserIds().size()) {
            return true;
        }
        for (RosterUser rosterUser : rosterUsers) {
            if (!classroom.getInstructorJssUserIds().contains(rosterUser.getUserObjectId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same size-then-membership rule as classroomInstructorsChanged, applied to students.
     */
    private boolean classroomStudentsChanged(RosterClass rosterClass, Classroom classroom) {
        List<RosterUser> rosterUsers = RosterUserRepositoryImpl.getInstance().lookupRosterUserStudentsByRosterClassUniqueId(rosterClass.getUniqueIdentifier());

        if (rosterUsers.size() != classroom.getStudentJssUserIds().size()) {
            return true;
        }

        for (RosterUser rosterUser : rosterUsers) {
            if (!classroom.getStudentJssUserIds().contains(rosterUser.getUserObjectId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the name in this order: the roster class name if it is non-empty, else the name of the
     * course found by the class's course unique identifier, else the class's unique identifier.
     * Example: an empty class name with no course found returns the unique identifier.
     */
    private String getNameForRosterClass(RosterClass rosterClass) {

        String result;

        if (rosterClass.getName() != null && !rosterClass.getName().isEmpty()) {
            result = rosterClass.getName();
        } else {
            RosterCourse rosterCourse;

            if ((rosterCourse = RosterCourseRepositoryImpl.getInstance().lookupRosterCourseByUniqueId(rosterClass.getCourseUniqueIdentifier())) != null) {
                result = rosterCourse.getName();
            } else {
                result = rosterClass.getUniqueIdentifier();
            }
        }
        return result;
    }
}
