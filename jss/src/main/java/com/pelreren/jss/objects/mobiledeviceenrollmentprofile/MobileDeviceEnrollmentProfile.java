/*
 * Names the enrollment profile's privileges, site awareness and display labels through init(),
 * which both constructors call. Create, read, update and delete hand off to the helper singleton
 * along with the acting account.
 */
package com.pelreren.jss.objects.mobiledeviceenrollmentprofile;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MobileDeviceEnrollmentProfile extends EnrollmentProfile {

    // Constructor
    public MobileDeviceEnrollmentProfile() {
        init();
    }

    // Constructor
    public MobileDeviceEnrollmentProfile(ResultSet rs) throws SQLException {
        super(rs);
        // init runs after super(rs), so its values take effect after the superclass has finished
        // constructing from the row.
        init();
    }

    @Override
    protected void init() {
        privilegeCreate = "Create Enrollment Profiles";
        privilegeRead = "Read Enrollment Profiles";
        privilegeUpdate = "Update Enrollment Profiles";
        privilegeDelete = "Delete Enrollment Profiles";
        siteAware = true;
        humanReadableName = "Enrollment Profile";
        humanReadableNamePlural = "Enrollment Profiles";
    }

    @Override
    public boolean create(Account user) {
        return MobileDeviceEnrollmentProfileHelper.getInstance().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        // Reads by this object's id and returns the helper's result instead of filling this
        // instance.
        return MobileDeviceEnrollmentProfileHelper.getInstance().read(this.getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return MobileDeviceEnrollmentProfileHelper.getInstance().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return MobileDeviceEnrollmentProfileHelper.getInstance().delete(this, user);
    }

    @Override
    public MobileDeviceEnrollmentProfile getCopy() {
        MobileDeviceEnrollmentProfile o = null;
        try {
            o = (MobileDeviceEnrollmentProfile) clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }

}
