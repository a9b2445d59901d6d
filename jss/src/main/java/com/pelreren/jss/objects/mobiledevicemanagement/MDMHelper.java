/*
 * Stores, selects, updates and deletes MDM command rows in the mobile_device_management_commands
 * table for computers, mobile devices, computer users and mobile users. addToQueue sorts targets
 * by manageable type, pushes back the valid-after time of matching rows that are still open,
 * inserts one row with a fresh random UUID for each remaining target, and publishes a single event
 * for what it inserted. getNextCommandForDevice hands out the highest-priority due row and stamps
 * its completion time. isValidCommand and isCommandReady decide whether a handed-out command can
 * go, and the enterAPNS methods write the device's reply back by device column and UUID. Rows
 * count as open while apns_result_status is "", "NotNow" or "Error" and inactive is 0. Computers
 * and users keep their object id in computer_profile_id, while mobile devices and mobile users
 * keep it in profile_id.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.VersionUtils;
import com.pelreren.communication.beans.FileType;
import com.pelreren.jss.client.communication.actions.policy.FileDistributionSource;
import com.pelreren.jss.client.communication.actions.policy.FileSourceHelper;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.edu.EducationProfileFactoryImpl;
import com.pelreren.jss.events.EventLogHelper;
import com.pelreren.jss.events.EventLogPublisher;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.classroom.AppLockInfo;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyType;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookDeployment;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppDeployment;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppDeployment;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommandCommandHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.InstallProfileCommand;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfile;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppDeviceAssignmentHelper;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MDMHelper {
	private static final Logger jamfLog = Logger.getLogger(MDMHelper.class);
	
	/**
	 * Owner columns for a command row. Each row fills exactly one of them, chosen by the target's
	 * manageable type, and every per-device query below picks its WHERE column from these four.
	 */
	private static final String COMPUTER_ID_COLUMN = "computer_id";
	private static final String IOS_ID_COLUMN = "device_id";
	private static final String USER_ID_COLUMN = "computer_user_pushtoken_id";
	private static final String MOBILE_USER_ID_COLUMN = "mobile_user_pushtoken_id";
	
	/**
	 * Object-id columns. The ebook and mobile-device constants hold the same string, so an equals
	 * check against one also matches the other (see updateCommandsForDeletedObject).
	 */
	private static final String COMPUTER_PROFILE_ID_COLUMN = "computer_profile_id";
	private static final String EBOOK_PROFILE_ID_COLUMN = "profile_id";
	private static final String MOBILE_DEVICE_PROFILE_ID_COLUMN = "profile_id";
	
	/**
	 * Order in which inventory commands are chained. getNextUpdateInventoryCommand steps forward
	 * through it, getFirstInventoryCommand returns its head and getLastInventoryCommand scans it
	 * backwards. It is public and static, so changing its contents changes the chain for every
	 * caller.
	 */
	public static final List<MDMCommand> updateInventoryOrder = CollectionUtils
		.linkedListWithObjects(MDMCommand.DeviceInformation, MDMCommand.SecurityInfo,
			MDMCommand.InstalledApplicationList,
			MDMCommand.ManagedApplicationList, MDMCommand.CertificateList, MDMCommand.ProfileList,
			MDMCommand.ManagedMediaList, MDMCommand.UserList, MDMCommand.ProvisioningProfileList);
	
	/**
	 * A delay of -1 makes insertNeeded set valid-after to now minus 1000 ms, so the rows are due
	 * at once. updateAlreadyQueued ignores any delay that is not positive, so rows that are
	 * already open keep their times.
	 */
	public static void installProfile (ConfigurationProfile profile,
		List<? extends AppleMDMCapable> devices) {
		installProfile(profile, devices, -1);
	}
	
	/**
	 * Builds an InstallProfile command that carries the profile's id and its payload UUID, using
	 * the profile's own MDM-capable type. addToQueue then fans it out across the devices.
	 */
	public static void installProfile (ConfigurationProfile profile,
		List<? extends AppleMDMCapable> devices, int delayInSeconds) {
		MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(profile
			.getMDMCapableType());
		mdmc.setCommand(MDMCommand.InstallProfile);
		mdmc.setProfileID(profile.getID());
		mdmc.setProfileUDID(profile.getPayloads().getPayloadUUID());
		MDMHelper.addToQueue(mdmc, devices, delayInSeconds);
	}
	
	/**
	 * Uses the same -1 delay convention as installProfile, so new RemoveProfile rows are due
	 * immediately.
	 */
	public static void removeProfile (ConfigurationProfile profile,
		List<? extends AppleMDMCapable> devices) {
		removeProfile(profile, devices, -1);
	}
	
	/**
	 * addToQueue routes rows to owner columns by each device's own manageable type, not by the
	 * type given to the command object here.
	 */
	private static void removeProfile (ConfigurationProfile profile,
		List<? extends AppleMDMCapable> devices,
		int delayInSeconds) {
		MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(
			MDMCapableType.Computer);
		mdmc.setCommand(MDMCommand.RemoveProfile);
		mdmc.setProfileID(profile.getID());
		mdmc.setProfileUDID(profile.getPayloads().getPayloadUUID());
		addToQueue(mdmc, devices, delayInSeconds);
	}
	
	/**
	 * Returns a map from each target that received a new row to that row's UUID. A target that
	 * already had a matching open row, that is not MDM-capable, or that has a type outside the
	 * four in the switch does not appear in it. An empty list or a list of only such targets
	 * returns an empty map and publishes no event.
	 */
	public static Map<AppleMDMCapable, String> addToQueue (MobileDeviceManagementCommand mdmc,
		List<? extends AppleMDMCapable> devices, int delayInSeconds) {
		Map<AppleMDMCapable, String> insertedUUIDsByDevice = new HashMap<AppleMDMCapable, String>();
		List<AppleMDMCapable> computers = new ArrayList<AppleMDMCapable>();
		List<AppleMDMCapable> mobileDevices = new ArrayList<AppleMDMCapable>();
		List<AppleMDMCapable> users = new ArrayList<AppleMDMCapable>();
		List<AppleMDMCapable> mobileUsers = new ArrayList<AppleMDMCapable>();
		
		// The switch has no default, so a type other than COMPUTER, IOS, USER or IOS_USER is
		// dropped silently.
		for (AppleMDMCapable d : devices) {
			if (!d.isMDMCapable())
				continue;
			switch (d.getManageableType()) {
				case COMPUTER:
					computers.add(d);
					break;
				case IOS:
					mobileDevices.add(d);
					break;
				case USER:
					users.add(d);
					break;
				case IOS_USER:
					mobileUsers.add(d);
					break;
			}
		}
		
		/* InstalledApplicationList commands are always queued with profile ID -1 */
		if (mdmc.getCommand() == MDMCommand.InstalledApplicationList)
			mdmc.setProfileID(-1);
		
		// Each group goes through its own helper, which runs its own duplicate check and insert.
		// The results are merged into one map, so a single event below covers all four groups.
		if (!computers.isEmpty()) {
			Map<AppleMDMCapable, String> insertedComputerCommandUUIDs = addComputersToQueue(mdmc, computers,
				delayInSeconds);
			if (insertedComputerCommandUUIDs != null)
				insertedUUIDsByDevice.putAll(insertedComputerCommandUUIDs);
		}
		
		if (!mobileDevices.isEmpty()) {
			Map<AppleMDMCapable, String> insertedMobileDeviceCommandUUIDs = addMobileDevicesToQueue(mdmc, mobileDevices,
				delayInSeconds);
			if (insertedMobileDeviceCommandUUIDs != null)
				insertedUUIDsByDevice.putAll(insertedMobileDeviceCommandUUIDs);
		}
		
		if (! users.isEmpty()) {
			Map<AppleMDMCapable, String> insertedUserCommandUUIDs = addUsersToQueue(mdmc, users, delayInSeconds);
			if (insertedUserCommandUUIDs != null)
				insertedUUIDsByDevice.putAll(insertedUserCommandUUIDs);
		}
		
		if (! mobileUsers.isEmpty()) {
			Map<AppleMDMCapable, String> insertedUserCommandUUIDs = addMobileUsersToQueue(mdmc, mobileUsers, delayInSeconds);
			if (insertedUserCommandUUIDs != null)
				insertedUUIDsByDevice.putAll(insertedUserCommandUUIDs);
		}
		
		// The event is published once per call. Its device set is the map's keys, meaning only
		// targets that got a new row, and targets whose existing rows were merely delayed are left
		// out.
		EventLogHelper eventLogHelper = EventLogHelper.getInstance();
		if (!insertedUUIDsByDevice.isEmpty()) {
			EventLogStatus status = eventLogHelper.getEventStatus(mdmc);
			EventLogPublisher.getInstance().publishMDMEvent(mdmc, status, insertedUUIDsByDevice.keySet());
		}
		
		return insertedUUIDsByDevice;
	}
	
	/**
	 * Builds one command for each request and queues it for this single device, using the
	 * request's own command, profile id and delay. A null array queues nothing.
	 */
	public static void addToQueue (AppleMDMCapable device, MDMCommandRequest... commandRequests) {
		if (commandRequests != null) {
			for (MDMCommandRequest request : commandRequests) {
				MDMCapableType type;
				// The device's type does not change across iterations. For an IOS_USER or any
				// other unlisted type, the first pass warns and returns, so none of the requests
				// are queued.
				if (device.getManageableType() == DeviceType.COMPUTER)
					type = MDMCapableType.Computer;
				else if (device.getManageableType() == DeviceType.USER)
					type = MDMCapableType.User;
				else if (device.getManageableType() == DeviceType.IOS)
					type = MDMCapableType.iPhone;
				else{
					jamfLog.warn("Unable to add command for type "+device.getManageableType());
					return;
				}
				MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(type);
				mdmc.setCommand(request.getCommand());
				mdmc.setProfileID(request.getProfileID());
				addToQueue(mdmc, CollectionUtils.linkedListWithObjects(device), request.getDelay());
			}
		}
	}
	
	/**
	 * Returns null when the type is not one of the four, when nothing is due, or when the query
	 * fails. Due means the status is still empty, command_valid_after_epoch is at or before now,
	 * and inactive is 0. The chosen row's date_completed_epoch is then set to now, which takes it
	 * out of getFailedCommandsForDevice, whose query requires that column to be 0.
	 */
	public static MobileDeviceManagementCommand getNextCommandForDevice (AppleMDMCapable device) {
		MobileDeviceManagementCommand mdmc = null;
		if (!(device.getManageableType() == DeviceType.COMPUTER ||
			device.getManageableType() == DeviceType.IOS ||
			device.getManageableType() == DeviceType.USER ||
			device.getManageableType() == DeviceType.IOS_USER))
			return mdmc;
		List<MobileDeviceManagementCommand> mdmcs = new ArrayList<MobileDeviceManagementCommand>();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String idColumn;
			switch (device.getManageableType()) {
				case COMPUTER:
					idColumn = COMPUTER_ID_COLUMN;
					break;
				case IOS:
					idColumn = IOS_ID_COLUMN;
					break;
				case USER:
					idColumn = USER_ID_COLUMN;
					break;
				case IOS_USER:
					idColumn = MOBILE_USER_ID_COLUMN;
					break;
				default:
					return null;
			}
			String sqlString = String.format("SELECT * FROM mobile_device_management_commands "
				+ "WHERE %s=? AND apns_result_status=? AND command_valid_after_epoch<=? "
				+ "AND inactive=0 ORDER BY date_sent_epoch",
				idColumn);

			// Rows whose valid-after lies in the future stay hidden until then. delayCommand and
			// updateAlreadyQueued move rows out of reach this way.
			long validAfter = DateUtils.now();
			ps = DataSource.prepareStatementForExecuteQuery(sqlString);
			ps.setInt(1, device.getID());
			ps.setString(2, "");
			ps.setLong(3, validAfter);
			
			rs = DataSource.executeQuery(ps);
			
			while (rs.next()) {
				String command = rs.getString("command");
				// InstallProfile rows become InstallProfileCommand objects, so isValidCommand can
				// attach a generated education profile to the same object that is later sent.
				if (MDMCommand.fromString(command) == MDMCommand.InstallProfile) {
					mdmc = new InstallProfileCommand(getMDMCapableType(device.getManageableType()));
				} else {
					mdmc = new MobileDeviceManagementCommand(getMDMCapableType(device.getManageableType()));
				}
				mdmc.setCommand(command);
				mdmc.setID(rs.getInt("mobile_device_management_command_id"));
				mdmc.setCommand(rs.getString("command"));
				mdmc.setUuid(rs.getString("uuid"));
				// Mobile devices and mobile users read profile_id, while computers and users read
				// computer_profile_id, matching the column each insert in addToQueue wrote.
				if (device.getManageableType() == DeviceType.IOS
					|| device.getManageableType() == DeviceType.IOS_USER) {
					mdmc.setProfileID(rs.getInt(MOBILE_DEVICE_PROFILE_ID_COLUMN));
				} else if (device.getManageableType() == DeviceType.COMPUTER || 
						device.getManageableType() == DeviceType.USER) {
					mdmc.setProfileID(rs.getInt(COMPUTER_PROFILE_ID_COLUMN));
				}
				mdmc.setProfileUDID(rs.getString("profile_udid"));
				mdmc.setPasscode(rs.getString("passcode"));
				mdmc.setCommandAttributesFromDatabase(rs.getString("command_attributes"));
				mdmc.setDeviceName(rs.getString("device_name"));
				
				mdmcs.add(mdmc);
			}
			// The first statement is closed here so that ps can be reused for the UPDATE below.
			// The finally block closes whatever ps and rs hold at the end.
			DataSource.closeResultSet(ps, rs);
			
			
			// Allows highest priority to be first
			Collections.sort(mdmcs, MobileDeviceManagementCommand.PRIORITY_COMPARATOR);
			// Resetting to null ensures the last loop object is not returned when the list is
			// empty.
			mdmc = null;
			if (!mdmcs.isEmpty())
				mdmc = mdmcs.get(0);
			
			// The completion stamp is written when the command is handed out, not when the device
			// answers. The answer is recorded later by enterAPNSResultStatusForCommand.
			if (mdmc != null) {
				long now = DateUtils.now();
				mdmc.setDateCompleted(new Date(now));
				sqlString = "UPDATE mobile_device_management_commands SET date_completed_epoch=? "
					+ "WHERE mobile_device_management_command_id=?";

				ps = DataSource.prepareStatementForExecute(sqlString);
				ps.setLong(1, now);	
				ps.setInt(2, mdmc.getID());
				DataSource.execute(ps);
			}
		} catch (Exception e) {
			jamfLog.error("Error in getNextCommandForDevice - " + e.toString(), e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		
		return mdmc;
	}
	
	/**
	 * Writes the device's reply into the row that matches both the device's owner column and the
	 * UUID, so a UUID paired with another device's id updates nothing. IOS_USER and other types
	 * return without touching the database.
	 */
	public static void enterAPNSResultStatusForCommand (String uuid, String result, int errorCode,
		String errorDomain, String errorLocalizedDescription, String errorEnglishDescription,
		AppleMDMCapable device) {
		if (! (device.getManageableType() == DeviceType.COMPUTER
			|| device.getManageableType() == DeviceType.IOS
			|| device.getManageableType() == DeviceType.USER))
			return;
		
		PreparedStatement ps = null;
		try {
			String sqlString = "";
			switch (device.getManageableType()) {
				case COMPUTER:
					sqlString = "UPDATE mobile_device_management_commands  SET apns_result_status=?, "
						+ "error_code=?, error_domain=?, error_localized_description=?, "
						+ "error_english_description=? WHERE computer_id=? AND uuid=?";
					break;
				case IOS:
					sqlString = "UPDATE mobile_device_management_commands  SET apns_result_status=?, "
						+ "error_code=?, error_domain=?, error_localized_description=?, "
						+ "error_english_description=? WHERE device_id=? AND uuid=?";
					break;
				case USER:
					sqlString = "UPDATE mobile_device_management_commands  SET apns_result_status=?, "
						+ "error_code=?, error_domain=?, error_localized_description=?, "
						+ "error_english_description=? WHERE computer_user_pushtoken_id=? AND uuid=?";
					break;
			}
			ps = DataSource.prepareStatementForExecute(sqlString);
			ps.setString(1, result);
			ps.setInt(2, errorCode);
			ps.setString(3, errorDomain);
			ps.setString(4, errorLocalizedDescription);
			ps.setString(5, errorEnglishDescription);
			ps.setInt(6, device.getID());
			ps.setString(7, uuid);
			DataSource.execute(ps);
		} catch (Exception e) {
			jamfLog.error("Error in enterAPNSResultStatusForCommand - " + e.toString(), e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}
	
	/**
	 * Same update as enterAPNSResultStatusForCommand, plus the inactive flag. It has the same type
	 * gate, so IOS_USER returns early.
	 */
	public static void enterAPNSErrorResultStatusForCommand (String uuid, String result,
	    int errorCode, String errorDomain, String errorLocalizedDescription,
	    String errorEnglishDescription, AppleMDMCapable device) {
		if (! (device.getManageableType() == DeviceType.COMPUTER
			|| device.getManageableType() == DeviceType.IOS
			|| device.getManageableType() == DeviceType.USER))
			return;
		
		PreparedStatement ps = null;
		try {
			String sqlString = "";
			switch (device.getManageableType()) {
				case COMPUTER:
					sqlString = "UPDATE mobile_device_management_commands  SET apns_result_status=?, "
					    + "error_code=?, error_domain=?, error_localized_description=?, "
					    + "error_english_description=?, inactive=? WHERE computer_id=? AND uuid=?";
					break;
				case IOS:
					sqlString = "UPDATE mobile_device_management_commands  SET apns_result_status=?, "
					    + "error_code=?, error_domain=?, error_localized_description=?, "
					    + "error_english_description=?, inactive=? WHERE device_id=? AND uuid=?";
					break;
				case USER:
					sqlString = "UPDATE mobile_device_management_commands  SET apns_result_status=?, "
					    + "error_code=?, error_domain=?, error_localized_description=?, "
					    + "error_english_description=?, inactive=? WHERE computer_user_pushtoken_id=? AND uuid=?";
					break;
			}
			ps = DataSource.prepareStatementForExecute(sqlString);
			ps.setString(1, result);
			ps.setInt(2, errorCode);
			ps.setString(3, errorDomain);
			ps.setString(4, errorLocalizedDescription);
			ps.setString(5, errorEnglishDescription);
			// A device that needs a token update keeps its errored row active (0), so queries
			// filtering on inactive=0, such as the existence check in getQueuedCommand, still see
			// it. Otherwise the row is made inactive (1).
			ps.setInt(6, device.isRequiresTokenUpdate() ? 0 : 1);
			ps.setInt(7, device.getID());
			ps.setString(8, uuid);
			DataSource.execute(ps);
		} catch (Exception e) {
			jamfLog.error("Error in enterAPNSResultStatusForCommand - " + e.toString(), e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}
	
	/**
	 * Blanks the stored push token for a computer or a mobile device. Users and other types fall
	 * to the default and return without any statement.
	 */
	public static void removeDeviceApnToken (AppleMDMCapable device) {
		
		PreparedStatement ps = null;
		try {
			String sqlString;
			switch (device.getManageableType()) {
				case COMPUTER:
					sqlString = "UPDATE computers SET apn_token = '' WHERE computer_id = ?";
					break;
				case IOS:
					sqlString = "UPDATE mobile_devices SET apn_token = '' WHERE mobile_device_id = ?";
					break;
				default:
					return;
			}
			ps = DataSource.prepareStatementForExecute(sqlString);
			ps.setInt(1, device.getID());
			DataSource.execute(ps);
		} catch (Exception e) {
			jamfLog.error("Error in removeDeviceApnToken - " + e.toString(), e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}
	
	/**
	 * Before deleting the row, clears the deployment-queue status the command created. For mobile
	 * devices this covers an app or an ebook, for computers a Mac app, and for users a Mac app of
	 * the computer that owns the user token. Other MDM types skip the cleanup and only delete the
	 * row.
	 */
	public static void deleteCommand (MobileDeviceManagementCommand mdmc) {
            
		switch (mdmc.getMdmType()) {
			case iPhone:
				/* Take care of the install app command if necessary */
				if (mdmc.getCommand() == MDMCommand.InstallApplication) {
					MobileDeviceAppDeployment.getInstance().deleteStatusForAppDeploymentQueue(mdmc.getDeviceId(),
						mdmc.getProfileID());
				/* Take care of the install ebook command if necessary */
				} else if (mdmc.getCommand() == MDMCommand.InstallMedia) {
					EBookDeployment.deleteStatusForEBookDeploymentQueue(mdmc.getDeviceId(),
						mdmc.getProfileID());
				}
				break;
			case Computer:
				/* Take care of the install app command if necessary */
				if (mdmc.getCommand() == MDMCommand.InstallApplication) {
					MacAppDeployment.getInstance().deleteStatusForAppDeploymentQueue(mdmc.getDeviceId(),
						mdmc.getProfileID());
				}
				break;
			case User:
				/* Take care of the install app command if necessary */
				if (mdmc.getCommand() == MDMCommand.InstallApplication) {
					// A user push token's id is not a computer id, so the token is looked up first
					// and its computer's id is the key into the Mac app deployment queue.
					MacAppDeployment.getInstance().deleteStatusForAppDeploymentQueue(UserPushToken.lookupUserTokensForID(mdmc.getDeviceId()).getComputer().getID(),
						mdmc.getProfileID());
				}
				break;
		}
        
		// Deletes by primary key. Each command therefore removes only its own row, even when rows
		// for several devices share a command and profile.
		int id = mdmc.getID();
		String sql = "DELETE FROM mobile_device_management_commands "
				+ "WHERE mobile_device_management_command_id=?";
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, id);
			DataSource.execute(ps);
		} catch (Exception t) {
			jamfLog.error("Error deleting command", t);
		} finally {
			DataSource.closeStatement(ps);
		}
	}
	
	/**
	 * True when any pending InstallApplication row for the device targets a different app. Pending
	 * ids [5, 5, 7] with appID 5 return true on reaching 7, and [5] returns false.
	 */
	public static boolean areOtherAppsPending (MobileDeviceShell device, int appID) {
		List<Integer> pendingApps = getPendingApplications(device);
		for (Integer id : pendingApps)
			if (id != appID)
				return true;
			
		return false;
	}
	
	/**
	 * True as soon as one row matches: status still empty, due now, active, and a command in
	 * MDMCommand.getCommandsRequiringAppStore. The IN list is generated from that enum set.
	 */
	public static boolean isRequiresAppStorePending (MobileDevice device) {
		boolean status = false;
		
		String sql = "SELECT profile_id FROM mobile_device_management_commands WHERE "
					+ "apns_result_status=? AND device_id=? AND command_valid_after_epoch <= ? "
					+ "AND inactive = ? AND command IN ";
		sql += SQLUtils.generateEnumInClause(MDMCommand.getCommandsRequiringAppStore());
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setString(1, "");
			ps.setInt(2, device.getID());
			ps.setLong(3, DateUtils.now());
			ps.setInt(4, 0);
                    
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				status = true;
			}
		} catch (Exception t) {
			jamfLog.error(t, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return status;
	}
	
	/**
	 * Collects the profile ids of due InstallApplication rows whose status is still empty. There
	 * is no inactive filter, so inactive rows are counted too. A query failure yields an empty
	 * list, which makes areOtherAppsPending return false.
	 */
	private static List<Integer> getPendingApplications (MobileDeviceShell device) {
		List<Integer> output = new LinkedList<Integer>();
		String sql = "SELECT profile_id FROM mobile_device_management_commands WHERE "
			+ "apns_result_status=? AND command=? AND command_valid_after_epoch <= ? AND device_id=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setString(1, "");
			ps.setString(2, MDMCommand.InstallApplication.getCommandName());
			ps.setLong(3, System.currentTimeMillis());
			ps.setInt(4, device.getID());
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				int appID = rs.getInt("profile_id");
				output.add(appID);
			}
		} catch (Exception t) {
			jamfLog.error(t, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		
		return output;
	}
	
	/**
	 * True whenever pendingCommand finds a row, including rows that already failed with "Error".
	 */
	public static boolean commandIsPending (MDMCommand command, int profileId,
		AppleMDMCapable device) {
		return pendingCommand(command, profileId, device) != null;
	}
	
	public static MobileDeviceManagementCommand pendingCommand (MDMCommand command, int profileId,
		AppleMDMCapable device) {
		return pendingCommand(command, profileId, device.getManageableType(), device.getID());
	}
	
	/**
	 * Returns the first row for the command, object id and owner that is still "", "Error" or
	 * "NotNow". Computers and users match on computer_profile_id, mobile devices on profile_id.
	 * IOS_USER and other types return null without querying, and the inactive flag is not checked.
	 */
	public static MobileDeviceManagementCommand pendingCommand (MDMCommand command, int profileId,
		DeviceType deviceType, int deviceId) {
		MobileDeviceManagementCommand pendingCommand = null;
		String sql;
		
		if (deviceType == DeviceType.COMPUTER) {
			sql = "SELECT * FROM mobile_device_management_commands WHERE "
				+ "(apns_result_status=? OR apns_result_status=? OR apns_result_status=?) AND command=? "
				+ "AND computer_profile_id=? AND computer_id=?";
		} else if (deviceType == DeviceType.IOS) {
			sql = "SELECT * FROM mobile_device_management_commands WHERE "
				+ "(apns_result_status=? OR apns_result_status=? OR apns_result_status=?) AND command=? "
				+ "AND profile_id=? AND device_id=?";
		} else if (deviceType == DeviceType.USER) {
			sql = "SELECT * FROM mobile_device_management_commands WHERE "
				+ "(apns_result_status=? OR apns_result_status=? OR apns_result_status=?) AND command=? "
				+ "AND computer_profile_id=? AND computer_user_pushtoken_id=?";
		} else {
			return null;
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setString(1, "");
			ps.setString(2, "Error");
			ps.setString(3, "NotNow");
			ps.setString(4, command.getCommandName());
			ps.setInt(5, profileId);
			ps.setInt(6, deviceId);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				pendingCommand = new MobileDeviceManagementCommand(rs);
			}
		} catch (Exception t) {
			jamfLog.error(t, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return pendingCommand;
	}
	
	/**
	 * Like pendingCommand but without "Error", so a failed command does not block a resend. For a
	 * type outside COMPUTER, IOS and USER the SQL string stays empty, and any failure from that is
	 * logged with false returned.
	 */
	public static boolean isCommandPendingNotError (MDMCommand command, int profileId,
		AppleMDMCapable device) {
		boolean isPendingNotError = false;
		
		String sql = "";
		if (device.getManageableType() == DeviceType.COMPUTER) {
			sql = "SELECT * FROM mobile_device_management_commands WHERE "
				+ "(apns_result_status=? OR apns_result_status=?) AND command=? "
				+ "AND computer_profile_id=? AND computer_id=?";
		} else if (device.getManageableType() == DeviceType.IOS) {
			sql = "SELECT * FROM mobile_device_management_commands WHERE "
				+ "(apns_result_status=? OR apns_result_status=?) AND command=? "
				+ "AND profile_id=? AND device_id=?";
		} else if (device.getManageableType() == DeviceType.USER) {
			sql = "SELECT * FROM mobile_device_management_commands WHERE "
				+ "(apns_result_status=? OR apns_result_status=?) AND command=? "
				+ "AND computer_profile_id=? AND computer_user_pushtoken_id=?";
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setString(1, "");
			ps.setString(2, "NotNow");
			ps.setString(3, command.getCommandName());
			ps.setInt(4, profileId);
			ps.setInt(5, device.getID());
			rs = DataSource.executeQuery(ps);
			isPendingNotError = rs.next();
		} catch (Exception t) {
			jamfLog.error(t, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return isPendingNotError;
	}
	
	/**
	 * Clears open InstallProfile rows for a mobile device configuration profile by its profile_id
	 * value.
	 */
	public static void clearQueueForIOSConfigurationProfile (int id, boolean deleteErrors) {
		updateCommandsForDeletedObject(MOBILE_DEVICE_PROFILE_ID_COLUMN, id, deleteErrors,
			MDMCommand.InstallProfile);
	}
	
	/**
	 * Ebook rows sit in profile_id as well, so the same delete can cover InstallProfile and
	 * InstallMedia rows for this id.
	 */
	public static void clearQueueForEBook (int id, boolean deleteErrors) {
		updateCommandsForDeletedObject(EBOOK_PROFILE_ID_COLUMN, id, deleteErrors,
			MDMCommand.InstallProfile, MDMCommand.InstallMedia);
	}
	
	/**
	 * Clears open InstallProfile rows keyed by computer_profile_id, which covers both computers
	 * and users.
	 */
	public static void clearQueueForOSXConfigurationProfile (int id, boolean deleteErrors) {
		updateCommandsForDeletedObject(COMPUTER_PROFILE_ID_COLUMN, id, deleteErrors,
			MDMCommand.InstallProfile);
	}
	
	/**
	 * Marks rows inactive instead of deleting them. This covers every open InstallBYOProfile row
	 * for the given devices, including "Error" ones. The ids are fed into %batch% in groups of
	 * 100, each group reusing the four fixed parameters set in prepare.
	 */
	public static void clearQueueForBYOConfigurationProfile (List<Integer> deviceIDs,
		boolean deleteErrors) {
		String sql = "UPDATE mobile_device_management_commands SET inactive = 1 "
			+ "WHERE command=? AND device_id IN %batch% "
			+ "AND (apns_result_status=? OR apns_result_status=? OR apns_result_status=?)";
		DataSource.batchExecute(sql, deviceIDs, new DataSource.BatchExecutor() {
            
			public void prepare (PreparedStatement ps) throws SQLException {
				ps.setString(1, MDMCommand.InstallBYOProfile.getCommandName());
				ps.setString(2, "");
				ps.setString(3, "Error");
				ps.setString(4, "NotNow");
			}
		}, 100);
	}
	
	/**
	 * Returns false for a null command or for a referenced object that no longer exists or cannot
	 * be built, and true for every command type not listed here. Some checks also build state: for
	 * the education profile, the created profile is stored on the command.
	 */
	public static boolean isValidCommand (MobileDeviceManagementCommand mdmc,
		AppleMDMCapable device) {
		if (mdmc == null)
			return false;
		
		DeviceType deviceType = device.getManageableType();
		// For InstallProfile on device types other than IOS, COMPUTER and USER, none of the
		// branches apply and the method ends at true.
		if (mdmc.getCommand() == MDMCommand.InstallProfile) {
			if (deviceType == DeviceType.IOS) {
				// built-in profiles with reserved negative IDs
				if (mdmc.getProfileID() == MDMConstants.INSTALL_SELF_SERVICE_WEB_CLIP) {
					return true;
				}
				if (mdmc.getProfileID() == MDMConstants.INSTALL_APP_STORE_RESTRICTION) {
					return true;
				}
				// education profile generated for the device
				if (mdmc.getProfileID() == MDMConstants.INSTALL_PROFILE_EDU) {
					// When the command is an InstallProfileCommand, the generated profile is kept
					// on it for sending. Otherwise a profile is built only to test that one can be
					// built, and is then discarded.
					if (mdmc instanceof InstallProfileCommand) {
						InstallProfileCommand installProfileCommand = (InstallProfileCommand) mdmc;
						installProfileCommand.setConfigurationProfile(EducationProfileFactoryImpl
							.getInstance().createProfile((MobileDevice)device));
						return installProfileCommand.getConfigurationProfile() != null;
					}
					return EducationProfileFactoryImpl.getInstance().createProfile(
						(MobileDevice)device) != null;
				}
				// App lock needs a non-blank identifier for the device. URL lock also needs at
				// least one bookmark.
				if (mdmc.getProfileID() == MDMConstants.INSTALL_APP_LOCK_PROFILE) {
					AppLockInfo appLockInfo = ClassroomHelper.getInstance().lookupAppLockIdentifierInfo(device.getID());
					return appLockInfo != null && StringUtils.isNotBlank(appLockInfo.getIdentifier());
				}
				if (mdmc.getProfileID() == MDMConstants.INSTALL_URL_LOCK_PROFILE) {
					AppLockInfo appLockInfo = ClassroomHelper.getInstance().lookupAppLockIdentifierInfo(device.getID());
					return appLockInfo != null
						&& StringUtils.isNotBlank(appLockInfo.getIdentifier())
						&& !ClassroomHelper.getInstance().lookupUrlLockBookmarks(device.getID()).isEmpty();
				}

				// Any other InstallProfile id must resolve to a stored profile with an id of 1 or
				// more.
				IOSConfigurationProfile cp = IOSConfigurationProfileHelper
					.getIOSConfigurationProfileByID(mdmc.getProfileID());
				if (cp == null || cp.getID() < 1) {
					return false;
				}
			} else if (deviceType == DeviceType.COMPUTER || deviceType == DeviceType.USER) {
				OSXConfigurationProfile cp = OSXConfigurationProfileHelper
					.getOSXConfigurationProfileByID(mdmc.getProfileID());
				if (cp == null || cp.getID() < 1) {
					return false;
				}
			}
		} else if (mdmc.getCommand() == MDMCommand.InstallProvisioningProfile) {
			ProvisioningProfile pp = ProvisioningProfileHelper
				.getProvisioningProfileByID(mdmc.getProfileID());
			if (pp == null || pp.getID() < 1) {
				return false;
			}
		} else if (mdmc.getCommand() == MDMCommand.InstallApplication ||
			mdmc.getCommand() == MDMCommand.RemoveApplication) {
			App app = null;
			boolean isRemoval = mdmc.getCommand() == MDMCommand.RemoveApplication;
			// These two reserved ids pass even when no app row is found.
			boolean isJamfApp = mdmc.getProfileID() == MDMConstants.INSTALL_SELF_SERVICE_APP
				|| mdmc.getProfileID() == MDMConstants.INSTALL_DEP_QUICK_ADD_PKG;
			switch (device.getManageableType()) {
				case COMPUTER:
				case USER:
					// A removal on a computer or user never looks an app up, so app stays null. It
					// then passes only for the two reserved ids.
					if (isRemoval) {
						break;
					}
					app = MacAppHelper.getMacAppByID(mdmc.getProfileID());
					break;
				case IOS:
					if (isRemoval) {
						app = MobileDeviceAppHelper.getMobileDeviceAppForRemovalByID(mdmc.getProfileID());
					} else {
						app = MobileDeviceAppHelper.getMobileDeviceAppByID(mdmc.getProfileID());
					}
					break;
			}
			
			if (app == null) {
				if (isJamfApp) {
					return true;
				}
				return false;
			}
		} else if (mdmc.getCommand() == MDMCommand.InviteToProgram) {
			// Loads the account by id. A missing account, a retired one, or one with no invite URL
			// makes the invite invalid.
			VPPUserAccount account = new VPPUserAccount();
			account.setID(mdmc.getProfileID());
			account = account.read(null);
			if (account == null
				|| account.getStatus() == VPPUserAccount.VPPAccountStatus.Retired
				|| StringUtils.isEmpty(account.getItunesInviteURL())) {
				jamfLog.debug("Invalid InviteToProgram for " + account);
				return false;
			}
		} else if (mdmc.getCommand() == MDMCommand.EraseDevice) {
			// EraseDevice is allowed only when the device's MDM access rights include the right
			// with value 8.
			return MDMAccessRightsHelper.hasAccessRight(device.getMdmAccessRights(), 8);
		} else if (mdmc.getCommand() == MDMCommand.InstallBYOProfile) {
			// A BYO profile command is valid only while it still has subcommands to send.
			return BYOProfileSubcommandCommandHelper.hasSubcommands(mdmc);
		}
		return true;
	}
	
	/**
	 * Decides whether a command may be sent now. A null command counts as ready, and so does any
	 * command other than InstallApplication and InstallMedia.
	 */
	public static boolean isCommandReady (MobileDeviceManagementCommand mdmc,
		AppleMDMCapable device) {
		if (mdmc == null) {
			return true;
		}
		
		if (MDMCommand.InstallApplication == mdmc.getCommand()) {
			switch (device.getManageableType()) {
				case COMPUTER:
					// Only the DEP quick-add package goes out this way. Any other app install for
					// a computer is marked inactive, so getNextCommandForDevice, which requires
					// inactive=0, no longer picks it up.
					if (mdmc.getProfileID() == MDMConstants.INSTALL_DEP_QUICK_ADD_PKG) {
						return true;
					}
					markActive(CollectionUtils.arrayListWithObjects(mdmc), false);
					return false;
				case IOS:
					MobileDevice md;
					try {
						// Class.cast throws ClassCastException for an object that is not a
						// MobileDevice. That case is logged and treated as ready.
						md = MobileDevice.class.cast(device);
					} catch (ClassCastException e) {
						jamfLog.error("Error casting device", e);
						return true;
					}
					MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByID(mdmc
						.getProfileID());
					boolean appPaidFor = appPaidFor(md, app);
					jamfLog.debug("App (id=" + app.getID() + ") is paid for: " + appPaidFor);
					if (!appPaidFor) {
						return false;
					}

					// Apps hosted externally and apps that are not in-house need no file check, so
					// they are ready once paid for.
					if (app.getHostingLocation() == MobileDeviceApp.HOSTED_EXTNERALLY
						|| app.getType() != App.AppType.InHouse) {
						return true;
					}

					// Only the first distribution source is checked. For cloud points the app id
					// must be on the server, and for distribution servers the app's file must be
					// present.
					List<FileDistributionSource.FileSource> sources = FileSourceHelper.createDistributionSourcesList(md,	app);
					if (sources != null && !sources.isEmpty()) {
						FileDistributionSource.FileSource source = sources.get(0);
						if (source.serverSettings.getType() == DistributionTechnologyType.CloudDistributionPoint) {
							return CloudDistributionPointHelper.getCloudDistributionPointObject()
								.getFileIdsOnServer(DistributionServerFileType.MOBILE_DEVICE_APP)
								.contains(app.getID());
						}
						if (source.serverSettings.getType() == DistributionTechnologyType.JamfDistributionServer) {
							return DistributionServerHelper.getDistributionServerByID(
								source.serverSettings.getId()).hasFile(app.getFileName(),
								FileType.MOBILE_DEVICE_APP);
						}
					}
					// With no sources, or a source of another type, the switch breaks and the
					// method ends at true.
					break;
				case USER:
					MacApp macApp = MacAppHelper.getMacAppByID(mdmc.getProfileID());
					UserPushToken token = (UserPushToken) device;
					
					// The iTunes id must parse as a long. Otherwise the install is not ready.
					// Either a user license in Associated status for the computer's user, or a
					// device license for the computer, makes it ready.
					long adamId = -1;
					try {
						adamId = Long.parseLong(macApp.getiTunesID());
					} catch (NumberFormatException e) {
						jamfLog.error("Error parsing adam ID", e);
						return false;
					}
					VPPUserAccount vppUser = VppAssignmentHelper.isUserAssignedItem(
						UserHelper.getUserForObject(token.getComputer()), adamId);
					boolean hasUserLicense = vppUser != null
						&& vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.Associated;

					boolean hasDeviceLicense = hasDeviceLicense(macApp, token.getComputer());
					return hasUserLicense || hasDeviceLicense;
				default:
					return false;
			}
		} else if (MDMCommand.InstallMedia == mdmc.getCommand()) {
			// Ebooks must be installable as managed on the device, and their file must be
			// available. A device that is not a MobileDevice is treated as ready.
			MobileDevice md;
			try {
				md = MobileDevice.class.cast(device);
			} catch (ClassCastException e) {
				jamfLog.error("Error casting device", e);
				return true;
			}
			EBook ebook = EBookHelper.getEBookByID(mdmc.getProfileID());

			return ebook.canInstallAsManaged(md)
				&& ebook.isFileAvailable(md);
		}
		return true;
	}
	
	/**
	 * Checks run in order and the first match wins. Non-App Store apps pass; a free app passes
	 * unless it needs a device license; any unused code passes. Before iOS 7 nothing more can
	 * pass; after that a device license or a user license does. Example: a paid app with 0 codes
	 * on an iOS 6 device returns false.
	 */
	private static boolean appPaidFor (MobileDevice md, MobileDeviceApp app) {
		if (app.getType() != App.AppType.AppStore) {
			return true;
		}
		
		// Check if the free app needs a license
		if (app.isFree() && !freeAppNeedsLicense(md, app)) {
			return true;
		}
		
		// If there are any codes available, try to install it
		if (app.getAvailableCodeCount() > 0) {
			return true;
		}
		
		// Before iOS 7, licenses cannot be assigned
		boolean isBefore7 = MDMHelper.isBeforeIos7(md);
		if (isBefore7) {
			return false;
		}
		
		// If there is a device based license available, return true
		if (hasDeviceLicense(app, md)) {
			return true;
		}
		
		// If there is a user based license available, return true
		if (hasUserLicense(app, md)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * A free app needs a license only when it assigns device-based licenses and the device is
	 * eligible for device-based assignment.
	 */
	private static boolean freeAppNeedsLicense (MobileDevice md, MobileDeviceApp app) {
		if (app.isAssignVppDeviceBasedLicenses()
			&& VppDeviceAssignmentHelper.isEligibleForDeviceBasedAssignment(md)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false when the device has no user or when the app's iTunes id does not parse.
	 * Otherwise it requires a user-assigned VPP account for that adam id in Associated status.
	 */
	private static boolean hasUserLicense (MobileDeviceApp app, MobileDeviceShell md) {
		User u = UserHelper.getUserForObject(md);
		// Without a user there can be no user license
		if (u == null)
			return false;
		
		long adamId = -1;
		try {
			adamId = Long.parseLong(app.getiTunesID());
		} catch (NumberFormatException e) {
			jamfLog.error("Error parsing adam ID", e);
			return false;
		}
		VPPUserAccount vppUser = VppAssignmentHelper.isUserAssignedItem(u, adamId);
		return vppUser != null && vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.Associated;
	}
	
	/**
	 * Requires both eligibility for device-based assignment and a license assigned to the device's
	 * serial number for the app's adam id.
	 */
	private static boolean hasDeviceLicense (MobileDeviceApp app, MobileDeviceShell md) {
		boolean hasLicense = false;
		if (VppDeviceAssignmentHelper.isEligibleForDeviceBasedAssignment(md)
			&& VPPLicenseHelper.hasLicenseAssigned(app.getAdamId(), md.getSerialNumber())) {
			hasLicense = true;
		}
		return hasLicense;
	}
	
	/**
	 * Computer version of the device-license check, keyed by the computer's serial number.
	 */
	private static boolean hasDeviceLicense (MacApp app, ComputerShell comp) {
		boolean hasLicense = false;
		if (VppDeviceAssignmentHelper.isEligibleForDeviceBasedAssignment(comp)
			&& VPPLicenseHelper.hasLicenseAssigned(app.getAdamId(), comp.getSerialNumber())) {
			hasLicense = true;
		}
		return hasLicense;
	}
	
	/**
	 * True only for devices reported as iOS 4, 5 or 6. Any other version, including unknown ones,
	 * counts as iOS 7 or later.
	 */
	public static boolean isBeforeIos7 (MobileDevice md) {
		return md.isIosVersion(MobileDeviceOS.iOS4) || md.isIosVersion(MobileDeviceOS.iOS5)
			|| md.isIosVersion(MobileDeviceOS.iOS6);
	}
	
	/**
	 * Moves one row's valid-after time to now plus delayMs. A delay of 300000 makes the row due
	 * five minutes from now, and a negative delay makes it due at once. A null command does
	 * nothing.
	 */
	public static void delayCommand (MobileDeviceManagementCommand mdmc, long delayMs) {
		if (mdmc == null) {
			return;
		}
		
		long newValidAfter = DateUtils.now() + delayMs;
		String sql = "UPDATE mobile_device_management_commands SET "
			+ "command_valid_after_epoch=? "
			+ "WHERE mobile_device_management_command_id=?";
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setLong(1, newValidAfter);
			ps.setInt(2, mdmc.getID());
			DataSource.execute(ps);
		} catch (Exception t) {
			jamfLog.error("Error delaying command", t);
		} finally {
			DataSource.closeStatement(ps);
		}
	}
    
	/**
	 * Delays the command with this UUID for this owner. It also resets push_sent_epoch to 0. It
	 * returns false for an unsupported type, a null UUID or a database error, and true even when
	 * no row matched.
	 */
	public static boolean delayCommand (AppleMDMCapable device, String commandUuid, long delayMs) {
		int deviceId = device.getID();
		String deviceColumn;
		switch(device.getManageableType()) {
			case COMPUTER:
				deviceColumn = COMPUTER_ID_COLUMN;
				break;
			case IOS:
				deviceColumn = IOS_ID_COLUMN;
				break;
			case USER:
				deviceColumn = USER_ID_COLUMN;
				break;
			case IOS_USER:
				deviceColumn = MOBILE_USER_ID_COLUMN;
				break;
			default:
				return false;
		}
		
		if (commandUuid == null) {
			return false;
		}
		
		boolean result = true;
		
		long newValidAfter = DateUtils.now() + delayMs;
		String sql = "UPDATE mobile_device_management_commands SET "
			+ "command_valid_after_epoch=?, push_sent_epoch=? "
			+ "WHERE uuid=? AND " + deviceColumn + " =?";
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setLong(1, newValidAfter);
			ps.setLong(2, 0);
			ps.setString(3, commandUuid);
			ps.setInt(4, deviceId);
			DataSource.execute(ps);
		} catch (Exception t) {
			jamfLog.error("Error delaying command", t);
			result = false;
		} finally {
			DataSource.closeStatement(ps);
		}
		return result;
	}
	
	/**
	 * Deletes every row for a computer or mobile device, whatever its status. Users, mobile users
	 * and a null device delete nothing.
	 */
	public static void deleteCommandHistory (AppleMDMCapable device) {
		if (device == null)
			return;
		
		int deviceId = device.getID();
		String deviceColumn;
		switch (device.getManageableType()) {
			case COMPUTER:
				deviceColumn = COMPUTER_ID_COLUMN;
				break;
			case IOS:
				deviceColumn = IOS_ID_COLUMN;
				break;
			default:
				return;
        }
        
		/* Deletes every command of the device, whatever its status */
		PreparedStatement ps = null;
		try {
			String sql = "DELETE FROM mobile_device_management_commands WHERE "
				+ deviceColumn + " = ?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, deviceId);
			DataSource.execute(ps);
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}
	
	/**
	 * Deletes the device's open rows, meaning statuses "", "Error" and "NotNow". Rows with any
	 * other status remain. Only computers and mobile devices are handled.
	 */
	public static void deletePendingForDevice (AppleMDMCapable device) {
		if (device == null)
			return;
		
		int deviceId = device.getID();
		String deviceColumn;
		switch (device.getManageableType()) {
			case COMPUTER:
				deviceColumn = COMPUTER_ID_COLUMN;
				break;
			case IOS:
				deviceColumn = IOS_ID_COLUMN;
				break;
			default:
				return;
        }
        
		PreparedStatement ps = null;
		try {
			String SQL_STRING = "DELETE FROM mobile_device_management_commands WHERE "
				+ deviceColumn + "=? AND (apns_result_status=? OR apns_result_status=? OR apns_result_status=?)";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, deviceId);
			ps.setString(2, "");
			ps.setString(3, "Error");
			ps.setString(4, "NotNow");
			DataSource.execute(ps);
		} catch (Exception t) {
			jamfLog.error("Error deleting mobile device management commands.", t);
		} finally {
			DataSource.closeStatement(ps);
		}
		
		// For a computer, also deletes open rows owned by any user push token whose computer_id is
		// this computer. The subquery finds those tokens, so no token objects need loading.
		if (device.getManageableType() == DeviceType.COMPUTER) {
			try {
				String SQL_STRING = "DELETE FROM mobile_device_management_commands "
					+ "WHERE (apns_result_status=? OR apns_result_status=? OR apns_result_status=?) "
					+ "AND computer_user_pushtoken_id IN "
					+ "(SELECT computer_user_pushtoken_id FROM computer_user_pushtokens "
					+ "WHERE computer_id = ?)";
				
				ps = DataSource.prepareStatementForExecute(SQL_STRING);
				ps.setString(1, "");
				ps.setString(2, "Error");
				ps.setString(3, "NotNow");
				ps.setInt(4, device.getID());
				
				DataSource.execute(ps);
			} catch (Exception t) {
				jamfLog.error(deviceColumn, t);
			} finally {
				DataSource.closeStatement(ps);
			}
		}
	}
	
	/**
	 * Deletes open InstallProfile and RemoveProfile rows for the education profile id on every
	 * device. The command names come from the enum's toString here, while most other methods use
	 * getCommandName.
	 */
	public static boolean removeAllPendingEduProfileCommands () {
		return DataSource
			.runQuery(
				"DELETE FROM mobile_device_management_commands WHERE ((command = ? OR command = ?) "
					+ "AND (apns_result_status = ? OR apns_result_status = ? OR apns_result_status = ?)) AND profile_id = ?",
				jamfLog, MDMCommand.InstallProfile.toString(), MDMCommand.RemoveProfile.toString(),
				"", "Error", "NotNow", MDMConstants.INSTALL_PROFILE_EDU);
	}
	
	/**
	 * Removes the app's deployment-queue entry first. The command rows are deleted only if that
	 * removed at least one entry, and those rows go whatever their status. Returns true only when
	 * both steps succeed.
	 */
	public static boolean deleteMobileDeviceAppInstallCommand (int mobileDeviceID, int appID) {
		boolean success = false;
		PreparedStatement ps = null;
		String sql = "DELETE FROM mobile_device_app_deployment_queue WHERE "
			+ "device_id=? AND mobile_device_app_id=?";
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, mobileDeviceID);
			ps.setInt(2, appID);
			success = DataSource.execute(ps) > 0;
		} catch (Exception t) {
			jamfLog.error("Error deleting mobile_device_app_deployment_queue", t);
			success = false;
		} finally {
			DataSource.closeStatement(ps);
		}
		
		if (success) {
			sql = "DELETE FROM mobile_device_management_commands WHERE "
				+ "device_id=? AND command=? AND profile_id=?";
			try {
				ps = DataSource.prepareStatementForExecute(sql);
				ps.setInt(1, mobileDeviceID);
				ps.setString(2, MDMCommand.InstallApplication.getCommandName());
				ps.setInt(3, appID);
				DataSource.execute(ps);
			} catch (Exception t) {
				jamfLog.error("Error deleting mobile_device_management_commands", t);
				success = false;
			} finally {
				DataSource.closeStatement(ps);
			}
		}
		return success;
	}
	
	/**
	 * Returns true only when at least one queue entry was deleted, so a device with no entries
	 * returns false.
	 */
	public static boolean clearDeploymentQueue (MobileDevice device) {
		boolean success = false;
		PreparedStatement ps = null;
		String sql = "DELETE FROM mobile_device_app_deployment_queue where device_id=?";
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, device.getID());
			success = DataSource.execute(ps) > 0;
		} catch (Exception t) {
			jamfLog.error("Error deleting mac_app_deployment_queue", t);
			success = false;
		} finally {
			DataSource.closeStatement(ps);
		}
		
		return success;
	}
	
	/**
	 * Empty and "NotNow" rows count as pending. "Error" rows are left in place.
	 */
	public static void cancelAllPendingCommands (AppleMDMCapable device) {
		String[] statuses = { "", "NotNow" };
		cancelAllCommandsByStatus(device, statuses);
	}
	
	public static void cancelAllFailedCommands (AppleMDMCapable device) {
		String[] statuses = { "Error" };
		cancelAllCommandsByStatus(device, statuses);
	}
	
	/**
	 * Deletes one command at a time through deleteCommand, so each one's deployment-queue status
	 * is cleared too. A computer's user push tokens and a mobile device's mobile user tokens are
	 * also swept with the same statuses.
	 */
	private static void cancelAllCommandsByStatus(AppleMDMCapable device, String... statuses) {
		deleteAllCommands(getAllCommandsForMdmCapableByStatus(device, statuses));
		if (device instanceof ComputerShell) {
			ComputerShell cs = (ComputerShell) device;
			List<UserPushToken> userPushTokens = UserPushToken.lookupUserTokensForDevice(cs);
			for (UserPushToken upt : userPushTokens) {
				deleteAllCommands(getAllCommandsForMdmCapableByStatus(upt, statuses));
			}
		} else if (device instanceof MobileDeviceShell) {
			MobileDeviceShell mds = (MobileDeviceShell) device;
			// Only the ids of mobile user tokens are available here, so the query is run by column
			// name instead of through an AppleMDMCapable.
			Collection<Integer> userPushTokenIds = MobileUserTokenRepoImpl.getInstance().lookupMobileUserPushTokenIdsForDeviceId(mds.getID());
			for (int id : userPushTokenIds) {
				deleteAllCommands(getAllCommandsForMdmCapableByStatus(MOBILE_USER_ID_COLUMN, id, statuses));
			}
		}
	}
	
	private static void deleteAllCommands(List<MobileDeviceManagementCommand> commands) {
		for (MobileDeviceManagementCommand mdmc : commands) {
			MDMHelper.deleteCommand(mdmc);
		}
	}
	
	/**
	 * Picks the owner column by the object's class: ComputerShell, MobileDeviceShell,
	 * UserPushToken, then MobileUserPushToken, in that order. Any other class throws
	 * IllegalArgumentException.
	 */
	public static List<MobileDeviceManagementCommand> getAllCommandsForMdmCapableByStatus
			(AppleMDMCapable device, String... statuses) {
		String idColumn;
		if (device instanceof ComputerShell) {
			idColumn = COMPUTER_ID_COLUMN;
		} else if (device instanceof MobileDeviceShell) {
			idColumn = IOS_ID_COLUMN;
		} else if (device instanceof UserPushToken) {
			idColumn = USER_ID_COLUMN;
		} else if (device instanceof MobileUserPushToken) {
			idColumn = MOBILE_USER_ID_COLUMN;
		} else {
			throw new IllegalArgumentException("Unknown AppleMDMCapable class: "
													   + device.getClass().getSimpleName());
		}
		return getAllCommandsForMdmCapableByStatus(idColumn, device.getID(), statuses);
	}
	
	/**
	 * Returns every row for the owner whose status is in the given list, with no inactive filter.
	 * A database error yields whatever rows were read before it.
	 */
	private static List<MobileDeviceManagementCommand> getAllCommandsForMdmCapableByStatus
		(String idColumn, int id, String... statuses) {
		List<MobileDeviceManagementCommand> pendingCommands = new ArrayList<MobileDeviceManagementCommand>();
		String sql = "SELECT * FROM mobile_device_management_commands WHERE "
			+ "apns_result_status IN " + SQLUtils.generateInClause(Arrays.asList(statuses)) + " AND "
			+ idColumn + " = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				pendingCommands.add(new MobileDeviceManagementCommand(rs));
			}
		} catch (Exception e) {
			jamfLog.error("Error clearing queue of failed commands", e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return pendingCommands;
	}
	
	/**
	 * Returns true only when at least one ebook queue entry was deleted.
	 */
	public static boolean clearEbookDeploymentQueue (MobileDevice device) {
		boolean success = false;
		PreparedStatement ps = null;
		String sql = "DELETE FROM ibook_deployment_queue WHERE device_id=?";
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, device.getId());
			success = DataSource.execute(ps) > 0;
		} catch (Exception e) {
			jamfLog.error("Error deleting ibook_deployment_queue", e);
			success = false;
		} finally {
			DataSource.closeStatement(ps);
		}
		return success;
	}
	
	/**
	 * Removes the Mac app deployment-queue entry, then deletes the computer's InstallApplication
	 * rows for the app, but only if that entry existed. Separately, rows of the currently
	 * logged-in user's push token are deleted whenever that token has a positive id. The result is
	 * false if any step failed or if no queue entry was found.
	 */
	public static boolean deleteMacAppInstallCommand (Computer computer, int appID) {
		boolean success = false;
		PreparedStatement ps = null;
		String sql = "DELETE FROM mac_app_deployment_queue WHERE device_id=? AND mac_app_id=?";
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, computer.getID());
			ps.setInt(2, appID);
			success = DataSource.execute(ps) > 0;
		} catch (Exception t) {
			jamfLog.error("Error deleting mac_app_deployment_queue", t);
			success = false;
		} finally {
			DataSource.closeStatement(ps);
		}
		
		if (success) {
			sql = "DELETE FROM mobile_device_management_commands WHERE "
				+ "computer_id=? AND command=? AND computer_profile_id=?";
			try {
				ps = DataSource.prepareStatementForExecute(sql);
				ps.setInt(1, computer.getID());
				ps.setString(2, MDMCommand.InstallApplication.getCommandName());
				ps.setInt(3, appID);
				DataSource.execute(ps);
			} catch (Exception t) {
				jamfLog.error("Error deleting mobile_device_management_commands", t);
				success = false;
			} finally {
				DataSource.closeStatement(ps);
			}
		}
        
		// This step runs even when success is already false. It uses the token of the user
		// currently logged in, not any other user's.
		UserPushToken token = UserPushToken.lookupUserTokensForDeviceAndUsername(computer, computer.getLoggedInUsername());
		if (token.getID() > 0) {
			sql = "DELETE FROM mobile_device_management_commands WHERE "
				+ "computer_user_pushtoken_id=? AND command=? AND computer_profile_id=?";
			try {
				ps = DataSource.prepareStatementForExecute(sql);
				ps.setInt(1, token.getID());
				ps.setString(2, MDMCommand.InstallApplication.getCommandName());
				ps.setInt(3, appID);
				DataSource.execute(ps);
			} catch (Exception t) {
				jamfLog.error("Error deleting mobile_device_management_commands", t);
				success = false;
			} finally {
				DataSource.closeStatement(ps);
			}
		}
        
		return success;
	}
	
	/**
	 * Clears open InstallApplication rows for a mobile app id in profile_id.
	 */
	public static void clearQueueForMobileDeviceApp (int id, boolean deleteErrors) {
		updateCommandsForDeletedObject(MOBILE_DEVICE_PROFILE_ID_COLUMN, id, deleteErrors,
			MDMCommand.InstallApplication);
	}
	
	/**
	 * Deletes failed InstallProfile and RemoveProfile rows for the App Store restriction profile,
	 * excluding rows whose device_id equals -1.
	 */
	public static void clearFailedAppStoreRestrictions () {
		String sql = "DELETE FROM mobile_device_management_commands WHERE apns_result_status = ? "
			+ "AND (command = ? OR command = ?) AND profile_id = ? AND device_id != ?";
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setString(1, "Error");
			ps.setString(2, MDMCommand.InstallProfile.getCommandName());
			ps.setString(3, MDMCommand.RemoveProfile.getCommandName());
			ps.setInt(4, MDMConstants.INSTALL_APP_STORE_RESTRICTION);
			ps.setInt(5, -1);
			DataSource.execute(ps);
		} catch (Exception e) {
			jamfLog.error("Error clearing queue of failed App Store restriction commands", e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}
    
	/**
	 * Clears pending app lock related commands for particular devices
	 * @param deviceIds The list of device ids to un-queue app lock commands for
	 */
	public static void clearQueueForFocusAppLockCommandsForDeviceIds (Collection<Integer> deviceIds){
		// A null or empty collection returns before any statement is built, so no batch runs with
		// an empty IN list.
		if(deviceIds == null || deviceIds.isEmpty()){
			return;
		}
		// Matches app-lock and URL-lock install or remove rows, or SettingsManagedAppConfiguration
		// rows for the given profile UDID. Only active rows with status "", "NotNow" or "Error"
		// are deleted.
		String sql = "DELETE FROM mobile_device_management_commands "
			+ "WHERE     (((profile_id=? OR profile_id=?) AND (command=? OR command=?)) " /* app lock & URL filtering commands */
			+ "OR (profile_udid = ? AND command = ?)) "                               /* eyesup profiles */
			+ "AND (apns_result_status=? OR apns_result_status=? OR apns_result_status=?) "
			+ "AND inactive=0 AND device_id IN %batch%";
		DataSource.batchExecute(sql, deviceIds, new DataSource.BatchExecutor() {
			@Override
			public void prepare (PreparedStatement ps) throws SQLException {
				// Parameters are numbered with a running counter, so the set calls must follow the
				// order of the placeholders above.
				int i = 1;
				ps.setInt(i++, MDMConstants.INSTALL_APP_LOCK_PROFILE);
				ps.setInt(i++, MDMConstants.INSTALL_URL_LOCK_PROFILE);
				ps.setString(i++, MDMCommand.InstallProfile.getCommandName());
				ps.setString(i++, MDMCommand.RemoveProfile.getCommandName());
				ps.setString(i++, "com.pelreren.eyesup");
				ps.setString(i++, MDMCommand.SettingsManagedAppConfiguration.getCommandName());
				ps.setString(i++, "");
				ps.setString(i++, "NotNow");
				ps.setString(i++, "Error");
			}	
		});
	}
    
	/**
	 * Deletes the object's open rows for the given commands. With deleteErrors false, "Error" rows
	 * are kept but marked inactive, and the SQL gets two status placeholders. For example, id 12
	 * binds 12, "", "NotNow". With deleteErrors true, a third placeholder takes "Error".
	 */
	private static void updateCommandsForDeletedObject (String idColumn, int id,
		boolean deleteErrors, MDMCommand... commands) {
		List<MDMCommand> commandsList = Arrays.asList(commands);
		String sql = new StringBuilder().append("DELETE FROM mobile_device_management_commands ")
			.append("WHERE ").append(idColumn).append("=? AND ")
			.append("(apns_result_status=? OR apns_result_status=?")
			.append(deleteErrors ? " OR apns_result_status=?" : "").append(") AND ")
			.append("command IN ").append(SQLUtils.generateEnumInClause(commandsList)).toString();
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, id);
			ps.setString(2, "");
			ps.setString(3, "NotNow");
			if (deleteErrors)
				ps.setString(4, "Error");
			DataSource.execute(ps);
		} catch (Exception t) {
			jamfLog.error("Error clearing queue for object", t);
		} finally {
			DataSource.closeStatement(ps);
		}
		
		if (!deleteErrors) {
			sql = new StringBuilder().append("UPDATE mobile_device_management_commands SET ")
				.append("inactive=1 WHERE ").append(idColumn).append("=? AND ")
				.append("command IN ").append(SQLUtils.generateEnumInClause(commandsList))
				.append(" AND apns_result_status=?").toString();
			try {
				ps = DataSource.prepareStatementForExecute(sql);
				ps.setInt(1, id);
				ps.setString(2, "Error");
				DataSource.execute(ps);
			} catch (Exception t) {
				jamfLog.error("Error clearing queue for object", t);
			} finally {
				DataSource.closeStatement(ps);
			}
		}
        
		// Install events are cancelled only for lists that include InstallProfile. The object type
		// follows the column: computer_profile_id maps to computer profiles and profile_id to
		// mobile device profiles. Because the ebook column is the same string, clearQueueForEBook
		// also cancels with the mobile device profile type.
		if (commandsList.contains(MDMCommand.InstallProfile)) {
			int objectType = -1;
			if (idColumn.equals(MDMHelper.COMPUTER_PROFILE_ID_COLUMN)) {
				objectType = ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE; // computer configuration profiles
			} else if (idColumn.equals(MDMHelper.MOBILE_DEVICE_PROFILE_ID_COLUMN)) {
				objectType = ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE; // mobile device configuration profiles
			}
			if (objectType > 0) {
				EventLogPublisher.getInstance().cancelMDMInstallEvents(objectType, id,	deleteErrors);
			}
		}
	}
	
	/**
	 * IOS_USER and any other unlisted type map to null.
	 */
	private static MDMCapableType getMDMCapableType (DeviceType manageableType) {
		switch (manageableType) {
			case COMPUTER:
				return MDMCapableType.Computer;
			case IOS:
				return MDMCapableType.iPhone;
			case USER:
				return MDMCapableType.User;
			default:
				return null;
		}
	}
	
	/**
	 * With clustering on and a delay below the cluster monitor frequency, commands that need a
	 * cluster refresh get the frequency as their delay. For example, a frequency of 60 turns a
	 * delay of -1 into 60 seconds. Open rows that already exist are only pushed later, and the
	 * other computers get new rows.
	 */
	private static Map<AppleMDMCapable, String> addComputersToQueue (MobileDeviceManagementCommand mdmc,
		List<AppleMDMCapable> computers, int delayInSeconds) {
		Map<AppleMDMCapable, String> insertedUUIDsByDevice = new HashMap<AppleMDMCapable, String>();
		if (ClusteringHelper.isClusteringEnabled()
			&& delayInSeconds < ClusteringHelper.getClustering()
			.getClusterMonitorFrequency()) {
			if (isClusterRefreshRequired(mdmc, DeviceType.COMPUTER)) {
				delayInSeconds = ClusteringHelper.getClustering().getClusterMonitorFrequency();
			}
		}
		
		Map<Integer, QueuedCommand> queuedComputers = getComputersQueuedForCommand(mdmc, computers);
		updateAlreadyQueued(queuedComputers, delayInSeconds);
		
		List<AppleMDMCapable> computersNeed = getMembersNotInMap(computers,
			queuedComputers.keySet());
		
		// Every computer getting a new app-install row is also entered in the app deployment
		// queue. The DEP quick-add package is the one exception.
		if (mdmc.getCommand() == MDMCommand.InstallApplication
			&& mdmc.getProfileID() != MDMConstants.INSTALL_DEP_QUICK_ADD_PKG) {
			for (AppleMDMCapable dev : computersNeed) {
				AppDeployment.addDeviceToAppDeploymentQueue(dev, mdmc.getProfileID());
			}
		}
		if (!computersNeed.isEmpty()) {
			String sql = "INSERT INTO mobile_device_management_commands "
				+ "(computer_id, command, uuid , computer_profile_id, profile_udid, "
				+ "date_sent_epoch, command_valid_after_epoch, command_attributes, device_name) "
				+ "VALUES (?,?,?,?,?,?,?,?,?)";
			
			Map<AppleMDMCapable, String> insertedUUIDs = insertNeeded(sql, mdmc, computersNeed, delayInSeconds);
			if (insertedUUIDs != null)
				insertedUUIDsByDevice.putAll(insertedUUIDs);
		}
		
		return insertedUUIDsByDevice;
	}
	
	/**
	 * Same flow as addComputersToQueue, with two additions. Devices already in an installing state
	 * for this app or ebook are excluded, so they get no row and do not appear in the result. When
	 * the app has VPP codes, ManagedApplicationList is queued as well.
	 */
	private static Map<AppleMDMCapable, String> addMobileDevicesToQueue (MobileDeviceManagementCommand mdmc,
		List<AppleMDMCapable> mobileDevices, int delayInSeconds) {
		Map<AppleMDMCapable, String> insertedUUIDsByDevice = new HashMap<AppleMDMCapable, String>();
		if (ClusteringHelper.isClusteringEnabled()
			&& delayInSeconds < ClusteringHelper.getClustering()
			.getClusterMonitorFrequency()) {
			if (isClusterRefreshRequired(mdmc, DeviceType.IOS)) {
				delayInSeconds = ClusteringHelper.getClustering().getClusterMonitorFrequency();
			}
		}
		
		Map<Integer, QueuedCommand> queuedMobileDevices = getMobileDevicesQueuedForCommand(mdmc, mobileDevices);
		// getDevicesWithAppInstalling returns its own modifiable list, so the ebook exclusions can
		// be appended to it.
		List<Integer> excludeDevices = getDevicesWithAppInstalling(mdmc);
		excludeDevices.addAll(EBookDeployment.getDevicesWithEBookInstalling(mdmc));
		updateAlreadyQueued(queuedMobileDevices, delayInSeconds);
		
		List<AppleMDMCapable> mobileDevicesNeed = removeExcludedDevices(getMembersNotInMap(
			mobileDevices, queuedMobileDevices.keySet()),	excludeDevices);
		
		if (mdmc.getCommand() == MDMCommand.InstallApplication
			&& mdmc.getProfileID() != MDMConstants.INSTALL_DEP_QUICK_ADD_PKG) {
			for (AppleMDMCapable dev : mobileDevicesNeed) {
				AppDeployment.addDeviceToAppDeploymentQueue(dev, mdmc.getProfileID());
			}
			
			MobileDeviceApp appToInstall = MobileDeviceAppHelper.getMobileDeviceAppByID(mdmc
				.getProfileID());
			
			// Calls addToQueue recursively with the same devices and delay. That call runs its own
			// duplicate check and publishes its own event, separate from the outer one.
			if (appToInstall != null && !appToInstall.getVppCodes().isEmpty()) {
				MobileDeviceManagementCommand mgdAppList = new MobileDeviceManagementCommand(
					MDMCapableType.iPhone);
				mgdAppList.setCommand(MDMCommand.ManagedApplicationList);
				addToQueue(mgdAppList, mobileDevicesNeed, delayInSeconds);
			}
		}
		
		if (mdmc.getCommand() == MDMCommand.InstallMedia) {
			for (AppleMDMCapable dev : mobileDevicesNeed) {
				EBookDeployment.addDeviceToEBookDeploymentQueue(dev.getID(), mdmc.getProfileID());
			}
		}
		
		if (!mobileDevicesNeed.isEmpty()) {
			String sql = "INSERT INTO mobile_device_management_commands "
				+ "(device_id, command, uuid , profile_id, profile_udid, "
				+ "date_sent_epoch, command_valid_after_epoch, command_attributes, device_name) "
				+ "VALUES (?,?,?,?,?,?,?,?,?)";
			
			Map<AppleMDMCapable, String> insertedUUIDs = insertNeeded(sql, mdmc, mobileDevicesNeed, delayInSeconds);
			if (insertedUUIDs != null)
				insertedUUIDsByDevice.putAll(insertedUUIDs);
		}
		
		return insertedUUIDsByDevice;
	}

	/**
	 * Same flow as addComputersToQueue, but rows are owned by computer_user_pushtoken_id and the
	 * object id goes in computer_profile_id.
	 */
	private static Map<AppleMDMCapable, String> addUsersToQueue(MobileDeviceManagementCommand mdmc,
															   List<AppleMDMCapable> users, int delayInSeconds) {
		Map<AppleMDMCapable, String> insertedUUIDsByDevice = new HashMap<AppleMDMCapable, String>();
		if (ClusteringHelper.isClusteringEnabled()
			&& delayInSeconds < ClusteringHelper.getClustering()
			.getClusterMonitorFrequency()) {
			if (isClusterRefreshRequired(mdmc, DeviceType.USER)) {
				delayInSeconds = ClusteringHelper.getClustering().getClusterMonitorFrequency();
			}
		}
		
		Map<Integer, QueuedCommand> queuedUsers = getUsersQueuedForCommand(mdmc, users);
		updateAlreadyQueued(queuedUsers, delayInSeconds);
		
		List<AppleMDMCapable> usersNeed = getMembersNotInMap(users, queuedUsers.keySet());
		
		if (mdmc.getCommand() == MDMCommand.InstallApplication
			&& mdmc.getProfileID() != MDMConstants.INSTALL_DEP_QUICK_ADD_PKG) {
			for (AppleMDMCapable dev : usersNeed) {
				AppDeployment.addDeviceToAppDeploymentQueue(dev, mdmc.getProfileID());
			}
		}
		if (!usersNeed.isEmpty()) {
			String sql = "INSERT INTO mobile_device_management_commands "
				+ "(computer_user_pushtoken_id, command, uuid , computer_profile_id, profile_udid, "
				+ "date_sent_epoch, command_valid_after_epoch, command_attributes, device_name) "
				+ "VALUES (?,?,?,?,?,?,?,?,?)";
			
			Map<AppleMDMCapable, String> insertedUUIDs = insertNeeded(sql, mdmc, usersNeed, delayInSeconds);
			if (insertedUUIDs != null)
				insertedUUIDsByDevice.putAll(insertedUUIDs);
		}
		
		return insertedUUIDsByDevice;
	}

	/**
	 * No cluster delay adjustment and no deployment-queue entries are made for mobile users. Only
	 * the duplicate check, delay update and insert run.
	 */
	private static Map<AppleMDMCapable, String> addMobileUsersToQueue(MobileDeviceManagementCommand mdmc,
															   List<AppleMDMCapable> mobileUsers, int delayInSeconds) {
		Map<AppleMDMCapable, String> insertedUUIDsByDevice = new HashMap<>();
		
		Map<Integer, QueuedCommand> queuedMobileUsers = getMobileUsersQueuedForCommand(mdmc, mobileUsers);
		updateAlreadyQueued(queuedMobileUsers, delayInSeconds);
		
		List<AppleMDMCapable> mobileUsersNeed = getMembersNotInMap(mobileUsers, queuedMobileUsers.keySet());
		
		if (!mobileUsersNeed.isEmpty()) {
			String sql = "INSERT INTO mobile_device_management_commands "
							 + "(mobile_user_pushtoken_id, command, uuid , profile_id, profile_udid, "
							 + "date_sent_epoch, command_valid_after_epoch, command_attributes, device_name) "
							 + "VALUES (?,?,?,?,?,?,?,?,?)";
			
			Map<AppleMDMCapable, String> insertedUUIDs = insertNeeded(sql, mdmc, mobileUsersNeed, delayInSeconds);
			if (insertedUUIDs != null)
				insertedUUIDsByDevice.putAll(insertedUUIDs);
		}
		
		return insertedUUIDsByDevice;
	}
	
	
	/**
	 * Only for InstallApplication does this return the ids of devices whose deployment-queue entry
	 * for the app is in one of six active states. Any other command returns an empty list, as does
	 * a query error.
	 */
	private static List<Integer> getDevicesWithAppInstalling (MobileDeviceManagementCommand mdmc) {
		List<Integer> excludeDevices = new ArrayList<Integer>();
		if (mdmc.getCommand() == MDMCommand.InstallApplication) {
			String sqlString = "SELECT device_id, current_state FROM mobile_device_app_deployment_queue "
				+ "WHERE mobile_device_app_id =? AND (current_state=? OR current_state=? OR "
				+ "current_state=?  OR current_state=? OR current_state=? OR current_state=?)";
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = DataSource.prepareStatementForExecuteQuery(sqlString);
				ps.setInt(1, mdmc.getProfileID());
				ps.setString(2, "NeedsRedemption");
				ps.setString(3, "Redeeming");
				ps.setString(4, "Prompting");
				ps.setString(5, "Installing");
				ps.setString(6, "UserInstalledApp");
				ps.setString(7, "PromptingForUpdate");
				
				rs = DataSource.executeQuery(ps);
				while (rs.next()) {
					excludeDevices.add(rs.getInt("device_id"));
					jamfLog.debug("Not queuing app install for device ID: "
						+ rs.getInt("device_id") + ": " + rs.getString("current_state"));
				}
			} catch (Exception t) {
				jamfLog.error("Error looking up devices with app already installing", t);
			} finally {
				DataSource.closeResultSet(ps, rs);
			}
		}
		return excludeDevices;
	}
	
	/**
	 * Keeps devices whose id is not in the exclusion list. List.contains compares by Integer
	 * equality after autoboxing, and the check is linear for each device.
	 */
	private static List<AppleMDMCapable> removeExcludedDevices (List<AppleMDMCapable> devices,
		List<Integer> excludeIDs) {
		List<AppleMDMCapable> result = new ArrayList<AppleMDMCapable>();
		for (AppleMDMCapable device : devices) {
			if (! excludeIDs.contains(device.getID()))
				result.add(device);
		}
		return result;
	}
	
	/**
	 * Adds one row per target to a single batch. All rows share one send time and one valid-after
	 * time, which is now plus delayInSeconds converted to milliseconds. For example, a delay of 30
	 * gives now + 30000. Each target gets its own random UUID, recorded in the returned map.
	 */
	private static Map<AppleMDMCapable, String> insertNeeded (String sql, MobileDeviceManagementCommand mdmc,
		List<AppleMDMCapable> needed, int delayInSeconds) {
		Map<AppleMDMCapable, String> insertedUUIDsByDevice = new HashMap<AppleMDMCapable, String>();
		PreparedStatement ps = null;
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			long dateSent = DateUtils.now();
			long validAfter = dateSent
				+ TimeUnit.MILLISECONDS.convert(delayInSeconds, TimeUnit.SECONDS);
			for (AppleMDMCapable d : needed) {
				String uuid = UUID.randomUUID().toString();
				ps.setInt(1, d.getID());
				ps.setString(2, mdmc.getCommandName());
				ps.setString(3, uuid);
				ps.setInt(4, mdmc.getProfileID());
				ps.setString(5, mdmc.getProfileUDID());
				ps.setLong(6, dateSent);
				ps.setLong(7, validAfter);
				ps.setString(8, mdmc.getCommandAttributesSerialized());
				ps.setString(9, mdmc.getDeviceName());
				ps.addBatch();
				insertedUUIDsByDevice.put(d, uuid);
			}
			DataSource.executeBatch(ps);
		} catch (Exception e) {
			jamfLog.error("Error in insertNeeded - " + e.toString(), e);
		} finally {
			DataSource.closeStatement(ps);
		}
		return insertedUUIDsByDevice;
	}
	
	/**
	 * Only ever moves a queued row later. For a delay of 60 seconds, a row due at now+10 s is
	 * moved to now+60 s, while a row due at now+120 s is left alone. An empty map or a delay of
	 * zero or less does nothing.
	 */
	private static void updateAlreadyQueued (Map<Integer, QueuedCommand> queued, int delayInSeconds) {
		if (!queued.isEmpty() && delayInSeconds > 0) {
			long validAfter = DateUtils.now()
				+ TimeUnit.MILLISECONDS.convert(delayInSeconds, TimeUnit.SECONDS);
			List<Integer> commandIds = new ArrayList<Integer>();
			for (QueuedCommand command : queued.values()) {
				if (validAfter > command.getValidAfter()) {
					commandIds.add(command.getId());
				}
			}
			// Returning here avoids generating an IN clause with no ids.
			if (commandIds.isEmpty()) return;
			String sql = "UPDATE mobile_device_management_commands SET "
				+ "command_valid_after_epoch=? WHERE mobile_device_management_command_id IN "
				+ SQLUtils.generateInClause(commandIds);
			PreparedStatement ps = null;
			try {
				ps = DataSource.prepareStatementForExecute(sql);
				ps.setLong(1, validAfter);
				DataSource.execute(ps);
			} catch (Exception e) {
				jamfLog.error("Error in updateAlreadyQueued - " + e.toString(), e);
			} finally {
				DataSource.closeStatement(ps);
			}
		}
	}
	
	/**
	 * Keeps the targets whose id has no open row for this command. Only they get new rows.
	 */
	private static List<AppleMDMCapable> getMembersNotInMap (List<AppleMDMCapable> list,
		Set<Integer> queuedIds) {
		List<AppleMDMCapable> result = new ArrayList<AppleMDMCapable>();
		for (AppleMDMCapable d : list) {
			if (! queuedIds.contains(d.getID()))
				result.add(d);
		}
		return result;
	}
	
	private static Map<Integer, QueuedCommand> getComputersQueuedForCommand (MobileDeviceManagementCommand mdmc,
		List<AppleMDMCapable> devices) {
		return getQueuedCommand(COMPUTER_ID_COLUMN, COMPUTER_PROFILE_ID_COLUMN, mdmc,
			devices);
	}
	
	private static Map<Integer, QueuedCommand> getMobileDevicesQueuedForCommand (MobileDeviceManagementCommand mdmc,
		List<AppleMDMCapable> devices) {
		return getQueuedCommand(IOS_ID_COLUMN, MOBILE_DEVICE_PROFILE_ID_COLUMN, mdmc, devices);
	}

	private static Map<Integer, QueuedCommand> getUsersQueuedForCommand (MobileDeviceManagementCommand mdmc,
	                                                                       List<AppleMDMCapable> devices) {
		return getQueuedCommand(USER_ID_COLUMN, COMPUTER_PROFILE_ID_COLUMN, mdmc, devices);
	}

	private static Map<Integer, QueuedCommand> getMobileUsersQueuedForCommand (MobileDeviceManagementCommand mdmc,
																		 List<AppleMDMCapable> devices) {
		return getQueuedCommand(MOBILE_USER_ID_COLUMN, MOBILE_DEVICE_PROFILE_ID_COLUMN, mdmc, devices);
	}

	/**
	 * Finds active rows for the command and object id that are still "", "NotNow" or "Error",
	 * batching the owner ids into %batch%. A device with several such rows keeps whichever one was
	 * processed last, since put replaces the earlier entry.
	 */
	private static Map<Integer, QueuedCommand> getQueuedCommand( final String devIdColumn,
			final String profileIdColumn,
			final MobileDeviceManagementCommand mdmc,
			List<AppleMDMCapable> devices) {
		final Map<Integer, QueuedCommand> result = new HashMap<Integer, QueuedCommand>();
		Collection<Integer> deviceIds = new ArrayList<Integer>(devices.size());
		for (AppleMDMCapable device : devices) {
			deviceIds.add(device.getID());
		}
		
		String sqlToCheckForExisting = new StringBuilder()
			.append("SELECT ").append(devIdColumn)
			.append(", mobile_device_management_command_id, command_valid_after_epoch ")
			.append("FROM mobile_device_management_commands ")
			.append("WHERE ").append(devIdColumn)
			.append(" IN %batch% AND command=? AND ").append(profileIdColumn).append("=? ")
			.append("AND (apns_result_status=? OR apns_result_status=? OR apns_result_status=?) ")
			.append("AND inactive=0").toString();
		DataSource.batchSelect(sqlToCheckForExisting, deviceIds, new DataSource.BatchSelector<Void>() {
			@Override
			public void prepare (PreparedStatement ps) throws SQLException {
				ps.setString(1, mdmc.getCommandName());
				ps.setInt(2, mdmc.getProfileID());
				ps.setString(3, "");
				ps.setString(4, "NotNow");
				ps.setString(5, "Error");
			}
			public Void process (ResultSet rs) throws SQLException {
				result.put(rs.getInt(devIdColumn), new QueuedCommand(rs));
				return null;
			}
		});
		return result;
	}
	
	/**
	 * Reduces the iOS duplicate check to a map from device id to the existing command's row id.
	 */
	public static Map<Integer, Integer> getQueuedCommandForFocus(MobileDeviceManagementCommand mdmc, List<AppleMDMCapable> devices) {
		Map<Integer, QueuedCommand> commands = getQueuedCommand(IOS_ID_COLUMN, MOBILE_DEVICE_PROFILE_ID_COLUMN, mdmc, devices);
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		for(Map.Entry<Integer, QueuedCommand> command : commands.entrySet()) {
			result.put(command.getKey(), command.getValue().getId());
		}
		return result;
	}
	
	/**
	 * Returns the row with this UUID for this owner, filling MDM type, status, errors, dates and
	 * attributes. A null device or blank UUID returns null, and an unknown class throws
	 * IllegalArgumentException. Stored epochs are converted to dates through
	 * DateUtils.getGCFromEpoch.
	 */
	public static MobileDeviceManagementCommand getCommandByUUID (String uuid,
		AppleMDMCapable device) {
		if (device == null || StringUtils.isBlank(uuid))
			return null;
		
		MobileDeviceManagementCommand mdmc = null;
		String idColumn;
		MDMCapableType type;
		if (device instanceof ComputerShell) {
			idColumn = COMPUTER_ID_COLUMN;
			type = MDMCapableType.Computer;
		} else if (device instanceof MobileDeviceShell) {
			idColumn = IOS_ID_COLUMN;
			type = MDMCapableType.iPhone;
		} else if (device instanceof UserPushToken) {
			idColumn = USER_ID_COLUMN;
			type = MDMCapableType.User;
		} else if (device instanceof MobileUserPushToken) {
			idColumn = MOBILE_USER_ID_COLUMN;
			type = MDMCapableType.iPhoneUser;
		} else {
			throw new IllegalArgumentException("Unknown AppleMDMCapable class: "
												   + device.getClass().getSimpleName());
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String SQL_STRING = String.format("SELECT * FROM mobile_device_management_commands "
				+ "WHERE %s=? AND uuid=?", idColumn);
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getID());
			ps.setString(2, uuid);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				mdmc = new MobileDeviceManagementCommand(type);
				mdmc.setID(rs.getInt("mobile_device_management_command_id"));
				mdmc.setDeviceId(device.getID());
				mdmc.setCommand(rs.getString("command"));
				mdmc.setUuid(rs.getString("uuid"));
				
				// iOS devices and mobile users read profile_id. Users and computers read
				// computer_profile_id.
				if (device instanceof MobileDeviceShell || device instanceof MobileUserPushToken) {
					mdmc.setProfileID(rs.getInt(MOBILE_DEVICE_PROFILE_ID_COLUMN));
				} else {
					mdmc.setProfileID(rs.getInt(COMPUTER_PROFILE_ID_COLUMN));
				}
				
				mdmc.setProfileUDID(rs.getString("profile_udid"));
				mdmc.setApnsResultStatus(rs.getString("apns_result_status"));
				mdmc.setErrorCode(rs.getInt("error_code"));
				mdmc.setErrorDomain(rs.getString("error_domain"));
				mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
				mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));
				mdmc.setPasscode(rs.getString("passcode"));
				mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
				mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
				mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
				mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));
				mdmc.setCommandAttributesFromDatabase(rs.getString("command_attributes"));
				mdmc.setDeviceName(rs.getString("device_name"));
			}
		} catch (Exception t) {
			jamfLog.error(uuid, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return mdmc;
	}
	
	/**
	 * Returns the completion epoch of the most recent acknowledged InstallProfile for this user
	 * token and profile, or -1 when there is none or the query fails. The token is matched by
	 * getComputerUserPushtokenID.
	 */
	public static long getProfileInstallDate (UserPushToken token, int profileID) {
		String sqlString = "SELECT date_completed_epoch FROM mobile_device_management_commands WHERE "
			+ "computer_user_pushtoken_id = ? AND command=? AND computer_profile_id=? AND "
			+ "apns_result_status=? ORDER BY date_completed_epoch DESC LIMIT 1";
		long date = -1L;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(sqlString);
			ps.setInt(1, token.getComputerUserPushtokenID());
			ps.setString(2, MDMCommand.InstallProfile.getCommandName());
			ps.setInt(3, profileID);
			ps.setString(4, "Acknowledged");
			
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				date = rs.getLong("date_completed_epoch");
			}
		} catch (Exception t) {
			jamfLog.error(sqlString, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return date;
	}
	
	/**
	 * Reads a batch of rows by command id and keys them by device id. When two ids belong to the
	 * same device, the one processed last replaces the other.
	 */
	public static Map<Integer, MobileDeviceManagementCommand> lookupCommandStatusesForCasperFocus (List<Integer> commandIDs) {
		Map<Integer, MobileDeviceManagementCommand> results = new HashMap<Integer, MobileDeviceManagementCommand>();
		List<MobileDeviceManagementCommand> commands = DataSource.batchSelect(
				"SELECT mobile_device_management_command_id, device_id, apns_result_status, "
				+ "error_code, error_localized_description, error_english_description "
				+ "FROM mobile_device_management_commands "
				+ "WHERE mobile_device_management_command_id IN %batch%",
			commandIDs, new DataSource.BatchSelector<MobileDeviceManagementCommand>() {
				public MobileDeviceManagementCommand process (ResultSet rs) throws SQLException {
					MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
					mdmc.setID(rs.getInt("mobile_device_management_command_id"));
					mdmc.setDeviceId(rs.getInt("device_id"));
					mdmc.setApnsResultStatus(rs.getString("apns_result_status"));
					mdmc.setErrorCode(rs.getInt("error_code"));
					mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
					mdmc.setErrorLocalizedDescription(rs.getString("error_localized_description"));
					return mdmc;
				}
			});
		for (MobileDeviceManagementCommand mdmc : commands) {
			results.put(mdmc.getDeviceId(), mdmc);
		}
		return results;
	}
	
	/**
	 * Install and remove commands for the reserved profile ids -2 and -5, and for the app-lock and
	 * URL-lock profiles, never force a cluster refresh, and neither do self-service commands.
	 * Otherwise IOS uses the mobile set and every other type uses the computer set.
	 */
	public static boolean isClusterRefreshRequired (MobileDeviceManagementCommand command, DeviceType d) {
		if ((command.getCommand() == MDMCommand.InstallProfile
			|| command.getCommand() == MDMCommand.RemoveProfile)
			&& (command.getProfileID() == -2
			|| command.getProfileID() == MDMConstants.INSTALL_APP_LOCK_PROFILE
			|| command.getProfileID() == MDMConstants.INSTALL_URL_LOCK_PROFILE
			|| command.getProfileID() == -5)) {
			return false;
		}
		
		if (command.isFromSelfService())
			return false;
		
		if (d == DeviceType.IOS) {
			return MDMCommand.MobileCommandsThatRequireClusterRefresh.contains(command.getCommand());
		} else {
			return MDMCommand.ComputerCommandsThatRequireClusterRefresh.contains(command.getCommand());
		}
	}
	
	/**
	 * True when an active UpdateInventory row with this UUID for this owner is still "", "Error"
	 * or "NotNow". A null device or an IOS_USER owner returns false.
	 */
	public static boolean isUpdateInventoryPending (AppleMDMCapable device, String uuid) {
		boolean exists = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		if (device == null)
			return false;
		
		String deviceIDField;
		switch (device.getManageableType()) {
			case COMPUTER:
				deviceIDField = COMPUTER_ID_COLUMN;
				break;
			case IOS:
				deviceIDField = IOS_ID_COLUMN;
				break;
			case USER:
				deviceIDField = USER_ID_COLUMN;
				break;
			default:
				return false;
        }
        
		try {
			String SQL_STRING = "SELECT mobile_device_management_command_id FROM mobile_device_management_commands WHERE "
				+ deviceIDField
				+ " = ? AND command = ? AND uuid = ? AND "
				+ "(apns_result_status = ? OR apns_result_status = ? OR apns_result_status = ?) AND inactive=0";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getID());
			ps.setString(2, MDMCommand.UpdateInventory.getCommandName());
			ps.setString(3, uuid);
			ps.setString(4, "");
			ps.setString(5, "Error");
			ps.setString(6, "NotNow");
			
			rs = DataSource.executeQuery(ps);
			exists = rs.next();
			
		} catch (Exception t) {
			jamfLog.error("Error determining if UpdateInventory exists for device", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return exists;
	}
	
	/**
	 * Steps forward from the given command, skipping entries the device may not receive. Those are
	 * commands whose access right in accessRightsMap it lacks; on iOS, ManagedMediaList and
	 * AvailableOSUpdates when the version comparison against 8.0 or 9.0 fails; and UserList on a
	 * device that is not multi-user. It returns null past the end or when the given command is not
	 * in the list.
	 */
	public static MDMCommand getNextUpdateInventoryCommand(final MDMCommand thisGuy, AppleMDMCapable device) {
		int index = updateInventoryOrder.indexOf(thisGuy);
		MDMCommand command = null;
		// The loop ends on the first entry that survives every check. For example, from
		// ManagedApplicationList with no right for CertificateList, it moves on to ProfileList.
		while (index >= 0 && index + 1 < updateInventoryOrder.size() && command == null) {
			command = updateInventoryOrder.get(++index);
			/* Check for correct access rights */
			if (MDMConstants.accessRightsMap.containsKey(command)) {
				int neededAccessRight = MDMConstants.accessRightsMap.get(command);
				if (!MDMAccessRightsHelper.hasAccessRight(device.getMdmAccessRights(), neededAccessRight))
					command = null;
			}
			/* Check for iOS device with sufficient OS version */
			if (command == MDMCommand.ManagedMediaList && device.getManageableType() == DeviceType.IOS) {
				if (!VersionUtils.isVersionGreaterThanOrEqual("8.0",
					((MobileIOSDevice)device).getOperatingSystemVersion())) {
					command = null;
				}
			}
			if (command == MDMCommand.AvailableOSUpdates && device.getManageableType() == DeviceType.IOS) {
				if (!VersionUtils.isVersionGreaterThanOrEqual("9.0",
					((MobileIOSDevice)device).getOperatingSystemVersion())) {
					command = null;
				}
			}
			if (command == MDMCommand.UserList && device.getManageableType() == DeviceType.IOS) {
				if (!((MobileDevice)device).isMultiUser())
					command = null;
			}
		}
		
		return command;
	}
    
	/**
	 * Device-independent version: returns the very next entry, or null when the command is last or
	 * not in the list.
	 */
	public static MDMCommand getNextUpdateInventoryCommand (final MDMCommand thisGuy) {
		int index = updateInventoryOrder.indexOf(thisGuy);
		if ((index < 0) || (index + 1 == updateInventoryOrder.size())) {
			return null;
		}
		return updateInventoryOrder.get(index + 1);
	}
	
	public static MDMCommand getFirstInventoryCommand () {
		if (updateInventoryOrder.size() > 0) {
			return updateInventoryOrder.get(0);
		}
		
		return null;
	}
	
	/**
	 * Scans from the end and returns the last command that has an access-right entry the given
	 * rights satisfy. Commands without an entry in accessRightsMap are skipped, so they are never
	 * returned.
	 */
	public static MDMCommand getLastInventoryCommand (int accessRights) {
		for (int i = updateInventoryOrder.size() - 1; i >= 0; i--) {
			MDMCommand command = updateInventoryOrder.get(i);
            
			/* Check for correct access rights */
			if (MDMConstants.accessRightsMap.containsKey(command)) {
				int neededAccessRight = MDMConstants.accessRightsMap.get(command);
				if (MDMAccessRightsHelper.hasAccessRight(accessRights, neededAccessRight)) {
					return command;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the row id for the UUID, taking the first row if several match. It returns -1 when
	 * none is found or the query fails.
	 */
	public static int lookupCommandIdForUuid (String uuid) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int id = -1;
		String SQL_STRING = "SELECT mobile_device_management_command_id FROM "
			+ "mobile_device_management_commands WHERE uuid=?";
		try {
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, uuid);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				id = rs.getInt(1);
			}
		} catch (Exception t) {
			jamfLog.error("Error looking up command id", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return id;
	}
	
	/**
	 * Builds one command object for each run of consecutive rows sharing a UUID. Ordering by
	 * command and then uuid keeps such rows together. Each row's mobile device overview is added
	 * to the current command, and overviews are cached by id for the duration of the call.
	 */
	public List<MobileDeviceManagementCommand> LookupMDMCommands () {
		List<MobileDeviceManagementCommand> commands = new ArrayList<MobileDeviceManagementCommand>();
		Hashtable<Integer, MobileDevice> mobileDevices = new Hashtable<Integer, MobileDevice>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		MobileDeviceManagementCommand mdmc = null;
		try {
			String SQL_STRING = "SELECT * FROM mobile_device_management_commands "
				+ "WHERE device_id>0 AND inactive=0 "
				+ "ORDER BY command, uuid, mobile_device_management_command_id";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			rs = ps.executeQuery();
			String thisUuid = "";
			while (rs.next()) {
				String uuid = rs.getString("uuid");
				if (!uuid.equals(thisUuid)) {
					mdmc = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
					commands.add(mdmc);
					mdmc.setID(rs.getInt("mobile_device_management_command_id"));
					mdmc.setCommand(rs.getString("command"));
					mdmc.setUuid(uuid);
					mdmc.setProfileID(rs.getInt(MOBILE_DEVICE_PROFILE_ID_COLUMN));
					mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
					mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
					mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
					mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));
					mdmc.setApnsResultStatus(rs.getString("apns_result_status"));
					mdmc.setProfileUDID(rs.getString("profile_udid"));
					mdmc.setDeviceName(rs.getString("device_name"));
					thisUuid = uuid;
				}
				int deviceID = rs.getInt(IOS_ID_COLUMN);
				MobileDevice mobileDevice = mobileDevices.get(deviceID);
				if (mobileDevice == null) {
					mobileDevice = MobileDeviceHelper.getDefaultInstance().lookupMobileDeviceOverview(deviceID);
					mobileDevices.put(deviceID, mobileDevice);
				}
				
				if (mobileDevice != null) {
					mdmc.addDevice(mobileDevice);
				}
			}
		} catch (Exception e) {
			jamfLog.error("Error in LookupMDMCommands: " + e.getMessage());
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return commands;
	}
    
	/**
	 * Computer counterpart of LookupMDMCommands. It reads computer_profile_id and attaches
	 * computer overviews, cached by computer id within the call.
	 */
	public List<MobileDeviceManagementCommand> LookupComputerCommands () {
		List<MobileDeviceManagementCommand> commands = new ArrayList<MobileDeviceManagementCommand>();
		Hashtable<Integer, Computer> computers = new Hashtable<Integer, Computer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		MobileDeviceManagementCommand mdmc = null;
		try {
			String SQL_STRING = "SELECT * FROM mobile_device_management_commands "
				+ "WHERE computer_id>0 AND inactive=0 "
				+ "ORDER BY command, uuid, mobile_device_management_command_id";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			rs = ps.executeQuery();
			String thisUuid = "";
			while (rs.next()) {
				String uuid = rs.getString("uuid");
				if (!uuid.equals(thisUuid)) {
					mdmc = new MobileDeviceManagementCommand(MDMCapableType.Computer);
					commands.add(mdmc);
					mdmc.setID(rs.getInt("mobile_device_management_command_id"));
					mdmc.setCommand(rs.getString("command"));
					mdmc.setUuid(uuid);
					mdmc.setProfileID(rs.getInt(COMPUTER_PROFILE_ID_COLUMN));
					mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
					mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
					mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
					mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));
					mdmc.setApnsResultStatus(rs.getString("apns_result_status"));
					mdmc.setProfileUDID(rs.getString("profile_udid"));
					thisUuid = uuid;
				}
				int computerID = rs.getInt(COMPUTER_ID_COLUMN);
				Computer computer = computers.get(computerID);
				if (computer == null) {
					computer = ComputerHelper.lookupComputerOverview(computerID);
					computers.put(computerID, computer);
				}
				
				if (computer != null) {
					mdmc.addComputer(computer);
				}
			}
		} catch (Exception e) {
			jamfLog.error("Error in LookupMDMCommands: " + e.getMessage());
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return commands;
	}
    
	/**
	 * A blank command name returns an empty list without querying. Otherwise this works like
	 * LookupMDMCommands, filtered to one command name, and attaches a device only when device_id
	 * is positive.
	 */
	public List<MobileDeviceManagementCommand> LookupMDMCommandsByCommand (String command) {
		List<MobileDeviceManagementCommand> commands = new ArrayList<MobileDeviceManagementCommand>();
		Hashtable<Integer, MobileDevice> mobileDevices = new Hashtable<Integer, MobileDevice>();
		if (StringUtils.isBlank(command)) {
			return commands;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		MobileDeviceManagementCommand mdmc = null;
		try {
			String SQL_STRING = "SELECT * FROM mobile_device_management_commands "
				+ "WHERE device_id> 0 AND command=? AND inactive=0 "
				+ "ORDER BY command, uuid, mobile_device_management_command_id";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, command);
			rs = ps.executeQuery();
			String thisUuid = "";
			while (rs.next()) {
				String uuid = rs.getString("uuid");
				if (!uuid.equals(thisUuid)) {
					mdmc = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
					commands.add(mdmc);
					mdmc.setID(rs.getInt("mobile_device_management_command_id"));
					mdmc.setCommand(rs.getString("command"));
					mdmc.setUuid(uuid);
					mdmc.setProfileID(rs.getInt(MOBILE_DEVICE_PROFILE_ID_COLUMN));
					mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
					mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
					mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
					mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));
					mdmc.setApnsResultStatus(rs.getString("apns_result_status"));
					mdmc.setProfileUDID(rs.getString("profile_udid"));
					mdmc.setDeviceName(rs.getString("device_name"));
					thisUuid = uuid;
				}
				int deviceID = rs.getInt(IOS_ID_COLUMN);
				if (deviceID > 0) {
					MobileDevice mobileDevice = mobileDevices.get(deviceID);
					if (mobileDevice == null) {
						mobileDevice = MobileDeviceHelper.getDefaultInstance().lookupMobileDeviceOverview(deviceID);
						mobileDevices.put(deviceID, mobileDevice);
					}
					
					if (mobileDevice != null) {
						mdmc.addDevice(mobileDevice);
					}
				}
			}
		} catch (Exception e) {
			jamfLog.error("Error in LookupMDMCommands: " + e.getMessage());
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return commands;
	}
    
	/**
	 * Computer version of LookupMDMCommandsByCommand. A blank name returns an empty list, and only
	 * positive computer ids are attached.
	 */
	public List<MobileDeviceManagementCommand> LookupComputerCommandsByCommand (String command) {
		List<MobileDeviceManagementCommand> commands = new ArrayList<MobileDeviceManagementCommand>();
		Hashtable<Integer, Computer> computers = new Hashtable<Integer, Computer>();
		if (StringUtils.isBlank(command)) {
			return commands;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		MobileDeviceManagementCommand mdmc = null;
		try {
			String SQL_STRING = "SELECT * FROM mobile_device_management_commands "
				+ "WHERE computer_id> 0 AND command=? AND inactive=0 "
				+ "ORDER BY command, uuid, mobile_device_management_command_id";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, command);
			rs = ps.executeQuery();
			String thisUuid = "";
			while (rs.next()) {
				String uuid = rs.getString("uuid");
				if (!uuid.equals(thisUuid)) {
					mdmc = new MobileDeviceManagementCommand(MDMCapableType.Computer);
					commands.add(mdmc);
					mdmc.setID(rs.getInt("mobile_device_management_command_id"));
					mdmc.setCommand(rs.getString("command"));
					mdmc.setUuid(uuid);
					mdmc.setProfileID(rs.getInt(COMPUTER_PROFILE_ID_COLUMN));
					mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
					mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
					mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
					mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));
					mdmc.setApnsResultStatus(rs.getString("apns_result_status"));
					mdmc.setProfileUDID(rs.getString("profile_udid"));
					thisUuid = uuid;
				}
				int computerID = rs.getInt(COMPUTER_ID_COLUMN);
				if (computerID > 0) {
					Computer computer = computers.get(computerID);
					if (computer == null) {
						computer = ComputerHelper.lookupComputerOverview(computerID);
						computers.put(computerID, computer);
					}
					
					if (computer != null) {
						mdmc.addComputer(computer);
					}
				}
			}
		} catch (Exception e) {
			jamfLog.error("Error in LookupMDMCommands: " + e.getMessage());
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return commands;
	}
    
	public static MobileDeviceManagementCommand getCommandByJSSID (int jssID) {
		return getCommandByJSSID(Integer.toString(jssID));
	}
    
	/**
	 * Loads a row by its primary key and always reads profile_id with the iPhone type. The mobile
	 * device and computer overviews are attached after the result set is closed, for whichever id
	 * column is positive.
	 */
	public static MobileDeviceManagementCommand getCommandByJSSID (String jssID) {
		if (StringUtils.isBlank(jssID)) {
			return null;
		}
		MobileDeviceManagementCommand mdmc = null;
		MDMCapableType type = MDMCapableType.iPhone;
		int computerID = -1;
		int deviceID = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String SQL_STRING = "SELECT * FROM mobile_device_management_commands "
				+ "WHERE mobile_device_management_command_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, jssID);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				mdmc = new MobileDeviceManagementCommand(type);
				mdmc.setID(rs.getInt("mobile_device_management_command_id"));
				mdmc.setCommand(rs.getString("command"));
				mdmc.setUuid(rs.getString("uuid"));
				mdmc.setProfileID(rs.getInt("profile_id"));
				mdmc.setProfileUDID(rs.getString("profile_udid"));
				mdmc.setApnsResultStatus(rs.getString("apns_result_status"));
				mdmc.setErrorCode(rs.getInt("error_code"));
				mdmc.setErrorDomain(rs.getString("error_domain"));
				mdmc.setErrorEnglishDescription(rs.getString("error_localized_description"));
				mdmc.setErrorLocalizedDescription(rs.getString("error_english_description"));
				mdmc.setPasscode(rs.getString("passcode"));
				mdmc.setDateSent(DateUtils.getGCFromEpoch(rs.getLong("date_sent_epoch")));
				mdmc.setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("date_completed_epoch")));
				mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
				mdmc.setCommandValidAfter(DateUtils.getGCFromEpoch(rs.getLong("command_valid_after_epoch")));
				mdmc.setDeviceName(rs.getString("device_name"));
				
				deviceID = rs.getInt(IOS_ID_COLUMN);
				computerID = rs.getInt(COMPUTER_ID_COLUMN);
			}
		} catch (Exception t) {
			jamfLog.error(jssID, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		if (deviceID > 0) {
			mdmc.addDevice(MobileDeviceHelper.getDefaultInstance().lookupMobileDeviceOverview(
				deviceID));
		}
		if (computerID > 0) {
			mdmc.addComputer(ComputerHelper.lookupComputerOverview(computerID));
		}
		return mdmc;
	}
    
	/**
	 * Looks a row up by UUID alone, without owner scoping. The first match is built by the
	 * ResultSet constructor, and device or computer overviews are added for positive ids.
	 */
	public static MobileDeviceManagementCommand getCommandByUUID (String uuid) {
		if (StringUtils.isBlank(uuid)) {
			return null;
		}
		MobileDeviceManagementCommand mdmc = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int deviceId = 0;
		int computerId = 0;
		try {
			String SQL_STRING = "SELECT * FROM mobile_device_management_commands "
				+ "WHERE uuid=?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, uuid);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				mdmc = new MobileDeviceManagementCommand(rs);
				deviceId = rs.getInt(IOS_ID_COLUMN);
				computerId = rs.getInt(COMPUTER_ID_COLUMN);
			}
		} catch (Exception t) {
			jamfLog.error(uuid, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		if (mdmc != null) {
			if (deviceId > 0) {
				mdmc.addDevice(MobileDeviceHelper.getDefaultInstance()
					.lookupMobileDeviceOverview(deviceId));
			}
			if (computerId > 0) {
				mdmc.addComputer(ComputerHelper.lookupComputerOverview(computerId));
			}
		}
		return mdmc;
	}

	/**
	 * Activating sets inactive to 0, valid-after to now and push_sent_epoch to 0, so the rows are
	 * due again. Deactivating only sets inactive to 1.
	 */
	public static void markActive (List<MobileDeviceManagementCommand> commands, boolean active) {
		PreparedStatement ps = null;
		try {
			StringBuilder sqlString = new StringBuilder(
				"UPDATE mobile_device_management_commands SET ");
			sqlString.append("inactive = ? ");
			if (active) {
				sqlString.append(", command_valid_after_epoch=?, push_sent_epoch=? ");
			}
			sqlString.append("WHERE mobile_device_management_command_id IN ");
			sqlString.append(SQLUtils.generateInClauseID(commands));
			ps = DataSource.prepareStatementForExecute(sqlString.toString());
			ps.setInt(1, active ? 0 : 1);
			if (active) {
				ps.setLong(2, DateUtils.now());
				ps.setLong(3, 0);
			}
			DataSource.execute(ps);
		} catch (Exception e) {
			jamfLog.error("Error marking commands active - " + e.toString(), e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}
	
	/**
	 * The idField value is concatenated into the SQL as a column name, so callers pass one of the
	 * owner column names. The query returns rows that were never acknowledged and never handed
	 * out, because getNextCommandForDevice stamps date_completed_epoch.
	 */
	public static List<MobileDeviceManagementCommand> getFailedCommandsForDevice (String idField,
		int id) {
		List<MobileDeviceManagementCommand> commands = new ArrayList<MobileDeviceManagementCommand>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE "
				+ idField
				+ " = ? AND apns_result_status != 'Acknowledged' AND date_completed_epoch = 0";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, id);
			rs = ps.executeQuery();
			while (rs.next()) {
				MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
				commands.add(mdmc);
			}
		} catch (Exception e) {
			jamfLog.error("Error in LookupMDMCommands: " + e.getMessage());
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return commands;
	}

	/**
	 * Marks the device's unanswered, active app-lock install row inactive. It returns true only
	 * when exactly one row changed. Zero or several changed rows log a warning and return false,
	 * and a database error leaves the count at -1, which returns false without a warning.
	 */
	public static boolean markAppLockCommandInactiveForCasperFocus(int mobileDeviceId) {
		final String UPDATE_STATEMENT = "UPDATE mobile_device_management_commands SET inactive = 1 WHERE "
                                            + "device_id = ? AND profile_id = ? AND command = ? AND apns_result_status = ? AND inactive = 0";
		PreparedStatement ps = DataSource.prepareStatementForExecute(UPDATE_STATEMENT);
		int i = 1;
		int updatedRows = -1;
		try {
			ps.setInt(i++, mobileDeviceId);
			ps.setInt(i++, MDMConstants.INSTALL_APP_LOCK_PROFILE);
			ps.setString(i++, MDMCommand.InstallProfile.getCommandName());
			ps.setString(i++, "");
			updatedRows = DataSource.execute(ps);
		} catch (Exception e) {
			jamfLog.error("problem marking Casper Focus app lock command as inactive", e);
		}
		if (updatedRows != 1 && updatedRows != -1) {
			jamfLog.warn("expected to mark a single Casper Focus command inactive, but there were " + updatedRows);
		}
		return updatedRows == 1;
	}
	
	/**
	 * Snapshot of an open row found by getQueuedCommand. updateAlreadyQueued compares its
	 * valid-after time against the new delay before moving the row.
	 */
	private static class QueuedCommand {
		private final int id;
		private final long validAfter;
		
		public QueuedCommand (ResultSet rs) throws SQLException {
			id = rs.getInt("mobile_device_management_command_id");
			validAfter = rs.getLong("command_valid_after_epoch");
		}
		
		public int getId () {
			return id;
		}
		
		public long getValidAfter () {
			return validAfter;
		}
	}
	
	/**
	 * Splits the UUID list into chunks of 1000 so each query has a bounded number of placeholders.
	 * For 2500 UUIDs, the chunks cover 0–1000, 1000–2000 and 2000–2500.
	 */
	public static Map<String, MobileDeviceManagementCommand> lookupCommandStatusesForFocusMonitor (ArrayList<String> commandUuids) {
		Map<String, MobileDeviceManagementCommand> commands = new HashMap<String, MobileDeviceManagementCommand>();
		int batchSize = 1000;
		for (int cursor = 0; cursor < commandUuids.size(); cursor += batchSize) {
			int endOfBatchRange = Math.min(cursor + batchSize, commandUuids.size());
			commands.putAll(lookupCommandStatusesByUuidForFocusMonitor(commandUuids.subList(cursor, endOfBatchRange )));
		}
		return commands;
	}
	
	private static Map<String, MobileDeviceManagementCommand> lookupCommandStatusesByUuidForFocusMonitor (List<String> commandUuids) {
		Map<String, MobileDeviceManagementCommand> commands = new HashMap<String, MobileDeviceManagementCommand>();
		
		// An empty chunk returns early, so no IN clause with zero placeholders is built.
		if (commandUuids.size() == 0) {
			return commands;
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Writes one "?" per UUID: size minus one copies of "?," and then a closing "?)". For
			// three UUIDs that gives (?,?,?).
			StringBuilder inClause = new StringBuilder();
			inClause.append("(");
			for (int i = 0; i < commandUuids.size() - 1; i++) {
				inClause.append("?,");
			}
			inClause.append("?)");
			
			String SQL_STRING = "SELECT uuid, push_sent_epoch, date_sent_epoch, device_id, apns_result_status FROM mobile_device_management_commands WHERE uuid IN "
					+ inClause.toString() + " AND inactive = 0";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			int i = 0;
			for (String uuid : commandUuids) {
				i++;
				ps.setString(i, uuid);
			}
			rs = ps.executeQuery();
			// Only active rows are returned, keyed by UUID. UUIDs with no active row are simply
			// absent from the map.
			while (rs.next()) {
				MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
				mdmc.setUuid(rs.getString("uuid"));
				mdmc.setLastPushNotificationSent(DateUtils.getGCFromEpoch(rs.getLong("push_sent_epoch")));
				mdmc.setDateSent(rs.getLong("date_sent_epoch"));
				mdmc.setDeviceId(rs.getInt("device_id"));
				mdmc.setApnsResultStatus(rs.getString("apns_result_status"));
				commands.put(mdmc.getUuid(), mdmc);
			}

		} catch (Exception e) {
			jamfLog.error("Error looking up mdm commands by UUID: " + e.getMessage());
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return commands;
	}
	
}
