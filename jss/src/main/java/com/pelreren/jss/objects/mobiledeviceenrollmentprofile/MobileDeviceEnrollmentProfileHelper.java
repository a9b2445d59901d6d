/*
 * Supplies the single shared helper for mobile device enrollment profiles, building profiles from
 * result set rows and, once the base class has saved a new profile, reassigning its pending
 * attachment assignments to the new profile's ID.
 */
package com.pelreren.jss.objects.mobiledeviceenrollmentprofile;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MobileDeviceEnrollmentProfileHelper extends EnrollmentProfileHelper<MobileDeviceEnrollmentProfile> {

    private static Logger jamfLog = Logger.getLogger(MobileDeviceEnrollmentProfileHelper.class);

    private MobileDeviceEnrollmentProfileHelper() {
        super(new MobileDeviceEnrollmentProfile());
    }

    /**
     * Holder-class singleton: the JVM creates INSTANCE only when getInstance first touches this
     * class, and class initialization makes that creation happen once even under concurrent calls.
     */
    private static class SingletoneHolder {

        public static final MobileDeviceEnrollmentProfileHelper INSTANCE = new MobileDeviceEnrollmentProfileHelper();
    }

    public static MobileDeviceEnrollmentProfileHelper getInstance() {
        return SingletoneHolder.INSTANCE;
    }

    @Override
    public MobileDeviceEnrollmentProfile makeNew(ResultSet rs) throws SQLException {
        return new MobileDeviceEnrollmentProfile(rs);
    }


    @Override
    protected boolean create(MobileDeviceEnrollmentProfile profile) {
        // Attachment rows are updated only when the base create succeeded, since the profile needs
        // its ID first.
        boolean worked = super.create(profile);
        if (worked) {
            PreparedStatement ps = null;
            try {
                // Rows with object_type 27 whose object_id is still -1 are moved to the new
                // profile's ID; a failure here is only logged, and the method still returns the
                // base create's result.
                final String SQL_STRING = "UPDATE attachment_assignments SET object_id = ? " +
                        "WHERE object_type = 27 AND object_id = -1";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setInt(1, profile.getID());
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error("Error updating attachments: ", t);
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        return worked;
    }

}
