/*
 * Migrates data for this schema step in three statements run in order. It marks every redeemed
 * volume purchase code as confirmed. It then gives one new api_privilege row to each user, and
 * then to each group, that holds any of three listed roles. All three statements sit in one try
 * block, so a failure stops the remaining statements and makes process return false.
 */
package com.pelreren.jss.database.schema.changeactions._8_61;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class UpgradeTo861 extends DatabaseChangeAction
{
    private static Logger jamfLog = Logger.getLogger(UpgradeTo861.class);

    @Override
    public boolean process()
    {
        // Set to false when a statement fails, so this action does not report success after a
        // partial migration.
        boolean succeeded = true;


        PreparedStatement ps = null;
        try {

            // Both placeholders are bound to 1, so only rows whose redeemed column is 1 get
            // redemption_confirmed set to 1; rows with any other value keep it unchanged.
            String SQL_STRING = "UPDATE mobile_app_volume_purchase_codes SET redemption_confirmed = ? WHERE redeemed = ?";
            
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, 1); // Confirmed
            ps.setInt(2, 1); // Redeemed
            DataSource.execute(ps);
            
            // DISTINCT gives one inserted row per user. For example, a user holding two of the
            // three roles still gets a single new row with the api_privilege bound to the first
            // placeholder, and the other columns of the new row take their defaults.
            String STATEMENT_MIGRATE = "INSERT INTO user_roles (user_id, api_privilege) SELECT DISTINCT user_id, ? FROM user_roles "
                    + "WHERE role=? OR role=? OR role=?";
            
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Computer Invitations POST");
            ps.setString(2, "Add Hardware");
            ps.setString(3, "Use Casper Imaging");
            ps.setString(4, "Create QuickAdd Packages");
            
            DataSource.execute(ps);
            
            // This repeats the user migration keyed on group_id, with the same four bound values.
            STATEMENT_MIGRATE = "INSERT INTO user_group_roles (group_id, api_privilege) SELECT DISTINCT group_id, ? FROM user_group_roles "
                    + "WHERE role=? OR role=? OR role=?";
            
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Computer Invitations POST");
            ps.setString(2, "Add Hardware");
            ps.setString(3, "Use Casper Imaging");
            ps.setString(4, "Create QuickAdd Packages");
            
            DataSource.execute(ps);

        }catch (Throwable t) {
            jamfLog.error("Error updating redemption: ", t);
            succeeded = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return succeeded;
    }
}
