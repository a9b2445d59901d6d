/*
 * Loads the id of every OS X configuration profile, fetches each profile through
 * OSXConfigurationProfileHelper and re-saves those whose payloads match two cases, as a 9.82
 * action ordered after helpers. The id query is closed before any profile is loaded, so no result
 * set stays open while profiles are updated. If that query fails, it logs fatally and returns
 * false without touching any profile. Exceptions inside the profile loop are not caught here.
 */
package com.pelreren.jss.database.schema.changeactions._9_8_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Re-saves OS X configuration profiles containing GlobalPreferences payloads, and strips
 * systempolicy.control payloads from user-level profiles containing SubmitDiagInfo payloads.
 */
@VersionChange( version = "9.82", order = VersionActionOrder.AFTER_HELPERS )
public class UpdateOSXConfigurationProfileLoginWindowAndSecurityPrivacy extends DatabaseVersionAction
{
	private static final Logger logger = Logger.getLogger( UpdateOSXConfigurationProfileLoginWindowAndSecurityPrivacy.class );

	@Override
	public boolean process()
	{
		String SELECT_IDS = "SELECT os_x_configuration_profile_id FROM os_x_configuration_profiles";
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean success = true;
		List<Integer> configs = new ArrayList<Integer>();
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery( SELECT_IDS );
			rs = DataSource.executeQuery( ps );
			while ( rs.next() )
			{
				configs.add( rs.getInt( "os_x_configuration_profile_id" ) );
			}
		}
		catch ( Exception ex )
		{
			logger.fatal( ex );
			success = false;
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}
		if ( success )
		{
			for ( Integer id : configs )
			{
				OSXConfigurationProfile nextProfile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID( id );
				if ( nextProfile != null )
				{
					Configuration c = nextProfile.getPayloads();
					// Deleted profiles and profiles without payloads are skipped; update(null)
					// re-saves the profile with no other edit made here.
					if ( c != null && c.payloadContains( ".GlobalPreferences" ) && !nextProfile.isDeleted() )
					{
						logger.debug( "Updating GlobalPreferences " + nextProfile.getName() );
						nextProfile.update( null );
					}
					// This is checked separately from the GlobalPreferences case, so a user-level
					// profile holding both payloads is updated twice. The device type is compared
					// to USER as a string, ignoring case.
					if ( c != null && c.payloadContains( "com.apple.SubmitDiagInfo" ) && !nextProfile.isDeleted() && "USER".equalsIgnoreCase( c.getDeviceType().toString() ) )
					{
						logger.debug( "Updating SecurityAndPrivacy " + nextProfile.getName() );
						// systempolicy.control payloads are removed from c before the profile is
						// re-saved.
						c.removeAllPayloads( "com.apple.systempolicy.control" );
						nextProfile.update( null );
					}
				}
			}
		}
		return success;
	}
}
