/*
 * Reconciles where a managed mobile device app should be installed with where it is installed now,
 * and queues MDM commands to match. It runs as a PriorityRunnable. The private
 * calculateRemovalsAndInstalls splits installed devices into removal candidates and devices the
 * app stays on. It then reconciles both groups against other apps with the same bundle ID: older
 * versions win back removal candidates, newer versions claim their devices, and equal versions
 * keep theirs. Configuration and per-app VPN updates, removals, app updates, installs and
 * downgrades are then queued in that order.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.google.common.collect.Multimap;
import com.pelreren.jss.appmaintenance.updater.IOSAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.AppUpdaterFactory;
import com.pelreren.jss.appmaintenance.updater.app.ios.IOSAppUpdater;
import com.pelreren.jss.objects.deployable.scope.DeployableObjectScopeCalculationCache;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.site.SiteChangeAction;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.Selector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class MobileDeviceAppScopeCalculator extends PriorityRunnable
{
	private final static Logger jamfLog = Logger.getLogger(MobileDeviceAppScopeCalculator.class);
	private MobileDeviceApp mobileDeviceApp;
	private SiteChangeAction siteChangeAction;
	/**
	 * Defaults to false when the two-argument constructor is used, so run() computes the real
	 * scope.
	 */
	private boolean clearScope;
	
	public MobileDeviceAppScopeCalculator(MobileDeviceApp mobileDeviceApp, SiteChangeAction siteChangeAction)
	{
		this.mobileDeviceApp = mobileDeviceApp;
		this.siteChangeAction = siteChangeAction;
	}
	
	public MobileDeviceAppScopeCalculator(MobileDeviceApp mobileDeviceApp, SiteChangeAction siteChangeAction, boolean clearScope)
	{
		this(mobileDeviceApp, siteChangeAction);
		this.clearScope = clearScope;
	}
	
	@Override
    public void run()
	{
		// With clearScope an empty scope is passed, so every non-personal managed install becomes
		// a removal candidate unless the app is excluded from removal.
		if (clearScope)
			calculateRemovalsAndInstalls(new ArrayList<MobileDeviceShell>());
		else
			calculateRemovalsAndInstalls();
	}
	
	public void calculateRemovalsAndInstalls()
	{
		// Non-managed apps are ignored here and again in the private overload, so run() never
		// queues commands for them.
		if (mobileDeviceApp == null || !mobileDeviceApp.isDeployAsManagedApp())
			return;
		try
		{
			// A NamingException while computing scope is only logged, and no commands are queued.
			calculateRemovalsAndInstalls(mobileDeviceApp.calculateTargetMobileDevices());
		}
		catch (NamingException e)
		{
			jamfLog.warn("Unable to determine scope of mobile device app: " + mobileDeviceApp.getName(), e);
		}
	}

	private void calculateRemovalsAndInstalls(List<MobileDeviceShell> allDevicesInScope)
	{
		if (mobileDeviceApp == null || allDevicesInScope == null || !mobileDeviceApp.isDeployAsManagedApp())
			return;
		try
		{
			
			// Despite its name, this selector matches devices that cannot install managed
			// applications; those are the ones handed to CollectionUtils.remove.
			Selector<MobileDeviceShell> isManagedCapable = new Selector<MobileDeviceShell>()
			{
				@Override
                public boolean matches(MobileDeviceShell o)
				{
					return !o.isInstallManagedApplicationCapable();
				}
			};
			
			CollectionUtils.remove(allDevicesInScope, isManagedCapable);
			// The filtered list is copied into a set so later additions and removals of devices
			// act on unique entries.
			Set<MobileDeviceShell> allMobileDevicesInScope = new HashSet<MobileDeviceShell>(allDevicesInScope);
			List<MobileDeviceShell> devicesWithAppInstalledAndManaged;
			// current site is not -1 but site change was not just performed.  Use site scoped query
			if (mobileDeviceApp.getSite().getID() > 0 && !siteChangeAction.sitesChanged())
				devicesWithAppInstalledAndManaged = MobileDeviceAppHelper.getDevicesWithAppInstalledAndManagedForSite(mobileDeviceApp);
			else
				devicesWithAppInstalledAndManaged = MobileDeviceAppHelper.getDevicesWithAppInstalledAndManaged(mobileDeviceApp);

			// populate a map of devices in scope for fast lookup
			Map<Integer, MobileDeviceShell> allDevicesInScopeByID = new HashMap<Integer, MobileDeviceShell>();
			// Scope membership is checked by device ID, not by shell equality, when classifying
			// installed devices below.
			for (MobileDeviceShell shell : allMobileDevicesInScope)
			{
				allDevicesInScopeByID.put(shell.getID(), shell);
			}
			
			List<MobileDeviceShell> devicesToRemoveFrom = new ArrayList<MobileDeviceShell>();
			List<MobileDeviceShell> devicesAppRemainsOn = new ArrayList<MobileDeviceShell>();
			Set<MobileDeviceShell> personalDevicesWithApp = new HashSet<MobileDeviceShell>();
			// Personal devices are never removal candidates here; they are collected and joined to
			// the scope so they still get updates and installs.
			for (MobileDeviceShell shell : devicesWithAppInstalledAndManaged)
			{
				if (shell.isPersonal())
				{
					personalDevicesWithApp.add(shell);
				}
				else if (!allDevicesInScopeByID.containsKey(shell.getID()) && !MobileDeviceAppHelper.isAppExcludedFromRemoval(mobileDeviceApp))
				{
					devicesToRemoveFrom.add(shell);
				}
				else
				{
					devicesAppRemainsOn.add(shell);
				}
			}
			
			jamfLog.debug("APPCOMPARE: saving app: " + mobileDeviceApp.getName() + " " + mobileDeviceApp.getVersion());
			// From here on allMobileDevicesInScope also holds personal devices that already have
			// the app, even if they are outside its calculated scope.
			allMobileDevicesInScope.addAll(personalDevicesWithApp);

			List<MobileDeviceApp> otherAppsWithBundleID = MobileDeviceAppHelper.getMobileDeviceAppsByBundleID(mobileDeviceApp.getBundleID(), false);
			// The current app is dropped so it is not compared with itself.
			otherAppsWithBundleID.remove(mobileDeviceApp);
			
			// Sorting and then reversing orders the apps from newest to oldest by compareTo. Newer
			// apps therefore fill inNewerAppScopes before any older app is checked. With versions
			// 3, 2 and 1 and the current app at 2, version 3's targets are recorded first, so
			// version 1 only redeploys candidates outside version 3's scope.
			Collections.sort(otherAppsWithBundleID);
			Collections.reverse(otherAppsWithBundleID);
			HashMap<MobileDeviceApp,List<MobileDeviceShell>> olderVersionsToDeploy = new HashMap<MobileDeviceApp,List<MobileDeviceShell>>();
			List<MobileDeviceShell> inNewerAppScopes = new LinkedList<MobileDeviceShell>();
			
			// The cache is shared only by the older-version scope calculations; newer and equal
			// versions use the uncached overload.
			DeployableObjectScopeCalculationCache cache = new DeployableObjectScopeCalculationCache();
				
			for (MobileDeviceApp other : otherAppsWithBundleID)
			{
				if(other.compareTo(mobileDeviceApp) < 0)
				{
					
					jamfLog.debug("APPCOMPARE: " + other.getVersion() + " is SMALLER than " + mobileDeviceApp.getVersion());
					List<MobileDeviceShell> redeploy = new ArrayList<MobileDeviceShell>();
					for(MobileDeviceShell md : other.calculateTargetMobileDevices(cache))
					{
						if (devicesToRemoveFrom.contains(md) && !inNewerAppScopes.contains(md))	
						{						
							jamfLog.debug("APPCOMPARE: Device ID: " + md.getID()+ " is in scope of an older app: Old Size: " + devicesToRemoveFrom.size());
							redeploy.add(md);
							// A redeployed device leaves the removal list, so it gets the older
							// version instead of a removal. Any later, older version cannot claim
							// it again.
							devicesToRemoveFrom.remove(md);
							jamfLog.debug("APPCOMPARE: New size " + devicesToRemoveFrom.size());
						}
					}
					if(!redeploy.isEmpty())
					{
						jamfLog.debug("APPCOMPARE: will downgrade " + redeploy.size() + " to version " + other.getVersion());
						olderVersionsToDeploy.put(other, redeploy);
					}
				}
				else if(other.compareTo(mobileDeviceApp) > 0)
				{
					jamfLog.debug("APPCOMPARE: " + other.getVersion() + " is LARGER than " + mobileDeviceApp.getVersion());
					inNewerAppScopes.addAll(other.calculateTargetMobileDevices());
				}
				else
				{
					jamfLog.debug("APPCOMPARE: Versions are identical to app ID: " + other.getID());
					// A device in another same-version app's scope keeps the app: it is neither
					// removed nor reinstalled.
					for(MobileDeviceShell md : other.calculateTargetMobileDevices())
					{
						if (devicesToRemoveFrom.contains(md))
						{
							jamfLog.debug("APPCOMPARE: Device ID: " + md.getID()+ " is in scope of another app with the same version: Old Size: " + devicesToRemoveFrom.size());
							devicesToRemoveFrom.remove(md);
							jamfLog.debug("APPCOMPARE: New size " + devicesToRemoveFrom.size());
						}
					}
				}
			}

			jamfLog.debug("APPCOMPARE: In Newer Scopes:" + inNewerAppScopes.size());
			// Devices targeted by a newer version are dropped from removals, configuration updates
			// and installs alike.
			devicesToRemoveFrom.removeAll(inNewerAppScopes);
			devicesAppRemainsOn.removeAll(inNewerAppScopes);
			allMobileDevicesInScope.removeAll(inNewerAppScopes);		
			
			ManagedAppConfiguration appConfig = mobileDeviceApp.getManagedAppConfiguration();
			// The configuration command is queued only when the configuration changed and at least
			// one device keeps the app.
			if (!devicesAppRemainsOn.isEmpty() && appConfig.isChanged())
			{
				jamfLog.debug("APPCOMPARE: Updating App Config for:" + devicesAppRemainsOn.size());
				MobileDeviceManagementCommand updateConfiguration = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				updateConfiguration.setCommand(MDMCommand.SettingsManagedAppConfiguration);
				updateConfiguration.setProfileID(mobileDeviceApp.getID());
				try
				{
					MDMHelper.addToQueue(updateConfiguration, devicesAppRemainsOn, -1);
					// The check-in push follows queueing so devices contact the server and fetch
					// the queued command.
					PushNotificationUtility.sendCheckInNotifications(devicesAppRemainsOn, true);
				}
				catch (Exception e)
				{
					// Each command step catches its own failure, so a failed config update does
					// not stop the VPN, removal or install steps.
					jamfLog.error("Exception adding command for App Configuration: ", e);
				}
			}
			
			//Update the per-app VPN
			if (!devicesAppRemainsOn.isEmpty() && mobileDeviceApp.isPerAppStatusChanged())
			{
				// Same queue-then-push pattern as the configuration update, triggered by a change
				// in per-app VPN status.
				jamfLog.debug("APPCOMPARE: Updating Per App Status for:" + devicesAppRemainsOn.size());
				MobileDeviceManagementCommand updatePerAppVpn = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				updatePerAppVpn.setCommand(MDMCommand.SettingsMobileDevicePerAppVpn);
				updatePerAppVpn.setProfileID(mobileDeviceApp.getID());
				try
				{
					MDMHelper.addToQueue(updatePerAppVpn, devicesAppRemainsOn, -1);
					PushNotificationUtility.sendCheckInNotifications(devicesAppRemainsOn, true);
				}
				catch (Exception e)
				{
					jamfLog.error("Exception adding command for Per App VPN: ", e);
				}
			}

			// queue up remove commands for all devices

			if (!devicesToRemoveFrom.isEmpty())
			{
				jamfLog.debug("APPCOMPARE: Removing app from " + devicesToRemoveFrom.size());
				MobileDeviceManagementCommand removeAppCommand = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				removeAppCommand.setCommand(MDMCommand.RemoveApplication);
				removeAppCommand.setProfileID(mobileDeviceApp.getID());
				try
				{
					// One RemoveApplication command carrying this app's ID is queued for every
					// remaining candidate.
					MDMHelper.addToQueue(removeAppCommand, devicesToRemoveFrom, -1);
					PushNotificationUtility.sendCheckInNotifications(devicesToRemoveFrom, true);
				}
				catch (Exception e)
				{
					jamfLog.error("Exception removing app: ", e);
				}
			}

			// this app could be installed on devices not in scope since it's assignment has changed (very broad assign, smaller restricted assign).  App update only applies to
			// devices in scope of this app configuration.
			if (!mobileDeviceApp.isDeleted())
			{
				// Restrict to devices in scope of the configuration
				devicesWithAppInstalledAndManaged.retainAll(allMobileDevicesInScope);
				// The updater receives only installed devices that are still in scope, including
				// personal ones and excluding devices claimed by newer versions.
				IOSAppProxy proxy = new IOSAppProxy(mobileDeviceApp);
				// The factory result is cast to IOSAppUpdater because it is looked up by the
				// MobileDeviceApp class.
				IOSAppUpdater updater = (IOSAppUpdater) AppUpdaterFactory.buildAppUpdaterFor(MobileDeviceApp.class);
				updater.sendUpdates(proxy, devicesWithAppInstalledAndManaged);

				// The multimap groups the IDs of devices that have the app installed under the
				// keys "Managed" and "Unmanaged", as queried below.
				Multimap<String,Integer> deviceIdsWithAppInstalled = MobileDeviceAppHelper.getIdsForDevicesWithAppInstalled(mobileDeviceApp);
				List<MobileDeviceShell> devicesToDeployTo = new ArrayList<MobileDeviceShell>();

				// Deploy Managed / Self Service
				if (mobileDeviceApp.isDeployedViaSelfService() && mobileDeviceApp.doTakeOverManagement())
				{
					// new app is deployed via SS and takes over management.  If an unmanaged install exists, the user can start the self service app and install already purchase app.
					jamfLog.debug("APPCOMPARE 1");
					
					// handle iOS 9 BYOD case where self service is available but assigned app is installed in an "unmanaged" state
					Collection<Integer>	deviceIdsWithAppInstalledNotManaged = deviceIdsWithAppInstalled.get("Unmanaged");

					// Self Service with takeover: only iOS 9 or later devices whose install is
					// unmanaged get an install, which puts the app under management.
					for (MobileDeviceShell shell :  allMobileDevicesInScope)
					{
						// iOS 9 self service unmanaged BYOD devices with app installed
						if (shell.isIosVersionAtLeast(MobileDeviceOS.iOS9) && deviceIdsWithAppInstalledNotManaged.contains(shell.getID()))
						{
							jamfLog.debug("Deploying app to device ID: " + shell.getID());
							devicesToDeployTo.add(shell);
						}
					}
				}
				// Deploy Managed / Not Self Service
				else if (!mobileDeviceApp.isDeployedViaSelfService() && mobileDeviceApp.doTakeOverManagement())
				{
					// new assignment is deployed managed, not via self service.  Any app already installed, even unmanaged needs to be managed by the new configuration
					jamfLog.debug("APPCOMPARE 2");
					Collection<Integer>	deviceIdsWithAppInstalledAndManaged = deviceIdsWithAppInstalled.get("Managed");
					
					// Managed, not Self Service, with takeover: every device without a managed
					// install gets one, except pre-iOS 9 devices holding an unmanaged copy. For
					// example, an iOS 8 device with an unmanaged copy is skipped, while an iOS 9
					// device with one, or any device without the app, is sent an install.
					for (MobileDeviceShell shell :  allMobileDevicesInScope)
					{
						// handle iOS 9 BYOD case where assigned app is not self service but exists in an "unmanaged" state
						if (!deviceIdsWithAppInstalledAndManaged.contains(shell.getID())
								&& (shell.isIosVersionAtLeast(MobileDeviceOS.iOS9) || !deviceIdsWithAppInstalled.containsEntry("Unmanaged", shell.getID())))
						{
							jamfLog.debug("Deploying app to device ID: " + shell.getID());
							devicesToDeployTo.add(shell);
						}
					}
				}
				// Do not deploy Managed / Self Service App
				else if (!mobileDeviceApp.isDeployedViaSelfService() && !mobileDeviceApp.doTakeOverManagement())
				{
					jamfLog.debug("APPCOMPARE 3");
					// Without takeover, only devices absent from both keys are targeted, so
					// existing unmanaged copies are left alone. Self Service without takeover
					// matches no branch and sends no installs.
					for (MobileDeviceShell shell :  allMobileDevicesInScope)
					{
						// issue install to all devices that don't have the app at all
						if (!deviceIdsWithAppInstalled.containsValue(shell.getID()))
						{
							jamfLog.debug("Deploying app to device ID: " + shell.getID());
							devicesToDeployTo.add(shell);
						}
					}
				}

				// Install commands go out only when at least one device was selected.
				if (!devicesToDeployTo.isEmpty())
				{
					jamfLog.debug("APPCOMPARE:  Sending Install command to " + devicesToDeployTo.size());
					MobileDeviceAppHelper.sendInstallCommands(mobileDeviceApp, devicesToDeployTo);
				}
			}
			
			jamfLog.debug("APPCOMPARE: processing downgrades");
			
			// Downgrades run last, after removals and installs of this app. The order among older
			// versions follows HashMap iteration, which is unspecified.
			for (MobileDeviceApp olderVersion : olderVersionsToDeploy.keySet())
			{
				jamfLog.debug("APPCOMPARE: downgrading " + olderVersionsToDeploy.get(olderVersion).size() + " devices to version " + olderVersion.getVersion());
				MobileDeviceAppHelper.sendInstallCommands(olderVersion, olderVersionsToDeploy.get(olderVersion));
			}

		}
		catch (NamingException e)
		{
			// A NamingException from another app's scope calculation skips every step after it,
			// including downgrades, but commands already queued stay queued.
			jamfLog.warn("Unable to determine scope of mobile device app: " + mobileDeviceApp.getName(), e);
		}
	}
}
