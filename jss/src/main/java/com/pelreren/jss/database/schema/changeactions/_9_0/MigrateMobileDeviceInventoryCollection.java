package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * 
 *         Fills the inventory collection columns of the
 *         mobile_device_management_inventory_collection_preferences table from
 *         existing columns in other tables. Also migrate inventory frequency
 *         settings to the new format.
 */
public class MigrateMobileDeviceInventoryCollection extends DatabaseChangeAction
{
	private static Logger	jamfLog	= Logger.getLogger(MigrateMobileDeviceInventoryCollection.class);

	@Override
	public boolean process()
	{
		boolean succeeded = true;
		String STATEMENT_MIGRATE = "";
		String STATEMENT_UPDATE = "";
		PreparedStatement ps = null;

		try
		{
			// Statement for migrating inventory preferences.
			STATEMENT_MIGRATE = "INSERT INTO mobile_device_management_inventory_collection_preferences (inventory_frequency) (SELECT inventory_frequency FROM mobile_device_management_framework_preferences)";
			ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
			DataSource.execute(ps);

			// Statement for inventory collection preferences
			// Can't use mobile_device_management_framework_preferences
			// because this was added to the computer_inventory_collection
			// preferences table
			ps = DataSource.prepareStatementForExecute("UPDATE mobile_device_management_inventory_collection_preferences SET update_ldap_info_on_mobile_device_inventory_submissions = (SELECT update_ldap_info_on_mobile_device_inventory_submissions FROM computer_inventory_collection_preferences LIMIT 1)");
			DataSource.execute(ps);

			// Statement for migrating redemption code preference
			// This is here just in case this setting has already been added
			if (columnExists("mobile_device_management_framework_preferences", "accept_unused_redemption_codes_from_mdm"))
			{
				STATEMENT_MIGRATE = "UPDATE mobile_device_management_inventory_collection_preferences SET accept_unused_redemption_codes_from_mdm =  (SELECT  accept_unused_redemption_codes_from_mdm FROM mobile_device_management_framework_preferences)";
				ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
				DataSource.execute(ps);
			}

			/*
			 * The following block statements fixes the formatting of the inventory frequency options so they match what's on
			 * the front end settings page.
			 */
			STATEMENT_UPDATE = "UPDATE mobile_device_management_inventory_collection_preferences SET inventory_frequency=? WHERE inventory_frequency=? ";
			ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
			// Parameter 1 is the new value and parameter 2 is the old one, so for example "Once
			// every day" becomes "Every Day".
			ps.setString(1, "Every Day");
			ps.setString(2, "Once every day");
			DataSource.execute(ps);

			ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
			ps.setString(1, "Every Week");
			ps.setString(2, "Once every week");
			DataSource.execute(ps);

			ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
			ps.setString(1, "Every Month");
			ps.setString(2, "Once every month");
			DataSource.execute(ps);

		}
		catch (Exception e)
		{
			succeeded = false;
			jamfLog.error("Error migrating mobile device inventory settings", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return succeeded;
	}
}
