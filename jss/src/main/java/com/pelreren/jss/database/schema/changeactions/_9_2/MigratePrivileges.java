/*
 * Grants the JSS Information privilege to every account that AccountHelper.getUsers returns,
 * adding one user_roles row per account in a single batch. Unlike the other classes here, it
 * extends DatabaseVersionAction and carries a VersionChange annotation naming version 9.22.
 */
package com.pelreren.jss.database.schema.changeactions._9_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

@VersionChange(version = "9.22")
public class MigratePrivileges extends DatabaseVersionAction {

    private static final Logger jamfLog = Logger.getLogger(MigratePrivileges.class);

    @Override
    public boolean process() {

        PreparedStatement ps = null;

        try {

            String sql = "INSERT INTO user_roles (user_id, privilege) VALUES (?, ?)";
            ps = DataSource.prepareStatementForExecute(sql);
            // With no accounts the batch is executed empty. Rows are inserted without first
            // reading user_roles, so an account that already holds this privilege gets another
            // row.
            for (Account account : AccountHelper.getUsers()) {
                ps.setInt(1, account.getID());
                ps.setString(2, PrivilegeHelper.PRIVILEGE_JSS_INFORMATION.getPrivilege());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception e) {
            jamfLog.error("Error migrating user privileges for JSS Information", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;

    }


}
