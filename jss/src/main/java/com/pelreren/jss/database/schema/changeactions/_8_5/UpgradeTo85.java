/*
 * Runs this upgrade step's database changes in a fixed order inside one try block. It grants the
 * eBook catalog role to every user and group that holds the app catalog role, and replaces the
 * zero date with 1970-01-01 in four purchasing date columns. It also sets the UUID attribute and
 * bindable flags for LDAP servers. Server names are read into a list first and that result set is
 * closed; each server is then updated by display name. The first exception skips the remaining
 * steps, is logged and makes process return false.
 */
package com.pelreren.jss.database.schema.changeactions._8_5;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.utils.Pair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UpgradeTo85 extends DatabaseChangeAction {
    
    private static final Logger jamfLog = Logger.getLogger(UpgradeTo85.class);
    
    @Override
    public boolean process() {
        boolean succeeded = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            // INSERT ... SELECT adds one new row per row holding the source role, carrying over
            // its user_id; nothing here checks whether the new role is already present.
            String STATEMENT_MIGRATE = "INSERT INTO user_roles (user_id, role) SELECT user_id, ? FROM user_roles WHERE role=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Manage Mobile Device eBook Catalog");
            ps.setString(2, "Manage Mobile Device App Catalog");
            DataSource.execute(ps);
            
            //Same thing for groups
            STATEMENT_MIGRATE = "INSERT INTO user_group_roles (group_id, role) SELECT group_id, ? FROM user_group_roles WHERE role=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "Manage Mobile Device eBook Catalog");
            ps.setString(2, "Manage Mobile Device App Catalog");
            DataSource.execute(ps);
            
            //Do general purchasing date data transformation for 0000 dates
            STATEMENT_MIGRATE = "UPDATE purchasing_information SET lease_date=? WHERE lease_date=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "1970-01-01");
            ps.setString(2, "0000-00-00");
            DataSource.execute(ps);
            STATEMENT_MIGRATE = "UPDATE purchasing_information SET po_date=? WHERE po_date=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "1970-01-01");
            ps.setString(2, "0000-00-00");
            DataSource.execute(ps);
            STATEMENT_MIGRATE = "UPDATE purchasing_information SET warranty_date=? WHERE warranty_date=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "1970-01-01");
            ps.setString(2, "0000-00-00");
            DataSource.execute(ps);
            STATEMENT_MIGRATE = "UPDATE purchasing_information SET os_maintenance_date=? WHERE os_maintenance_date=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, "1970-01-01");
            ps.setString(2, "0000-00-00");
            DataSource.execute(ps);

            //Migrate all servers - OD servers use apple-generateduid and are not bindable
            //Otherwise they use objectGUID and are bindable
            String displayName;
            String uuid;
            List<Pair<String, String>> servers = new ArrayList<Pair<String, String>>();
            Pair<String, String> p;
            // Names are gathered before any update runs so the select's result set can be closed
            // first.
            String STATEMENT_SELECT = "SELECT display_name FROM ldap_servers ";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                displayName = rs.getString("display_name");

                // Example: a server named "Main (OD)" gets apple-generateduid with bindable 0,
                // while any other name, or a null name, gets objectGUID with bindable 1.
                uuid = "objectGUID";
                if (displayName != null && displayName.contains("(OD)")) {
                    uuid = "apple-generateduid";
                }
                p = new Pair<String, String>(displayName, uuid);
                servers.add(p);
            }
            DataSource.closeResultSet(ps, rs);

            for (Pair<String, String> pair : servers) {
                // Servers with the same display name always get the same values, so updating by
                // name gives a consistent result.
                STATEMENT_MIGRATE = "UPDATE ldap_servers SET user_uuid=?, group_uuid=?, user_uuid_bindable=?, group_uuid_bindable=? WHERE display_name=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
                ps.setString(1, pair.getSecond());
                ps.setString(2, pair.getSecond());
                // The bindable flag is derived from the chosen attribute: 1 only for objectGUID.
                ps.setInt(3, "objectGUID".equals(pair.getSecond()) ? 1 : 0);
                ps.setInt(4, "objectGUID".equals(pair.getSecond()) ? 1 : 0);
                ps.setString(5, pair.getFirst());
                DataSource.execute(ps);
            }
        } catch (Exception e) {
            succeeded = false;
            jamfLog.error(e.toString());
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return succeeded;
    }
}
