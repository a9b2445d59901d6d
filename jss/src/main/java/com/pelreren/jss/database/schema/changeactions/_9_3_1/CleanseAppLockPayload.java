/*
 * Rewrites each iOS configuration profile that holds App Lock payloads. Each such payload is
 * cleansed in memory, then the profile's payload content is written back to its row in
 * mobile_device_configuration_profiles. Profiles without App Lock payloads are never written.
 */
package com.pelreren.jss.database.schema.changeactions._9_3_1;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.iosrestrictions.AppLock;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;

import java.sql.PreparedStatement;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Database version action to cleanse legacy bad AppLock payloads.
 */
@VersionChange(version="9.31")
public class CleanseAppLockPayload extends DatabaseVersionAction
{
	private static final Logger logger = Logger.getLogger(CleanseAppLockPayload.class);
	private static final String STATEMENT_UPDATE = "UPDATE mobile_device_configuration_profiles SET setting = ? WHERE mobile_device_configuration_profile_id = ?";

	@Override
	public boolean process()
	{
		for (IOSConfigurationProfile configProfile : IOSConfigurationProfileHelper.getProfiles(false))
		{
			// This flag is set once any App Lock payload has been cleansed, so profiles with none
			// skip the database write.
			boolean updateConfigProfile = false;
			Configuration configuration = configProfile.getPayloads();
			List<Payload> appLockPayloads = configuration.getPayloadContentForType("com.apple.app.lock");
			//Only get the payload content for the App Lock if it exists
			for (Payload payload : appLockPayloads)
			{
				AppLock appLock = (AppLock) payload;

				appLock.cleanseAppLockPayload();
				updateConfigProfile = true;
			}

			PreparedStatement ps = null;
			if (updateConfigProfile)
			{
				try
				{
					ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
					ps.setBytes(1, configProfile.getPayloadContent(null, null));
					ps.setInt(2, configProfile.getID());
					DataSource.execute(ps);
				}
				catch (Exception e)
				{
					// A failed write is only logged, and the loop goes on with the next profile.
					logger.error("Error updating IOSConfigurationProfile:", e);
				}

				finally
				{
					// The statement is closed on both the success and error paths, once for each
					// profile that is updated.
					DataSource.closeStatement(ps);
				}
			}
		}

		// Returns true even when some profile updates failed, because those errors are caught and
		// logged above.
		return true;
	}
}
