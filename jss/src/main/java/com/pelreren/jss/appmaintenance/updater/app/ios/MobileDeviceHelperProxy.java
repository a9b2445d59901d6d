/*
 * Mobile-device side of DeviceHelperProxy. It finds outdated devices by querying the
 * installed-application rows of each device's latest inventory report, and it delegates installs
 * to MobileDeviceAppHelper for the app's catalog entry in one call for all devices.
 */
package com.pelreren.jss.appmaintenance.updater.app.ios;

import com.pelreren.jss.appmaintenance.updater.IOSAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.DeviceHelperProxy;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class MobileDeviceHelperProxy
		implements
			DeviceHelperProxy<MobileDeviceShell, IOSAppProxy>
{
	protected Logger jamfLog = Logger.getLogger(MobileDeviceHelperProxy.class);


	@Override
	public void sendInstallCommands(final IOSAppProxy app, final List<MobileDeviceShell> devicesToUpdate)
	{
		MobileDeviceAppHelper.sendInstallCommands(app.getAppCatalogApp(), devicesToUpdate);
	}


	@Override
	public List<Integer> getDevicesWithOldVersionInstalledAndManaged(final IOSAppProxy app)
	{
		final List<Integer> deviceIDs = new LinkedList<Integer>();

		// Only the latest report counts, through last_report_id, so older reports with other
		// versions cannot match.
		String SQL_STRING = "SELECT mdd.mobile_device_id FROM mobile_devices_denormalized AS mdd";
		SQL_STRING += " JOIN mobile_device_installed_applications AS mdia";
		SQL_STRING += "    ON mdd.last_report_id = mdia.report_id";
		SQL_STRING += " WHERE mdia.identifier = ?";
		SQL_STRING += " AND mdia.management_status = ?";
		// A row matches only when both the version and the short version differ from the app's
		// version. For a target of "2.0", a row with short version "2.0" and version "200" is
		// excluded, and a NULL in either column also excludes the row under SQL comparison rules.
		SQL_STRING += " AND mdia.application_version<>?";
		SQL_STRING += " AND mdia.application_short_version<>?";

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, app.getBundleID());
			// Only apps the device reports as managed are counted; unmanaged installs are never
			// updated.
			ps.setString(2, "Managed");
			ps.setString(3, app.getVersion());
			ps.setString(4, app.getVersion());
			rs = DataSource.executeQuery(ps);

			while (rs.next())
			{
				deviceIDs.add(rs.getInt("mdd.mobile_device_id"));
			}
		}
		catch (final Exception t)
		{
			// On any failure the SQL is logged and the IDs read so far, possibly none, are
			// returned, so the caller updates fewer devices instead of failing.
			jamfLog.error(SQL_STRING, t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return deviceIDs;
	}

}
