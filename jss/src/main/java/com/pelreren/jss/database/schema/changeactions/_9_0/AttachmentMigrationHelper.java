/*
 * Provides static helpers for attachment migration. One rewrites string object_type values in
 * attachment_assignments to integer codes. One deletes the attachments of a given type only when
 * no other type is assigned to them. One deletes a single attachment unconditionally. Every helper
 * returns void and only logs its errors, so callers cannot tell whether rows were changed.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.Pair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AttachmentMigrationHelper {

    private static Logger jamfLog = Logger.getLogger(AttachmentMigrationHelper.class);

    public static final String DISTRIBUTION_POINT = "FileServer";
    public static final String PROVISIONING_PROFILE = "ProvisioningProfile";
    public static final String TYPE_POLICY = "Policy";
    public static final String TYPE_MOBILE_DEVICE_APP = "MobileDeviceApp";
    public static final String TYPE_MOBILE_DEVICE_APP_ICON = "MobileDeviceIcon";
    public static final String TYPE_SELF_SERVICE_PLUGIN = "SelfServicePluginBundle";
    public static final String TYPE_SELF_SERVICE_WEB_CLIP = "SelfServicePluginURLIcon";
    public static final String TYPE_IOS_CONFIGURATION_PROFILE = "MobileDeviceProfileIcon";
    public static final String TYPE_EBOOK = "BookIcon";

    public static void MigrateAttachmentTypeValues() {

        // Each pair is (new integer code, old string value). For example, rows whose object_type
        // is "Peripheral" become 8.
        List<Pair<Integer, String>> conversions = new ArrayList<Pair<Integer, String>>();
        conversions.add(new Pair<Integer, String>(1, "Computer"));
        conversions.add(new Pair<Integer, String>(8, "Peripheral"));
        conversions.add(new Pair<Integer, String>(10, "SoftwareLicense"));
        conversions.add(new Pair<Integer, String>(9, "PreStage"));
        conversions.add(new Pair<Integer, String>(21, "IPhone"));
        conversions.add(new Pair<Integer, String>(27, "EnrollmentProfile"));

        PreparedStatement ps = null;

        try {
            // Placeholder 1 takes the integer code and placeholder 2 the old string, so each batch
            // entry rewrites one type name.
            ps = DataSource.prepareStatementForExecute("UPDATE attachment_assignments SET object_type = ? WHERE object_type = ?");
            for(Pair<Integer, String> conversion : conversions) {
                ps.setInt(1, conversion.getFirst());
                ps.setString(2, conversion.getSecond());
                ps.addBatch();
            }

            // All six conversions run as one batch. On an exception the error is logged and the
            // method returns.
            DataSource.executeBatch(ps);

        } catch (Exception e) {

            jamfLog.error("Error migrating peripherals : ", e);
            return;

        } finally {

            DataSource.closeStatement(ps);

        }
    }

    /**
     * Works in three phases: collect the attachment ids assigned to objectType, keep only the ids
     * that no other object type uses, then delete the assignments and attachments for those ids.
     * If the first query fails, the id list stays empty or partial, and later phases act only on
     * what was collected.
     */
    public static void deleteAttachmentsForType(String objectType) {

        List<Integer> attachmentIDs = new ArrayList<Integer>();
        List<Integer> verifiedUniqueIDs = new ArrayList<Integer>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try { //Fetch all of the attachments associated with the type
            String SQL_STRING = "SELECT attachment_id FROM attachment_assignments WHERE object_type=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setString(1, objectType);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                attachmentIDs.add(rs.getInt("attachment_id"));
            }
        } catch (Throwable t) {
            jamfLog.error("Error deleting from attachment_assignments", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }


        // Example: if attachment 5 is assigned to both "Policy" and "Computer", a call with
        // "Policy" finds the "Computer" row, so 5 is only logged as a warning and is not deleted.
        // If the lookup throws for an id, that id is skipped, so it is kept.
        for (Integer attachmentID : attachmentIDs) { //Verify that other objects are not using the attachments
            try {

                //Return attachment associations for other objects having the attachment ID, that is not of the type
                String SQL_STRING = "SELECT * FROM attachment_assignments WHERE object_type<>? AND attachment_id=?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setString(1, objectType);
                ps.setInt(2, attachmentID);

                rs = DataSource.executeQuery(ps);
                // No row means no other object type references the attachment, so it can be
                // deleted.
                if (!rs.next()) {
                    verifiedUniqueIDs.add(attachmentID);
                } else {
                    jamfLog.warn("Found references to " + attachmentID);
                }
            } catch (Throwable t) {
                jamfLog.error("Error deleting from attachment_assignments", t);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }

        // Assignments are deleted before the attachments rows. An id assigned twice to the same
        // type appears twice in the list, so the repeated delete simply affects no rows.
        try {

            //Now that we know which attachments can be deleted, delete them
            String STATEMENT_DELETE_ATTACHMENTS = "DELETE FROM attachment_assignments WHERE attachment_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE_ATTACHMENTS);
            for (Integer attachmentID : verifiedUniqueIDs) {
                ps.setInt(1, attachmentID);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);


            STATEMENT_DELETE_ATTACHMENTS = "DELETE FROM attachments WHERE attachment_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE_ATTACHMENTS);
            for (Integer attachmentID : verifiedUniqueIDs) {
                ps.setInt(1, attachmentID);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);

        } catch (Throwable t) {
            jamfLog.error("Error deleting from attachment_assignments", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return;
    }

    /**
     * Deletes assignment rows first and then the attachments row for the given id. If the first
     * delete throws, the second is never run.
     */
    public static void deleteAttachment(int attachmentID) {
      //Not bothering to verify if other resources are using the attachment

        PreparedStatement ps = null;

        try {

            String SQL_STRING = "DELETE FROM attachment_assignments WHERE attachment_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, attachmentID);
            DataSource.execute(ps);

            String STATEMENT_DELETE_ATTACHMENTS = "DELETE FROM attachments WHERE attachment_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE_ATTACHMENTS);
            ps.setInt(1, attachmentID);
            DataSource.execute(ps);

        } catch (Throwable t) {
            jamfLog.error("Error deleting from attachment_assignments", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        return;
    }
}
