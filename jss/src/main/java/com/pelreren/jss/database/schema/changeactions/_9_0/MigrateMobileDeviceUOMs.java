package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 *         Migrates mobile device units of measurement from previous versions of
 *         the JSS. In previous versions, the UOM were inconsistent.
 */
public class MigrateMobileDeviceUOMs extends DatabaseChangeAction
{
	private static final Logger	jamfLog	= Logger.getLogger(MigrateMobileDeviceUOMs.class);

	@Override
	public boolean process()
	{
		boolean succeeded = true;
		PreparedStatement ps = null;
		try
		{
			jamfLog.debug("MigrateMD UOMs");
			// Order matters: blank values are zeroed first, then "GB" suffixed values, then plain
			// decimal values. The NOT LIKE guards keep the decimal updates from touching values
			// the earlier updates already handled.
			List<String> updateCommands = new ArrayList<String>();
			updateCommands.add("UPDATE mobile_device_details SET disk_size_mb=0 WHERE disk_size LIKE ''");
			updateCommands.add("UPDATE mobile_device_details SET disk_available_mb=0 WHERE disk_available LIKE ''");
			updateCommands.add("UPDATE mobile_device_details SET disk_percent_full=0 WHERE disk_used LIKE ''");

			// Strips the two-character "GB" suffix and converts to MB, so for example "15.5GB"
			// becomes ROUND(15.5 * 1024) = 15872.
			updateCommands.add("UPDATE mobile_device_details SET disk_size_mb=ROUND(SUBSTRING(disk_size, 1, length(disk_size)-2) * 1024) WHERE disk_size LIKE '%GB'");
			updateCommands.add("UPDATE mobile_device_details SET disk_available_mb=ROUND(SUBSTRING(disk_available, 1, length(disk_available)-2) * 1024) WHERE disk_available LIKE '%GB'");
			// you need to escape the backslash here. Simply using 1 backslash will cause the update to not work properly.
			// most backslashes need to be hard escaped using \\, though \\\ can result in a regex style escape, which has
			// its own criteria. Just use \\\\ unless you know what you're doing.
			updateCommands.add("UPDATE mobile_device_details SET disk_percent_full=ROUND(SUBSTRING(disk_used, 1, length(disk_used)-1)*1) WHERE disk_used LIKE '%\\\\%'");
			// Bare decimals are treated as GB; "7.2" becomes ROUND(7.2 * 1024) = 7373.
			updateCommands.add("UPDATE mobile_device_details SET disk_size_mb=ROUND(disk_size * 1024) WHERE disk_size LIKE '%.%' AND disk_size NOT LIKE '%GB'");
			updateCommands.add("UPDATE mobile_device_details SET disk_available_mb=ROUND(disk_available * 1024) WHERE disk_available LIKE '%.%' AND disk_available NOT LIKE '%GB'");
			// you need to escape the backslash here. Simply using 1 backslash will cause the update to not work properly.
			// most backslashes need to be hard escaped using \\, though \\\ can result in a regex style escape, which has
			// its own criteria. Just use \\\\ unless you know what you're doing.
			updateCommands.add("UPDATE mobile_device_details SET disk_percent_full=ROUND(disk_used*1) WHERE disk_used LIKE '%.%' AND disk_used NOT LIKE '%\\\\%'");

			// Every command is run on a new statement assigned to ps, so only the last statement
			// is closed in finally. The first failing command stops the rest from running.
			for (String updateCommand : updateCommands)
			{
				ps = DataSource.prepareStatementForExecute(updateCommand);
				DataSource.execute(ps);
			}
		}
		catch (Exception e)
		{
			succeeded = false;
			jamfLog.error("Error migrating mobile device UOMs", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return succeeded;
	}
}
