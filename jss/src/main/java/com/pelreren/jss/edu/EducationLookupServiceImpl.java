/*
 * Implements the education lookups as a process-wide instance. Classroom and device queries go
 * through ClassroomHelper and are chosen by numeric role codes, while the per-device hash is read,
 * replaced and deleted directly in the classroom_edu_profile_hash table. Database errors are
 * logged and swallowed, so callers see a null hash or a silent no-op rather than an exception.
 */
package com.pelreren.jss.edu;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EducationLookupServiceImpl implements EducationLookupService {
    
    private static final Logger jamfLog = Logger.getLogger(EducationLookupServiceImpl.class);
    
    /**
     * Created eagerly when the class loads and handed out by getInstance.
     */
    private static EducationLookupService EDUCATION_LOOKUP_SERVICE = new EducationLookupServiceImpl();
    
    public static EducationLookupService getInstance() {
        return EDUCATION_LOOKUP_SERVICE;
    }
    
    @Override
    public Set<Integer> lookupClassroomsForUser(int userId, int role) {
        
        // Only roles 0 and 2 are handled here; role 1 and any other code yield a fresh empty set
        // rather than null.
        if (role == 0) { //Teacher
            return ClassroomHelper.getInstance().selectClassroomsForTeacher(userId);
        }
        else if (role == 2) { //Student
            return ClassroomHelper.getInstance().selectClassroomsForStudent(userId);
        }
        
        return new HashSet<>();
        
    }
    
    @Override
    public Set<Integer> lookupMobileDevicesForClass(int classId, int role) {
        
        // Unlike the classroom lookup, this method handles role 1; any unrecognised code gives an
        // empty set.
        if (role == 0) { //Teacher
            return ClassroomHelper.getInstance().selectTeacherMobileDevicesForClass(classId);
        }
        else if (role == 2) { //Student
            return ClassroomHelper.getInstance().selectStudentMobileDevicesForClass(classId);
        }
        else if (role == 1) { //Shared
            return ClassroomHelper.getInstance().selectSharedMobileDevicesForClass(classId);
        }
        
        return new HashSet<>();
        
    }
    
    @Override
    public Set<Integer> lookupClassroomsForMobileDeviceGroup(int id) {
        return ClassroomHelper.getInstance().selectClassroomsForMobileDeviceGroup(id);
    }
    
    @Override
    public Set<Integer> lookupClassroomsForUserGroup(int id) {
        return ClassroomHelper.getInstance().selectClassroomsForUserGroup(id);
    }

    @Override
    public Map<Integer, Set<Integer>> lookupAllTeacherDevices() {
        return ClassroomHelper.getInstance().selectAllTeacherMobileDevices();
    }

    @Override
    public Map<Integer, Set<Integer>> lookupAllSharedDevices() {
        return ClassroomHelper.getInstance().selectAllSharedMobileDevices();
    }

    @Override
    public Map<Integer, Set<Integer>> lookupAllStudentDevices() {
        return ClassroomHelper.getInstance().selectAllStudentMobileDevices();
    }

    @Override
    public String lookupHashForDevice(MobileDevice device) {
        
        // Stays null when no row matches or when the query fails.
        String hash = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            
            // The device id is the only key; a null device makes getId throw, and that exception
            // is caught and logged, so the method returns null.
            String STATEMENT_SELECT = "SELECT edu_hash FROM classroom_edu_profile_hash WHERE device_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, device.getId());
            rs = DataSource.executeQuery(ps);
            // If several rows match, the last row read wins.
            while (rs.next()) {
                hash = rs.getString("edu_hash");
            }

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e) {
            jamfLog.error(e, e);
        }
        finally {
            // Releases the statement and result set even when the query threw.
            DataSource.closeResultSet(ps, rs);
        }
        
        return hash;
        
    }

    @Override
    public void updateHashForDevice(int deviceId, String hash) {
        
        PreparedStatement ps = null;
        
        try {
            
            // In MySQL, REPLACE removes any row that clashes on a primary or unique key before it
            // inserts, so when device_id is keyed, repeated calls leave one hash per device.
            String STATEMENT_REPLACE = "REPLACE INTO classroom_edu_profile_hash (device_id, edu_hash) VALUES (?,?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_REPLACE);
            ps.setInt(1, deviceId);
            ps.setString(2, hash);
            DataSource.execute(ps);
        }
        catch (Exception e) {
            // Failures are only logged, so the caller cannot tell that the hash was not stored.
            jamfLog.error(e, e);
        }
        finally {
            DataSource.closeStatement(ps);
        }
        
    }

    @Override
    public void deleteHashForDevice(int deviceId) {
        
        PreparedStatement ps = null;
        
        try {
            
            // Deleting for a device with no stored hash affects no rows and is not treated as an
            // error.
            String STATEMENT_DELETE = "DELETE FROM classroom_edu_profile_hash WHERE device_id = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, deviceId);
            DataSource.execute(ps);
        }
        catch (Exception e) {
            jamfLog.error(e, e);
        }
        finally {
            DataSource.closeStatement(ps);
        }
        
    }

    @Override
    public Set<Integer> lookupClassroomsForMobileDevice(int deviceId, short deviceType) {
        
        // Codes follow the helper chosen for each: 0 for teacher devices, 1 for shared devices and
        // 2 for student devices; any other code gives an empty set.
        if (deviceType == 0) {
            return ClassroomHelper.getInstance().selectClassroomsForTeacherMobileDevice(deviceId);
        }
        else if (deviceType == 1) {
            return ClassroomHelper.getInstance().selectClassroomsForSharedMobileDevice(deviceId);
        }
        else if (deviceType == 2) {
            return ClassroomHelper.getInstance().selectClassroomsForStudentMobileDevice(deviceId);
        }
        
        return new HashSet<>();
        
    }
    
}
