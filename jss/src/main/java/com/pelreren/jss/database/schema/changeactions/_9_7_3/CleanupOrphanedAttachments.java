/*
 * Removes attachments tied to assignment rows with object type 27 or 10 and object id -1, along
 * with those assignment rows. A single query gathers the attachment IDs, then two deletes reuse
 * that list. One is against attachments and one is against attachment_assignments, each with an IN
 * clause built from the list's text form. Errors are only logged.
 */
package com.pelreren.jss.database.schema.changeactions._9_7_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CleanupOrphanedAttachments extends DatabaseChangeAction
{
    /**
     * Rows with object_id -1 are the ones treated as orphans; the type filter keeps other object
     * types untouched.
     */
    private final String fetchOrphans = "SELECT attachment_id FROM attachment_assignments WHERE object_type IN (27,10) AND object_id=-1";
    private final String deleteAttachments ="DELETE FROM attachments WHERE attachment_id IN ";
    private final String deleteAttachmentAssignments ="DELETE FROM attachment_assignments WHERE attachment_id IN ";

    @Override
    public boolean process()
    {
        Logger jamfLog = Logger.getLogger(CleanupOrphanedAttachments.class);
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<Integer> attachmentIDs = new ArrayList<Integer>();

        try
        {
            // find orphaned attachments, deleted mobile users and deleted computer users
            ps = DataSource.prepareStatementForExecute(fetchOrphans);

            rs = DataSource.executeQuery(ps);
            while (rs.next())
                attachmentIDs.add(rs.getInt("attachment_id"));

            // With no IDs the list text would be "[]", giving "IN ()", which SQL rejects, so both
            // deletes are skipped.
            if(!attachmentIDs.isEmpty())
            {
                // The list's toString gives the IN clause directly: IDs 3 and 7 print as "[3, 7]",
                // which becomes "DELETE FROM attachments WHERE attachment_id IN (3, 7)".
                String deleteOrphanedAttachments = deleteAttachments + attachmentIDs.toString().replace('[','(').replace(']',')');
                ps = DataSource.prepareStatementForExecute(deleteOrphanedAttachments);
                DataSource.execute(ps);

                // The same ID list is reused, so assignment rows go only for the attachments just
                // deleted.
                String deleteOrphanedAttachmentAssignments = deleteAttachmentAssignments + attachmentIDs.toString().replace('[','(').replace(']',')');
                ps = DataSource.prepareStatementForExecute(deleteOrphanedAttachmentAssignments);
                DataSource.execute(ps);
            }


        }
        catch (SQLException e)
        {
            jamfLog.error("Error in CleanupOrphanedAttachments", e);

        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // Returns true even after a SQLException, so a failed cleanup shows up only in the log.
        return true;
    }
}
