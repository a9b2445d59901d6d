/*
 * Renames two user_roles privilege values from the App Updates Settings names to the Mobile Device
 * App Updates Settings names, as a 9.82 version action. process runs the Read rename first and
 * then the Update rename, each with its own statement closed in finally. An SQLException logs and
 * returns false, so a failed first rename skips the second.
 */
package com.pelreren.jss.database.schema.changeactions._9_8_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

@VersionChange( version = "9.82" )
public class UpdateIOSUpdatesSettings extends DatabaseVersionAction
{
	private static final Logger jamfLog = Logger.getLogger( UpdateIOSUpdatesSettings.class );

	private final String updateReadAppUpdatesSettings = "UPDATE user_roles SET privilege='Read Mobile Device App Updates Settings' WHERE privilege = 'Read App Updates Settings'";
	private final String updateUpdateAppUpdatesSettings = "UPDATE user_roles SET privilege='Update Mobile Device App Updates Settings' WHERE privilege = 'Update App Updates Settings'";

	@Override
	public boolean process()
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = DataSource.prepareStatementForExecute( updateReadAppUpdatesSettings );
			DataSource.execute( ps );
		}
		catch ( SQLException e )
		{
			jamfLog.error( e );
			return false;
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}
		
		// ps is reassigned here; the statement from the first rename was already closed by the
		// first finally block.
		try
		{
			ps = DataSource.prepareStatementForExecute( updateUpdateAppUpdatesSettings );
			DataSource.execute( ps );
		}
		catch ( SQLException e )
		{
			jamfLog.error( e );
			return false;
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}

		return true;
	}
}
