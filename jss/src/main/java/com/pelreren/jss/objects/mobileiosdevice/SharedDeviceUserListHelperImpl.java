package com.pelreren.jss.objects.mobileiosdevice;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.SharedMobileDeviceUser;

import java.util.List;

/**
 * Singleton: the constructor is private and callers share the one instance from getInstance.
 */
public class SharedDeviceUserListHelperImpl implements SharedDeviceUserListHelper {

    private SharedDeviceUserListRepo sharedDeviceUserListRepo = new SharedDeviceUserListRepoImpl();
    private static SharedDeviceUserListHelper sharedDeviceUserListHelper = new SharedDeviceUserListHelperImpl();

    private SharedDeviceUserListHelperImpl(){}

    public static SharedDeviceUserListHelper getInstance() {
        return sharedDeviceUserListHelper;
    }

    @Override
    public boolean updateUserList(MobileDevice device) {

        // Single-user devices are left untouched, yet the method still reports true.
        if (device.isMultiUser()) {
            // first delete users that may be in the db, then start inserting new users
            sharedDeviceUserListRepo.deleteDeviceUsersForMobileDevice(device.getId(), device.getReportID());
            // An empty user list leaves the device with no stored users.
            for (SharedMobileDeviceUser newUser : device.getSharedMobileDeviceUsers()) {
                sharedDeviceUserListRepo.insertUserForMobileDevice(device, newUser);
            }
        }

        return true;
    }

    /**
     *getDeviceSharedUserList gets the shared user list from the db per device
     * @param deviceId
     * @param reportId
     * @return
     */
    public List<SharedMobileDeviceUser> getDeviceSharedUserList(int deviceId, int reportId) {
        return sharedDeviceUserListRepo.selectDeviceUsersForMobileDevice(deviceId, reportId);
    }
}
