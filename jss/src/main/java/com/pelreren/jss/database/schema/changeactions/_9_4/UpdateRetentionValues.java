/*
 * Sets the retention period unit to an empty string on every retention policy whose period is 0,
 * and returns false if that update throws.
 */
package com.pelreren.jss.database.schema.changeactions._9_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

@VersionChange(version = "9.4", haltStartup = false)
public class UpdateRetentionValues extends DatabaseVersionAction {

    private static final Logger jamfLog = Logger.getLogger(UpdateRetentionValues.class);

    @Override
    public boolean process() {
        boolean output = true;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // Only the unit column changes; rows with a nonzero period are untouched.
            String SQL_STRING = "UPDATE retention_policies SET retention_period_unit='' WHERE retention_period=0;";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            DataSource.execute(ps);
        }
        catch (Throwable t) {
            jamfLog.error("Error updating retention_policies",t);
            output = false;
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }

        return output;
    }
}
