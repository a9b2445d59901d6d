/*
 * Copies each provisioning profile's attachment contents into the profile_contents column of its
 * provisioning_profiles row, then passes each copied attachment id to
 * AttachmentMigrationHelper.deleteAttachment. All profile ids are read, and that result closed,
 * before the per-profile queries run, so the id query is not left open while rows are updated. Any
 * exception stops the loop, is logged, and makes process return false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class  MigrateProvisioningProfiles extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger(MigrateProvisioningProfiles.class);

    @Override
    public boolean process() {
        boolean succeeded = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            List<Integer> ids = new ArrayList<>();

            final String STATEMENT_SELECT_IDS = "SELECT provisioning_profile_id FROM provisioning_profiles";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_IDS);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            DataSource.closeResultSet(ps, rs);

            for (Integer id : ids) {
                final String STATEMENT_SELECT_ATTACHMENT_ID ="SELECT attachment_id FROM attachment_assignments WHERE object_type=? AND object_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ATTACHMENT_ID);
                ps.setString(1, "ProvisioningProfile");
                ps.setInt(2, id);
                rs = DataSource.executeQuery(ps);

                // If a profile has several assignments of type "ProvisioningProfile", each one
                // overwrites profile_contents in turn, so the last row read wins; a profile with
                // none keeps its row unchanged.
                while (rs.next()) {
                    int attachmentID = rs.getInt("attachment_id");
                    final String STATEMENT_COPY_VALUES = "UPDATE provisioning_profiles SET profile_contents = (SELECT contents FROM attachments WHERE attachment_id=?) WHERE provisioning_profile_id=?";
                    PreparedStatement innerPS = DataSource.prepareStatementForExecute(STATEMENT_COPY_VALUES);
                    innerPS.setInt(1, attachmentID);
                    innerPS.setInt(2, id);
                    DataSource.execute(innerPS);
                    // The delete call comes after the UPDATE, so an attachment is handed over only
                    // once its contents are in the profile row.
                    AttachmentMigrationHelper.deleteAttachment(attachmentID);
                }

                DataSource.closeResultSet(ps, rs);
            }
        } catch (Exception e) {
            succeeded = false;
            jamfLog.error("Error provisioning profile attachments", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return succeeded;
    }
}
