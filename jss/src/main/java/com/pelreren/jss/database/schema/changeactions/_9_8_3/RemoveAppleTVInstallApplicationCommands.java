/*
 * Deletes queued InstallApplication rows from mobile_device_management_commands for every Apple TV
 * returned by AppleTVHelper.getTVs, as a 9.82 action ordered after helpers. The ids go into a set
 * and are handed to DataSource.batchExecute with the %batch% delete. Any exception is logged, and
 * process still returns true.
 */
package com.pelreren.jss.database.schema.changeactions._9_8_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.appletv.AppleTVHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Deletes the InstallApplication MDM commands queued for Apple TVs.
 */
@VersionChange( version = "9.82", order = VersionActionOrder.AFTER_HELPERS  )
public class RemoveAppleTVInstallApplicationCommands extends DatabaseVersionAction
{
	private static final Logger jamfLog = Logger.getLogger( RemoveAppleTVInstallApplicationCommands.class );

	private final String deleteAppleTVInstallApplicationSql = "DELETE FROM mobile_device_management_commands WHERE command = 'InstallApplication' AND device_id IN %batch%";

	@Override
	public boolean process()
	{

		try
		{
			List<AppleTV> appleTVs = AppleTVHelper.getTVs();
			// The set drops duplicate ids before they are batched.
			Set<Integer> appleTVIDs = new HashSet<Integer>();
			for ( AppleTV tv : appleTVs )
			{
				appleTVIDs.add( tv.getID() );
			}
			// When there are no Apple TVs, the delete is never issued.
			if ( appleTVIDs.size() > 0 )
			{
				jamfLog.debug( "Deleting InstallApplication commands for AppleTVs" );
				DataSource.batchExecute( deleteAppleTVInstallApplicationSql, appleTVIDs );
			}
		}
		catch ( Exception e )
		{
			jamfLog.error( e, e );
		}
		return true;
	}
}
