package com.pelreren.jss.hotfix;

import com.pelreren.VersionUtils;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfService;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 *	This is a set of hotfix methods to push a default install profile to
 *	iOS 7 devices, so that the Self Service webclip gets re-installed.
 *	
 *	This code is placed in separate class to make it easier to remove it.
 *
 */
public class HotfixIOS7SelfService
{
	private static final Logger log = Logger.getLogger(HotfixIOS7SelfService.class);
	
	/**
	 * This method should be called any time a mobile device object is updated in the database
	 * 
	 * @param 	md				MobileDevice
	 * @param 	oldOSVersion	String
	 * @param 	newOSVersion	String
	 */
    public static final void apply(MobileDevice md, String oldOSVersion, String newOSVersion)
	{
		// check if we should package deploy
		if (!deploy())
		{
			// Returning early skips the version checks and the self service lookup whenever the
			// stored install type is not web clip.
			return;
		}
		
		// Both bounds are passed to the version checks below as the first argument, so a version
		// counts as affected when it is at least 7.0 and below 7.0.3; for example 7.0.2 is in
		// range and 7.0.3 is not.
		String deployMin = "7.0";
		String deployMax = "7.0.3";
		
		// no self service profile issue until iOS7.0
		boolean wasIOSVersion7 = VersionUtils.isVersionGreaterThanOrEqual(deployMin, oldOSVersion) && VersionUtils.isVersionLessThan(deployMax, oldOSVersion);
		boolean isIOSVersion7 = VersionUtils.isVersionGreaterThanOrEqual(deployMin, newOSVersion) && VersionUtils.isVersionLessThan(deployMax, newOSVersion);
		
		// The XOR is true only when exactly one of the old and new versions is in range, so moving
		// between two in-range versions, or between two out-of-range versions, queues nothing.
		// Apple TV devices and devices with no OS build are always skipped.
		if (!(md instanceof AppleTV) && md.getOperatingSystemBuild() != null && wasIOSVersion7 ^ isIOSVersion7)
		{
			// if xor then we either upgraded to iOS 7 or downgraded to iOS 7
			
			// check if self service is enabled and configured for web clip
			MobileDeviceSelfService wc = MobileDeviceSelfServiceHelper.getMobileDeviceSelfService();
			if (wc != null && wc.isInstallWebClip())
			{
				// setup re-install profile command
				MobileDeviceManagementCommand deployProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				deployProfile.setCommand(MDMCommand.InstallProfile);

				// webclip id
				deployProfile.setProfileID(MDMConstants.INSTALL_SELF_SERVICE_WEB_CLIP);
				
				// The command goes through the regular MDM queue for this one device, passing 0 as
				// the third argument.
				MDMHelper.addToQueue(deployProfile, Collections.singletonList(md), 0);
			}
		}
	}
	
	/**
	 * Queues webclip re-install commands for devices whose build
	 * starts with 11A.
	 * 
	 * @return	boolean
	 */
    public static final boolean apply()
	{
		// build is prefix of 11A%
		return insertCommands("11A%", "");
	}
	
	/**
	 * Queues webclip re-install commands for devices whose build
	 * starts with 11 but not with 11A.
	 * 
	 * @return	boolean
	 */
    public static final boolean regress()
	{
		// build starts with 11 but not with 11A
		return insertCommands("11%", "11A%");
	}

	/**
	 * For speed reasons, first check to see if it matters if we package deploy.
	 * 
	 * @return	boolean
	 */
	private static final boolean deploy()
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = 
				"SELECT self_service_install_type " +
				"FROM mobile_device_self_service";
			
			// Only the first row is read; any further rows in the table are ignored.
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			rs = DataSource.executeQuery(ps);
			
			if (rs.next())
			{
				return rs.getInt("self_service_install_type") == MobileDeviceSelfService.MobileDeviceSelfServiceType.WebClip.getDBValue();
			}
			else
			{
				// no self service options
				return false;
			}
		}
		catch(Exception t)
		{
			// Any failure, including a database error, is treated as "do not deploy", so a broken
			// lookup never queues commands.
			log.error(t, t);
			return false;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
	}
	
	/**
	 *	Insert webclip profile deployments.
	 * 
	 * @param	like			String
	 * @param	notLike			String
	 * 
	 * @return	boolean
	 */
	private static final boolean insertCommands(String like, String notLike)
	{
		// check if we should package deploy
		if (!deploy())
		{
			// True here means there was nothing to do, not that commands were queued; callers
			// cannot tell the two cases apart.
			return true;
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			/*
			 *	Get iOS mobile devices in range
			 */
			List<Integer> ids = new LinkedList<Integer>();
			
			try
			{
				String sql =
					"SELECT mobile_device_id " +
					"FROM mobile_devices_denormalized " +
					"WHERE os_build LIKE ? " +
					"AND os_build NOT LIKE ?";
	
				ps = DataSource.prepareStatementForExecuteQuery(sql);
				// The patterns are SQL LIKE patterns. An empty notLike matches only an empty
				// os_build, so apply() excludes nothing except empty builds.
				ps.setString(1, like);
				ps.setString(2, notLike);
				
				rs = DataSource.executeQuery(ps);
	
				while (rs.next())
				{
					ids.add(rs.getInt("mobile_device_id"));
				}
			}
			catch (Exception t)
			{
				log.error("Error selecting iOS 7 devices", t);
				return false;
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
			
			// When no device matches, no statement is prepared and the method still returns true.
			if (!ids.isEmpty())
			{
				// All rows in the batch share one send time and one valid-after time, so the
				// commands become eligible at the same moment.
				long dateSent = DateUtils.now();
				long validAfter = dateSent;
				
				/*
				 *	Perform insert
				 */
				try
				{
					String sql =
						"INSERT INTO mobile_device_management_commands " +
						"(device_id, command, uuid , profile_id, date_sent_epoch, command_valid_after_epoch) " +
						"VALUES (?,?,?,?,?,?)";
					
					// The columns that are the same for every row are bound once before the loop,
					// and only the device id and UUID change per row. That saves rebinding, but it
					// means the loop must set parameters 1 and 3 every time.
					ps = DataSource.prepareStatementForExecute(sql);
					ps.setString(2, MDMCommand.InstallProfile.getCommandName());
					// -2 is the same profile id that the per-device path uses for the web clip.
					ps.setInt(4, MDMConstants.INSTALL_SELF_SERVICE_WEB_CLIP);
					ps.setLong(5, dateSent);
					ps.setLong(6, validAfter);
					
					for (int id : ids)
					{
						ps.setInt(1, id);
						// Each queued command needs its own UUID, so it is generated inside the
						// loop rather than once.
						ps.setString(3, UUID.randomUUID().toString());
						
						ps.addBatch();
					}
					
					DataSource.executeBatch(ps);
				}
				catch (Exception t)
				{
					log.error("Error inserting re-install commands for devices", t);
					return false;
				}
				finally
				{
					DataSource.closeStatement(ps);
				}
			}
			
			return true;
		}
		catch(Exception t)
		{
			log.error(t, t);
			return false;
		}
		finally
		{
			// This closes the statement a second time; the inner blocks have already closed it.
			DataSource.closeResultSet(ps, rs);
		}
	}
}
