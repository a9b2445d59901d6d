/*
 * Sets enable_connection_pooling to 1 on every row of ldap_servers as a 9.82 version action.
 * process prepares the update, runs it through DataSource and closes the statement in finally. An
 * SQLException is logged, and process still returns true.
 */
package com.pelreren.jss.database.schema.changeactions._9_8_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Existing LDAP connections should have connection pooling enabled if they currently are not.
 */
@VersionChange( version = "9.82" )
public class EnableLDAPConnectionPoolingOnExistingServers extends DatabaseVersionAction
{
	private static final Logger jamfLog = Logger.getLogger( EnableLDAPConnectionPoolingOnExistingServers.class );
	/**
	 * There is no WHERE clause, so rows that already have pooling enabled are rewritten too.
	 */
	private final String updateEnableConnectionPool = "UPDATE ldap_servers SET enable_connection_pooling = 1";

	@Override
	public boolean process()
	{
		PreparedStatement ps = null;

		try
		{
			jamfLog.info( "Enabling LDAP Connection Pooling for existing LDAP Connections..." );
			ps = DataSource.prepareStatementForExecute( updateEnableConnectionPool );
			DataSource.execute( ps );
		}
		catch( SQLException e )
		{
			jamfLog.error( e, e );
		}
		finally
		{
			DataSource.closeStatement( ps );
		}

		return true;
	}
}
