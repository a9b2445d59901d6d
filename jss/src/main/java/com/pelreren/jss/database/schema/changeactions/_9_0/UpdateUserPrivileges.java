/*
 * Migrates each user's legacy rows in user_roles to the newer layout. It first reads every
 * distinct user id. Then, for each user, it loads the username and sorts that user's rows into
 * converted privileges or notification subscriptions. It deletes the old privilege rows and
 * batch-inserts the converted privileges. When there are subscriptions and a username, it stores
 * them as the account's emailNotification preference. All users share one try block, so the first
 * exception stops the loop, leaves later users unmigrated and makes process return false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class UpdateUserPrivileges extends DatabaseChangeAction  {

    private static final Logger jamfLog = Logger.getLogger(UpdateUserPrivileges.class);

    @Override
    public boolean process() {

        boolean succeeded = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // select the distinct user ids from the current privileges table
            List<Integer> ids = new ArrayList<>();
            String STATEMENT_SELECT_USER_IDS = "SELECT DISTINCT(user_id) as id FROM user_roles";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_USER_IDS);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            DataSource.closeResultSet(ps, rs);


            for (int userID : ids) {
                // ------------------------------------------------------------------------------------------------------
                // get the username for this account (used later to create notification account preference)
                // ------------------------------------------------------------------------------------------------------
                String username = null;
                // username stays null when no users row matches. The user's privileges are still
                // migrated, but the notification preference step at the end is skipped.
                String SELECT_USERNAME = "SELECT username FROM users WHERE user_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(SELECT_USERNAME);
                ps.setInt(1, userID);
                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    username = rs.getString("username");
                }
                DataSource.closeResultSet(ps, rs);


                // ------------------------------------------------------------------------------------------------------
                // lookup legacy privileges for this user id, convert them to the new format
                // ------------------------------------------------------------------------------------------------------
                Set<String> newPrivileges = new HashSet<>(); // set to filter out duplicate privileges
                List<String> newNotifications = new ArrayList<>(); // list to hold admin notification subscriptions (can be duplicate)
                // Each row is classified by its first non-empty column, in the order
                // api_privilege, role, notification_event, and a row with all three empty adds
                // nothing. For example, three rows holding an API privilege, a role and a
                // notification event produce two converted privilege results merged into
                // newPrivileges and one converted event appended to newNotifications.
                String STATEMENT_SELECT_BY_ID = "SELECT * FROM user_roles WHERE user_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
                ps.setInt(1, userID);
                rs = DataSource.executeQuery(ps);
                while (rs.next()) {
                    String legacyAPIPrivilege = rs.getString("api_privilege");
                    String legacyRolePrivilege = rs.getString("role");
                    String legacyNotification = rs.getString("notification_event");

                    if (!legacyAPIPrivilege.equals("")) {
                        newPrivileges.addAll(UpdateUserAndGroupPrivilegeHelper.convertLegacyAPIPrivilege(legacyAPIPrivilege));
                    }

                    else if (!legacyRolePrivilege.equals("")) {
                        newPrivileges.addAll(UpdateUserAndGroupPrivilegeHelper.convertLegacyRolePrivilege(legacyRolePrivilege));

                    } else if (!legacyNotification.equals("")) {
                        newNotifications.add(UpdateUserAndGroupPrivilegeHelper.convertLegacyNotificationEvent(legacyNotification));
                    }
                }
                DataSource.closeResultSet(ps, rs);


                // ------------------------------------------------------------------------------------------------------
                // remove old privileges
                // ------------------------------------------------------------------------------------------------------
                String STATEMENT_DELETE_OLD_PRIVILEGES = "DELETE FROM user_roles WHERE user_id=? AND notification_event=?";
                // Only rows with an empty notification_event are deleted, so rows that carry a
                // notification event stay in user_roles after this step.
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE_OLD_PRIVILEGES);
                ps.setInt(1, userID);
                ps.setString(2, "");
                DataSource.execute(ps);


                // ------------------------------------------------------------------------------------------------------
                // insert new privileges
                // ------------------------------------------------------------------------------------------------------
                String STATEMENT_INSERT_NEW_PRIVILEGES = "INSERT INTO user_roles (user_id, privilege) VALUES(?, ?)";
                // There is one batch per user. When newPrivileges is empty the batch is executed
                // with nothing added, and the user gets no new privilege rows.
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_INSERT_NEW_PRIVILEGES);
                for (String privilege : newPrivileges) {
                    ps.setInt(1, userID);
                    ps.setString(2, privilege);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);


                // ------------------------------------------------------------------------------------------------------
                // Convert notification subscriptions for this user to new notification account preferences
                // ------------------------------------------------------------------------------------------------------
                if (!newNotifications.isEmpty() && username != null) {
                    // An Account holding only the id and name is built as the target of the
                    // preference write, and the subscriptions list is stored under the
                    // emailNotification key.
                    Account user = new Account();
                    user.setID(userID);
                    user.setName(username);
                    DefaultsCommand.defaultsWrite(user, "emailNotification", newNotifications);
                }

            }

        } catch (Exception e) {
            succeeded = false;
            jamfLog.error("Error migrating user privileges", e);
        } finally {
            // Closes the last statement and result set assigned to ps and rs, which covers an
            // exception that skipped the close calls inside the loop.
            DataSource.closeResultSet(ps, rs);
        }
        jamfLog.debug("UpdateUserPrivileges complete");
        return succeeded;
    }

}
