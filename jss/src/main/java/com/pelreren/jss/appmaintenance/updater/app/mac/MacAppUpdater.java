/*
 * Fixes AppUpdater to Mac app proxies and computer shells, so it can only be built with the Mac
 * device helper and the Mac settings helper; all update logic is inherited.
 */
package com.pelreren.jss.appmaintenance.updater.app.mac;

import com.pelreren.jss.appmaintenance.updater.MacAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.AppUpdater;
import com.pelreren.jss.appmaintenance.updater.settings.mac.MacAppUpdateSettingsHelper;
import com.pelreren.jss.objects.computer.ComputerShell;

public class MacAppUpdater
		extends
			AppUpdater<MacAppProxy, ComputerShell>
{

	public MacAppUpdater(final MacDeviceHelperProxy deviceHelper, final MacAppUpdateSettingsHelper settingsHelper)
	{
		super(deviceHelper, settingsHelper);
	}

}
