/*
 * Queries that link users, user groups, device groups and mobile devices to classroom or device
 * ids, plus storage of a per-device hash. The role and device-type arguments are numeric codes,
 * and the implementation decides what each code means.
 */
package com.pelreren.jss.edu;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;

import java.util.Map;
import java.util.Set;

public interface EducationLookupService {
    
    Set<Integer> lookupClassroomsForUser(int id, int role);
    
    Set<Integer> lookupMobileDevicesForClass(int id, int role);
    
    Set<Integer> lookupClassroomsForMobileDeviceGroup(int id);
    
    Set<Integer> lookupClassroomsForUserGroup(int id);
    
    Map<Integer, Set<Integer>> lookupAllTeacherDevices();
    
    Map<Integer, Set<Integer>> lookupAllSharedDevices();
    
    Map<Integer, Set<Integer>> lookupAllStudentDevices();
    
    String lookupHashForDevice(MobileDevice device);
    
    void updateHashForDevice(int deviceId, String hash);
    
    void deleteHashForDevice(int deviceId);

    Set<Integer> lookupClassroomsForMobileDevice(int deviceId, short deviceType);

}
