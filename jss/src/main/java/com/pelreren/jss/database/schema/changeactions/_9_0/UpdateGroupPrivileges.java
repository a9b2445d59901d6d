/*
 * Rewrites each group's rows in user_group_roles from legacy api_privilege or role values into one
 * row per privilege string. For each distinct group_id, it gathers the converted privileges from
 * all of that group's rows, deletes those rows, and batch-inserts the gathered set as group_id and
 * privilege pairs. Any exception stops the run, is logged, and gives false; the debug message is
 * logged either way.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class UpdateGroupPrivileges extends DatabaseChangeAction {
    private static final Logger jamfLog = Logger.getLogger(UpdateGroupPrivileges.class);

    @Override
    public boolean process() {
        boolean succeeded = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            List<Integer> ids = new ArrayList<>();

            final String STATEMENT_SELECT_USER_IDS = "SELECT DISTINCT(group_id) as id FROM user_group_roles";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_USER_IDS);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            DataSource.closeResultSet(ps, rs);

            for (int groupID : ids) {
                // The set is a HashSet, so a privilege produced by several legacy rows is inserted
                // once.
                Set<String> newPrivileges = new HashSet<>();

                final String STATEMENT_SELECT_BY_ID = "SELECT * FROM user_group_roles WHERE group_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
                ps.setInt(1, groupID);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    String legacyAPIPrivilege = rs.getString("api_privilege");
                    String legacyRolePrivilege = rs.getString("role");

                    // api_privilege takes precedence: role is converted only when api_privilege is
                    // the empty string, and a row with both empty adds nothing.
                    if (!legacyAPIPrivilege.equals("")) {
                        newPrivileges.addAll(UpdateUserAndGroupPrivilegeHelper.convertLegacyAPIPrivilege(legacyAPIPrivilege));
                    } else if (!legacyRolePrivilege.equals("")){
                        newPrivileges.addAll(UpdateUserAndGroupPrivilegeHelper.convertLegacyRolePrivilege(legacyRolePrivilege));
                    }
                }

                DataSource.closeResultSet(ps, rs);

                // The delete must follow the read loop, because the privilege set is built from
                // the very rows removed here.
                final String STATEMENT_DELETE_OLD_PRIVILEGES = "DELETE FROM user_group_roles WHERE group_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE_OLD_PRIVILEGES);
                ps.setInt(1, groupID);
                DataSource.execute(ps);

                final String STATEMENT_INSERT_NEW_PRIVILEGES = "INSERT INTO user_group_roles (group_id, privilege) VALUES(?, ?)";
                ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT_NEW_PRIVILEGES);

                // If no row yielded a privilege, nothing is added to the batch and the group's old
                // rows stay deleted.
                for (String privilege : newPrivileges) {
                    ps.setInt(1, groupID);
                    ps.setString(2, privilege);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            }

        } catch (Exception e) {
            succeeded = false;
            jamfLog.error("Error migrating group privileges", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        jamfLog.debug("UpdateUserPrivileges complete");
        return succeeded;
    }
}
