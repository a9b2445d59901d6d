/*
 * The platform-specific operations AppUpdater relies on: finding the IDs of devices with an
 * outdated managed copy of an app, and installing it on chosen devices.
 */
package com.pelreren.jss.appmaintenance.updater.app;

import com.pelreren.jss.appmaintenance.updater.AppProxy;
import com.pelreren.jss.objects.ManagementShell;

import java.util.List;

public interface DeviceHelperProxy <T extends ManagementShell, S extends AppProxy>
{
	void sendInstallCommands(final S app, final List<T> devicesToUpdate);


	List<Integer> getDevicesWithOldVersionInstalledAndManaged(final S app);

}
