/*
 * Copies attachment rows of four icon object types into the icons table and repoints each owning
 * row to the new icon id. It also moves plugin bundle attachments straight into columns of
 * self_service_plugins. Five passes run in a fixed order, and each one is a select that joins
 * attachments to attachment_assignments filtered by object_type, followed by per-row inserts and
 * updates. The passes reuse ps and rs, which are closed after each pass. One exception ends all
 * remaining passes and sets the result to false. Old attachments are deleted only after a full
 * success, while the attachment type value migration runs either way.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * <p>
 * Changes performed:<br>
 * <ol>
 * <li>book, mobile device app, self service and mobile device profile icon attachments are copied into the icons table</li>
 * <li>self service plugin bundle attachments are moved into the bundle_name and bundle_contents columns of self_service_plugins</li>
 * </ol>
 * </p>
 */
public class MigrateIconsApps extends DatabaseChangeAction
{
    private static Logger jamfLog = Logger.getLogger(MigrateIconsApps.class);

    /**
     * Each icon pass inserts a row into icons and repoints the owner's icon_attachment_id to the
     * new id; the old attachments are deleted afterwards only when the copy succeeded.
     */
    @Override
    public boolean process()
    {
        boolean succeeded = true;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // The join gives one row per assignment. An attachment assigned to several objects
            // therefore gets a separate icons copy for each of them.
            String STATEMENT_MIGRATE_EBOOK_ICONS = "SELECT attachments.attachment_id, filename, contents, attachment_assignments.object_id " +
                "FROM attachments, attachment_assignments WHERE attachments.attachment_id = attachment_assignments.attachment_id " +
                "AND attachment_assignments.object_type='BookIcon'";

            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE_EBOOK_ICONS);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                int id = rs.getInt("attachments.attachment_id");
                int appId = rs.getInt("object_id");
                String filename = rs.getString("filename");
                byte[] contents = rs.getBytes("contents");
                jamfLog.debug("Migrating Book Icon " + filename + " at " + id);

                String STATEMENT_INSERT = "INSERT INTO icons (filename, contents) VALUES (?,?)";
                // A new statement is prepared for every row; DataSource closes each one, and gives
                // back its connection, when it runs.
                PreparedStatement innerPS = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
                innerPS.setString(1, filename);
                innerPS.setBytes(2, contents);

                // newId is the generated key of the new icons row. It becomes the owner's
                // icon_attachment_id in the update below.
                int newId = DataSource.executeInsertAndReturnAutoID(innerPS);
                jamfLog.debug("New ID: " + newId);

                // Matching both the old attachment id and the book id limits the change to the
                // assigned book that still points at this attachment. If no row matches, the
                // inserted icon stays in icons with nothing pointing to it.
                String STATEMENT_UPDATE = "UPDATE ibooks SET icon_attachment_id = ? WHERE icon_attachment_id=? and ibook_id = ?";
                innerPS = DataSource.prepareStatementForAutoID(STATEMENT_UPDATE);
                innerPS.setInt(1, newId);
                innerPS.setInt(2, id);
                innerPS.setInt(3, appId);

