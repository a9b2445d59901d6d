package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * 
 *         Handles moving the mobile device app IPA contents and file names out of
 *         the attachments into the new tables, and removing the old Attachments
 *         database data
 */
public class MigrateMobileDeviceAppArchive extends DatabaseChangeAction
{
	private static final Logger	jamfLog	= Logger.getLogger(MigrateMobileDeviceAppArchive.class);

	@Override
	public boolean process()
	{
		boolean success = true;

		// Joins each attachment to its assignment so object_id is the mobile device app id the
		// contents belong to.
		String STATEMENT_MIGRATE_MOBILE_APP_IPAS = "SELECT attachment_assignments.object_id, attachments.attachment_id, filename, contents FROM attachments, attachment_assignments WHERE attachments.attachment_id = attachment_assignments.attachment_id AND attachment_assignments.object_type='MobileDeviceApp'";

		String STATEMENT_INSERT = "INSERT INTO mobile_device_app_contents (mobile_device_app_id, ipa_contents) VALUES (?,?)";
		String STATEMENT_UPDATE = "UPDATE mobile_device_apps SET ipa_name = ? WHERE mobile_device_app_id = ?";

		PreparedStatement ps = null;
		PreparedStatement innerPS = null;
		ResultSet rs = null;
		try
		{
			// grab all the data from attachments
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_MIGRATE_MOBILE_APP_IPAS);
			rs = DataSource.executeQuery(ps);

			// jimmy the data into the new table(s)
			while (rs.next())
			{
				jamfLog.debug("Migrating Mobile Device App " + rs.getInt("attachment_assignments.object_id"));

				int appId = rs.getInt("attachment_assignments.object_id");
				// first, clone the ipa data
				innerPS = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
				innerPS.setInt(1, appId);
				innerPS.setBytes(2, rs.getBytes("contents"));
				DataSource.execute(innerPS);

				// then, update the filename
				innerPS = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
				innerPS.setString(1, rs.getString("filename"));
				innerPS.setInt(2, appId);
				DataSource.execute(innerPS);
			}
		}
		catch (Throwable t)
		{
			// Unhandled error occurred
			success = false;
			jamfLog.error("Error migrating mobile device app archives", t);
		}
		finally
		{
			DataSource.closeStatement(innerPS);
			DataSource.closeResultSet(ps, rs);
		}

		// Runs only when the copy succeeded, so the attachment data is kept unless it was
		// copied into the new tables.
		if (success)
		{
			AttachmentMigrationHelper.deleteAttachmentsForType("MobileDeviceApp");
		}

		return success;
	}
}
