package com.pelreren.jss.mdm.enrollment;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.byoprofile.BYOProfile;

/**
 * The Configuration Profile used for enrollment.
 * Extends Configuration in a fashion that subclasses the other payloads componentry
 * but is not a standard configuration.
 */
public class MDMProfile extends Configuration
{
    /**
     * Constructors are protected so that enrollment profiles are built through MDMProfileFactory.
     */
    protected MDMProfile(DeviceType deviceType)
    {
        super(deviceType);
    }

    protected MDMProfile(DeviceType deviceType, BYOProfile profile, Payload payload)
    {
        super(deviceType, profile, payload);
    }
}
