/*
 * Reads every row of ldap_servers into LDAPServer objects and asks the lookup service chosen for
 * each server to determine its type. It then writes that type back to the row's server_type
 * column. All reading finishes and its statement is closed before any update runs, and each update
 * uses its own statement. A failed read or update is logged and skipped rather than stopping the
 * loop.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.system.ldap.LDAPLookupServiceFactory;
import com.pelreren.jss.objects.system.ldap.LDAPServer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DetermineLDAPServerTypes extends DatabaseChangeAction
{
    private static final Logger logger = Logger.getLogger(DetermineLDAPServerTypes.class);

    private static final String selectSql = "SELECT * FROM ldap_servers";
    private static final String updateSql = "UPDATE ldap_servers SET server_type = ? WHERE ldap_server_id = ?";

    @Override
    public boolean process()
    {
        boolean success = true;
        // If the select fails part way, only the servers read before the failure are processed; an
        // empty table gives an empty list and no updates.
        List<LDAPServer> servers = getServers();
        for(LDAPServer server: servers)
        {
            // The type is set on the in-memory object first because updateServerType reads it back
            // from the server to bind the first parameter.
            server.setServerType(LDAPLookupServiceFactory.getLDAPLookupService(server).determineServerType(server));
            updateServerType(server);
        }
        return success;
    }

    /**
     * Binds the server's type and ID into the update and runs it; any exception is logged at fatal
     * level and swallowed, so the caller carries on with the next server.
     */
    private void updateServerType(LDAPServer server)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(updateSql);
            ps.setString(1, server.getServerType());
            ps.setInt(2, server.getID());
            DataSource.execute(ps);
        }
        catch(Exception ex)
        {
            logger.fatal(ex);
        }
        finally
        {
            // The statement is closed whether or not the update succeeded.
            DataSource.closeStatement(ps);
        }
    }

    private List<LDAPServer> getServers()
    {
        List<LDAPServer> servers = new ArrayList<LDAPServer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(selectSql);
            rs = DataSource.executeQuery(ps);
            while(rs.next())
            {
                // Each LDAPServer is built straight from the current result row.
                servers.add(new LDAPServer(rs));
            }
        }
        catch(Exception ex)
        {
            logger.fatal(ex);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return servers;
    }

}
