/*
 * Renames two user-role privileges to the names that IOSAppMaintenance reports for reading and
 * updating, by running the same UPDATE twice with different new and old pairs. A role holding the
 * old read privilege gets the read name, and a role holding the old update privilege gets the
 * update name. Rows with any other privilege are untouched. Any exception is logged and ends the
 * step with false.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_3;

import com.pelreren.jss.appmaintenance.IOSAppMaintenance;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * Migrate iOS app update privileges to app maintenance
 */
@VersionChange(version = "9.93")
public class MigrateMobileAppUpdatePrivileges extends DatabaseVersionAction {

    private static final Logger jamfLog = Logger.getLogger(MigrateMobileAppUpdatePrivileges.class);


    /**
     * The first parameter is the new privilege name and the second is the old one to match.
     */
    private final String updatePrivilegeSql = "UPDATE user_roles SET privilege = ? where privilege = ?";

    private final String oldReadPrivilege = "Read Mobile Device App Updates Settings";
    private final String oldUpdatePrivilege = "Update Mobile Device App Updates Settings";

    @Override
    public boolean process() {

        boolean output = true;

        PreparedStatement ps = null;

        try {

            //Migrate old value -> new value
            IOSAppMaintenance appMaintenance = new IOSAppMaintenance();

            // update privileges for user roles
            ps = DataSource.prepareStatementForExecute(updatePrivilegeSql);
            ps.setString(1, appMaintenance.getPrivilegeRead());
            ps.setString(2, oldReadPrivilege);
            DataSource.execute(ps);

            // The second pair maps the old update privilege to the new update name.
            ps = DataSource.prepareStatementForExecute(updatePrivilegeSql);
            ps.setString(1, appMaintenance.getPrivilegeUpdate());
            ps.setString(2, oldUpdatePrivilege);
            DataSource.execute(ps);


        } catch (Throwable t) {
            jamfLog.error("Error migrating Mobile App Update Privileges to Mobile App Maintenance", t);
            output = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return output;
    }
}
