/*
 * Writes roster data received during a sync into the roster repositories for one depId and deletes
 * what the sync left out. Each updateOrCreate method looks a record up by its unique identifier,
 * inserts or updates it, and adds that identifier to the shared AppleDataMap. executeDeletes then
 * removes, for this depId, every class, location, course and user whose identifier is not in the
 * map. It must therefore run after all records are handled, or records not yet seen would be
 * deleted.
 */
package com.pelreren.jss.edu.sync;

import com.pelreren.applerosterservice.dto.AppleClass;
import com.pelreren.applerosterservice.dto.AppleCourse;
import com.pelreren.applerosterservice.dto.AppleLocation;
import com.pelreren.applerosterservice.dto.ApplePerson;
import com.pelreren.jss.edu.EducationProfileMonitor;
import com.pelreren.jss.edu.rosterimport.ClassroomImportServiceImpl;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.classroom.RosterClassRepositoryImpl;
import com.pelreren.jss.objects.classroom.RosterCourse;
import com.pelreren.jss.objects.classroom.RosterCourseRepositoryImpl;
import com.pelreren.jss.objects.classroom.RosterLocation;
import com.pelreren.jss.objects.classroom.RosterLocationRepositoryImpl;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.users.roster.RosterUserRepositoryImpl;

import org.apache.commons.lang3.StringUtils;

public class AppleCallbackServiceImpl implements AppleCallbackService
{
    /**
     * Collects every unique identifier handled in this sync; executeDeletes keeps exactly these.
     */
    private final AppleDataMap appleDataMap;
    private final int depId;
    private final EducationProfileMonitor educationProfileMonitory;

    public AppleCallbackServiceImpl(AppleDataMap appleDataMap, int depId, EducationProfileMonitor educationProfileMonitor)
    {
        this.appleDataMap = appleDataMap;
        this.depId = depId;
        this.educationProfileMonitory = educationProfileMonitor;
    }

    @Override
    public void updateOrCreateAppleCourse(AppleCourse appleCourse)
    {
        updateOrCreateAppleCourse(appleCourse, true);
    }

    // one at a time: a class's course and the course download's own record must not both be inserted
    private synchronized void updateOrCreateAppleCourse(AppleCourse appleCourse, boolean overWriteExisting)
    {
        RosterCourse course = RosterCourseRepositoryImpl.getInstance().lookupRosterCourseByUniqueId(appleCourse.getUniqueIdentifier());
        if (course == null)
        {
            course = new RosterCourse();
        }
        else
        {
            if (!overWriteExisting)
            {
                appleDataMap.addCourseId(course.getUniqueIdentifier());
                return;
            }
        }

        course.setUniqueIdentifier(appleCourse.getUniqueIdentifier());
        course.setSource(appleCourse.getSource());
        course.setSourceSystemIdentifier(appleCourse.getSourceSystemIdentifier());
        course.setName(appleCourse.getName());
        course.setDepId(depId);

        // An id of -1 marks a course that is not stored yet, so it is inserted; otherwise the
        // stored row is updated.
        if (course.getId() == -1)
        {
            RosterCourseRepositoryImpl.getInstance().insertRosterCourse(course);
        }
        else
        {
            RosterCourseRepositoryImpl.getInstance().updateRosterCourse(course);
        }

        appleDataMap.addCourseId(course.getUniqueIdentifier());
    }

    @Override
    public void updateOrCreateAppleLocation(AppleLocation appleLocation)
    {
        updateOrCreateAppleLocation(appleLocation, true);
    }

    // one at a time: a class's location and the location download's own record must not both be inserted
    private synchronized void updateOrCreateAppleLocation(AppleLocation appleLocation, boolean overWriteExisting)
    {
        RosterLocation location = RosterLocationRepositoryImpl.getInstance().lookupRosterLocationByUniqueId(appleLocation.getUniqueIdentifier());
        if (location == null)
        {
            location = new RosterLocation();
        }
        else
        {
            if (!overWriteExisting)
            {
                appleDataMap.addLocationId(location.getUniqueIdentifier());
                return;
            }
        }

        location.setUniqueIdentifier(appleLocation.getUniqueIdentifier());
        location.setSource(appleLocation.getSource());
        location.setSourceSystemIdentifier(appleLocation.getSourceSystemIdentifier());
        location.setName(appleLocation.getName());
        location.setDepId(depId);

        if (location.getId() == -1)
        {
            RosterLocationRepositoryImpl.getInstance().insertRosterLocation(location);
        }
        else
        {
            RosterLocationRepositoryImpl.getInstance().updateRosterLocation(location);
        }

        appleDataMap.addLocationId(location.getUniqueIdentifier());
    }

