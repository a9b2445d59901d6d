/*
 * Scans scripts, computer extension attributes and policies for stored text containing
 * "/usr/sbin/jamf", and saves a deletable UI notification for each matching object. process
 * refreshes site data, then runs the three scans in order. && stops at the first scan that returns
 * false. Each scan delegates to scanTable with its table, columns, object type and notification
 * type. scanTable first copies all matching id and name pairs into a list and closes the query.
 * Only then does it look up each object's site and save one notification per match.
 */
package com.pelreren.jss.database.schema.changeactions._9_7_next;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@VersionChange(version="9.8")
public class ScanForOldBinaryPaths extends DatabaseVersionAction
{
    private static final Logger jamfLog = Logger.getLogger( ScanForOldBinaryPaths.class );

    
    @Override
    public boolean process()
    {
        // Runs before the scans, which look up each matched object's site through SiteHelper.
        SiteHelper.triggerRefresh();
        return scanScripts() && scanComputerExtensionAttributes() && scanPolicies();
    }

    
    public static boolean scanScripts()
    {
        // Matches script_contents; notifications name the object type "Script".
        return scanTable(
            "scripts",
            "script_id",
            "file_name",
            "script_contents",
            ObjectConstants.TYPE_SCRIPT,
            "Script",
            UINotificationType.OLD_BINARY_PATH_IN_SCRIPT
        );
    }

    
    public static boolean scanComputerExtensionAttributes()
    {
        // Only the Mac script column, script_contents_mac, is searched.
        return scanTable(
            "extension_attributes",
            "extension_attribute_id",
            "display_name",
            "script_contents_mac",
            ObjectConstants.TYPE_COMPUTER_EXTENSION_ATTRIBUTE,
            "Extension attribute",
            UINotificationType.OLD_BINARY_PATH_IN_COMPUTER_EXT_ATTR
        );
    }

    
    public static boolean scanPolicies()
    {
        // Policies are matched on run_command, the only policy column checked.
        return scanTable(
            "policies",
            "policy_id",
            "name",
            "run_command",
            ObjectConstants.TYPE_POLICY,
            "Policy",
            UINotificationType.OLD_BINARY_PATH_IN_POLICY
        );
    }
    
    

    
    /**
     * Returns false if the statement cannot be prepared or the query throws; returns true
     * otherwise, including when nothing matches. objectType is used both for the site lookup and
     * when saving each notification.
     */
    public static boolean scanTable(
        String tableName,
        String idColumn,
        String nameColumn,
        String columnToMatch,
        int objectType,
        String objectTypeName,
        UINotificationType notificationType
    )
    {
        // select id and name of every row whose matched column references the old binary path
        String sql = " SELECT "
            + SQLUtils.tick( idColumn ) + ","
            + SQLUtils.tick( nameColumn )
            + " FROM " + SQLUtils.tick( tableName )
            + " WHERE " + SQLUtils.tick( columnToMatch )
            + " LIKE '%"
            + "/usr/sbin/jamf"
            + "%'";

        PreparedStatement ps = null;
        ResultSet rs = null;
        List<OldBinaryPathMatch> matches = new ArrayList<>();
        try
        {
            // Every identifier goes through SQLUtils.tick; with % on both sides of the LIKE,
            // scanPolicies finds any policy whose run_command contains "/usr/sbin/jamf" anywhere.
            ps = DataSource.prepareStatementForExecuteQuery( sql );
            // A null statement ends the scan as a failure without querying or creating
            // notifications.
            if( ps == null )
            {
                return false;
            }
            rs = ps.executeQuery();
            while( rs.next() )
            {
                // Columns are read by position, so 1 is idColumn and 2 is nameColumn, in the
                // SELECT's order.
                OldBinaryPathMatch match = new OldBinaryPathMatch( rs.getInt( 1 ), rs.getString( 2 ) );
                matches.add( match );
            }
        }
        catch( SQLException e )
        {
            jamfLog.error( e );
            return false;
        }
        finally
        {
            // Results are already copied into matches, so closing here is done before any
            // notification work starts.
            DataSource.closeResultSet( ps, rs );
        }

        // for each match, create a notification for the matched object's one site
        for( OldBinaryPathMatch match : matches )
        {
            // Each object is expected to resolve to one site, which becomes the notification's
            // site.
            Site site = SiteHelper.getSitesForObject( match.objectId, objectType ).getSingleSite();
            // For scanPolicies this gives "Policy contains invalid reference to /usr/sbin"; the
            // message names the directory, not the full searched path.
            String message = objectTypeName + " contains invalid reference to " + "/usr/sbin";
            UINotification notification = new UINotification( notificationType, message );
            notification.setSite( site );
            notification.setDeletable( true );
            // Saved against the object's type and id so the notification points back to the
            // matching row.
            UINotificationHelper.saveNotification( notification, objectType, match.objectId );
        }
        return true;
    }

    
    /**
     * Immutable pair of one matched row's id and name columns.
     */
    public static class OldBinaryPathMatch
    {
        public final int objectId;
        public final String objectName;

        public OldBinaryPathMatch( int objectId, String objectName )
        {
            this.objectId = objectId;
            this.objectName = objectName;
        }
    }
}
