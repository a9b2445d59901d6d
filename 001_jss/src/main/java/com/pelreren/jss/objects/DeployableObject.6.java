package com.pelreren.jss.objects;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.DeploymentScopeDelta;
import com.pelreren.jss.frontend.DeploymentScopeDiff;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.CRUDObjectUtils;
import com.pelreren.jss.utils.NumberUtils;
import com.pelreren.jss.utils.ObjectUtils;
import com.pelreren.jss.utils.SQLUtils;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import org.apache.log4j.Logger;

public abstract class DeployableObject extends CRUDObject
{
    private static Logger jamfLog = Logger.getLogger(DeployableObject.class);

    private String objectIDColumn = null;
    private boolean allComputers = false;
    private boolean allMobileDevices = false;
    private boolean allUsers = false;

    private Set<Integer> computerIDs = new HashSet<Integer>();
    private Set<Integer> excludedComputerIDs = new HashSet<Integer>();
    private Set<Integer> mobileDeviceIDs = new HashSet<Integer>();
    private final Set<Integer> userIDs = new HashSet<Integer>();
    private final Set<Integer> excludedUserIDs = new HashSet<Integer>();
    private final Set<Integer> userGroupIDs = new HashSet<Integer>();
    private final Set<Integer> excludedUserGroupIDs = new HashSet<Integer>();
    private Set<Integer> excludedMobileDeviceIDs = new HashSet<Integer>();
    private Set<Integer> buildingIDs = new HashSet<Integer>();
    private Set<Integer> excludedBuildingIDs = new HashSet<Integer>();
    private Set<Integer> departmentIDs = new HashSet<Integer>();
    private Set<Integer> excludedDepartmentIDs = new HashSet<Integer>();
    private Set<Integer> computerGroupIDs = new HashSet<Integer>();
    private Set<Integer> excludedComputerGroupIDs = new HashSet<Integer>();
    private Set<Integer> mobileDeviceGroupIDs = new HashSet<Integer>();
    private Set<Integer> excludedMobileDeviceGroupIDs = new HashSet<Integer>();
    private Set<Integer> networkSegmentIDs = new HashSet<Integer>();
    private Set<Integer> excludedNetworkSegmentIDs = new HashSet<Integer>();
    private Set<Integer> iBeaconIDs = new HashSet<Integer>();
    private Set<Integer> excludedIBeaconIDs = new HashSet<Integer>();
    private Set<Integer> classroomIDs = new HashSet<Integer>();

    private Set<Username> usernames = new HashSet<Username>();
    private Set<Username> excludedUsernames = new HashSet<Username>();
    private Set<LDAPObject> userGroups = new HashSet<LDAPObject>();
    private Set<LDAPObject> excludedUserGroups = new HashSet<LDAPObject>();

    @Deprecated
    private Set<LDAPObject> computerGroupsFromLDAP = new HashSet<LDAPObject>();
    @Deprecated
    private Set<LDAPObject> excludedComputerGroupsFromLDAP = new HashSet<LDAPObject>();

    /**
     * A username target, along with a hex form of its UTF-8 bytes used to build a "51_" UID.
     */
    public static class Username
    {
        private String username = "";
        private String hex = "";

        public Username(String username)
        {
            setUsername(username);
        }

        public void setUsername(String username)
        {
            this.username = username;
            try
            {
                // The bytes are read as one two's-complement number and printed as hex, padded
                // with zeros to at least 40 digits. For example, "ab" gives bytes 0x61 0x62, which
                // prints as 36 zeros followed by "6162". A name whose first byte is 0x80 or above
                // gives a negative number, so the hex starts with "-". Longer names give more than
                // 40 digits.
                this.hex = String.format("%040x", new BigInteger(username.getBytes("UTF8")));
            }
            catch (Exception e)
            {
            }
        }

        public String getUsername()
        {
            return username;
        }

        public String getHex()
        {
            return hex;
        }

        public String getUID()
        {
            return "51_" + getHex();
        }

        @Override
        public String toString()
        {
            return getUsername();
        }
    }

