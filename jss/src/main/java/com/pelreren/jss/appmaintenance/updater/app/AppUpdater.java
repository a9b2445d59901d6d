/*
 * Pushes newer versions of apps to the devices that should get them. For each app deployed as a
 * managed app, sendUpdates(List) works out the devices in the app's scope and passes them to
 * sendUpdates(app, devices). That method compares them by ID with the devices the device helper
 * reports as holding an older managed copy, and sends install commands only to the matches. The
 * settings helper decides, with the app's own flags, whether an app is updated at all.
 */
package com.pelreren.jss.appmaintenance.updater.app;

import com.google.common.collect.Lists;
import com.pelreren.jss.appmaintenance.updater.AppProxy;
import com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettingsHelper;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.threading.PriorityRunnable;

import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

public class AppUpdater <T extends AppProxy, U extends ManagementShell>
		extends
			PriorityRunnable
{
	private static final Logger jamfLog = Logger.getLogger(AppUpdater.class);
	private final DeviceHelperProxy<U, T> deviceHelper;
	private final AppUpdateSettingsHelper settingsHelper;


	public AppUpdater(final DeviceHelperProxy<U, T> deviceHelper, final AppUpdateSettingsHelper settingsHelper)
	{
		this.deviceHelper = deviceHelper;
		this.settingsHelper = settingsHelper;
	}


	@Override
	/**
	 * {@inheritDoc}
	 * 
	 */
	public void run()
	{
		throw new NotImplementedException("This method is not yet implemented>");
	}


	/**
	 * For each app in appsToUpdate, this class calculates the target devices and
	 * then calls {@link #sendUpdates(AppProxy, List)} with the calculated target
	 * devices
	 * 
	 * @param appsToUpdate
	 */
	public void sendUpdates(final List<T> appsToUpdate)
	{
		jamfLog.debug("Running " + this.getClass().getSimpleName() + ".");
		for (final T app : appsToUpdate)
		{
			// Apps not deployed as managed apps are never updated here, so their scope is not even
			// calculated.
			if (!app.isDeployedAsManagedApp())
				continue;
			List<U> devicesWithAppInScope;
			try
			{
				devicesWithAppInScope = app.calculateTargetDevices();
			}
			catch (final NamingException e)
			{
				// A scope failure only skips this app; the loop goes on with the rest of the list.
				jamfLog.error("Error while calculating the app scope for app: " + app.getName(), e);
				continue;
			}
			sendUpdates(app, devicesWithAppInScope);
		}
	}


	public void sendUpdates(final T app, final List<U> devicesWithAppInScope)
	{
		// At least one condition must hold to go on: the app's own keep-up-to-date flag, the
		// global setting for all apps, or the app being in-house. So an in-house app is updated
		// even when both flags are off.
		if (!(app.keepDescriptionAndIconUpToDate() || settingsHelper.getSettings()
				.keepAllAppsDescIconUpToDate() || app.getType() == App.AppType.InHouse))
		{
			return;
		}
		// Device IDs come back as Integers and are matched against device.getID(). For example,
		// scope IDs 1, 2, 3 and outdated IDs [2, 5] give devicesToUpdate = [2], and device 5 is
		// ignored because it is out of scope.
		final List<Integer> devicesWithOldAppVersion = deviceHelper.getDevicesWithOldVersionInstalledAndManaged(app);
		final List<U> devicesToUpdate = Lists.newArrayList();
		for (final U device : devicesWithAppInScope)
		{
			if (devicesWithOldAppVersion.contains(device.getID()))
				devicesToUpdate.add(device);
		}
		// The helper is called only when there is at least one device to update.
		if (!devicesToUpdate.isEmpty())
			deviceHelper.sendInstallCommands(app, devicesToUpdate);
	}

}
