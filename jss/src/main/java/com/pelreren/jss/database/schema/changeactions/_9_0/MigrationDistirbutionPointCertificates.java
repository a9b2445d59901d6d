/*
 * For each distribution point, copies the contents and filename of each attachment assigned under
 * object type "FileServer" into certificate_blob and certificate_name. It then passes that
 * attachment id to AttachmentMigrationHelper.deleteAttachment. All ids are read, and their result
 * closed, before the per-point queries run. Any exception is logged and makes process return
 * false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MigrationDistirbutionPointCertificates extends DatabaseChangeAction {

    private static Logger jamfLog = Logger.getLogger(MigrationDistirbutionPointCertificates.class);


    @Override
    public boolean process() {
        boolean succeeded = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            List<Integer> ids = new ArrayList<>();

            final String STATEMENT_SELECT_IDS = "SELECT distribution_point_id FROM distribution_points";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_IDS);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            DataSource.closeResultSet(ps, rs);

            for (Integer dpID : ids) {
                final String STATEMENT_SELECT_ATTACHMENT_ID = "SELECT attachment_id FROM attachment_assignments WHERE object_type=? AND object_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ATTACHMENT_ID);
                ps.setString(1, "FileServer");
                ps.setInt(2, dpID);
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    int attachmentID = rs.getInt("attachment_id");
                    // Both subqueries read the same attachment, so its id is bound twice, to
                    // parameters 1 and 2, while parameter 3 picks the distribution point row. With
                    // several assignments for one point, the last one read overwrites the earlier
                    // values.
                    final String STATEMENT_COPY_VALUES = "UPDATE distribution_points SET certificate_blob = (SELECT contents FROM attachments WHERE attachment_id=?), certificate_name = (SELECT filename FROM attachments WHERE attachment_id=?) WHERE distribution_point_id=?";
                    PreparedStatement innerPS = DataSource.prepareStatementForExecute(STATEMENT_COPY_VALUES);
                    innerPS.setInt(1, attachmentID);
                    innerPS.setInt(2, attachmentID);
                    innerPS.setInt(3, dpID);
                    DataSource.execute(innerPS);

                    // The delete call comes only after the attachment's contents and filename are
                    // written into the distribution point row.
                    AttachmentMigrationHelper.deleteAttachment(attachmentID);
                }
                DataSource.closeResultSet(ps, rs);
            }
        } catch (Exception e) {
            succeeded = false;
            jamfLog.error("Error migrating distribution point certificates", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return succeeded;
    }
}
