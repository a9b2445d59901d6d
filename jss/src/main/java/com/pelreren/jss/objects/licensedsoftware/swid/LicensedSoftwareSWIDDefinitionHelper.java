/*
 * Writes SWID definitions to the licensed_software_swid_definition table. update checks the
 * definition's id: -1 sends it to create, which inserts a row and stores the generated key on the
 * object, while any other value updates the row with that key. Any exception is logged and
 * swallowed, so after a failed insert the object's id is simply left unchanged.
 */
package com.pelreren.jss.objects.licensedsoftware.swid;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class LicensedSoftwareSWIDDefinitionHelper
{
	private static Logger jamfLog = Logger.getLogger(LicensedSoftwareSWIDDefinitionHelper.class);

	public static void create(LicensedSoftwareSWIDDefinition swidDef)
	{
		PreparedStatement ps = null;
		try
		{
			String SQL_STRING = "INSERT INTO licensed_software_swid_definition"
			+ "(licensed_software_id, software_id_unique_id, software_creator_regid)"
			+ " VALUES(?,?,?)";

			ps = DataSource.prepareStatementForAutoID(SQL_STRING);
			ps.setInt(1, swidDef.getLicensedSoftwareID());
			ps.setString(2, swidDef.getUniqueID());
			ps.setString(3, swidDef.getCreatorRegID());

			// Storing the generated key on the object lets a later update call change this row
			// instead of inserting a second one.
			int id = DataSource.executeInsertAndReturnAutoID(ps);
			swidDef.setId(id);
		}
		catch (Exception t)
		{
			jamfLog.error("Unable to save licensed software swid definition", t);
		}
		finally
		{
			// Runs on success and on failure alike, so the statement is released either way.
			DataSource.closeStatement(ps);
		}
	}

	public static void update(LicensedSoftwareSWIDDefinition swidDef)
	{
		if (swidDef.getId() == -1)
			create(swidDef);
		else
		{
			PreparedStatement ps = null;
			try
			{
				String SQL_STRING = "UPDATE licensed_software_swid_definition"
						+ " SET licensed_software_id = ?,"
						+ " software_id_unique_id = ?,"
						+ " software_creator_regid = ?"
						+ " WHERE licensed_software_swid_definition_id = ?";

				ps = DataSource.prepareStatementForExecute(SQL_STRING);
				ps.setInt(1, swidDef.getLicensedSoftwareID());
				ps.setString(2, swidDef.getUniqueID());
				ps.setString(3, swidDef.getCreatorRegID());
				ps.setInt(4, swidDef.getId());

				DataSource.execute(ps);
			}
			catch (Exception t)
			{
				jamfLog.error("Unable to update licensed software swid definition", t);
			}
			finally
			{
				DataSource.closeStatement(ps);
			}
		}
	}
}
