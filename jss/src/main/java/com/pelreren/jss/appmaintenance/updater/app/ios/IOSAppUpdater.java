/*
 * Fixes AppUpdater to iOS app proxies and mobile device shells, so it can only be built with the
 * mobile-device helper and the iOS settings helper; all update logic is inherited.
 */
package com.pelreren.jss.appmaintenance.updater.app.ios;

import com.pelreren.jss.appmaintenance.updater.IOSAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.AppUpdater;
import com.pelreren.jss.appmaintenance.updater.settings.ios.IOSAppUpdateSettingsHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;

public class IOSAppUpdater
		extends
			AppUpdater<IOSAppProxy, MobileDeviceShell>
{

	public IOSAppUpdater(final MobileDeviceHelperProxy deviceHelper, final IOSAppUpdateSettingsHelper settingsHelper)
	{
		super(deviceHelper, settingsHelper);
	}

}
