/*
 * Writes, reads and removes rows of the patch_notifications table through static JDBC helpers
 * built on DataSource. Each method prepares one statement, binds its parameters, runs it and
 * closes the statement in finally, so no statement outlives a call. SQL failures are logged and
 * turned into a sentinel result (-1, false, or the rows read so far) instead of being thrown. The
 * SoftwareTitle overload of create writes published dates as epoch milliseconds, the same form the
 * PatchNotification result-set constructor reads back.
 */
package com.pelreren.jss.patch;

import com.google.common.collect.Lists;
import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class PatchNotificationHelper
{
    private static final Logger jamfLog = Logger.getLogger(SoftwareTitleHelper.class);

    /**
     * Inserts a row carrying only the title id, leaving the other columns to the table, and
     * returns the generated key, or -1 once an SQLException has been logged.
     */
    public static int create(int softwareTitleId)
    {
        PreparedStatement ps = null;
        try
        {
            String sql = "INSERT INTO patch_notifications (patch_software_title_id) VALUES (?)";
            ps = DataSource.prepareStatementForAutoID(sql);
            if(ps == null)
            {
                // AssertionError is not an SQLException, so it skips the catch below and
                // propagates to the caller, though the finally block still runs.
                throw new AssertionError("Failed to create prepared statement for PatchNotificationHelper");
            }
            ps.setInt(1, softwareTitleId);
            return DataSource.executeInsertAndReturnAutoID(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error("PatchNotificationHelper->create", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        // Error
        return -1;
    }

    /**
     * Copies the title's id, latest version and last-updated instant through a PatchNotification,
     * so the stored row has the shape the result-set constructor expects.
     */
    public static int create(SoftwareTitle softwareTitle)
    {
        PatchNotification patchNotification = new PatchNotification(softwareTitle);
        PreparedStatement ps = null;
        try
        {
            String sql = "INSERT INTO patch_notifications (patch_software_title_id, latest_version, "
                    + "published_date_epoch) VALUES (?,?,?)";
            ps = DataSource.prepareStatementForAutoID(sql);
            ps.setInt(1, patchNotification.getSoftwareTitleId());
            ps.setString(2, patchNotification.getLatestVersion());
            // Stored as epoch milliseconds; a null last-updated instant throws
            // NullPointerException here, which the SQLException handler does not catch.
            ps.setLong(3, patchNotification.getPublishedDate().getMillis());

            return DataSource.executeInsertAndReturnAutoID(ps);
        }
        catch (SQLException ex)
        {
            jamfLog.error("PatchNotificationHelper->create", ex);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        // Error
        return -1;
    }


    /**
     * Loads every notification row, in whatever order the database returns them, building each
     * through the result-set constructor.
     */
    public static List<PatchNotification> read()
    {
        PreparedStatement ps = null;
        List<PatchNotification> patchNotifications = Lists.newArrayList();
        try
        {
            String sql = "SELECT * FROM patch_notifications";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            if(ps == null)
            {
                throw new AssertionError("Failed to create prepared statement for PatchNotificationHelper");
            }
            ResultSet resultSet = DataSource.executeQuery(ps);
            while(resultSet.next())
            {
                patchNotifications.add(new PatchNotification(resultSet));
            }
        }
        catch (SQLException e)
        {
            // A failure partway through leaves the rows already added in the list, so callers get
            // a partial but never null result.
            jamfLog.error("PatchNotificationHelper->read", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return patchNotifications;
    }

    public static boolean delete(int notificationId)
    {
        PreparedStatement ps = null;
        int rows = 0;
        try
        {
            String sql = "DELETE FROM patch_notifications WHERE id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            if(ps == null)
            {
                throw new AssertionError("Failed to create prepared statement for PatchNotificationHelper");
            }
            ps.setInt(1, notificationId);
            rows = DataSource.execute(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error("PatchNotificationHelper->delete", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        // Only an exact single-row delete counts as success: a missing id gives 0 rows, and a
        // failure leaves rows at its initial 0, so both return false.
        return (rows == 1);
    }

    /**
     * Removes all notifications for one title; the affected row count is ignored and SQL errors
     * are only logged, so the caller cannot tell whether anything was deleted.
     */
    public static void deleteSoftwareTitle(int softwareTitleId)
    {
        PreparedStatement ps = null;
        try
        {
            String sql = "DELETE FROM patch_notifications WHERE patch_software_title_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            if(ps == null)
            {
                throw new AssertionError("Failed to create prepared statement for PatchNotificationHelper");
            }
            ps.setInt(1, softwareTitleId);
            DataSource.execute(ps);
        }
        catch (SQLException e)
        {
            jamfLog.error("PatchNotificationHelper->delete", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