                DataSource.execute(innerPS);
            }

            // The pass's result set and statement are closed before ps and rs are reassigned for
            // the next pass.
            DataSource.closeResultSet(ps, rs);

            String STATEMENT_MIGRATE_APP_ICONS = "SELECT attachments.attachment_id, filename, contents, attachment_assignments.object_id " +
                "FROM attachments, attachment_assignments WHERE attachments.attachment_id = attachment_assignments.attachment_id " +
                "AND attachment_assignments.object_type='MobileDeviceIcon'";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_MIGRATE_APP_ICONS);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                int id = rs.getInt("attachments.attachment_id");
                int appId = rs.getInt("object_id");
                String filename = rs.getString("filename");
                byte[] contents = rs.getBytes("contents");
                jamfLog.debug("Migrating Mobile Device App Icon " + filename + " at " + id);

                String STATEMENT_INSERT = "INSERT INTO icons (filename, contents) VALUES (?,?)";
                PreparedStatement innerPS = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
                innerPS.setString(1, filename);
                innerPS.setBytes(2, contents);

                int newId = DataSource.executeInsertAndReturnAutoID(innerPS);
                jamfLog.debug("New ID: " + newId);

                // This is the same insert-then-repoint step as the book pass, keyed on
                // mobile_device_app_id.
                String STATEMENT_UPDATE = "UPDATE mobile_device_apps SET icon_attachment_id = ? WHERE icon_attachment_id=? and mobile_device_app_id = ?";
                innerPS = DataSource.prepareStatementForAutoID(STATEMENT_UPDATE);
                innerPS.setInt(1, newId);
                innerPS.setInt(2, id);
                innerPS.setInt(3, appId);

                DataSource.execute(innerPS);
            }

            DataSource.closeResultSet(ps, rs);

            // Bundles get no icons row. The file name and bytes go directly onto the plugin that
            // the assignment's object_id names.
            String STATEMENT_MIGRATE_SELF_SERVICE_BUNDLES = "SELECT attachment_assignments.object_id, attachments.attachment_id, filename, "
                + "contents FROM attachments, attachment_assignments WHERE attachments.attachment_id = attachment_assignments.attachment_id "
                + "AND attachment_assignments.object_type='SelfServicePluginBundle'";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_MIGRATE_SELF_SERVICE_BUNDLES);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                // There is no ORDER BY, so if a plugin has several bundle assignments, whichever
                // row is read last sets bundle_name and bundle_contents.
                String STATEMENT_UPDATE = "UPDATE self_service_plugins SET bundle_name = ?, bundle_contents = ? WHERE self_service_plugin_id=?";
                PreparedStatement innerPS = DataSource.prepareStatementForAutoID(STATEMENT_UPDATE);
                innerPS.setString(1, rs.getString("filename"));
                innerPS.setBytes(2, rs.getBytes("contents"));
                innerPS.setInt(3, rs.getInt("attachment_assignments.object_id"));
                jamfLog.debug("Migrating Self Service Plugin " + rs.getInt("attachment_assignments.object_id"));

                DataSource.execute(innerPS);
            }

            DataSource.closeResultSet(ps, rs);

            String STATEMENT_MIGRATE_SELF_SERVICE_ICONS = "SELECT attachments.attachment_id, filename, contents, attachment_assignments.object_id "
                +
                "FROM attachments, attachment_assignments WHERE attachments.attachment_id = attachment_assignments.attachment_id " +
                "AND attachment_assignments.object_type='SelfServicePluginURLIcon'";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_MIGRATE_SELF_SERVICE_ICONS);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                int id = rs.getInt("attachments.attachment_id");
                int appId = rs.getInt("object_id");
                String filename = rs.getString("filename");
                byte[] contents = rs.getBytes("contents");
                jamfLog.debug("Migrating Self Service Icon " + filename + " at " + id);

                String STATEMENT_INSERT = "INSERT INTO icons (filename, contents) VALUES (?,?)";
                PreparedStatement innerPS = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
                innerPS.setString(1, filename);
                innerPS.setBytes(2, contents);

                int newId = DataSource.executeInsertAndReturnAutoID(innerPS);
                jamfLog.debug("New ID: " + newId);

                // Self Service URL icons are repointed on self_service_plugins. This uses the same
                // icon_attachment_id column as above, but with a different object_type.
                String STATEMENT_UPDATE = "UPDATE self_service_plugins SET icon_attachment_id = ? WHERE icon_attachment_id=? and self_service_plugin_id = ?";
                innerPS = DataSource.prepareStatementForAutoID(STATEMENT_UPDATE);
                innerPS.setInt(1, newId);
                innerPS.setInt(2, id);
                innerPS.setInt(3, appId);

                DataSource.execute(innerPS);
            }

            DataSource.closeResultSet(ps, rs);

            String STATEMENT_MIGRATE_MOBILE_DEVICE_PROFILE_ICONS = "SELECT attachments.attachment_id, filename, "
                + "contents, attachment_assignments.object_id FROM attachments, attachment_assignments WHERE attachments.attachment_id = attachment_assignments.attachment_id AND attachment_assignments.object_type='MobileDeviceProfileIcon'";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_MIGRATE_MOBILE_DEVICE_PROFILE_ICONS);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                int id = rs.getInt("attachments.attachment_id");
                int appId = rs.getInt("object_id");
                String filename = rs.getString("filename");
                byte[] contents = rs.getBytes("contents");
                jamfLog.debug("Migrating Mobile Device Profile Icon " + filename + " at " + id);

                String STATEMENT_INSERT = "INSERT INTO icons (filename, contents) VALUES (?,?)";
                PreparedStatement innerPS = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
                innerPS.setString(1, filename);
                innerPS.setBytes(2, contents);

                int newId = DataSource.executeInsertAndReturnAutoID(innerPS);
                jamfLog.debug("New ID: " + newId);

                // Profiles are matched on mobile_device_configuration_profile_id, and the column
                // set is again icon_attachment_id.
                String STATEMENT_UPDATE = "UPDATE mobile_device_configuration_profiles SET icon_attachment_id=? WHERE icon_attachment_id=? and mobile_device_configuration_profile_id = ?";
                innerPS = DataSource.prepareStatementForAutoID(STATEMENT_UPDATE);
                innerPS.setInt(1, newId);
                innerPS.setInt(2, id);
                innerPS.setInt(3, appId);

                DataSource.execute(innerPS);
            }

            DataSource.closeResultSet(ps, rs);
        } catch (Exception e)
        {
            // All five passes sit in one try, so any pass that has not started when this happens
            // is skipped.
            succeeded = false;
            jamfLog.error("Error migrating app icons", e);
        } finally
        {
            // This covers an exception thrown in the middle of a pass, which leaves that pass's
            // statement and result set open.
            DataSource.closeResultSet(ps, rs);
        }

        // These deletes run only when every copy succeeded, so attachments are kept on failure.
        if (succeeded)
        {
            // The five type names match the object_type filters of the five passes above.
            AttachmentMigrationHelper.deleteAttachmentsForType("SelfServicePluginBundle");
            AttachmentMigrationHelper.deleteAttachmentsForType("MobileDeviceIcon");
            AttachmentMigrationHelper.deleteAttachmentsForType("BookIcon");
            AttachmentMigrationHelper.deleteAttachmentsForType("SelfServicePluginURLIcon");
            AttachmentMigrationHelper.deleteAttachmentsForType("MobileDeviceProfileIcon");
        }

        // This runs whether or not the copy succeeded, and it does not change the returned result.
        AttachmentMigrationHelper.MigrateAttachmentTypeValues();
        return succeeded;
    }
}
