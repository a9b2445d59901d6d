/*
 * Declares one accessor, getValue, giving a device OS type its string value.
 */
package com.pelreren.jss.objects.mobiledeviceenrollmentprofile;

public interface DeviceOS {
    public String getValue();
}
