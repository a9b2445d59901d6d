/*
 * Inserts a user_object_metadata row with has_migrated 0, status NONE and 100 percent, then checks
 * whether user_object holds any row. If it does, has_migrated is set to 1.
 * UserMigrationHelper.refresh runs last. Any failed step logs an error and returns false at once,
 * so later steps, including the refresh, are skipped.
 */
package com.pelreren.jss.database.schema.changeactions._9_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class MigrateUserObjects extends DatabaseChangeAction
{
    private static final Logger jamfLog = Logger.getLogger(MigrateUserObjects.class);

    @Override
    public boolean process()
    {
        PreparedStatement ps = null;

        try {
            final String sql =
                "INSERT INTO user_object_metadata (has_migrated, status_id, status_percent) VALUES (?, ?, ?)";

            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, 0);
            ps.setInt(2, UserMigrationHelper.UserMigrationStatus.UserMigrationStatusAction.NONE.getId());
            ps.setInt(3, 100);

            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Error migrating user privileges for JSS Information", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        boolean isMigrated = false;

        try {
            // One row is enough to decide whether user_object has content; for example an empty
            // table leaves isMigrated false and skips the update below.
            final String sql = "SELECT * FROM user_object LIMIT 1";
            ps = DataSource.prepareStatementForExecute(sql);

            ResultSet rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                isMigrated = true;
            }
        } catch (Exception e) {
            jamfLog.error("Error determining migrated state", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        if (isMigrated) {
            try {
                // There is no WHERE clause, so every metadata row is flagged, including the one
                // inserted above.
                final String sql = "UPDATE user_object_metadata SET has_migrated = ?";
                ps = DataSource.prepareStatementForExecute(sql);

                ps.setInt(1, 1);

                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error("Error setting migrate state", e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }

        // Reached only when every earlier step succeeded, since each catch returns false first.
        new UserMigrationHelper().refresh();

        return true;
    }
}