    @Override
    public void updateOrCreateApplePerson(ApplePerson applePerson)
    {
        // The lookup goes by unique identifier first, then by Managed Apple ID. A user found by
        // Managed Apple ID is reused only if its source is "MDM"; otherwise a new user is created.
        RosterUser ru = RosterUserRepositoryImpl.getInstance().lookupRosterUserFromUniqueIdentifier(applePerson.getUniqueIdentifier());

        boolean modified = false;

        if (ru == null)
        {
            // a person without a Managed Apple ID takes over no MDM entry that has none either
            ru = StringUtils.isEmpty(applePerson.getManagedAppleId()) ? null : RosterUserRepositoryImpl.getInstance().lookupRosterUserFromAppleId(applePerson.getManagedAppleId());
            if (ru == null || !StringUtils.equals(ru.getSource(), "MDM"))
            {
                ru = new RosterUser();
            }
        }

        // modified tracks only changes to the Managed Apple ID and the name; grade or source
        // changes alone do not set it. For example, a stored name "A" arriving as "B" for a user
        // with object id 12 leads to updateUser(12).
        if (!StringUtils.equals(ru.getManagedAppleId(), applePerson.getManagedAppleId()))
        {
            modified = true;
        }
        ru.setManagedAppleId(applePerson.getManagedAppleId());

        if (!StringUtils.equals(ru.getName(), applePerson.getName()))
        {
            modified = true;
        }
        ru.setName(applePerson.getName());

        ru.setUniqueIdentifier(applePerson.getUniqueIdentifier());
        ru.setSource(applePerson.getSource());
        ru.setSourceSystemIdentifier(applePerson.getSourceSystemIdentifier());
        ru.setGrade(applePerson.getGrade());
        ru.setDepId(depId);

        if (ru.getId() == -1)
        {
            RosterUserRepositoryImpl.getInstance().insertRosterUser(ru);
        }
        else
        {
            RosterUserRepositoryImpl.getInstance().updateRosterUser(ru);
        }

        // A user with no linked user object (id 0 or less) is stored but not passed to the
        // monitor.
        if (modified && ru.getUserObjectId()> 0)
        {
            educationProfileMonitory.updateUser(ru.getUserObjectId());
        }

        appleDataMap.addPersonId(ru.getUniqueIdentifier());
    }

    @Override
    public void executeDeletes()
    {
        // Classes are deleted first and removeDeletedRosterClasses runs next. Only then are the
        // locations and courses that classes refer to deleted.
        RosterClassRepositoryImpl.getInstance().deleteRosterClassesNotIn(depId, appleDataMap.getClassIds());
        ClassroomHelper.getInstance().removeDeletedRosterClasses();
        RosterLocationRepositoryImpl.getInstance().deleteRosterLocationsNotIn(depId, appleDataMap.getLocationIds());
        RosterCourseRepositoryImpl.getInstance().deleteRosterCoursesNotIn(depId, appleDataMap.getCourseIds());
        RosterUserRepositoryImpl.getInstance().deleteRosterUserNotIn(depId, appleDataMap.getPersonIds());
    }

    @Override
    public void updateOrCreateAppleClass(AppleClass appleClass)
    {
        // This method is not synchronized itself, but the nested course and location calls are.
        RosterClass rosterClass = RosterClassRepositoryImpl.getInstance().lookupRosterClassByUniqueId(appleClass.getUniqueIdentifier());
        if (rosterClass == null)
        {
            rosterClass = new RosterClass();

        }

        rosterClass.setUniqueIdentifier(appleClass.getUniqueIdentifier());
        rosterClass.setSource(appleClass.getSource());
        rosterClass.setSourceSystemIdentifier(appleClass.getSourceSystemIdentifier());
        rosterClass.setName(appleClass.getName());
        rosterClass.setDepId(depId);
        rosterClass.setRoom(appleClass.getRoom());
        rosterClass.setLocationUniqueIdentifier(appleClass.getAppleLocation().getUniqueIdentifier());
        rosterClass.setCourseUniqueIdentifier(appleClass.getAppleCourse().getUniqueIdentifier());

        // The nested course and location take the class's source and source system identifier, so
        // any that this call creates carry the class's values.
        appleClass.getAppleCourse().setSource(rosterClass.getSource());
        appleClass.getAppleCourse().setSourceSystemIdentifier(rosterClass.getSourceSystemIdentifier());
        appleClass.getAppleLocation().setSource(rosterClass.getSource());
        appleClass.getAppleLocation().setSourceSystemIdentifier(rosterClass.getSourceSystemIdentifier());

        updateOrCreateAppleCourse(appleClass.getAppleCourse(), false);
        updateOrCreateAppleLocation(appleClass.getAppleLocation(), false);

        boolean updateClassroom = false;
        if (rosterClass.getId() == -1)
        {
            RosterClassRepositoryImpl.getInstance().insertRosterClass(rosterClass);
        }
        else
        {
            RosterClassRepositoryImpl.getInstance().updateRosterClass(rosterClass);
            // Only a class that already existed has its classroom updated, and that happens after
            // the memberships below are stored.
            updateClassroom = true;
        }

        // Memberships are stored under the class's unique identifier, for new and existing classes
        // alike.
        RosterClassRepositoryImpl.getInstance().storeStudentMembership(rosterClass.getUniqueIdentifier(), appleClass.getStudentUniqueIdentifiers());
        RosterClassRepositoryImpl.getInstance().storeInstructorMembership(rosterClass.getUniqueIdentifier(), appleClass.getInstructorUniqueIdentifiers());

        if (updateClassroom)
        {
            ClassroomImportServiceImpl.getInstance().updateClassroom(rosterClass);
        }

        appleDataMap.addClassId(rosterClass.getUniqueIdentifier());
    }
}
