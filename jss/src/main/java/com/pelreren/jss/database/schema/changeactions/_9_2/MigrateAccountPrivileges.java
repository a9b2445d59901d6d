/*
 * Adds an Institutional counterpart for each user's disk encryption configuration privilege in
 * user_roles. Matching privileges are gathered per user id into a map. One batch then inserts a
 * new row for each gathered privilege, and the original rows are kept.
 */
package com.pelreren.jss.database.schema.changeactions._9_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MigrateAccountPrivileges extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger(MigrateAccountPrivileges.class);

    @Override
    public boolean process() {

        boolean success = true;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql = "SELECT user_id, privilege FROM user_roles where privilege like '%Disk Encryption Configurations'";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            rs = DataSource.executeQuery(ps);
            Map<Integer, List<String>> priv = new HashMap<>();
            while (rs.next()) {
                List<String> privs = priv.get(rs.getInt("user_id"));
                if (privs == null) {
                    privs = new ArrayList<>();
                    priv.put(rs.getInt("user_id"), privs);
                }
                privs.add(rs.getString("privilege"));
            }
            DataSource.closeResultSet(ps, rs);
            ps = DataSource.prepareStatementForExecute("INSERT INTO user_roles (user_id, privilege) VALUES(?,?)");
            // The leading space is needed because the access word is cut off before the first
            // space. For example, 'Read Disk Encryption Configurations' gives access 'Read' and
            // inserts 'Read Disk Encryption Institutional Configurations'. Every matched value
            // contains a space, because the LIKE suffix has one, so indexOf does not return -1
            // here.
            String newPriv = " Disk Encryption Institutional Configurations";
            for (int key : priv.keySet()) {
                for (String privilege : priv.get(key)) {
                    ps.setInt(1, key);
                    String access = privilege.substring(0, privilege.indexOf(" "));
                    ps.setString(2, access + newPriv);
                    ps.addBatch();
                }
            }
            // With no matching rows the batch runs empty and nothing is inserted.
            DataSource.executeBatch(ps);

        } catch (Throwable t) {
            jamfLog.error("Error migrating user disk encryption privileges", t);
            success = false;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return success;

    }

}
