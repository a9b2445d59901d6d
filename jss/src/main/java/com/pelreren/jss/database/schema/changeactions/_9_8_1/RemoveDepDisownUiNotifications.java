/*
 * Removes all UI notifications of the DEP disown devices type together with their assignment rows.
 * The IDs of matching notifications are read first. If any exist, their assignments are deleted in
 * batches through a %batch% template, and then the notifications are deleted by type. Errors are
 * only logged.
 */
package com.pelreren.jss.database.schema.changeactions._9_8_1;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@VersionChange( version = "9.81" )
public class RemoveDepDisownUiNotifications extends DatabaseVersionAction
{

    private static final Logger jamfLog = Logger.getLogger( RemoveDepDisownUiNotifications.class );
    private final String deleteNotificationSql = "DELETE FROM ui_notifications WHERE type = "
        + "'com.pelreren.objects.streamlinedenrollment.DEP_DISOWN_DEVICES'";
    private final String selectNotificationSql = "SELECT notification_id FROM ui_notifications WHERE type = "
        + "'com.pelreren.objects.streamlinedenrollment.DEP_DISOWN_DEVICES'";
    /**
     * The %batch% token is left for DataSource.batchExecute, which is given this template with the
     * collected IDs.
     */
    private final String deleteNotificationAssignSqlTemplate = "DELETE FROM ui_notification_assignments WHERE "
        + "notification_id IN %batch%";

    @Override
    public boolean process()
    {
        List<Integer> notificationIds = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecute( selectNotificationSql );
            rs = DataSource.executeQuery( ps );
            while( rs.next() )
            {
                notificationIds.add( rs.getInt( "notification_id" ) );
            }
            // The select's statement and result set are closed here because ps is reassigned for
            // the delete below.
            DataSource.closeResultSet( ps, rs );
            // If no notifications of this type exist, neither delete runs.
            if( !notificationIds.isEmpty() )
            {
                // Assignment rows are removed first, then the notifications themselves by type.
                DataSource.batchExecute( deleteNotificationAssignSqlTemplate, notificationIds );
                ps = DataSource.prepareStatementForExecute( deleteNotificationSql );
                DataSource.execute( ps );
            }
        }
        catch( SQLException e )
        {
            jamfLog.error( e );
        }
        finally
        {
            DataSource.closeResultSet( ps, rs );
        }
        // Returns true even after a SQLException, so failure is visible only in the log.
        return true;
    }

}
