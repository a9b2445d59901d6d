/*
 * Turns off use_ipcu for each enrollment profile whose target_ios is exactly 'iOS 7' and leaves
 * other profiles unchanged.
 */
package com.pelreren.jss.database.schema.changeactions._9_1;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class MigrateEnrollmentProfiles extends DatabaseChangeAction {

    private static Logger jamfLog = Logger.getLogger(MigrateEnrollmentProfiles.class);

    @Override
    public boolean process() {

        String sql = "UPDATE enrollment_profiles SET use_ipcu = 0 WHERE target_ios=?";

        PreparedStatement ps = null;

        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setString(1, "iOS 7");
            DataSource.execute(ps);
        } catch (Throwable e) {
            // A failure is logged at debug level and reported as false, and the finally block
            // still closes the statement.
            jamfLog.debug("Error migrating enrollment profiles", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }
}
