/*
 * Finds the policies whose created_by equals the ClientApp created-by value, then deletes every UI
 * notification assigned to those policies with object_type_id 3. Policy ids are gathered into a
 * set from one query that is closed in finally. They are then passed to DataSource.batchSelect
 * with the %batch% query to get the notification ids. A failure while reading policies is logged
 * and leaves the set empty or partial, and process returns true in every case.
 */
package com.pelreren.jss.database.schema.changeactions._9_8_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.objects.policy.Policy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Cleans up existing notifications assigned to policies that were made by the client app.
 */
@VersionChange( version = "9.8" )
public class ClearOldBinaryPathNotificationsForClientAppPolicies extends DatabaseVersionAction
{
	private static final Logger jamfLog = Logger.getLogger( ClearOldBinaryPathNotificationsForClientAppPolicies.class );

	@Override
	public boolean process()
	{
		jamfLog.debug( "Deleting old binary notifications for policies made by client apps" );
		Set<Integer> policyIds = new HashSet<Integer>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String sql = "SELECT policy_id FROM policies WHERE created_by = '" + Policy.PolicyCreatedByType.ClientApp.getValue() + "'";
			ps = DataSource.prepareStatementForExecuteQuery( sql );
			rs = DataSource.executeQuery( ps );
			while ( rs.next() )
			{
				policyIds.add( rs.getInt( 1 ) );
			}
		}
		catch ( Exception e )
		{
			jamfLog.error( e, e );
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}

		// The batch query is skipped entirely when no client-app policies were found.
		if ( !policyIds.isEmpty() )
		{
			String sql = "SELECT notification_id FROM ui_notification_assignments WHERE object_type_id = 3 AND object_id IN %batch%";
			List<Integer> notificationIds = DataSource.batchSelect( sql, policyIds, new DataSource.BatchSelector<Integer>()
			{
				@Override
				public Integer process( ResultSet rs ) throws SQLException
				{
					return rs.getInt( "notification_id" );
				}
			} );
			// Each returned id is deleted one at a time through UINotificationHelper.
			for ( Integer i : notificationIds )
			{
				UINotificationHelper.deleteNotification( i );
			}
		}

		return true;
	}
}
