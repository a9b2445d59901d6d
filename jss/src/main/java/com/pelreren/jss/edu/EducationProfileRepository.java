package com.pelreren.jss.edu;

import java.util.Collection;

/**
 * Retrieves information from database relevant to creation of a mobile profile.
 */
public interface EducationProfileRepository
{
    /**
     * Returns an empty collection rather than null when nothing matches, since the caller calls
     * isEmpty directly.
     */
    public Collection<ClassroomMembership> getClassroomMembershipForOneToOneMobileDevice(int mobileDeviceId);

    public Collection<ClassroomMembership> getClassroomMembershipForSharedMobileDevice(int mobileDeviceId);
}
