package com.pelreren.jss.objects;

import com.google.common.collect.Sets;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.deployable.scope.DeployableObjectScopeCalculationCache;
import com.pelreren.jss.objects.deployable.scope.DeployableObjectScopeHelper;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.ibeacon.IBeaconDeviceProximity;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Base for objects deployed to a scope of computers, mobile devices and users. Each target list is
 * built the same way: gather included IDs, narrow by site and limitations, then drop exclusions.
 * Exclusions always win over inclusions.
 */
public abstract class DeployableObject extends CRUDObject {
    /**
     * Returns each computer in scope at most once, in no set order. A null cache is replaced by a
     * fresh one, so memberships are only reused across calls when the caller passes the same
     * cache.
     */
    public List<ComputerShell> calculateTargetComputers(
            DeployableObjectScopeCalculationCache cache) throws NamingException {
        if (cache == null) {
            cache = new DeployableObjectScopeCalculationCache();
        }

        DeployableObjectScopeCalculationCache.DeployableObjectScopeCalculationCachePartition<ComputerShell> partition =
                cache.forComputers();

        // need to sum these separately to ensure we can exclude later on
        Collection<Integer> matchingComputerIDs = new HashSet<Integer>();
        Collection<Integer> computerIDsToRemove = new HashSet<Integer>();

        // With allComputers set, the explicit IDs, groups, buildings, departments and users are
        // not consulted. Only the site or the full managed set feeds the scope.
        if (allComputers) {
            if (getSite() != null && getSite().getID() > 0) {
                matchingComputerIDs.addAll(getSite().getComputerIDs());
            } else {
                matchingComputerIDs.addAll(DeployableObjectScopeHelper.getManagedComputerIDs());
            }
        } else {
            matchingComputerIDs.addAll(getComputerIDs());
            // The leading numbers tell the cache partition which membership kind is being
            // resolved. They must stay paired with the matching callback, or memberships get
            // stored and looked up under the wrong kind.
            matchingComputerIDs.addAll(partition.getMembershipsForObjects(7, getComputerGroupIDs(), ComputerGroupCallback));
            matchingComputerIDs.addAll(partition.getMembershipsForObjects(41, getBuildingIDs(), ComputerBuildingCallback));
            matchingComputerIDs.addAll(partition.getMembershipsForObjects(42, getDepartmentIDs(), ComputerDepartmentCallback));
            matchingComputerIDs.addAll(computerIDsAssociatedWithUsersInScope());
        }

        // adhere to site limitations
        if (getSite() != null && getSite().getID() > 0) {
            // The site filter runs after every inclusion source has been merged, so group,
            // building, department and user matches outside the site are dropped too, not just the
            // explicit IDs.
            getSite().filterArrayListOfIDs(matchingComputerIDs, 1);
        }

        Collection<ComputerShell> matchingComputers = partition.getDevices(matchingComputerIDs);

        // Proximities are loaded only when some iBeacon rule exists. Both isInIBeaconLimitations
        // and the exclusion paths read them from the loaded shells, so they must be loaded before
        // the limitation step below.
        if (!getIbeaconIDs().isEmpty() || !getExcludedIBeaconIDs().isEmpty()) {
            ComputerHelper.loadIBeaconProximities(matchingComputers);
        }

        // Limitations act as a union. A computer stays if it matches any one of usernames, user
        // groups, network segments or iBeacons, not all of them.
        if (hasLimitations()) {
            List<ComputerShell> computersMatchingLimitations = getComputersMatchingLimitations(matchingComputers);

            matchingComputers.retainAll(computersMatchingLimitations);
        }

        computerIDsToRemove.addAll(this.getExcludedComputerIDs());
        computerIDsToRemove.addAll(partition.getMembershipsForObjects(7, getExcludedComputerGroupIDs(), ComputerGroupCallback));
        computerIDsToRemove.addAll(partition.getMembershipsForObjects(41, getExcludedBuildingIDs(), ComputerBuildingCallback));
        computerIDsToRemove.addAll(partition.getMembershipsForObjects(42, getExcludedDepartmentIDs(), ComputerDepartmentCallback));
        computerIDsToRemove.addAll(computerIDsAssociatedWithUsersExcluded());

        // Excluded computers are resolved to shells separately from the matches. Removal further
        // down relies on ComputerShell equality between the two collections.
        Collection<ComputerShell> computersToRemove = partition.getDevices(computerIDsToRemove);

        // Username exclusion only checks computers already left after limitations, comparing the
        // logged-in name case-insensitively.
        if (!getExcludedUsernames().isEmpty()) {
            for (ComputerShell computer : matchingComputers) {
                for (Username username : getExcludedUsernames()) {
                    if (computer.getLoggedInUsername().equalsIgnoreCase(username.getUsername())) {
                        computersToRemove.add(computer);
                        break;
                    }
                }
            }
        }

        // Computers with no logged-in user are skipped, so an LDAP group exclusion can never
        // remove them.
        if (!getExcludedUserGroups().isEmpty()) {
            // List of usernames to filter the query
            List<String> usernamesInGroups = new ArrayList<String>();
            List<String> usernames = new ArrayList<String>();

            // Build the list of usernames logged in to the devices - only once
            for (ComputerShell computer : matchingComputers) {
                // No need to add the list of empty usernames here
                if (!computer.getLoggedInUsername().equals("")) {
                    usernames.add(computer.getLoggedInUsername());
                }
            }

            // Loop over all servers
            for (LDAPServer server : LDAPServerHelper.getLDAPServers()) {
                List<LDAPObject> groupsForThisServer = new ArrayList<LDAPObject>();
                for (LDAPObject group : this.getExcludedUserGroups()) {
                    if (group.getLDAPServerID() == server.getID()) {
                        groupsForThisServer.add(group);
                    }
                }
                if (!groupsForThisServer.isEmpty()) {
                    usernamesInGroups.addAll(LDAPLookupHelper.usersAreInGroupObject(server, groupsForThisServer, usernames));
                }
            }

            if (!usernamesInGroups.isEmpty()) {
                for (ComputerShell computer : matchingComputers) {
                    // No point checking for users that aren't logged in
                    if (!computer.getLoggedInUsername().equals("")) {
                        for (String username : usernamesInGroups) {
                            if (computer.getLoggedInUsername().equalsIgnoreCase(username)) {
                                computersToRemove.add(computer);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // A computer is added once per matching segment. computersToRemove may then hold
        // duplicates, which removeAll tolerates.
        if (!getExcludedNetworkSegments().isEmpty()) {
            // Loop over all computers in scope, then all network segments for each one.
            for (ComputerShell computer : matchingComputers) {
                for (NetworkSegment ns : getExcludedNetworkSegments()) {
                    if (ns.contains(computer)) {
                        computersToRemove.add(computer);
                    }
                }
            }
        }

        // Work with a HashSet to make sure only unique items are returned.
        Collection<ComputerShell> matchingComputerShells = new HashSet<ComputerShell>(matchingComputers);

        matchingComputerShells.removeAll(computersToRemove);

        return new ArrayList<ComputerShell>(matchingComputerShells);
    }

    /**
     * Returns each computer that meets at least one set limitation. The list may repeat a
     * computer, so the caller should use it only for membership checks such as retainAll.
     */
    private List<ComputerShell> getComputersMatchingLimitations(Collection<ComputerShell> matchingComputers) throws NamingException {

        List<ComputerShell> computersMatchingLimitations = new ArrayList<ComputerShell>();

        if (!getUsernames().isEmpty()) {
            for (ComputerShell computer : matchingComputers) {
                for (Username username : getUsernames()) {
                    if (computer.getLoggedInUsername().equalsIgnoreCase(username.getUsername())) {
                        computersMatchingLimitations.add(computer);
                        break;
                    }
                }
            }
        }

        if (!getUserGroups().isEmpty()) {
            // List of usernames to filter the query
            List<String> usernamesInGroups = new ArrayList<String>();
            List<String> usernames = new ArrayList<String>();

            // Build the list of usernames logged in to the devices - only once
            for (ComputerShell computer : matchingComputers) {
                // No need to add the list of empty usernames here
                if (!computer.getLoggedInUsername().equals("")) {
                    usernames.add(computer.getLoggedInUsername());
                }
            }

            // This repeats the enclosing check and is always true here.
            if (!getUserGroups().isEmpty()) {
                // Loop over all servers
                for (LDAPServer server : LDAPServerHelper.getLDAPServers()) {
                    List<LDAPObject> groupsForThisServer = new ArrayList<LDAPObject>();
                    for (LDAPObject group : this.getUserGroups()) {
                        if (group.getLDAPServerID() == server.getID()) {
                            groupsForThisServer.add(group);
                        }
                    }
                    if (!groupsForThisServer.isEmpty()) {
                        usernamesInGroups.addAll(LDAPLookupHelper.usersAreInGroupObject(server, groupsForThisServer, usernames));
                    }
                }
            }

            if (!usernamesInGroups.isEmpty()) {
                for (ComputerShell computer : matchingComputers) {
                    // No point checking for users that aren't logged in
                    if (!computer.getLoggedInUsername().equals("")) {
                        for (String username : usernamesInGroups) {
                            if (computer.getLoggedInUsername().equalsIgnoreCase(username)) {
                                computersMatchingLimitations.add(computer);
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (!getNetworkSegments().isEmpty()) {
            // Loop over all computers in scope, then all network segments for each one.
            for (ComputerShell computer : matchingComputers) {
                for (NetworkSegment ns : getNetworkSegments()) {
                    if (ns.contains(computer)) {
                        computersMatchingLimitations.add(computer);
                    }
                }
            }
        }

        if (!getIbeaconIDs().isEmpty()) {
            for (ComputerShell computer : matchingComputers) {
                if (isInIBeaconLimitations(computer)) {
                    computersMatchingLimitations.add(computer);
                }
            }
        }

        return computersMatchingLimitations;
    }


    /**
     * An LDAP username carried alongside its hex form. getUID prefixes the hex with "51_".
     */
    public static class Username {

        private String username = "";
        private String hex = "";

        public Username(String username) {
            setUsername(username);
        }

        public void setUsername(String username) {
            this.username = username;

            try {
                // The hex comes from the UTF-8 bytes read as one signed big-endian number,
                // zero-padded to at least 40 digits. For "a" (byte 0x61) it is 38 zeros followed
                // by "61". If the name's first byte is 0x80 or above, the number is negative and
                // the text starts with "-".
                hex = String.format("%040x", new BigInteger(username.getBytes("UTF8")));
            } catch(Exception e) { }
        }

        public String getUsername() { return this.username; }
        public String getHex() { return hex; }
        public String getUID() { return "51_" + hex; }

        @Override
        public String toString() {
            return getUsername();
        }
    }


    private boolean allComputers = false;
    private boolean allUsers = false;

    private Set<Integer> excludedComputerIDs = new HashSet<Integer>();
    private final Set<Integer> userIDs = new HashSet<Integer>();
    private final Set<Integer> excludedUserIDs = new HashSet<Integer>();
    private final Set<Integer> excludedUserGroupIDs = new HashSet<Integer>();
    private Set<Integer> excludedMobileDeviceIDs = new HashSet<Integer>();
    private Set<Integer> excludedBuildingIDs = new HashSet<Integer>();
    private Set<Integer> excludedDepartmentIDs = new HashSet<Integer>();
    private Set<Integer> excludedComputerGroupIDs = new HashSet<Integer>();
    private Set<Integer> excludedMobileDeviceGroupIDs = new HashSet<Integer>();
    private Set<Integer> excludedNetworkSegmentIDs = new HashSet<Integer>();

    private Set<Integer> excludedIBeaconIDs = new HashSet<Integer>();

    private Set<Username> usernames = new HashSet<Username>();
    private Set<Username> excludedUsernames = new HashSet<Username>();

    private Set<LDAPObject> excludedUserGroups = new HashSet<LDAPObject>();

    @Deprecated
    private Set<LDAPObject> excludedComputerGroupsFromLDAP = new HashSet<LDAPObject>();

    /**
     * Memoises user-group memberships for one scope run. It is keyed by group ID and by User, so
     * the User's equals and hashCode decide reuse. A disabled instance always recomputes.
     */
    public static class UserScopeCalculationCache {

        private Map<Integer, Set<Integer>> userGroupMemberships = null;
        private Map<User, Set<Integer>> groupMembershipsForUser = null;

        private boolean enabled = true;

        public UserScopeCalculationCache() {
        }

        public UserScopeCalculationCache(boolean enabled) {
            this.enabled = enabled;
        }

        public Set<Integer> getUserGroupMembership(UserGroup ug) {
            if (!enabled) {
                return ug.getObjectIDs(true);
            }
            if (this.userGroupMemberships == null) {
                this.userGroupMemberships = new HashMap<>();
            }
            if (!this.userGroupMemberships.containsKey(ug.getID())) {
                // The returned set is the stored instance. Callers only read it, and changing it
                // would corrupt later lookups.
                this.userGroupMemberships.put(ug.getID(), ug.getObjectIDs(true));
            }
            return this.userGroupMemberships.get(ug.getID());
        }

        public Set<Integer> getGroupMembershipForUser(User user) {
            if (!enabled) {
                return UserGroupHelper.lookupGroupMembershipIds(user);
            }
            if (this.groupMembershipsForUser == null) {
                this.groupMembershipsForUser = new HashMap<>();
            }
            if (!this.groupMembershipsForUser.containsKey(user)) {
                this.groupMembershipsForUser.put(user, UserGroupHelper.lookupGroupMembershipIds(user));
            }
            return this.groupMembershipsForUser.get(user);
        }
    }

    public List<User> calculateTargetUsers() throws NamingException {
        return calculateTargetUsers(null);
    }

    /**
     * Returns the target users, with exclusions applied after site, explicit and group inclusions.
     * A null cache turns caching off rather than starting a shared one.
     */
    public List<User> calculateTargetUsers(UserScopeCalculationCache cache) throws NamingException {
        if (cache == null) {
            // without a given cache, memberships are looked up directly
            cache = new UserScopeCalculationCache(false);
        }

        Set<Integer> targetUserIds = new HashSet<>();
        if (this.allUsers) {

            // adhere to site limitations
            Site currentSite = getSite();
            // The site test here is "not -1", while computer scope uses "greater than 0". A site
            // ID of 0 therefore limits users but not computers.
            if (currentSite != null && currentSite.getID() != -1) {
                targetUserIds.addAll(UserHelper.getUserIdsForSite(currentSite));
            } else {
                targetUserIds.addAll(UserHelper.getAllUserIds());
            }
        } else {
            targetUserIds.addAll(this.userIDs);
        }
        // User groups are added even when allUsers is set, so group members from outside the site
        // can still enter the user scope.
        for (UserGroup ug : getUserObjectGroups()) {
            targetUserIds.addAll(cache.getUserGroupMembership(ug));
        }

        Set<Integer> excludedUserIds = new HashSet<>();
        excludedUserIds.addAll(this.excludedUserIDs);
        for (UserGroup ug : getExcludedUserObjectGroups()) {
            excludedUserIds.addAll(cache.getUserGroupMembership(ug));
        }

        // Sets.difference is a live view. It is consumed right away by getUsers, so neither set
        // may be changed before that call.
        List<User> users = UserHelper.getUsers(Sets.difference(targetUserIds, excludedUserIds));
        users = applyClassSpecificLimitations(users);

        // remove users excluded by LDAP usernames or LDAP groups
        boolean hasLdapExclusion = !getExcludedUsernames().isEmpty() || !getExcludedUserGroups().isEmpty();
        if (hasLdapExclusion) {
            Set<User> excludedUserSet = new HashSet<>(users.size());
            Map<String, User> userMap = new HashMap<>(users.size());
            for (User user : users) {
                boolean wasAdded = false;
                for (Username u : getExcludedUsernames()) {
                    if (u.getUsername().equalsIgnoreCase(user.getUsername())) {
                        excludedUserSet.add(user);
                        wasAdded = true;
                        break;
                    }
                }
                if (!wasAdded && !getExcludedUserGroups().isEmpty()) {
                    // Only users not already excluded by name are sent to LDAP, which avoids
                    // needless lookups. Names are keyed case-sensitively here.
                    userMap.put(user.getUsername(), user);
                }
            }
            if (!getExcludedUserGroups().isEmpty() && !userMap.isEmpty()) {
                List<String> usersToCheck = new LinkedList<>(userMap.keySet());
                Set<String> matchingUsers = new HashSet<>();
                for (LDAPServer server : LDAPServerHelper.getLDAPServers()) {
                    List<LDAPObject> groupsForThisServer = new ArrayList<>();
                    for (LDAPObject group : this.getExcludedUserGroups()) {
                        if (group.getLDAPServerID() == server.getID()) {
                            groupsForThisServer.add(group);
                        }
                    }
                    if (!groupsForThisServer.isEmpty()) {
                        matchingUsers.addAll(LDAPLookupHelper.usersAreInGroupObject(server, groupsForThisServer, usersToCheck));
                    }
                }
                for (String uname : matchingUsers) {
                    // This assumes LDAP returns names exactly as they were passed in. A case
                    // change would give a null lookup, and a null entry in the set removes
                    // nothing.
                    excludedUserSet.add(userMap.get(uname));
                }
            }
            users.removeAll(excludedUserSet);
        }

        // keep only users matching the LDAP username or LDAP group limitations
        boolean hasLimitations = !getUsernames().isEmpty() || !getUserGroups().isEmpty();
        if (hasLimitations) {
            Set<User> userSet = new HashSet<>(users.size());
            Map<String, User> userMap = new HashMap<>(users.size());
            for (User user : users) {
                boolean wasAdded = false;
                for (Username u : getUsernames()) {
                    if (u.getUsername().equalsIgnoreCase(user.getUsername())) {
                        userSet.add(user);
                        wasAdded = true;
                        break;
                    }
                }
                if (!wasAdded && !getUserGroups().isEmpty()) {
                    userMap.put(user.getUsername(), user);
                }
            }
            if (!getUserGroups().isEmpty() && !userMap.isEmpty()) {
                List<String> usersToCheck = new LinkedList<>(userMap.keySet());
                Set<String> matchingUsers = new HashSet<>();
                for (LDAPServer server : LDAPServerHelper.getLDAPServers()) {
                    List<LDAPObject> groupsForThisServer = new ArrayList<>();
                    for (LDAPObject group : this.getUserGroups()) {
                        if (group.getLDAPServerID() == server.getID()) {
                            groupsForThisServer.add(group);
                        }
                    }
                    if (!groupsForThisServer.isEmpty()) {
                        matchingUsers.addAll(LDAPLookupHelper.usersAreInGroupObject(server, groupsForThisServer, usersToCheck));
                    }
                }
                for (String uname : matchingUsers) {
                    userSet.add(userMap.get(uname));
                }
            }
            // Limited results lose their earlier order because they pass through a HashSet.
            users = new LinkedList<>(userSet);
        }

        return users;
    }

    /**
     * Single-target check. Database rules are tested first so that an early match skips any LDAP
     * round trips.
     */
    boolean isExcluded(DeployableTarget target) throws NamingException {
        return (isExcludedJss(target) || isExcludedLdap(target));
    }

    /**
     * Matches excluded usernames against both the directory user and the local account name. It
     * may add entries to the target's in and out LDAP group caches.
     */
    boolean isExcludedLdap(DeployableTarget target) throws NamingException {
        for (Username u : excludedUsernames) {
            if (u.getUsername().equalsIgnoreCase(target.getUser().getUsername()) ||
                    u.getUsername().equalsIgnoreCase(target.getLocalUsername())) {
                return true;
            }
        }

        // The cached positive hits are tried first. Groups already known to miss are skipped in
        // the lookup loop further down.
        for (LDAPObject group : this.excludedUserGroups) {
            if (target.getDeployableTargetCache().getInLdapGroups().contains(group)) {
                return true;
            }
        }

        // The server is looked up on every call for each deprecated computer-group entry. None of
        // these results are cached.
        for (LDAPObject group : this.excludedComputerGroupsFromLDAP) {
            if (LDAPLookupHelper.computerIsInGroup(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()),
                    target.getComputer().getMacAddress(),
                    group.getName())) {
                return true;
            }
        }

        for (LDAPObject group : this.excludedUserGroups) {
            if (!target.getDeployableTargetCache().getOutLdapGroups().contains(group)) {
                if (LDAPLookupHelper.userIsInGroupObject(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()), group, target.getUser().getUsername())) {
                    // found a match- add to in cache and return
                    target.getDeployableTargetCache().getInLdapGroups().add(group);
                    return true;
                }
                // did not find a match- add to out cache
                target.getDeployableTargetCache().getOutLdapGroups().add(group);
            }
        }

        return false;
    }

    /**
     * Database-side exclusion. It expects the target's computer, mobile device, user, building and
     * department to be non-null, since each is dereferenced with no check.
     */
    boolean isExcludedJss(DeployableTarget target) {
        if (this.excludedComputerIDs.contains(target.getComputer().getID()))
            return true;

        if (this.excludedMobileDeviceIDs.contains(target.getMobileDevice().getID()))
            return true;

        if (this.excludedUserIDs.contains(target.getUser().getID()))
            return true;

        if (this.excludedBuildingIDs.contains(target.getBuilding().getID()))
            return true;

        if (this.excludedDepartmentIDs.contains(target.getDepartment().getID()))
            return true;

        // A segment ID that no longer resolves is skipped rather than treated as a match.
        for (int id : this.excludedNetworkSegmentIDs) {
            NetworkSegment ns = NetworkSegmentHelper.getNetworkSegmentByID(id);

            if (ns != null && ns.contains(target)) {
                return true;
            }
        }

        // iBeacons in range of the computer or mobile device
        for (int iBeaconId : this.excludedIBeaconIDs) {
            for (IBeaconDeviceProximity iBeaconDeviceProximity : target.getComputer().getIBeaconDeviceProximities()) {
                if (iBeaconId == iBeaconDeviceProximity.getiBeaconId()) {
                    if (iBeaconDeviceProximity.getProximity().isInRange()) {
                        return true;
                    }
                }
            }

            for (IBeaconDeviceProximity iBeaconDeviceProximity : target.getMobileDevice().getIBeaconDeviceProximities()) {
                if (iBeaconId == iBeaconDeviceProximity.getiBeaconId()) {
                    if (iBeaconDeviceProximity.getProximity().isInRange()) {
                        return true;
                    }
                }
            }
        }

        if (!this.excludedComputerGroupIDs.isEmpty()) {
            for (ComputerGroup group : target.getDeployableTargetCache().getComputerGroups()) {
                if (this.excludedComputerGroupIDs.contains(group.getID()))
                    return true;
            }
        }

        if (!this.excludedMobileDeviceGroupIDs.isEmpty()) {
            for (MobileDeviceGroup group : target.getDeployableTargetCache().getMobileDeviceGroups()) {
                if (this.excludedMobileDeviceGroupIDs.contains(group.getID()))
                    return true;
            }
        }

        if (!this.excludedUserGroupIDs.isEmpty()) {
            for (UserGroup group : target.getDeployableTargetCache().getUserGroups()) {
                if (this.excludedUserGroupIDs.contains(group.getID()))
                    return true;
            }
        }

        return false;
    }

}
