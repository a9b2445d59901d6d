/*
 * Mac side of DeviceHelperProxy. The query finds computers whose latest report lists the app's
 * bundle ID from the Mac App Store at a different version. That list is then narrowed to computers
 * whose user holds a user assignment for the app, or that hold a device license for it. Installs
 * go out one computer at a time.
 */
package com.pelreren.jss.appmaintenance.updater.app.mac;

import com.pelreren.jss.appmaintenance.updater.MacAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.DeviceHelperProxy;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppDeviceAssignmentHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class MacDeviceHelperProxy
		implements
			DeviceHelperProxy<ComputerShell, MacAppProxy>
{
	protected Logger jamfLog = Logger.getLogger(MacDeviceHelperProxy.class);


	@Override
	public void sendInstallCommands(final MacAppProxy app, final List<ComputerShell> devicesToUpdate)
	{
		for (final ComputerShell device : devicesToUpdate)
		{
			// ComputerHelper takes a list of apps and one computer, so each device gets its own
			// call with a one-item list.
			ComputerHelper.sendInstallCommands(Collections.singletonList(app.getAppCatalogApp()), device);
		}

	}


	@Override
	public List<Integer> getDevicesWithOldVersionInstalledAndManaged(final MacAppProxy app)
	{
		final List<Integer> deviceIDs = new LinkedList<Integer>();

		String SQL_STRING = "SELECT cd.computer_id FROM computers_denormalized AS cd";
		SQL_STRING += " JOIN applications AS app";
		SQL_STRING += "    ON cd.last_report_id = app.report_id";
		SQL_STRING += " WHERE app.bundle_id = ?";
		SQL_STRING += " AND app.application_version<>?";
		// Only Mac App Store copies are compared, so a copy of the same bundle installed another
		// way is not updated.
		SQL_STRING += " AND app.mac_app_store = 1";

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, app.getBundleID());
			ps.setString(2, app.getVersion());
			rs = DataSource.executeQuery(ps);

			while (rs.next())
			{
				deviceIDs.add(rs.getInt("cd.computer_id"));
			}
		}
		catch (final Exception t)
		{
			// On failure the IDs read so far, possibly none, still go through the assignment
			// filter below.
			jamfLog.error(SQL_STRING, t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		// The result is only the outdated computers that are also licensed for the app.
		return getDeviceIDsWithAppAssigned(app, deviceIDs);
	}


	private List<Integer> getDeviceIDsWithAppAssigned(final MacAppProxy app, final List<Integer> deviceIDs)
	{
		final List<Integer> deviceIDsWithAppAssigned = new LinkedList<Integer>();
		try
		{
			// The iTunes ID is the key for both license checks. It is parsed once before the loop,
			// so a non-numeric ID leaves the list empty and no computer is updated for this app.
			final long adamId = Long.parseLong(app.getiTunesID());
			for (final int id : deviceIDs)
			{
				// Each ID is looked up in turn, and both license checks run per computer; a user
				// assignment short-circuits the device check.
				final ComputerShell c = ComputerHelper.getComputerByID(id);
				if ((VppAssignmentHelper.isUserAssignedItem(UserHelper.getUserForObject(c), adamId) != null)
						|| VppDeviceAssignmentHelper.hasDeviceLicense(c, adamId))
				{
					deviceIDsWithAppAssigned.add(id);
				}
			}
		}
		catch (final NumberFormatException e)
		{
			jamfLog.error("Error parsing iTunes ID (" + app.getiTunesID() + ") into Long.", e);
		}
		return deviceIDsWithAppAssigned;
	}


}
