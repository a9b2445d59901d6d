/*
 * Holds the five column values of one enrollment association row for a mobile device, filled from
 * the device id and its invitation and then given a date by the caller.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_3;

import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationType;

public class EnrollmentAssociation
{
    /**
     * The object type is fixed to mobile device; no setter changes it.
     */
    private int objectType = ObjectConstants.TYPE_MOBILE_DEVICE;
    private int objectId;
    private int enrollmentObjectType = -1;
    private int enrollmentObjectId = -1;
    /**
     * Stays 0 until setEnrollmentDateEpoch is called, which BackfillEnrollmentAssociations does
     * before inserting.
     */
    private long enrollmentDateEpoch = 0;

    /**
     * The invitation and its type must be non-null, since the type is dereferenced here without a
     * check.
     */
    public EnrollmentAssociation (int mobileDeviceId, MobileDeviceInvitation mobileDeviceInvitation)
    {
        this.objectId = mobileDeviceId;

        // URL invitations keep the -1 placeholders; other invitations are linked by their id
        if (!mobileDeviceInvitation.getInvitationType ().equals (MobileDeviceInvitationType.URL))
        {
            this.enrollmentObjectType = ObjectConstants.TYPE_MOBILE_DEVICE_INVITATION;
            this.enrollmentObjectId = mobileDeviceInvitation.getID ();
        }
    }

    public long getEnrollmentDateEpoch ()
    {
        return enrollmentDateEpoch;
    }

    public void setEnrollmentDateEpoch (long enrollmentDateEpoch)
    {
        this.enrollmentDateEpoch = enrollmentDateEpoch;
    }

    public int getObjectType ()
    {
        return objectType;
    }

    public int getObjectId ()
    {
        return objectId;
    }

    public int getEnrollmentObjectType ()
    {
        return enrollmentObjectType;
    }

    public int getEnrollmentObjectId ()
    {
        return enrollmentObjectId;
    }
}
