package com.pelreren.jss.objects.mobileiosdevice;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.SharedMobileDeviceUser;

import java.util.List;

/**
 * The object that contains helper functions for Shared Device User list objects.
 */
public interface SharedDeviceUserListHelper {

    /**
     * updateUserList updates the list of users in the device. This function
     * should always replaces the existing list with the new list.
     * @param device
     * @return
     */
    boolean updateUserList(MobileDevice device);

    /**
     * getDeviceSharedUserList gets the shared user list for a device
     * @param deviceId
     * @param reportId
     * @return
     */
    List<SharedMobileDeviceUser> getDeviceSharedUserList(int deviceId, int reportId);
}