    /**
     * Writes this object's whole in-memory scope to the deployment table. The existing rows are
     * deleted first, so saving twice does not duplicate targets.
     */
    public void enterScope()
    {
        deleteScope();

        // Scoping to all computers is stored as a single type-101 row. The individual computer and
        // computer group targets are cleared from memory as well, so they are neither written nor
        // kept. Exclusions are still written below.
        if (allComputers)
        {
            enterScopeTarget(101, -1, -1, "", false);
            computerIDs.clear();
            computerGroupIDs.clear();
        }

        // The same rule applies to all mobile devices: one type-102 row, and specific device and
        // device group targets are dropped.
        if (allMobileDevices)
        {
            enterScopeTarget(102, -1, -1, "", false);
            mobileDeviceIDs.clear();
            mobileDeviceGroupIDs.clear();
        }

        // The same rule applies to all users: one type-106 row, and specific user and user group
        // targets are dropped.
        if (allUsers)
        {
            enterScopeTarget(106, -1, -1, "", false);
            userIDs.clear();
            userGroupIDs.clear();
        }

        for (int id : computerIDs)
        {
            enterScopeTarget(1, id, -1, "", false);
        }

        for (int id : excludedComputerIDs)
        {
            enterScopeTarget(1, id, -1, "", true);
        }

        for (int id : mobileDeviceIDs)
        {
            enterScopeTarget(21, id, -1, "", false);
        }

        for (int id : excludedMobileDeviceIDs)
        {
            enterScopeTarget(21, id, -1, "", true);
        }

        for (int id : userIDs)
        {
            enterScopeTarget(53, id, -1, "", false);
        }

        for (int id : excludedUserIDs)
        {
            enterScopeTarget(53, id, -1, "", true);
        }

        for (int id : userGroupIDs)
        {
            enterScopeTarget(54, id, -1, "", false);
        }

        for (int id : excludedUserGroupIDs)
        {
            enterScopeTarget(54, id, -1, "", true);
        }

        for (int id : buildingIDs)
        {
            enterScopeTarget(41, id, -1, "", false);
        }

        for (int id : excludedBuildingIDs)
        {
            enterScopeTarget(41, id, -1, "", true);
        }

        for (int id : departmentIDs)
        {
            enterScopeTarget(42, id, -1, "", false);
        }

        for (int id : excludedDepartmentIDs)
        {
            enterScopeTarget(42, id, -1, "", true);
        }

        for (int id : computerGroupIDs)
        {
            enterScopeTarget(7, id, -1, "", false);
        }

        for (int id : excludedComputerGroupIDs)
        {
            enterScopeTarget(7, id, -1, "", true);
        }

        // LDAP groups fall back to ID -1 when their ID is empty. They also carry their server ID
        // and name, which lookupScope uses to tell them apart from plain groups.
        for (LDAPObject group : computerGroupsFromLDAP)
        {
            int ldapId = NumberUtils.ifEmpty(group.getID(), -1);
            enterScopeTarget(7, ldapId, group.getLDAPServerID(), group.getName(), false);
        }

        for (LDAPObject group : excludedComputerGroupsFromLDAP)
        {
            int ldapId = NumberUtils.ifEmpty(group.getID(), -1);
            enterScopeTarget(7, ldapId, group.getLDAPServerID(), group.getName(), true);
        }

        for (int id : mobileDeviceGroupIDs)
        {
            enterScopeTarget(25, id, -1, "", false);
        }

        for (int id : excludedMobileDeviceGroupIDs)
        {
            enterScopeTarget(25, id, -1, "", true);
        }

        // Usernames are stored by name only, with ID and server both -1.
        for (Username username : usernames)
        {
            enterScopeTarget(51, -1, -1, username.getUsername(), false);
        }

        for (Username username : excludedUsernames)
        {
            enterScopeTarget(51, -1, -1, username.getUsername(), true);
        }

        for (LDAPObject group : userGroups)
        {
            int ldapId = NumberUtils.ifEmpty(group.getID(), -1);
            enterScopeTarget(52, ldapId, group.getLDAPServerID(), group.getName(), false);
        }

        for (LDAPObject group : excludedUserGroups)
        {
            int ldapId = NumberUtils.ifEmpty(group.getID(), -1);
            enterScopeTarget(52, ldapId, group.getLDAPServerID(), group.getName(), true);
        }

        for (int id : networkSegmentIDs)
        {
            enterScopeTarget(43, id, -1, "", false);
        }

        for (int id : excludedNetworkSegmentIDs)
        {
            enterScopeTarget(43, id, -1, "", true);
        }

        for (int id : iBeaconIDs)
        {
            enterScopeTarget(360, id, -1, "", false);
        }

        for (int id : excludedIBeaconIDs)
        {
            enterScopeTarget(360, id, -1, "", true);
        }

        // Classrooms have no exclusion list, so only inclusion rows are written.
        for (int id : classroomIDs)
        {
            enterScopeTarget(28, id, -1, "", false);
        }

    }

