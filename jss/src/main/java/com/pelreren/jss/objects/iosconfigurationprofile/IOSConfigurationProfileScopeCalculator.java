package com.pelreren.jss.objects.iosconfigurationprofile;

import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Brings a profile's installs in line with its scope: queues installs for targeted devices and
 * removals for installed devices that fell out of scope, then sends check-in pushes.
 */
public class IOSConfigurationProfileScopeCalculator extends PriorityRunnable
{
	private static final Logger jamfLog = Logger.getLogger(IOSConfigurationProfileScopeCalculator.class);

	private IOSConfigurationProfile profile;
	private boolean redeployOverExisting;

	public IOSConfigurationProfileScopeCalculator(IOSConfigurationProfile profile, boolean redeployOverExisting)
	{
		this.profile = profile;
		this.redeployOverExisting = redeployOverExisting;
	}

	@Override
	public void run()
	{
		calculateAndDeploy();
	}

	/**
	 * A NamingException from the scope lookup or queueing is logged as a warning and no commands
	 * are queued; other failures while queueing or pushing are logged per batch, so a failed
	 * deploy still lets the removal batch run.
	 */
	public void calculateAndDeploy()
	{
		// get the collection of everything in and out of scope
		try
		{
			List<MobileDeviceShell> allDevicesThatShouldHaveProfile = profile.calculateTargetMobileDevices();
			List<MobileDeviceShell> devicesWithProfileInstalled = IOSConfigurationProfileHelper.getDevicesWithProfileInstalled(profile);
			List<MobileDeviceShell> devicesToRemoveFrom = new ArrayList<MobileDeviceShell>();
			List<MobileDeviceShell> devicesToDeployTo = new ArrayList<MobileDeviceShell>();

			// calculate who should get profile and who should have it removed
			Set<Integer> devicesWithProfileInstalledIDs = new HashSet<Integer>();
			Set<Integer> allDevicesThatShouldHaveProfileIDs = new HashSet<Integer>();

			for(MobileDeviceShell md: allDevicesThatShouldHaveProfile)
			{
				allDevicesThatShouldHaveProfileIDs.add(md.getID());
			}

			for(MobileDeviceShell md: devicesWithProfileInstalled)
			{
				devicesWithProfileInstalledIDs.add(md.getID());

				// the device is installed and not in scope, we should remove it
				if(!allDevicesThatShouldHaveProfileIDs.contains(md.getID()))
				{
					devicesToRemoveFrom.add(md);
				}
				// device is installed, and should be, but we are redeploying over existing
				else
				{
					// Redeploying to devices that already have the profile is done here only for
					// deployment method 1; method 0 covers it below by taking the whole target
					// list.
					if(redeployOverExisting && this.profile.getDeploymentMethod() == ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE)
					{
						devicesToDeployTo.add(md);
					}
				}
			}

			// any devices that should have the profile assigned, but not installed should have it only if we are not redeploying overexisting or re-deploying to all
			if(this.profile.getDeploymentMethod() == ConfigurationProfile.DEPLOY_AUTOMATICALLY)
			{
				// redeploy to everything
				if(redeployOverExisting)
				{
					// This replaces the list and drops any devices added above; it is safe only
					// because that loop adds none when the method is 0.
					devicesToDeployTo = allDevicesThatShouldHaveProfile;
				}
				// only deploy to those that are missing the profile
				else
				{
					for(MobileDeviceShell md: allDevicesThatShouldHaveProfile)
					{
						if(!devicesWithProfileInstalledIDs.contains(md.getID()))
						{
							devicesToDeployTo.add(md);
						}
					}
				}
			}

			// before we deploy, clear the queue, if we clear it after it would clear out our new commands
			MDMHelper.clearQueueForIOSConfigurationProfile(this.profile.getID(), true);

			// Profiles carrying a restrictions payload also clear earlier failed App Store
			// restriction commands.
			if(profile.getPayloads().payloadContains("com.apple.applicationaccess"))
			{
				MDMHelper.clearFailedAppStoreRestrictions();
			}

			if(!devicesToDeployTo.isEmpty()) // deploy to those that are missing, or all - if re-deploy over existing is selected
			{
				MobileDeviceManagementCommand deployProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				deployProfile.setCommand(MDMCommand.InstallProfile);
				deployProfile.setProfileID(this.profile.getID());
				deployProfile.setProfileUDID(this.profile.getPayloadUUID());

				try
				{
					MDMHelper.addToQueue(deployProfile, devicesToDeployTo, -1);
					PushNotificationUtility.sendCheckInNotifications(devicesToDeployTo, true);
				}
				catch(Exception e)
				{
					jamfLog.error("Exception deploying profile: ", e);
				}
			}

			if(!devicesToRemoveFrom.isEmpty()) // remove from those that are no longer in scope
			{
				MobileDeviceManagementCommand removeProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				removeProfile.setCommand(MDMCommand.RemoveProfile);
				removeProfile.setProfileID(this.profile.getID());
				removeProfile.setProfileUDID(this.profile.getPayloadUUID());

				try
				{
					MDMHelper.addToQueue(removeProfile, devicesToRemoveFrom, -1);
					PushNotificationUtility.sendCheckInNotifications(devicesToRemoveFrom, true);
				}
				catch(Exception e)
				{
					jamfLog.error("Exception removing profile: ", e);
				}
			}
		}
		catch(NamingException e)
		{
			jamfLog.warn("Unable to determine scope of iOS Configuration Profile: " + this.profile.getName(), e);
		}
	}
}
