/*
 * Stores account groups in the user_groups table, with privileges in user_group_roles and member
 * user IDs in user_group_memberships. create inserts an empty row to get an auto ID and then fills
 * it through update, which rewrites the group row and replaces both child lists. refresh loads
 * every group with its privileges and members into a static list. nameExists and the lookup
 * methods read the list stored by the last refresh. Membership of a directory group is checked
 * live against its LDAP server.
 */
package com.pelreren.jss.objects.user;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AccountGroupHelper extends CRUDHelper<AccountGroup> {

    private final static Logger jamfLog = Logger.getLogger(AccountGroup.class);
    /**
     * Static cache, replaced as a whole by refresh.
     */
    private static List<AccountGroup> accountGroups = null;

    public AccountGroupHelper() {
        super(new AccountGroup());
    }

    @Override
    public boolean create(AccountGroup group) {
        PreparedStatement ps = null;
        try {
            String sql = "INSERT INTO user_groups () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(sql);
            group.setID(DataSource.executeInsertAndReturnAutoID(ps));

            if (!update(group)) {
                delete(group);
                return false;
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected AccountGroup read(int id) {
        AccountGroup group = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM user_groups WHERE group_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
                group = new AccountGroup(rs);

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // If no row matched, group stays null and null is returned without touching the child
        // tables.
        if (group != null) {
            readPrivileges(group);
        }

        return group;
    }

    @Override
    public boolean update(AccountGroup group) {
        PreparedStatement ps = null;
        try {
            // Scalar fields are written first; access and privilege levels are stored by their
            // codes.
            String sql = "UPDATE user_groups SET group_name=?, ldap_server_id=?, access_level_type=?, privilege_level_type=?, site_id=? WHERE group_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setString(1, group.getName());
            ps.setInt(2, group.getLdapServerID());
            ps.setInt(3, group.getAccessLevel().getCode());
            ps.setInt(4, group.getPrivilegeLevel().getCode());
            ps.setInt(5, group.getSiteID());
            ps.setInt(6, group.getID());
            DataSource.execute(ps);

            // Roles and memberships are replaced rather than merged: all rows for the group are
            // deleted, then the current lists are inserted as one batch each. group_id is bound
            // once, and only the second parameter changes per row.
            sql = "DELETE FROM user_group_roles WHERE group_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, group.getID());
            DataSource.execute(ps);

            sql = "INSERT INTO user_group_roles (group_id, privilege) VALUES(?, ?)";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, group.getID());
            for (Privilege privilege : group.getPrivileges()) {
                ps.setString(2, privilege.getPrivilege());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);

            sql = "DELETE FROM user_group_memberships WHERE group_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, group.getID());
            DataSource.execute(ps);

            sql = "INSERT INTO user_group_memberships (group_id, user_id) VALUES(?, ?)";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, group.getID());
            for (int userID: group.getMemberUserIDs()) {
                ps.setInt(2, userID);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    public boolean delete(AccountGroup group) {
        PreparedStatement ps = null;
        try {
            // The group row and its memberships are removed first. The group is then taken out of
            // deployment scopes only if both deletes succeeded.
            String sql = "DELETE FROM user_groups WHERE group_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, group.getID());
            DataSource.execute(ps);

            sql = "DELETE FROM user_group_memberships WHERE group_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, group.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        DeployableObject.deleteObjectFromScope(group);
        return true;
    }

    private static void readPrivileges(AccountGroup group) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Empty privilege strings are excluded, and privileges are added in alphabetical
            // order.
            String sql = "SELECT * FROM user_group_roles WHERE group_id=? AND privilege<>? ORDER BY privilege";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, group.getID());
            ps.setString(2, "");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) group.addPrivilege(new Privilege(rs));

            // The first result set is closed before its variables are reused for the member query,
            // and the finally block closes the second. A failure leaves the group with whatever
            // was read so far.
            DataSource.closeResultSet(ps, rs);

            sql = "SELECT user_id FROM user_group_memberships WHERE group_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, group.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) group.getMemberUserIDs().add(rs.getInt("user_id"));
        } catch (Exception e) {
            jamfLog.error(e, e);
            return;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Names are compared ignoring case against the cached list, skipping the group's own ID so
     * that keeping the current name is allowed. For example, "Admins" clashes with a cached
     * "admins" that has a different ID.
     */
    public static boolean nameExists(AccountGroup group) {
        for (AccountGroup existingGroup : accountGroups) {
            if (existingGroup.getName().equalsIgnoreCase(group.getName()) && existingGroup.getID() != group.getID())
                return true;
        }
        return false;
    }

    @Override
    public void refresh() {
        // Groups are built into a temporary list and assigned in one step, so readers keep the old
        // list until the new one is complete. The base refresh runs last.
        List<AccountGroup> userGroupsTmp = new ArrayList<AccountGroup>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM user_groups";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) userGroupsTmp.add(new AccountGroup(rs));
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        for (AccountGroup group : userGroupsTmp)
            readPrivileges(group);

        accountGroups = userGroupsTmp;
        super.refresh();
    }

    public static List<AccountGroup> getUserGroups() {
        return accountGroups;
    }

    /**
     * Linear scan of the cache that returns null when no ID matches.
     */
    public static AccountGroup getUserGroupByID(int id) {
        AccountGroup accountGroup = null;
        for (AccountGroup g : accountGroups) {
            if (id == g.getID()) {
                accountGroup = g;
                break;
            }
        }
        return accountGroup;
    }

    public static AccountGroup getUserGroupByID(String StringID) {
        // Text that cannot be parsed falls back to -1, which is then looked up like any other ID.
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException numberFormatException) {
            //This can be ignored
        }
        return getUserGroupByID(id);
    }

    public static AccountGroup getUserGroupByName(String name) {
        AccountGroup accountGroup = null;
        for (AccountGroup g : accountGroups) {
            // Exact, case-sensitive match, unlike nameExists; a null name finds nothing.
            if (name != null && name.equals(g.getName())) {
                accountGroup = g;
                break;
            }
        }
        return accountGroup;
    }

    public static List<AccountGroup> getUserGroupsForUser(Account user) {
        List<AccountGroup> accountGroups = new ArrayList<AccountGroup>();
        if (user != null) {
            // The user's access level is set to group-based before any check, even when no group
            // matches. Only directory groups are tested, each by an LDAP lookup of the user name
            // in the group name on that group's server. A failed lookup is logged at debug level
            // and that group is skipped.
            user.setAccessLevel(Account.GROUP_BASED_ACCESS);
            for (AccountGroup group : AccountGroupHelper.getUserGroups()) {
                if (group.isDirectoryGroup()) {
                    try {
                        if (LDAPLookupHelper.userIsInGroup(LDAPServerHelper.getLDAPServerByID(group.getLdapServerID()), group.getName(), user.getName()))
                            accountGroups.add(group);
                    } catch (Exception e) {
                        jamfLog.debug("LDAP Server is null: ", e);
                    }
                }
            }
        }
        return accountGroups;
    }

    @Override
    public List<AccountGroup> getDependsOn(CRUDObject dependency) {
        List<AccountGroup> groups = new ArrayList<AccountGroup>();
        // Only LDAP servers have dependents here: the groups linked to that server's ID.
        if (dependency instanceof LDAPServer) {
            groups.addAll(getUsersByServer(dependency.getID()));
        }
        return groups;
    }

    /**
     * Reads straight from the database rather than the cache, ordered by name. These groups are
     * returned without privileges or members loaded.
     */
    private static List<AccountGroup> getUsersByServer(int serverID) {
        List<AccountGroup> groups = new ArrayList<AccountGroup>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String sql = "SELECT * FROM user_groups WHERE ldap_server_id = ? ORDER BY group_name ";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, serverID);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) groups.add(new AccountGroup(rs));
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return groups;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Counts all groups in a single row with an empty metric type.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM user_groups");
    }

}
