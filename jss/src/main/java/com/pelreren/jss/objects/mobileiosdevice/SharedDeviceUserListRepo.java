package com.pelreren.jss.objects.mobileiosdevice;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.SharedMobileDeviceUser;

import java.util.List;

/**
 * Rows are keyed by device ID and report ID together, so each report keeps its own user list.
 */
public interface SharedDeviceUserListRepo {

    /**
     * selectDeviceUsersForMobileDevice
     * @param deviceId
     * @param reportId
     * @return the list of shared users
     */
    List<SharedMobileDeviceUser> selectDeviceUsersForMobileDevice(int deviceId, int reportId);

    /**
     * insertUserForMobileDevice stores one shared user for the device.
     * @param device
     * @param deviceUser
     */
    void insertUserForMobileDevice(MobileDevice device, SharedMobileDeviceUser deviceUser);

    /**
     * deleteDeviceUsersForMobileDevice deletes all rows from the db for the device.
     * @param deviceId
     * @param reportId
     */
    void deleteDeviceUsersForMobileDevice(int deviceId, int reportId);
}