    /**
     * Inserts one scope row. -1 marks an ID or LDAP server that does not apply, and the exclusion
     * flag is stored as 1 or 0. A failed insert is logged and swallowed, so enterScope carries on
     * and may leave only part of the scope stored.
     */
    protected void enterScopeTarget(int type, int id, int ldapServerID, String name, boolean exclude)
    {
        PreparedStatement ps = null;

        try
        {
            String STATEMENT_INSERT = "INSERT INTO " + getDeploymentTable() + " "
                    + "(" + objectIDColumn + ", target_type, target_id, target_ldap_server_id, target_name, exclusion) "
                    + "VALUES(?, ?, ?, ?, ?, ?)";

            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setInt(1, getID());
            ps.setInt(2, type);
            ps.setInt(3, id);
            ps.setInt(4, ldapServerID);
            ps.setString(5, name);
            ps.setInt(6, exclude ? 1 : 0);
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e.toString());
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    public static void lookupScope(List<? extends DeployableObject> deployableObjects)
    {
        // Objects may use different deployment tables and ID column names,
        // so group them by each table/column name combination.
        Map<String, Map<String, List<DeployableObject>>> deployablesByTable = new HashMap<String, Map<String, List<DeployableObject>>>();
        // Deployables are bucketed first by deployment table, then by ID column, so each distinct
        // table and column pair costs one query no matter how many objects share it.
        for (DeployableObject deployable : deployableObjects)
        {
            if (!deployablesByTable.containsKey(deployable.getDeploymentTable()))
            {
                deployablesByTable.put(deployable.getDeploymentTable(), new HashMap<String, List<DeployableObject>>());
            }

            if (!deployablesByTable.get(deployable.getDeploymentTable()).containsKey(deployable.objectIDColumn))
            {
                deployablesByTable.get(deployable.getDeploymentTable()).put(deployable.objectIDColumn, new ArrayList<DeployableObject>());
            }

            deployablesByTable.get(deployable.getDeploymentTable()).get(deployable.objectIDColumn).add(deployable);
        }

        //Iterate through the table/column names and peform a query for each set of table/column name combinations
        for (String deploymentTable : deployablesByTable.keySet())
        {
            for (String objectIDColumn : deployablesByTable.get(deploymentTable).keySet())
            {
                PreparedStatement ps = null;
                ResultSet rs = null;

                try
                {
                    List<DeployableObject> deployables = deployablesByTable.get(deploymentTable).get(objectIDColumn);
                    // The table and column names are joined into the SQL text because they can't
                    // be bound as parameters. Only the object IDs go through the generated IN
                    // clause.
                    String STATEMENT_SELECT_BY_ID = "SELECT * FROM " + deploymentTable
                            + " WHERE " + objectIDColumn + " IN " + SQLUtils.generateInClauseID(deployables);
                    ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
                    rs = DataSource.executeQuery(ps);

                    while (rs.next())
                    {
                        // Rows are matched back to their owner by the ID column value. A row whose
                        // ID matches no deployable in this bucket is skipped.
                        DeployableObject deployable = CRUDObjectUtils.getByID(rs.getInt(objectIDColumn), deployables);

                        if (deployable != null)
                        {
                            int targetType = rs.getInt("target_type");
                            int targetID = rs.getInt("target_id");
                            boolean exclusion = rs.getInt("exclusion") == 1;
                            int ldapServerID = rs.getInt("target_ldap_server_id");
                            String targetName = rs.getString("target_name");

                            // Each target_type value routes to the same field that enterScope
                            // reads from when writing, so a save followed by a lookup round-trips.
                            // Rows are added to the existing sets rather than replacing them, so
                            // whatever an object already holds stays in place.
                            switch (targetType)
                            {
                                case 1:
                                    if (exclusion)
                                    {
                                        deployable.excludedComputerIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.computerIDs.add(targetID);
                                    }
                                    break;
                                case 21:
                                    if (exclusion)
                                    {
                                        deployable.excludedMobileDeviceIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.mobileDeviceIDs.add(targetID);
                                    }
                                    break;
                                case 53:
                                    if (exclusion)
                                    {
                                        deployable.excludedUserIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.userIDs.add(targetID);
                                    }
                                    break;
                                // Type 7 serves two kinds of computer group. A positive LDAP
                                // server ID marks an LDAP-backed group, rebuilt from the stored
                                // ID, server and name. Anything else is a plain computer group ID.
                                case 7:
                                    if (ldapServerID > 0)
                                    {
                                        LDAPObject group = new LDAPObject();
                                        group.setID(Integer.toString(targetID));
                                        group.setLDAPServerID(ldapServerID);
                                        group.setName(targetName);

                                        if (exclusion)
                                        {
                                            deployable.excludedComputerGroupsFromLDAP.add(group);
                                        }
                                        else
                                        {
                                            deployable.computerGroupsFromLDAP.add(group);
                                        }
                                    }
                                    else
                                    {
                                        if (exclusion)
                                        {
                                            deployable.excludedComputerGroupIDs.add(targetID);
                                        }
                                        else
                                        {
                                            deployable.computerGroupIDs.add(targetID);
                                        }
                                    }
                                    break;
                                case 25:
                                    if (exclusion)
                                    {
                                        deployable.excludedMobileDeviceGroupIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.mobileDeviceGroupIDs.add(targetID);
                                    }
                                    break;
                                // Classrooms are never written as exclusions by enterScope, so the
                                // exclusion flag is ignored here.
                                case 28:
                                    deployable.classroomIDs.add(targetID);
                                    break;
                                case 54:
                                    if (exclusion)
                                    {
                                        deployable.excludedUserGroupIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.userGroupIDs.add(targetID);
                                    }
                                    break;
                                case 41:
                                    if (exclusion)
                                    {
                                        deployable.excludedBuildingIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.buildingIDs.add(targetID);
                                    }
                                    break;

                                case 42:
                                    if (exclusion)
                                    {
                                        deployable.excludedDepartmentIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.departmentIDs.add(targetID);
                                    }
                                    break;
                                case 43:
                                    if (exclusion)
                                    {
                                        deployable.excludedNetworkSegmentIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.networkSegmentIDs.add(targetID);
                                    }
                                    break;
                                case 51:
                                    if (exclusion)
                                    {
                                        deployable.excludedUsernames.add(new Username(targetName));
                                    }
                                    else
                                    {
                                        deployable.usernames.add(new Username(targetName));
                                    }
                                    break;
                                // Type 52 is always treated as an LDAP group, whatever its server
                                // ID. Groups with server ID -1 are later kept as stored, because
                                // lookupLDAPScope skips them.
                                case 52:
                                    LDAPObject group = new LDAPObject();
                                    group.setID(Integer.toString(targetID));
                                    group.setLDAPServerID(ldapServerID);
                                    group.setName(targetName);

                                    if (exclusion)
                                    {
                                        deployable.excludedUserGroups.add(group);
                                    }
                                    else
                                    {
                                        deployable.userGroups.add(group);
                                    }
                                    break;
                                // The "all" types carry no target ID. Their presence alone sets
                                // the flag.
                                case 101:
                                    deployable.allComputers = true;
                                    break;
                                case 102:
                                    deployable.allMobileDevices = true;
                                    break;
                                case 106:
                                    deployable.allUsers = true;
                                    break;
                                case 360:
                                    if (exclusion)
                                    {
                                        deployable.excludedIBeaconIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.iBeaconIDs.add(targetID);
                                    }
                                    break;

                                // Unknown types are logged and dropped, so one unexpected row does
                                // not abort loading the rest.
                                default:
                                    jamfLog.warn("Unknown integer for Target Type: " + targetType);
                                    break;
                            }
                        }
                    }
                    DataSource.closeResultSet(ps, rs);
                }
                catch (Exception e)
                {
                    jamfLog.error(e.toString());
                }
                finally
                {
                    DataSource.closeResultSet(ps, rs);
                }
            }
        }
        // LDAP user groups are resolved against their LDAP servers after the database lookup
        try
        {
            lookupLDAPScope(deployableObjects);
        }
        catch (NamingException e)
        {
            jamfLog.warn("Unable to load LDAP scope for deployables", e);
        }
    }

    /**
     * Replaces each deployable's LDAP user groups with the matching objects from their LDAP
     * servers. Each server is queried once with the combined names of every deployable's included
     * and excluded groups.
     */
    private static void lookupLDAPScope(List<? extends DeployableObject> deployables) throws NamingException
    {
        // map server ID to a set of group names
        Map<Integer, Set<String>> serverGroups = new HashMap<>();
        for (DeployableObject deployable : deployables)
        {
            for (LDAPObject group : deployable.userGroups)
            {
                // A server ID of -1 means no LDAP server, so the group is left out of the server
                // queries.
                if (group.getLDAPServerID() != -1)
                {
                    if (serverGroups.get(group.getLDAPServerID()) == null)
                    {
                        serverGroups.put(group.getLDAPServerID(), new HashSet<String>());
                    }
                    serverGroups.get(group.getLDAPServerID()).add(group.getName());
                }
            }
            for (LDAPObject group : deployable.excludedUserGroups)
            {
                if (group.getLDAPServerID() != -1)
                {
                    if (serverGroups.get(group.getLDAPServerID()) == null)
                    {
                        serverGroups.put(group.getLDAPServerID(), new HashSet<String>());
                    }
                    serverGroups.get(group.getLDAPServerID()).add(group.getName());
                }
            }
        }

        Map<Integer, List<LDAPObject>> serverObjects = new HashMap<>();
        for (int server : serverGroups.keySet())
        {
            List<String> groupList = new ArrayList<>();
            groupList.addAll(serverGroups.get(server));

            // The name sets remove duplicates, so a group used by several deployables is asked for
            // only once per server.
            serverObjects.put(server, LDAPLookupHelper.lookupUserGroupsByNames(LDAPServerHelper.getLDAPServerByID(server), groupList));
        }

        for (DeployableObject deployable : deployables)
        {
            Set<LDAPObject> userGroups = new HashSet<>();
            Set<LDAPObject> excludedGroups = new HashSet<>();

            for (LDAPObject group : deployable.userGroups)
            {
                boolean found = false;
                if (group.getLDAPServerID() != -1)
                {
                    // Matching is by exact, case-sensitive name. The first server result with an
                    // equal name replaces the stored group.
                    for (LDAPObject o : serverObjects.get(group.getLDAPServerID()))
                    {
                        if (group.getName().equals(o.getName()))
                        {
                            userGroups.add(o);
                            found = true;
                            break;
                        }
                    }
                }
                // A group that the server did not return is kept as stored, so a group missing on
                // the server still stays in scope.
                if (!found)
                {
                    userGroups.add(group);
                }
            }

            for (LDAPObject group : deployable.excludedUserGroups)
            {
                boolean found = false;
                if (group.getLDAPServerID() != -1)
                {
                    for (LDAPObject o : serverObjects.get(group.getLDAPServerID()))
                    {
                        if (group.getName().equals(o.getName()))
                        {
                            excludedGroups.add(o);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found)
                {
                    excludedGroups.add(group);
                }
            }

            // Fresh sets are built and assigned, rather than edited in place, while the old sets
            // are still being iterated.
            deployable.setUserGroups(userGroups);
            deployable.setExcludedUserGroups(excludedGroups);
        }
    }

    /**
     * Compares this object's in-memory user scope with the scope loaded from the database, and
     * reports each user or user group added or removed as a target or an exclusion. Any failure is
     * logged and returns the deltas gathered so far.
     */
    public List<DeploymentScopeDelta<CRUDObject>> getDeploymentScopeDelta()
    {
        List<DeploymentScopeDelta<CRUDObject>> deltas = new ArrayList<DeploymentScopeDelta<CRUDObject>>();

        try
        {
            List<DeployableObject> objects = new ArrayList<DeployableObject>();
            // The lookup is run on a deep copy so that loading the stored rows does not change
            // this instance.
            objects.add((DeployableObject) (ObjectUtils.deepCopy(this)));
            DeployableObject.lookupScope(objects);

            // When a side is scoped to all users, it is expanded to every user ID in its site so
            // it can be compared ID by ID. The stored side uses the site of the copy.
            Set<Integer> currentUserIds = allUsers ? UserHelper.getUserIdsForSite(getSite()) : this.getUserIDs();
            Set<Integer> previousUserIds = objects.get(0).isScopedToAllUsers() ? UserHelper.getUserIdsForSite(SiteHelper.getSiteForObject(objects.get(0))) : objects.get(0).getUserIDs();
            DeploymentScopeDiff userTargetDiff = new DeploymentScopeDiff(currentUserIds, previousUserIds);
            for (Integer userId : userTargetDiff.getItemsAdded())
            {
                deltas.add(new DeploymentScopeDelta(UserHelper.getUserById(userId), "Target", "Add"));
            }

            for (Integer userId : userTargetDiff.getItemsRemoved())
            {
                deltas.add(new DeploymentScopeDelta(UserHelper.getUserById(userId), "Target", "Remove"));
            }


            // User group and exclusion diffs compare ID sets directly, without any all-users
            // expansion.
            DeploymentScopeDiff userGroupTargetDiff = new DeploymentScopeDiff(this.getUserGroupIDs(), objects.get(0).getUserGroupIDs());
            for (Integer userGroupId : userGroupTargetDiff.getItemsAdded())
            {
                deltas.add(new DeploymentScopeDelta(UserGroupHelper.getUserGroupById(userGroupId), "Target", "Add"));
            }

            for (Integer userGroupId : userGroupTargetDiff.getItemsRemoved())
            {
                deltas.add(new DeploymentScopeDelta(UserGroupHelper.getUserGroupById(userGroupId), "Target", "Remove"));
            }

            DeploymentScopeDiff userExclusionDiff = new DeploymentScopeDiff(this.getExcludedUserIDs(), objects.get(0).getExcludedUserIDs());
            for (Integer userId : userExclusionDiff.getItemsAdded())
            {
                deltas.add(new DeploymentScopeDelta(UserHelper.getUserById(userId), "Exclusion", "Add"));
            }

            for (Integer userId : userExclusionDiff.getItemsRemoved())
            {
                deltas.add(new DeploymentScopeDelta(UserHelper.getUserById(userId), "Exclusion", "Remove"));
            }

            DeploymentScopeDiff userGroupExclusionDiff = new DeploymentScopeDiff(this.getExcludedUserGroupIDs(), objects.get(0).getExcludedUserGroupIDs());
            for (Integer userGroupId : userGroupExclusionDiff.getItemsAdded())
            {
                deltas.add(new DeploymentScopeDelta(UserGroupHelper.getUserGroupById(userGroupId), "Exclusion", "Add"));
            }

            for (Integer userGroupId : userGroupExclusionDiff.getItemsRemoved())
            {
                deltas.add(new DeploymentScopeDelta(UserGroupHelper.getUserGroupById(userGroupId), "Exclusion", "Remove"));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("", e);
        }

        return deltas;
    }

    /**
     * Loads the scope for this single object through the batched static lookup.
     */
    public void lookupScope()
    {
        lookupScope(new ArrayList<DeployableObject>()
        {
            {
                add(DeployableObject.this);
            }
        });
    }
}
