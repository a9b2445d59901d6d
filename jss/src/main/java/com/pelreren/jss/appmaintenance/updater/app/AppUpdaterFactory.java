/*
 * Creates an AppUpdater wired to the platform's device helper and settings helper for the given
 * app class. MacApp gets the Mac helpers and MobileDeviceApp gets the mobile-device helpers.
 * Matching uses equals, so a subclass of either is rejected like any other class with
 * IllegalArgumentException. A null class reaches clazz.getSimpleName() and throws
 * NullPointerException.
 */
package com.pelreren.jss.appmaintenance.updater.app;

import com.pelreren.jss.appmaintenance.updater.app.ios.IOSAppUpdater;
import com.pelreren.jss.appmaintenance.updater.app.ios.MobileDeviceHelperProxy;
import com.pelreren.jss.appmaintenance.updater.app.mac.MacAppUpdater;
import com.pelreren.jss.appmaintenance.updater.app.mac.MacDeviceHelperProxy;
import com.pelreren.jss.appmaintenance.updater.settings.ios.IOSAppUpdateSettingsHelper;
import com.pelreren.jss.appmaintenance.updater.settings.mac.MacAppUpdateSettingsHelper;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;

public class AppUpdaterFactory
{

	/**
	 * The raw AppUpdater return type lets one method return both differently parameterised
	 * subclasses.
	 */
	@SuppressWarnings(
		{"unchecked", "rawtypes"})
	public static <T extends App> AppUpdater buildAppUpdaterFor(final Class<T> clazz)
	{
		if (MacApp.class.equals(clazz))
		{
			final MacDeviceHelperProxy deviceHelperProxy = new MacDeviceHelperProxy();
			final MacAppUpdateSettingsHelper settingsHelper = new MacAppUpdateSettingsHelper();
			return new MacAppUpdater(deviceHelperProxy, settingsHelper);
		}
		if (MobileDeviceApp.class.equals(clazz))
		{
			final MobileDeviceHelperProxy deviceHelperProxy = new MobileDeviceHelperProxy();
			final IOSAppUpdateSettingsHelper settingsHelper = new IOSAppUpdateSettingsHelper();
			return new IOSAppUpdater(deviceHelperProxy, settingsHelper);
		}
		throw new IllegalArgumentException("Class " + clazz.getSimpleName() + " is not supported.");
	}

}
