package com.pelreren.jss.objects.volumepurchaseprogramassignments;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;
import com.pelreren.VersionUtils;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class VppDeviceAssignmentHelper
{
	private static final Logger jamfLog = Logger.getLogger(VppDeviceAssignmentHelper.class);
	
	/**
	 * Representation of a device-based VPP license
	 * 
	 */
	public static class DeviceLicenseAssignment
	{
		private long adamId;
		private String serialNumber;
		private long licenseId;
		private boolean revokable;

		/**
		 * Needed assignments are built through this constructor, so they always count as
		 * revokable; only rows read from the license table can carry false.
		 */
		public DeviceLicenseAssignment(long adamId, String serialNumber, long licenseId)
		{
			this(adamId, serialNumber, licenseId, true);
		}
		
		public DeviceLicenseAssignment(long adamId, String serialNumber, long licenseId, boolean revokable)
		{
			this.adamId = adamId;
			this.serialNumber = serialNumber;
			this.licenseId = licenseId;
			this.revokable = revokable;
		}

		public long getAdamId()
		{
			return adamId;
		}

		public String getSerialNumber()
		{
			return serialNumber;
		}

		public long getLicenseId()
		{
			return licenseId;
		}

		public boolean isRevokable()
		{
			return revokable;
		}

		/**
		 * Equality and hash use only adam ID and serial number, so a needed assignment built with
		 * license ID -1 matches the current assignment for the same device and app, and the set
		 * differences in performAssigns compare devices rather than Apple license IDs.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + (int)(adamId ^ (adamId >>> 32));
			result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DeviceLicenseAssignment other = (DeviceLicenseAssignment)obj;
			if (adamId != other.adamId)
				return false;
			if (serialNumber == null)
			{
				if (other.serialNumber != null)
					return false;
			}
			else if (!serialNumber.equals(other.serialNumber))
				return false;
			return true;
		}
	}
	
	/**
	 * Assigns and revokes device-based licenses based on the assignment settings of your mobile device apps and mac apps.
	 * Not all devices are eligible for device-based assignment. Only mobile devices running iOS 9.0 (or above) can be targeted for assignments, and macOS versions less than 10.11 are not supported.
	 * 
	 * @param recalcProgressListeners map of VppAssignmentRecalcProgressListener keyed by the library id of the library that is undergoing a recalculation
	 */
	public static void recalculateDeviceBasedAssignments(Map<Integer, VppAssignmentRecalcProgressListener> recalcProgressListeners)
	{
		// get all the VPP accounts whose tokens have not been revoked
		Collection<VPPAdminAccount> adminAccountsToCheck = VPPAdminAccountHelper.getVppAdminAccounts();
		// Only accounts whose tokens have not been revoked are processed, so licenses on revoked
		// accounts are left untouched.
		adminAccountsToCheck = VPPAdminAccountHelper.removeRovokedTokens(adminAccountsToCheck);
		
		// group the apps by account up front so we can save lots of db lookups
		Collection<MobileDeviceApp> mobileDeviceApps = MobileDeviceAppHelper.getMobileDeviceApps();
		ArrayListMultimap<Integer, MobileDeviceApp> mobileDeviceAppsByAccount = ArrayListMultimap.create();
		for (MobileDeviceApp mda : mobileDeviceApps)
		{
			// Apps not flagged for device-based licenses are left out of the map, so their adam
			// IDs look out of scope and any device licenses for them are revoked.
			if (mda.isAssignVppDeviceBasedLicenses())
				mobileDeviceAppsByAccount.put(mda.getVppAdminAccountId(), mda);
		}
		
		Collection<MacApp> macApps = MacAppHelper.getMacApps();
		ArrayListMultimap<Integer, MacApp> macAppsByAccount = ArrayListMultimap.create();
		for (MacApp ma : macApps)
		{
			if(ma.isAssignVppDeviceBasedLicenses())
				macAppsByAccount.put(ma.getVppAdminAccountId(), ma);
		}
		
		// recalculate device assignments for each account
		for (VPPAdminAccount adminAccount : adminAccountsToCheck)
		{
			// group this account's deployable apps by adam ID
			Map<Long, List<DeployableObject>> mobileDeviceDeployablesByAdamId = new HashMap<>();
			if (mobileDeviceAppsByAccount.containsKey(adminAccount.getID()))
			{
				for (MobileDeviceApp mda : mobileDeviceAppsByAccount.get(adminAccount.getID()))
				{
					if (!mobileDeviceDeployablesByAdamId.containsKey(mda.getAdamId()))
						mobileDeviceDeployablesByAdamId.put(mda.getAdamId(), new ArrayList<>());
					
					mobileDeviceDeployablesByAdamId.get(mda.getAdamId()).add(mda);
				}
			}
			
			Map<Long, List<DeployableObject>> computerDeployablesByAdamId = new HashMap<>();
			if (macAppsByAccount.containsKey(adminAccount.getID()))
			{
				for (MacApp ma : macAppsByAccount.get(adminAccount.getID()))
				{
					if (!computerDeployablesByAdamId.containsKey(ma.getAdamId()))
						computerDeployablesByAdamId.put(ma.getAdamId(), new ArrayList<>());
					
					computerDeployablesByAdamId.get(ma.getAdamId()).add(ma);
				}
			}
			
			List<VPPProgramLicense> vppProgramLicenses = VPPProgramLicenseHelper.getAllLicenses(adminAccount.getID());
			
			for (VPPProgramLicense vpl : vppProgramLicenses)
			{
				// perform assigns/revokes on a per-adamId basis.
				assignByAdamId(vpl,  mobileDeviceDeployablesByAdamId, computerDeployablesByAdamId, adminAccount);
			}
			
			// Counts are refreshed once per account, after all of its adam IDs have been
			// processed.
			VPPProgramLicenseHelper.updateLicenseCountsForVPPUserAccoun(adminAccount);
		}
		
	}

	/**
	 * Calculate device-based assignments by adam ID based on the information from VPP and JAMF MDM
	 * @param vpl the program license to assign
	 * @param mobileDeviceDeployablesByAdamId mobile device apps keyed by adam ID
	 * @param computerDeployablesByAdamId mac apps keyed by adam ID
	 * @param adminAccount the VPP admin account
	 */
	private static void assignByAdamId(VPPProgramLicense vpl,
			Map<Long, List<DeployableObject>> mobileDeviceDeployablesByAdamId,
			Map<Long, List<DeployableObject>> computerDeployablesByAdamId,
			VPPAdminAccount adminAccount)
	{
		long adamId = vpl.getAdamID();
		
		Set<DeviceLicenseAssignment> currentAssignments = new HashSet<>();
		
		// get the list of licenses currently assigned to serial numbers for this program license
		List<VPPAssociatedLicense> currentlyAssignedSerialNumbers = VPPLicenseHelper.getSerialNumbersAssignedLicense(adamId, adminAccount.getID());
		
		for (VPPAssociatedLicense license : currentlyAssignedSerialNumbers)
		{
			currentAssignments.add(new DeviceLicenseAssignment(adamId, license.getSerialNumber(), license.getAppleLicenseID(), license.isRevokable()));
		}
		
		// Product types other than iOS and Mac apps fall through with no assign or revoke.
		if (vpl.getProductType().equals(StoreSearchEntity.iPhoneApp.getKind())
			|| vpl.getProductType().equals(StoreSearchEntity.iPadApp.getKind()))
		{
			// it's an iOS app
			if (mobileDeviceDeployablesByAdamId.containsKey(adamId))
			{
				// it is in scope
				List<DeployableObject> deployables = mobileDeviceDeployablesByAdamId.get(adamId);
				
				assignToMobileDevicesByAdamId(adamId, deployables, currentAssignments, adminAccount);
			}
			else
			{
				// not in scope - revoke anything that's there
				revokeDeviceLicenses(adamId, currentAssignments, adminAccount);
			}
		}
		else if (vpl.getProductType().equals(StoreSearchEntity.MacApp.getKind()))
		{
			// it's a mac app
			if (computerDeployablesByAdamId.containsKey(adamId))
			{
				// it is in scope
				List<DeployableObject> deployables = computerDeployablesByAdamId.get(adamId);
				
				assignToComputersByAdamId(adamId, deployables, currentAssignments, adminAccount);
			}
			else
			{
				// not in scope - revoke anything that's there
				revokeDeviceLicenses(adamId, currentAssignments, adminAccount);
			}
			
		}
		
	}
	
	/**
	 * Calculate and perform device-based assignments for mobile devices for a given adam ID
	 * @param adamId the adamID
	 * @param deployables the deployables objects (used to determine scope) that need to have this license assigned 
	 * @param currentAssignments current assignments for this license
	 * @param adminAccount the VPP admin account
	 */
	private static void assignToMobileDevicesByAdamId(long adamId, List<DeployableObject> deployables, Set<DeviceLicenseAssignment> currentAssignments, VPPAdminAccount adminAccount)
	{
		Set<DeviceLicenseAssignment> neededAssignments = new HashSet<>();
		for (DeployableObject deployable : deployables)
		{
			try
			{
				// calculate scope
				List<MobileDeviceShell> inScopeMDs = deployable.calculateTargetMobileDevices();
				
				// calculate needed assignments and add results to neededAssignments
				for (MobileDeviceShell mds : inScopeMDs)
				{
					// check that the device's OS supports device-based assignment
					if (isEligibleForDeviceBasedAssignment(mds))
					{
						// Serial numbers are deduplicated through the set, so a device in the
						// scope of several apps with one adam ID is assigned only once.
						neededAssignments.add(new DeviceLicenseAssignment(adamId, mds.getSerialNumber(), -1));
					}
				}
			}
			catch (NamingException e)
			{
				jamfLog.error("Error calculating VPP device assignments for " + adamId, e);
				// A scope failure on any deployable aborts the whole adam ID with no assigns or
				// revokes, rather than revoking from devices whose scope could not be calculated.
				return;
			}
			
		}
		
		// work out which assignments to add and which to revoke, then perform them
		Set<DeviceLicenseAssignment> assigns = performAssigns(adamId, neededAssignments, currentAssignments, adminAccount);
		
		// re-start pending install commands for the newly assigned devices
		resumeMobileDeviceInstalls(adamId, assigns);
		
	}
	
	/**
	 * Calculate and perform device-based assignments for computers for a given adam ID
	 * @param adamId the adamID
	 * @param deployables the deployables objects (used to determine scope) that need to have this license assigned 
	 * @param currentAssignments current assignments for this license
	 * @param adminAccount the VPP admin account
	 */
	private static void assignToComputersByAdamId(long adamId, List<DeployableObject> deployables, Set<DeviceLicenseAssignment> currentAssignments, VPPAdminAccount adminAccount)
	{
		Set<DeviceLicenseAssignment> neededAssignments = new HashSet<>();
		for (DeployableObject deployable : deployables)
		{
			try
			{
				// calculate scope
				List<ComputerShell> inScopeComps = deployable.calculateTargetComputers();
				
				// calculate needed assignments and add results to neededAssignments
				for (ComputerShell comp : inScopeComps)
				{
					// check that the device's OS supports device-based assignment
					if (isEligibleForDeviceBasedAssignment(comp))
					{
						neededAssignments.add(new DeviceLicenseAssignment(adamId, comp.getSerialNumber(), -1));
					}
				}
			}
			catch (NamingException e)
			{
				jamfLog.error("Error calculating VPP device assignments for " + adamId, e);
				// Same rule as the mobile device path: a partial scope is never used to work out
				// revokes.
				return;
			}
			
		}
		
		// work out which assignments to add and which to revoke, then perform them
		performAssigns(adamId, neededAssignments, currentAssignments, adminAccount);
		
	}
	
	private static Set<DeviceLicenseAssignment> performAssigns(long adamId, Set<DeviceLicenseAssignment> neededAssignments, Set<DeviceLicenseAssignment> currentAssignments, VPPAdminAccount adminAccount)
	{
		// work out which assignments are needed and which can be revoked, skipping unrevokable ones
		Set<DeviceLicenseAssignment> toAssign = Sets.difference(neededAssignments, currentAssignments);
		Set<DeviceLicenseAssignment> toRevoke = Sets.difference(currentAssignments, neededAssignments);

		// Unrevokable current assignments are dropped here, so they keep their license and are not
		// counted as free.
		toRevoke = filterUnrevokable(toRevoke);
		
		// License counts are read again for the whole account on every adam ID, so counts changed
		// by earlier assigns in the same run are picked up.
		toAssign = filterAssignmentsOnLicenseCount(toAssign, toRevoke, VPPProgramLicenseHelper.getAllLicenses(adminAccount.getID()));
		
		// do the revokes first
		revokeDeviceLicenses(adamId, toRevoke, adminAccount);
		assignDeviceLicenses(adamId, toAssign, adminAccount);
		
		// Only the filtered assignments are returned, so installs resume only on devices that
		// actually had a license requested.
		return toAssign;
	}

	/**
	 * Collects all the serial numbers from the given set of assigments
	 * @param assigned the list of assigments
	 * @return all of the non-empty serial numbers
	 */
	private static Set<String> getSerialNumbersForLicenseAssignments(Set<DeviceLicenseAssignment> assigned)
	{
		Set<String> serials = new HashSet<>();
		for (DeviceLicenseAssignment dla: assigned)
		{
			// Null or empty serials are left out so they never reach the IN clause.
			if (dla.getSerialNumber() != null && !dla.getSerialNumber().isEmpty())
				serials.add(dla.getSerialNumber());
		}
		return serials;
	}
	
	/**
	 * @param assigned the list of licenses that were newly assigned for this adamID and set of devices
	 */
	private static void resumeMobileDeviceInstalls(long adamId, Set<DeviceLicenseAssignment> assigned)
	{
		// these devices are newly assigned - start looking for pending commands to restart
		if (assigned.isEmpty())
			return;
		
		// collect the serial numbers of the assignments
		Set<String> serials = getSerialNumbersForLicenseAssignments(assigned);
		
		// get the ids of the devices with those serial numbers
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Integer> mobileDeviceIds = new ArrayList<>();
		try
		{
			String sql = "SELECT mobile_device_id FROM " +
							"mobile_devices_denormalized " +
							"WHERE serial_number IN " +
							SQLUtils.generateInClause(serials);
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			
			rs = DataSource.executeQuery(ps);
			
			while (rs.next())
			{
				mobileDeviceIds.add(rs.getInt("mobile_device_id"));
			}
		}
		catch (Exception e)
		{
			// Lookup failures are logged and leave the device list empty, which skips the
			// remaining steps.
			jamfLog.error("", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		// now get pending install commands for this app on those devices
		List<Integer> commandIds = new ArrayList<>();
		// Without any device IDs, the IN clause would be empty, so the command query is skipped.
		if (!mobileDeviceIds.isEmpty())
		{
			StringBuilder commandSql = new StringBuilder("SELECT mobile_device_management_command_id FROM mobile_device_management_commands ");
			commandSql.append("JOIN mobile_device_apps ON mobile_device_apps.mobile_device_app_id = mobile_device_management_commands.profile_id ");
			// Only active InstallApplication commands with no push result yet are restarted; the
			// join through profile_id limits them to this app's itunes_id.
			commandSql.append("WHERE command = 'InstallApplication' AND apns_result_status = '' AND inactive = 0 ");
			commandSql.append(" AND mobile_device_apps.itunes_id=? AND device_id IN ");
			commandSql.append(SQLUtils.generateInClause(mobileDeviceIds));
			String sql = commandSql.toString();
			try
			{
				ps = DataSource.prepareStatementForExecuteQuery(sql);
				ps.setLong(1, adamId);
				rs = DataSource.executeQuery(ps);
				while (rs.next())
				{
					commandIds.add(rs.getInt("mobile_device_management_command_id"));
				}	
			}
			catch (Exception e)
			{
				jamfLog.error("", e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
		}
		
		// do restarts
		if (!commandIds.isEmpty())
		{
			try
			{
				String sqlString = "UPDATE mobile_device_management_commands SET inactive = ?, command_valid_after_epoch = ?, push_sent_epoch = ? " +
						"WHERE mobile_device_management_command_id IN " + SQLUtils.generateInClause(commandIds);
				
				ps = DataSource.prepareStatementForExecute(sqlString);
				// Restarting marks each command active, makes it valid from now, and clears the
				// push-sent time to 0 so it is pushed again.
				ps.setInt(1, 0);
				ps.setLong(2, System.currentTimeMillis());
				ps.setLong(3, 0l);
				
				DataSource.execute(ps);
			}
			catch (Exception e)
			{
				jamfLog.error("", e);
			}
			finally
			{
				DataSource.closeStatement(ps);
			}
		}
	}
	
	/**
	 * Find part of the "toAssign" mapping that we can assign. Currently, this is capped by the available number of licenses.
	 * Licenses that are about to be revoked are counted as free. This will give you a more up-to-date remaining license count.
	 * 
	 * @param toAssign the list of assignments to perform
	 * @param toRevoke the list of revokes to perform
	 * @param licenseInfos information about the licenses for the account
	 * @return part of the toAssign mapping that we are allowed to assign
	 */
	private static Set<DeviceLicenseAssignment> filterAssignmentsOnLicenseCount(Set<DeviceLicenseAssignment> toAssign,
			Set<DeviceLicenseAssignment> toRevoke,
			List<VPPProgramLicense> licenseInfos)
	{
		if (toAssign.isEmpty())
			return toAssign;
		
		// make map of adam ID to count of free licenses
		Map<Long, Integer> freeByAdamId = new HashMap<>();
		Map<Long, String> nameByAdamId = new HashMap<>();
		for (VPPProgramLicense licenseInfo : licenseInfos)
		{
			freeByAdamId.put(licenseInfo.getAdamID(), licenseInfo.getUnusedLicenseCount());
			nameByAdamId.put(licenseInfo.getAdamID(), licenseInfo.getName());
		}
		
		// add back the freed licenses
		for (DeviceLicenseAssignment la : toRevoke)
		{
			// The revokable check is repeated here because the toRevoke passed in has already been
			// filtered.
			if (freeByAdamId.containsKey(la.getAdamId()) && la.isRevokable())
				freeByAdamId.put(la.getAdamId(), freeByAdamId.get(la.getAdamId()) + 1);
		}
		
		Set<DeviceLicenseAssignment> toAssignTmp = new HashSet<>();
		for (DeviceLicenseAssignment la : toAssign)
		{
			if (freeByAdamId.containsKey(la.getAdamId()))
			{
				// Once an adam ID reaches zero, the remaining assigns for it are skipped; the
				// order depends on HashSet iteration, so which devices miss out is not fixed.
				if (freeByAdamId.get(la.getAdamId()) > 0)
				{
					toAssignTmp.add(la);
					freeByAdamId.put(la.getAdamId(), freeByAdamId.get(la.getAdamId()) - 1);
				}
			}
			else
			{
				// this shouldn't happen but if it somehow does then we should probably log an error.
				jamfLog.error("Assign queued for adam ID " + la.getAdamId() + " but no license count found. Attempting assignment anyway.");
				toAssignTmp.add(la);
			}
		}
		return toAssignTmp;
	}
	
	/**
	 * Filter out the assignments that cannot be unassigned from an App Store device.
	 * 
	 * @param toRevoke the new revocation list
	 * @return the revokable assignments
	 */
	private static Set<DeviceLicenseAssignment> filterUnrevokable(Set<DeviceLicenseAssignment> toRevoke)
	{
		Set<DeviceLicenseAssignment> result = new HashSet<>(toRevoke.size());
		
		for(DeviceLicenseAssignment dla : toRevoke)
		{
			if(dla.isRevokable())
				result.add(dla);
		}
		return result;
	}
	
	/**
	 * Assign a list of device-assigned App Store licenses
	 * @param adamId the adam ID of the app that these licenses are for
	 * @param toAssign the assignments whose serial numbers get a license
	 * @param adminAccount the account to use
	 */
	private static void assignDeviceLicenses(long adamId, Set<DeviceLicenseAssignment> toAssign, VPPAdminAccount adminAccount)
	{
		if (toAssign.isEmpty())
			return;
		
		// the service takes a list of serial numbers
		List<String> serials = new ArrayList<>(toAssign.size());
		
		for (DeviceLicenseAssignment dla : toAssign)
		{
			serials.add(dla.getSerialNumber());
		}
		
		// A new service helper is made per call and shut down afterwards; an exception from the
		// batch call skips shutdown.
		VppServiceHelper vsh = new VppServiceHelper(adminAccount);
		vsh.batchAssignLicensesToDevices(adamId, serials);
		vsh.shutdown();
	}
	
	/**
	 * Revoke a list of device-assigned App Store licenses
	 * @param adamId the adam ID of the app that these licenses are for
	 * @param toRevoke the assignments to revoke from devices
	 * @param adminAccount the account to use
	 */
	private static void revokeDeviceLicenses(long adamId, Set<DeviceLicenseAssignment> toRevoke, VPPAdminAccount adminAccount)
	{
		if (toRevoke.isEmpty())
			return;
		
		VppServiceHelper vsh = new VppServiceHelper(adminAccount);
		vsh.batchRevokeLicensesToDevices(adamId, toRevoke);
		vsh.shutdown();
	}
	
	/**
	 * Check if a device is eligible for device assignment
	 * @param device the device to check
	 * @return true if eligible for device-based vpp assignment
	 */
	public static boolean isEligibleForDeviceBasedAssignment(AppleMDMCapable device)
	{
		// The cast is tied to the managed type: IOS must be a MobileDeviceShell and COMPUTER a
		// ComputerShell, otherwise a ClassCastException is thrown. Any other type is ineligible.
		if (device.getManageableType() == DeviceType.IOS)
		{
			MobileDeviceShell md = (MobileDeviceShell)device;
			if (md.isIosVersionAtLeast(MobileDeviceOS.iOS9))
				return true;
		}
		else if (device.getManageableType() == DeviceType.COMPUTER)
		{
			ComputerShell comp = (ComputerShell)device;
			
			// The literal goes first and the installed OS version second, so this passes when the
			// computer reports 10.11.0 or later.
			if (VersionUtils.isVersionGreaterThanOrEqual("10.11.0", comp.getOperatingSystemVersion()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Indicate if the computer has a device-based vpp license for this adam id
	 * @param device the device to check
	 * @param adamId the relevant adam id
	 * @return true if the device has the given vpp adam id assigned to it, otherwise false
	 */
	public static boolean hasDeviceLicense(ComputerShell device, long adamId)
	{
		// Eligibility is checked first, so the license lookup runs only for devices that pass the
		// OS check.
		return (isEligibleForDeviceBasedAssignment(device) && VPPLicenseHelper.hasLicenseAssigned(adamId, device.getSerialNumber()));
	}
	
	/**
	 * Indicate if the mobile device has a device-based vpp license for this adam id
	 * @param device the device to check
	 * @param adamId the relevant adam id
	 * @return true if the device has the given vpp adam id assigned to it, otherwise false
	 */
	public static boolean hasDeviceLicense(MobileDeviceShell device, long adamId)
	{
		return (isEligibleForDeviceBasedAssignment(device) && VPPLicenseHelper.hasLicenseAssigned(adamId, device.getSerialNumber()));
	}
	
}
