/*
 * Fills computers.mdm_certificate with the row's device_certificate value wherever mdm_certificate
 * is still NULL, using a single UPDATE. Rows that already hold an mdm certificate are untouched,
 * so a second run changes nothing further.
 */
package com.pelreren.jss.database.schema.changeactions._9_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MigrateDeviceCertificate extends DatabaseChangeAction
{
    @Override
    public boolean process()
    {
        Logger jamfLog = Logger.getLogger(MigrateDeviceCertificate.class);
        boolean success = true;

        PreparedStatement ps = null;
        try
        {
            final String SQL_STRING = "UPDATE computers SET mdm_certificate = device_certificate WHERE mdm_certificate IS NULL";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            DataSource.execute(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error("Failed copying device certificates to mdm certificates", e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }
}
