/*
 * Rewrites any "Purchased or Leased" criterion whose value is neither 'Purchased' nor 'Leased' to
 * 'Purchased', in saved searches, computer smart group criteria and mobile device smart group
 * criteria. Each of the three updates has its own try block, so a failure in one is logged and the
 * others still run.
 */
package com.pelreren.jss.database.schema.changeactions._9_3_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.database.schema.changeactions._9_3.MigrateDeviceCertificate;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

@VersionChange(version = "9.32")
public class CleansePurchasedLeased extends DatabaseVersionAction
{

    @Override
    public boolean process ()
    {
        // The logger is looked up under MigrateDeviceCertificate's class, so these messages are
        // logged under that category rather than this class.
        Logger jamfLog = Logger.getLogger(MigrateDeviceCertificate.class);
        boolean success = true;
        jamfLog.debug("CleansePurchasedLeased");

        PreparedStatement ps = null;

        try
        {
            // In SQL, rows whose criteria is NULL make the NOT(...) test unknown rather than true,
            // so they are left unchanged.
            final String SQL_STRING = "UPDATE saved_search_criteria SET criteria = 'Purchased' WHERE search_field = 'Purchased or Leased' AND NOT (criteria = 'Purchased' OR criteria = 'Leased')";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            DataSource.execute(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error("Failed updating Purchased/Leased in saved_search_criteria", e);
            success = false;
        }
        finally
        {
            // ps is reused by all three blocks, so each block closes its own statement in finally
            // before the next block assigns a new one.
            DataSource.closeStatement(ps);
        }

        try
        {
            final String SQL_STRING = "UPDATE smart_computer_group_criteria SET criteria = 'Purchased' WHERE search_field = 'Purchased or Leased' AND NOT (criteria = 'Purchased' OR criteria = 'Leased')";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            DataSource.execute(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error("Failed updating Purchased/Leased in smart_computer_group_criteria", e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        try
        {
            final String SQL_STRING = "UPDATE smart_mobile_device_group_criteria SET criteria = 'Purchased' WHERE search_field = 'Purchased or Leased' AND NOT (criteria = 'Purchased' OR criteria = 'Leased')";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            DataSource.execute(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error("Failed updating Purchased/Leased in smart_mobile_device_group_criteria", e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        // This is false if any single update failed, but updates that already succeeded stay
        // applied.
        return success;
    }
}
