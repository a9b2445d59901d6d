/*
 * Change action that clears the jss_context_updates rows for two tables and then grants new API
 * privileges to every user and group holding the matching older role. The statements run one after
 * another through DataSource's prepare and execute calls, reusing the single ps variable. An
 * exception stops the remaining steps, is logged and makes process return false, and the finally
 * block closes whichever statement was assigned last.
 */
package com.pelreren.jss.database.schema.changeactions._8_1;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.utils.Pair;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UpgradeTo81 extends DatabaseChangeAction
{
    private static final Logger jamfLog = Logger.getLogger(UpgradeTo81.class);

    @Override
    public boolean process()
    {
        boolean succeeded = true;
        PreparedStatement ps = null;

        // Remove the jss_context_updates entries for configuration profiles and GSX info
        try
        {
            String STATEMENT_MIGRATE = "DELETE FROM jss_context_updates WHERE table_name=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "configurationProfiles");
            DataSource.execute(ps);

            // The same DELETE runs a second time with the other table_name value.
            STATEMENT_MIGRATE = "DELETE FROM jss_context_updates WHERE table_name=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "gsxInfo");
            DataSource.execute(ps);

            // Grant privileges for the new privilege attributes: Peripherals and Configuration Profiles
            List<Pair<String, String>> newAPIPrivilegesToGrant = new ArrayList<Pair<String, String>>();
            // Each pair maps a new API privilege (first) to the existing role (second) whose
            // holders receive it; for example, everyone holding Edit Inventory Items gets both
            // Peripherals PUT and Peripherals POST.
            newAPIPrivilegesToGrant.add(new Pair<String, String>("Peripherals GET", "View Inventory Tab"));
            newAPIPrivilegesToGrant.add(new Pair<String, String>("Peripherals PUT", "Edit Inventory Items"));
            newAPIPrivilegesToGrant.add(new Pair<String, String>("Peripherals POST", "Edit Inventory Items"));
            newAPIPrivilegesToGrant.add(new Pair<String, String>("Peripherals DELETE", "Delete Inventory Items"));
            newAPIPrivilegesToGrant.add(new Pair<String, String>("Configuration Profiles GET", "Manage Mobile Device Profiles"));
            newAPIPrivilegesToGrant.add(new Pair<String, String>("Configuration Profiles PUT", "Manage Mobile Device Profiles"));
            newAPIPrivilegesToGrant.add(new Pair<String, String>("Configuration Profiles POST", "Manage Mobile Device Profiles"));
            newAPIPrivilegesToGrant.add(new Pair<String, String>("Configuration Profiles DELETE", "Manage Mobile Device Profiles"));

            for (Pair<String, String> priv : newAPIPrivilegesToGrant)
            {
                // Add new privileges for each account where there is a
                // corresponding existing account privilege in the old style
                // of privileges
                STATEMENT_MIGRATE = "INSERT INTO user_roles (user_id, api_privilege) SELECT user_id, ? FROM user_roles WHERE role=?";
                // The INSERT ... SELECT adds one row per user_roles row that holds the role,
                // setting only user_id and api_privilege; for example, two users holding View
                // Inventory Tab give two new Peripherals GET rows.
                ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
                ps.setString(1, priv.getFirst());
                ps.setString(2, priv.getSecond());
                DataSource.execute(ps);

                // The same grant is applied to groups through user_group_roles, keyed by group_id.
                STATEMENT_MIGRATE = "INSERT INTO user_group_roles (group_id, api_privilege) SELECT group_id, ? FROM user_group_roles WHERE role=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
                ps.setString(1, priv.getFirst());
                ps.setString(2, priv.getSecond());
                DataSource.execute(ps);
            }
        }
        catch (Exception e)
        {
            // Steps that ran before the exception are not undone here; the failure is only
            // reported through the false return value.
            succeeded = false;
            jamfLog.error(e.toString());
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return succeeded;
    }
}
