package com.pelreren.jss.objects.computer;

import com.pelreren.VersionUtils;
import com.pelreren.communication.beans.SelfServiceNotificationStatus;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotification;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.mdm.ipcu.payloads.SCEP;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.certs.ComputerInstalledCertificate;
import com.pelreren.jss.objects.certs.InstalledCertificate;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareHelper;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppDeviceAssignmentHelper;
import com.pelreren.jss.patch.calculations.PatchCalculationQueueHelper;
import com.pelreren.jss.utils.PushNotificationUtility;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ComputerHelper
		extends CRUDHelper<Computer> {

	private static Logger jamfLog = Logger.getLogger(ComputerHelper.class);

	public static void deleteLicensedSoftwareMembership(Computer c) {
		for (LicensedSoftware ls : LicensedSoftwareHelper.getLicensedSoftware()) {
			if (ls.getComputerIDs().contains(c.getID())) {
				// The old membership is copied before removal so the update can compare before and
				// after.
				Set<Integer> oldMembership = new HashSet<Integer>(ls.getComputerIDs());
				ls.removeComputer(c.getID());
				new LicensedSoftwareHelper().updateComptuerMembership(ls, oldMembership);
			}
		}
	}

	private static List<LicensedSoftware> calculateLicensedSoftwareMembership(Computer c) {
		List<LicensedSoftware> output = getLicensedSoftwareSWIDMembership(c);
		output.addAll(getLicensedSoftwareFSMembership(c));
		return output;
	}

	private static List<LicensedSoftware> getLicensedSoftwareFSMembership(Computer c) {
		//Ineffecient... try to make this better

		List<LicensedSoftware> output = new LinkedList<LicensedSoftware>();

		//for each defined Licensed software of this type
		for (LicensedSoftware ls : LicensedSoftwareHelper.getLicensedSoftware()) {

			//if the criteria are met, add it to the list
			if (ls.getIdentificationMethod() == 0 && ls.meetsCriteria(c)) {
				output.add(ls);
			}

		}

		//make a temp list of all here.
		LinkedList<LicensedSoftware> temp = new LinkedList<LicensedSoftware>(output);

		//for each item
		for (LicensedSoftware ls1 : temp) {

			//for each other item
			for (LicensedSoftware ls2 : temp) {

				//skip if its been removed
				if (!output.contains(ls1) || !output.contains(ls2)) {
					continue;
				}

				//if the two items compete
				if (ls1.calculateCompetition(ls2)) {

					//eliminate the superseded item
					if (ls1.supersedes(ls2)) {
						output.remove(ls2);
					} else {
						output.remove(ls1);
					}

				}

			}

		}
		return output;
	}

	private static List<LicensedSoftware> getLicensedSoftwareSWIDMembership(Computer c) {

		List<LicensedSoftware> temp = new ArrayList<LicensedSoftware>();
		List<LicensedSoftware> output = new ArrayList<LicensedSoftware>();

		String SQL_QUERY = "SELECT DISTINCT lssd.licensed_software_id " +
				"FROM licensed_software_swid_definition lssd " +
				"JOIN software_id_tags sit  on lssd.software_id_unique_id = sit.software_id_unique_id " +
				"AND lssd.software_creator_regid = sit.software_id_tag_creator_regid " +
				"LEFT JOIN site_objects so ON lssd.licensed_software_id = so.object_id " +
				"AND so.object_type = 2 " +
				"WHERE computer_id = ? " +
				"AND (so.site_id = ? " +
				"OR so.site_id IS NULL)";

		// @formatter:off

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = DataSource.prepareStatementForExecuteQuery(SQL_QUERY);

			ps.setInt(1, c.getID());
			// Matches definitions in the computer's site or in no site at all, which is what the
			// left join with a null site_id gives.
			ps.setInt(2, c.getSite().getID());

			rs = DataSource.executeQuery(ps);

			while(rs.next()) {
				LicensedSoftware ls = LicensedSoftwareHelper.getLicensedSoftwareByID(rs.getInt("lssd.licensed_software_id"));
				if(ls != null)
					temp.add(ls);
			}

		}
		catch(Exception t) {
			jamfLog.error(SQL_QUERY, t);
		}
		finally {
			DataSource.closeResultSet(ps, rs);
		}

		// @formatter:on

		for (LicensedSoftware ls : temp) {
			if (ls.isComputerSWIDMember(c))
				output.add(ls);
		}

		return output;
	}

	public static void recalculate(ComputerShell computer) {
		recalculateConfigurationProfiles(computer);
		recalculateMacApps(computer);
		recalculateNotifications(computer, null);
		PatchCalculationQueueHelper.getInstance().addCalculationToQueue(1, computer.getID(), false);
	}

	public static void recalculate(ComputerShell computer, User user) {
		// Device-level profiles run first, then user-level ones only for a non-blank username.
		// Unlike the one-argument overload, this one does not queue a patch calculation.
		recalculateConfigurationProfiles(computer, null);
		recalculateMacApps(computer);
		if (user != null && com.pelreren.jss.utils.StringUtils.isNotBlank(user.getUsername())) {
			recalculateConfigurationProfiles(computer, user.getUsername());
		}
		recalculateNotifications(computer, user);
	}

	public static void recalculate(UserPushToken token) {
		Computer computer = lookupDetailedComputer(token.getComputer().getID());
		String username = token.getUserShortName();

		recalculateConfigurationProfiles(computer, username);

		User user = UserHelper.getUserByUsername(username);
		recalculateNotifications(computer, user);
	}

	public static void recalculateConfigurationProfiles(ComputerShell computer) {
		recalculateConfigurationProfiles(computer, null);
	}

	private static void recalculateNotifications(ComputerShell computer, User user) {
		List<SelfServiceObject> objects = new ArrayList<SelfServiceObject>();
		objects.addAll(MacAppHelper.getMacApps());
		objects.addAll(EBookHelper.getEBooks());
		objects.addAll(PolicyHelper.getSelfServicePolicies());

		Map<SelfServiceNotification, Date> notifications = SelfServiceNotificationHelper.getNotificationsAndDatesForTarget(new DeployableTarget().setComputer(computer).setUser(user), Arrays.asList(SelfServiceNotificationStatus.values()));
		List<SelfServiceObject> requiredNotifications = new ArrayList<SelfServiceObject>();
		for (SelfServiceObject o : objects) {
			boolean exists = false;
			for (SelfServiceNotification n : notifications.keySet()) {
				// A notification matches an object only when both its object ID and object type
				// agree, since IDs alone repeat across Mac apps, eBooks and policies.
				if (o.getID() == n.getSelfServiceObjectId() && o.getObjectID() == n.getSelfServiceObjectType()) {
					exists = true;
					break;
				}
			}
			// Only enabled objects that have no notification in any status for this target are
			// passed on to the scope check.
			if (!exists && o.isEnabledForDeployment()) {
				requiredNotifications.add(o);
			}
		}
		try {
			List<SelfServiceObject> deployable = DeployableObject.getInScope(new DeployableTarget().setComputer(computer).setUser(user), requiredNotifications);
			SelfServiceNotificationHelper.createNotifications(deployable, computer);
			jamfLog.debug("Notifications created for: " + computer);
		} catch (NamingException e) {
			jamfLog.error("Unable to recalculate notifications for computer: " + computer.getID() + " Message: " + e.getMessage());
		}
	}

	private static void recalculateMacApps(ComputerShell computer) {
		// Apps are only pushed when the OS version is at least 10.9.0; older or unparseable
		// versions return with no commands.
		if (!VersionUtils.isVersionGreaterThanOrEqual("10.9.0", computer.getOperatingSystemVersion())) {
			return;
		}

		List<MacApp> inScope;
		try {
			inScope = DeployableObject.getInScope(new DeployableTarget().setComputer(computer).setUser(UserHelper.getUserForObject(computer)), MacAppHelper.getMacAppsByDepoymentMethod(SelfServiceObject.DeploymentOptions.PROMPT));
		} catch (NamingException e) {
			jamfLog.error("Unable to recalculate mac apps for computer: " + computer.getID() + " Message: " + e.getMessage());
			return;
		}

		List<MacApp> toAdd = new ArrayList<MacApp>();
		List<ComputerApplication> installedApps;
		if (computer instanceof Computer) {
			installedApps = ((Computer) computer).getApplications();
		} else {
			installedApps = lookupApplications(computer);
		}

		for (MacApp app : inScope) {
			boolean alreadyInstalled = false;
			for (ComputerApplication installedApp : installedApps) {
				// Installed apps are matched by bundle ID ignoring case; a match skips the app
				// with no license check.
				if (app.getBundleID().equalsIgnoreCase(installedApp.getBundleIdentifier())) {
					jamfLog.debug(app.getBundleID() + " : " + installedApp.getBundleIdentifier() + "-" + installedApp.getName() + " : already installed");
					alreadyInstalled = true;
					break;
				}
			}
			if (!alreadyInstalled) {
				// An app is installed only with a VPP license, either assigned to the computer's
				// user or assigned to the serial number when device assignment is allowed.
				boolean hasUserLicense = (VppAssignmentHelper.isUserAssignedItem(UserHelper.getUserForObject(computer), app.getiTunesID()) != null);
				boolean hasDeviceLicense = VppDeviceAssignmentHelper.isEligibleForDeviceBasedAssignment(computer) && VPPLicenseHelper.hasLicenseAssigned(app.getAdamId(), computer.getSerialNumber());
				if (hasUserLicense || hasDeviceLicense) {
					toAdd.add(app);
				} else {
					jamfLog.debug("Not installing " + app + " for " + computer + " because not VPP assigned");
				}
			}
		}
		sendInstallCommands(toAdd, computer);
	}

	public static void sendInstallCommands(List<MacApp> toAdd, ComputerShell computer) {
		AppleMDMCapable target = getInstallApplicationCommandTarget(computer);

		// When the target is the computer and any user push token exists for it, nothing is
		// installed at all, not even through the computer channel.
		if (target instanceof ComputerShell) {
			if (!UserPushToken.lookupUsernamesForDevice(computer.getID()).isEmpty()) {
				return;
			}

			// Clears the delayed user MDM flag and persists it, loading the full Computer when
			// only a shell was passed, but only when at least one app will be sent.
			if (toAdd.size() > 0) {
				//Clear the delayedUserMdm flag
				computer.setDelayedUserMdm(false);
				Computer comp;
				if (computer instanceof Computer) {
					comp = (Computer) computer;
				} else {
					comp = lookupDetailedComputer(computer.getID());
				}
				new ComputerHelper().update(comp, new CRUDHelper.UpdateCriteria[0]);
			}
		}

		boolean pushNeeded = false;
		for (MacApp app : toAdd) {
			// The OR keeps pushNeeded true once any app queued a command; one push covers all
			// queued installs.
			pushNeeded |= sendInstallCommand(app, target);
		}
		if (pushNeeded) {
			PushNotificationUtility.sendCheckInNotifications(Collections.singleton(target), true);
		}
	}

	private static AppleMDMCapable getInstallApplicationCommandTarget(ComputerShell computer) {
		UserPushToken token = UserPushToken.lookupUserTokensForDeviceAndUsername(computer, computer.getLoggedInUsername());
		// A token ID above zero means a user channel exists, so app installs go to the user token;
		// otherwise the computer itself is the target.
		return token.getID() > 0 ? token : computer;
	}

	private static boolean sendInstallCommand(MacApp app, AppleMDMCapable target) {
		MobileDeviceManagementCommand deployApp = new MobileDeviceManagementCommand(target.getMDMCapableType());
		deployApp.setCommand(MDMCommand.InstallApplication);
		deployApp.setProfileID(app.getID());
		deployApp.setProfileUDID(UUID.randomUUID().toString());
		boolean pushNeeded = false;
		try {
			// An install is skipped when the same InstallApplication command is already pending or
			// an app deployment is already pending, so repeated recalculation does not queue
			// duplicates.
			boolean statusPending = AppDeployment.isAppDeploymentPending(target, app.getID());
			if (!MDMHelper.commandIsPending(MDMCommand.InstallApplication, app.getID(), target) && !statusPending) {
				MDMHelper.addToQueue(deployApp, Collections.singletonList(target), -1);
				pushNeeded = true;
			}
		} catch (Exception e) {
			jamfLog.error("Exception deploying app: ", e);
		}

		return pushNeeded;
	}

	public static void recalculateConfigurationProfiles(UserPushToken upt) {
		Computer computer = lookupDetailedComputer(upt.getComputer().getID());
		String username = upt.getUserShortName();

		recalculateConfigurationProfiles(computer, username);
	}

	/**
	 * @param username If null or blank, will be device based
	 */
	private static void recalculateConfigurationProfiles(ComputerShell computer, String username) {
		// Returns before any notification or queue work, so a computer that is not MDM capable
		// gets neither self-service notifications nor profile install/remove commands.
		if (!computer.isMDMCapable()) {
			return;
		}

		boolean isUsernameBlank = com.pelreren.jss.utils.StringUtils.isBlank(username);

		User user = null;
		if (isUsernameBlank) {
			try {
				List<OSXConfigurationProfile> notifiable = DeployableObject.getInScope(new DeployableTarget().setComputer(computer).setUser(computer.getUser()), OSXConfigurationProfileHelper.getProfiles(true, true));
				SelfServiceNotificationHelper.createNotifications(notifiable, computer);
			} catch (NamingException e) {
				jamfLog.error("Error while creating notifications for computer: " + computer.getID() + ". Message: " + e.getMessage());
			}
		} else {
			user = UserHelper.getUserByUsername(username);
			try {
				List<OSXConfigurationProfile> notifiable = DeployableObject.getInScope(new DeployableTarget().setComputer(computer).setUser(user), OSXConfigurationProfileHelper.getProfiles(false, true));
				SelfServiceNotificationHelper.createNotifications(notifiable, user);
			} catch (NamingException e) {
				jamfLog.error("Error while creating notifications for user: " + user.getID() + ". Message: " + e.getMessage());
			}
		}

		AppleMDMCapable mdmDevice = computer;
		MDMCapableType type = MDMCapableType.Computer;
		// With a username, commands go to the user push token of the currently logged-in username,
		// not of the username passed in; if that token is missing or its ID is -1 the method stops
		// after the notification step and queues nothing.
		if (!isUsernameBlank) {
			UserPushToken token = UserPushToken.lookupUserTokensForDeviceAndUsername(computer, computer.getLoggedInUsername());
			//token should not be null at this stage
			if (token == null || token.getID() == -1) {
				return;
			}
			mdmDevice = token;
			type = MDMCapableType.User;
		}

		List<OSXConfigurationProfile> allProfiles = OSXConfigurationProfileHelper.getProfiles();
		List<OSXConfigurationProfile> deletedProfiles = OSXConfigurationProfileHelper.getDeletedProfiles(isUsernameBlank);
		List<OSXConfigurationProfile> toAdd = new ArrayList<OSXConfigurationProfile>();
		List<OSXConfigurationProfile> toRemove = new ArrayList<OSXConfigurationProfile>();

		List<OSXInstalledConfigurationProfile> installedProfiles;
		Set<Integer> installedProfileId = new HashSet<Integer>();
		List<ComputerInstalledCertificate> installedCertificates;

		if (computer instanceof Computer) {
			if (isUsernameBlank) {
				installedProfiles = ((Computer) computer).getInstalledConfigurationProfiles();
			} else {
				installedProfiles = ((Computer) computer).getInstalledConfigurationProfiles(computer.getLoggedInUsername());
			}
			installedCertificates = ((Computer) computer).getCertificates();
		} else {
			if (isUsernameBlank) {
				installedProfiles = lookupOSXInstalledConfigurationProfiles(computer);
			} else {
				installedProfiles = lookupOSXInstalledConfigurationProfiles(computer, computer.getLoggedInUsername());
			}
			installedCertificates = lookupInstalledCertificates(computer);
		}

		for (OSXInstalledConfigurationProfile cp : installedProfiles) {
			// Installed entries with an ID of zero or less are left out, so they never count as
			// installed and never cause a removal.
			if (cp.getId() > 0) {
				installedProfileId.add(cp.getId());
			}
		}

		try {
			List<OSXConfigurationProfile> scopedProfiles = OSXConfigurationProfileHelper.getInScopeProfiles(computer, username);
			for (OSXConfigurationProfile profile : allProfiles) {
				boolean hasProfile = installedProfileId.contains(profile.getID());
				// In-scope profiles missing from the device are added only when the deployment
				// method is 0; out-of-scope installed ones are removed whatever their method.
				if (scopedProfiles.contains(profile)) {
					if (!hasProfile && profile.getDeploymentMethod() == 0) {
						toAdd.add(profile);
					}
				} else if (hasProfile) {
					toRemove.add(profile);
				}
			}
			// Deleted profiles still installed are removed unless a scoped profile shares their
			// payload identifier (case ignored), so a replacement profile keeps the payload on the
			// device.
			for (OSXConfigurationProfile profile : deletedProfiles) {
				boolean hasProfile = installedProfileId.contains(profile.getID());
				if (hasProfile) {
					boolean isInScope = false;
					for (OSXConfigurationProfile scopedProfile : scopedProfiles) {
						if (scopedProfile.getPayloads().getPayloadIdentifier().equalsIgnoreCase(profile.getPayloads().getPayloadIdentifier())) {
							isInScope = true;
							break;
						}
					}
					if (!isInScope) {
						toRemove.add(profile);
					}
				}
			}
		} catch (NamingException e) {
			jamfLog.error("Error while recalculating profiles in scope for computer: " + computer.getID() + ". Message: " + e.getMessage());
		}

		//Update user level profiles that have been updated since installation
		if (type == MDMCapableType.User) {
			// On the user pass, user-level profiles saved after their last install are
			// reinstalled, subject to scope again.
			List<OSXConfigurationProfile> profiles = new ArrayList<OSXConfigurationProfile>();
			for (OSXInstalledConfigurationProfile installedProfile : installedProfiles) {
				OSXConfigurationProfile profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(installedProfile.getId());
				if (profile != null && "user".equals(profile.getLevel())) {
					if (profile.getLastSavedEpoch() > installedProfile.getLastInstallEpoch()) {
						profiles.add(profile);
					}
				}
			}
			try {
				toAdd.addAll(DeployableObject.getInScope(computer, username, profiles));
			} catch (NamingException e) {
				jamfLog.error("Error while recalculating profiles in scope for computer: " + computer.getID() + ". Message: " + e.getMessage());
			}
		}

		//add profiles that need to be refreshed for SCEP to toAdd
		for (OSXInstalledConfigurationProfile cp : installedProfiles) {
			OSXConfigurationProfile profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(cp.getId());
			if (profile != null && profile.isSCEPRefreshAvailable() && OSXConfigurationProfileHelper.contains(profile, SCEP.class)) {
				//we only care if the scep certificate is expired or expiring since it will not redeploy otherwise, we do not need to worry about the other contained certificates
				if (!toAdd.contains(profile)) {
					InstalledCertificate scepCertificate = null;
					for (InstalledCertificate certificate : installedCertificates) {
						//find the scep certificate
						if (certificate != null && certificate.getCertificate() != null) {
							String subject = certificate.getCertificate().getSubjectX500Principal().toString();
							// The certificate is found by the payload identifier appearing in its
							// subject; if several match, the last one wins.
							if (subject.contains(profile.getPayloads().getPayloadIdentifier())) {
								scepCertificate = certificate;
							}
						}
					}
					if (scepCertificate != null) {
						Calendar refreshDate = Calendar.getInstance();
						refreshDate.setTime(scepCertificate.getCertificateExpirationDate());
						// The refresh date is the expiry minus the redeploy lead days. With expiry
						// on day 30 and 5 days lead, redeploy starts once day 25 has passed.
						refreshDate.add(Calendar.DATE, -profile.getRedeployProfileBeforeCertificateExpiresInDays());
						//if the scep certificate is expired or expiring we want to deploy this scep payload again
						if (refreshDate.before(Calendar.getInstance())) {
							toAdd.add(profile);
						}
					}
				}
			}
		}

		List<AppleMDMCapable> changeList = new ArrayList<AppleMDMCapable>();
		changeList.add(mdmDevice);
		boolean pushNeeded = false;
		for (OSXConfigurationProfile profile : toAdd) {
			// A command is only queued when the profile level matches the channel: "computer"
			// profiles on the device pass, "user" profiles on the user pass. Profiles of the other
			// level in toAdd or toRemove are silently skipped.
			if ((type == MDMCapableType.Computer && "computer".equals(profile.getLevel())) || (type == MDMCapableType.User && "user".equals(profile.getLevel()))) {
				MobileDeviceManagementCommand deployProfile = new MobileDeviceManagementCommand(type);
				deployProfile.setCommand(MDMCommand.InstallProfile);
				deployProfile.setProfileID(profile.getID());
				deployProfile.setProfileUDID(profile.getPayloads().getPayloadUUID());
				try {
					// Profile installs and removals skip the queue when the same command for that
					// profile is already pending on the device.
					if (!MDMHelper.commandIsPending(MDMCommand.InstallProfile, profile.getID(), mdmDevice)) {
						MDMHelper.addToQueue(deployProfile, changeList, -1);
						pushNeeded = true;
					}
				} catch (Exception e) {
					jamfLog.error("Exception deploying profile: ", e);
				}
			}
		}
		for (OSXConfigurationProfile profile : toRemove) {
			if ((type == MDMCapableType.Computer && "computer".equals(profile.getLevel())) || (type == MDMCapableType.User && "user".equals(profile.getLevel()))) {
				MobileDeviceManagementCommand removeProfile = new MobileDeviceManagementCommand(type);
				removeProfile.setCommand(MDMCommand.RemoveProfile);
				removeProfile.setProfileID(profile.getID());
				removeProfile.setProfileUDID(profile.getPayloads().getPayloadUUID());
				try {
					if (!MDMHelper.commandIsPending(MDMCommand.RemoveProfile, profile.getID(), mdmDevice)) {
						MDMHelper.addToQueue(removeProfile, changeList, -1);
						pushNeeded = true;
					}
				} catch (Exception e) {
					jamfLog.error("Exception removing profile: ", e);
				}
			}
		}
		// Check-in pushes are only sent on the device-level pass; user-level commands are queued
		// but no push is sent from this method even when pushNeeded is true.
		if (pushNeeded && isUsernameBlank) {
			PushNotificationUtility.sendCheckInNotifications(changeList, true);
		}
	}

}
