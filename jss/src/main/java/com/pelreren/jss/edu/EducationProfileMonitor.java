/*
 * Declares operations that react to changes in users, classrooms, devices, mobile device groups,
 * user groups, education certificates and the photo server, plus calls to start, stop, restart,
 * enable and disable the feature.
 */
package com.pelreren.jss.edu;

import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.security.signing.SigningCertificate;

import java.util.Set;

/**
 * Interface to monitoring updates to education.  Interacts with database and queues devices for push to devices.
 */
public interface EducationProfileMonitor
{
    /**
     * Device kinds as short codes 0, 1 and 2; as interface fields they are public, static and
     * final by language rule.
     */
    public final static short TEACHER_DEVICE              = (short) 0;
    public final static short SHARED_DEVICE               = (short) 1;
    public final static short ONE_TO_ONE_DEVICE           = (short) 2;

    void updateUser(User user);

    void updateUser(int userId);

    /**
     * Deletions take a set of IDs, while updates take a single ID or object.
     */
    void deleteUser(Set<Integer> userIdsSet);

    void updateClassroom(Classroom classroom);

    void deleteClassroom(Classroom classroom);

    void updateDevice(int id);

    void deleteDevice(int mobileDeviceId);

    void updateMobileDeviceGroup(int groupId);

    void deleteMobileDeviceGroup(Set<Integer> idsAsSet);

    void updateAppleEduCert(SigningCertificate signingCertificate);

    void updateUserGroup(int id);

    void deleteUserGroup(Set<Integer> idsAsSet);

    void updatePhotoServer();

    void start(boolean updateAll, boolean updateDevices);

    void stop();

    void restart(boolean updateAll, boolean updateDevices);

    void enableEduFeature(boolean updateAll, boolean updateDevices);

    void disableEduFeature();
}
