package com.pelreren.jss.objects;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.SQLUtils;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import org.apache.log4j.Logger;

public abstract class DeployableObject extends CRUDObject
{

    private static Logger jamfLog = Logger.getLogger(DeployableObject.class);
    private String objectIDColumn = null;
    private boolean allUsers = false;

    private final Set<Integer> userIDs = new HashSet<>();
    private final Set<Integer> excludedUserIDs = new HashSet<>();
    private final Set<Integer> userGroupIDs = new HashSet<>();
    private final Set<Integer> excludedUserGroupIDs = new HashSet<>();
    private Set<Username> excludedUsernames = new HashSet<>();
    private Set<LDAPObject> userGroups = new HashSet<>();
    private Set<LDAPObject> excludedUserGroups = new HashSet<>();

    public static final <T extends DeployableObject> List<T> getInScope(ComputerShell c, String username, Iterable<T> objects) throws NamingException
    {
        return getInScope(c, username, objects, false);
    }

    public static final <T extends DeployableObject> List<T> getInScope(ComputerShell c, String username, Iterable<T> objects, boolean allowPartialList) throws NamingException
    {
        List<T> objectsInScope = new LinkedList<>();

        // A report ID of -1 or an unmanaged computer yields an empty list without evaluating any
        // object.
        if (c.getReportID() == -1 || !c.isManaged())
        {
            jamfLog.debug("No objectsInScope for " + c.getName());
            return objectsInScope;
        }

        // These LDAP sets are shared by every object in the loop, so a group looked up for one
        // object is not looked up again for the next.
        Set<LDAPObject> inLDAPGroups = new HashSet<>();
        Set<LDAPObject> outLDAPGroups = new HashSet<>();
        Set<ComputerGroup> inScopeGroups = new HashSet<>();

        inScopeGroups.addAll(ComputerHelper.lookupComputerGroupMemberships(c.getID()));

        for (T object : objects)
        {
            try
            {
                // The && chain stops at the first failing check, so cheap checks come before the
                // exclusion and target checks, which may query LDAP.
                if (object.isInScope(c, username) &&
                        object.isInSameSite(c) &&
                        !object.isExcluded(c, username, inScopeGroups, inLDAPGroups, outLDAPGroups) &&
                        object.isTarget(c, inScopeGroups) &&
                        meetsLimitationCriteria(c, object))
                {
                    // An object passes when the username matches a non-empty username or LDAP
                    // group limitation, or when it has no such limitations at all; having
                    // limitations that the user fails drops the object.
                    if (object.isInUsernameLimitationsNotEmpty(username) || object.isInUserGroupLimitationsNotEmpty(username, inLDAPGroups, outLDAPGroups))
                    {
                        objectsInScope.add(object);
                    }
                    else if ((object.getUsernames().isEmpty() && object.getUserGroups().isEmpty()))
                    {
                        objectsInScope.add(object);
                    }
                }
            }
            catch (NamingException e)
            {
                // With allowPartialList, an LDAP failure drops only the current object and the
                // loop goes on; otherwise the first failure aborts the whole calculation.
                if (allowPartialList)
                {
                    jamfLog.error("Error looking up membership for computer: " + c.getID() + ", user: " + username + ", object type: " + object.getObjectID() + ", object ID: " + object.getID());
                    jamfLog.error("Specific error message: " + e);
                }
                else
                {
                    throw e;
                }
            }
        }

        return objectsInScope;
    }

    protected static <T extends DeployableObject> boolean meetsLimitationCriteria(ComputerShell computerShell, T deployableObject) {
        return deployableObject.isInNetworkSegmentLimitations(computerShell) && deployableObject.isInIBeaconLimitations(computerShell);
    }

    public static final <T extends DeployableObject> List<T> getInScope(DeployableTarget target, Iterable<T> objects) throws NamingException
    {
        return getInScope(target, objects, false);
    }

    public static final <T extends DeployableObject> List<T> getInScope(DeployableTarget target, Iterable<T> objects, boolean allowPartialList) throws NamingException
    {
        // Scope is computed when the target's computer has a report and is managed, or when its
        // mobile device has a report; either one is enough.
        if ((target.getComputer().getReportID() != -1 && target.getComputer().isManaged()) || (target
                .getMobileDevice().getReportID() != -1))
        {
            return getScoped(target, objects, allowPartialList);
        }
        jamfLog.debug("No objectsInScope for " + target.getComputer().getName() + " " + target.getMobileDevice().getName());
        return new ArrayList<T>();
    }

    @Deprecated
    public static final <T extends DeployableObject> List<T> getScoped(DeployableTarget target, Iterable<T> objects, boolean allowPartialList) throws NamingException
    {
        return new DeployableCalculator<T>().getScoped(target, objects, allowPartialList);
    }


    /**
     * gets the modifiable objects that are in scope for a given user
     *
     * @param user      The User to calculate scope with
     * @param objects   Modifiable objects
     * @param <T>       Modifiable objects
     * @return          All objects in scope of the provided user
     * @throws NamingException
     */
    public static final <T extends DeployableObject> List<T> getScopedUser(User user, Iterable<T> objects) throws NamingException
    {
        List<T> list = new ArrayList<T>();

        // A fresh cache per call means group memberships are looked up again on every call to this
        // method.
        UserScopeCalculationCache cache = new UserScopeCalculationCache(false);

        Set<LDAPObject> inLDAPGroups = new HashSet<LDAPObject>();
        Set<LDAPObject> outLDAPGroups = new HashSet<LDAPObject>();

        for (T object : objects)
        {
            if (object.isExcluded(user, inLDAPGroups, outLDAPGroups, cache))
            {
                continue;
            }

            // Objects with no user or user group limitations pass as long as the user is not
            // excluded; with limitations, at least one of them must match.
            if ((object.isUserLimitations() || object.isUserGroupLimitations()) && !object.isInUsernameLimitationsNotEmpty(user.getName()) && !object
                    .isInUserGroupLimitationsNotEmpty(user.getName(), inLDAPGroups, outLDAPGroups))
            {
                continue;
            }

            list.add(object);
        }

        return list;
    }

    /**
     *
     * gets the modifiable objects that are in scope for a given user
     *
     * @param user The user for whom to calculate scope
     * @param objects The full set of objects
     * @param cache The user group membership cache
     * @return All objects in user scope
     * @throws NamingException
     */
    public static final <T extends DeployableObject> List<T> getInScope(User user, Iterable<T> objects, UserScopeCalculationCache cache) throws NamingException
    {
        // A null cache is replaced with a fresh one, so callers may pass null when they have no
        // cache to share.
        if (cache == null)
        {
            cache = new UserScopeCalculationCache(false);
        }

        List<T> inScope = new LinkedList<>();

        Set<LDAPObject> inLDAPGroups = new HashSet<>();
        Set<LDAPObject> outLDAPGroups = new HashSet<>();

        for (T obj : objects)
        {
            if (obj.isInScope(user))
            {
                if (obj.isExcluded(user, inLDAPGroups, outLDAPGroups, cache))
                {
                    continue;
                }

                if (obj.isTarget(user, cache) && obj.isInUsernameLimitations(user.getUsername()) && obj.isInUserGroupLimitations(user.getUsername(), inLDAPGroups, outLDAPGroups))
                {
                    inScope.add(obj);
                }
            }
        }

        return inScope;
    }

    /**
     * gets all the modifiable objects, returned as a list for each user, for a list of users
     *
     * @param usersToCalculate The list of users to calculate scope for
     * @param objects The full set of objects
     * @param cache The user group membership cache
     * @param <T> Modifiable objects
     * @return All scoped objects for each user
     * @throws NamingException
     */
    public static final <T extends DeployableObject> Map<User, List<T>> getUsersInScope(Collection<User> usersToCalculate, Iterable<T> objects, UserScopeCalculationCache cache) throws NamingException
    {
        Map<User, List<T>> usersWithScope = new HashMap<>();

        UserScopeCalculationCache userGroupCache;
        if (cache == null)
        {
            userGroupCache = new UserScopeCalculationCache();
        }
        else
        {
            userGroupCache = cache;
        }

        List<User> users;
        if (usersToCalculate instanceof List)
        {
            users = (List<User>)usersToCalculate;
        }
        else
        {
            users = new ArrayList<>(usersToCalculate);
        }

        Map<User, Set<LDAPObject>> usersInLdapServers = new HashMap<>();
        Map<User, Set<LDAPObject>> usersOutLdapServers = new HashMap<>();

        for (T obj : objects)
        {
            List<User> usersForObject = new ArrayList<>();

            // Only the users that pass isInScope and isTarget go into the batched LDAP lookup,
            // which keeps that lookup as small as possible.
            for (User u : users)
            {
                if (obj.isInScope(u))
                {
                    if (obj.isTarget(u, userGroupCache))
                    {
                        usersForObject.add(u);
                    }
                }
            }
            // This fills both LDAP maps for the filtered users before the loop below reads them,
            // so later exclusion checks can be answered from the cache.
            obj.usersInGroupLimitations(usersForObject, usersInLdapServers, usersOutLdapServers);

            for (User u : usersForObject)
            {
                // A targeted user gets a map entry even when exclusion or limitations later leave
                // the list empty, so the map can hold users with an empty list.
                List<T> scopeList = usersWithScope.get(u);
                if (scopeList == null)
                {
                    scopeList = new ArrayList<>();
                    usersWithScope.put(u, scopeList);
                }

                Set<LDAPObject> inLDAPGroups = usersInLdapServers.get(u);
                Set<LDAPObject> outLDAPGroups = usersOutLdapServers.get(u);

                // A missing entry means no LDAP lookup was made for this user; an empty set then
                // makes isExcluded fall back to a live lookup.
                if (inLDAPGroups == null)
                {
                    inLDAPGroups = new HashSet<>();
                }
                if (outLDAPGroups == null)
                {
                    outLDAPGroups = new HashSet<>();
                }

                if (obj.isExcluded(u, inLDAPGroups, outLDAPGroups, userGroupCache))
                {
                    continue;
                }

                if (obj.isInUsernameLimitations(u.getUsername()) && obj.isInUserGroupLimitations(u.getUsername(), inLDAPGroups, outLDAPGroups))
                {
                    scopeList.add(obj);
                }
            }
        }

        return usersWithScope;
    }

    /**
     * Determines whether each of the provided users is in a given user group limitation for a given deployable object and caches results
     *
     * @param users The list of users to check
     * @param usersInLdapServers A caching Map that indicates whether a particular user is in a particular user group
     * @param usersOutLdapServers A caching Map that indicates whether a particular user is *not* in a particular user group
     * @throws NamingException
     */
    protected void usersInGroupLimitations(List<User> users, Map<User, Set<LDAPObject>> usersInLdapServers, Map<User, Set<LDAPObject>> usersOutLdapServers) throws NamingException
    {
        // With no LDAP group limitations there is nothing to look up, and the caches are left
        // untouched, so callers must treat a missing cache entry as empty.
        if (userGroups.isEmpty())
        {
            return;
        }

        List<String> userNames = new ArrayList<>();
        Map<String, User> usernameMap = new HashMap<>();

        for (User u : users)
        {
            // The first User seen for a username is the one the lookup results map back to; later
            // users with the same name are still given cache entries below, but can only be marked
            // as outside a group.
            if (!userNames.contains(u.getUsername()))
            {
                userNames.add(u.getUsername());
                usernameMap.put(u.getUsername(), u);
            }

            if (!(usersInLdapServers.containsKey(u)))
            {
                usersInLdapServers.put(u, new HashSet<>());
            }
            if (!(usersOutLdapServers.containsKey(u)))
            {
                usersOutLdapServers.put(u, new HashSet<>());
            }
        }

        for (LDAPObject group : userGroups)
        {
            List<LDAPObject> singleGroupList = new ArrayList<>();
            singleGroupList.add(group);

            // Membership is asked one group at a time but for every collected username at once, so
            // each LDAP server sees one query per group rather than one per user and group.
            List<String> usersInGroup = LDAPLookupHelper.usersAreInGroupObject(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()), singleGroupList, userNames);
            for (String username : usersInGroup)
            {
                User u = usernameMap.get(username);
                // Reading usernameMap assumes the lookup returns usernames exactly as they were
                // passed in; a name it does not recognise yields a null user here, and the
                // following add then throws.
                usersInLdapServers.get(u).add(group);
            }

            // Every user not returned for this group is recorded as outside it, so after this loop
            // each user has this group in exactly one of the in or out sets.
            for (User u : users)
            {
                if (!(usersInGroup.contains(u.getUsername())))
                {
                    usersOutLdapServers.get(u).add(group);
                }
            }
        }
    }

    /**
     * Calculates whether a provided user is in scope for this deployable object
     * Designed to be overridden by child classes to apply extended processing without the performance issues such overriding may cause elsewhere
     *
     * @param user The user being processed
     * @return Whether the user is in scope for this deployable object
     */
    protected boolean isInScope(User user)
    {
        return true;
    }

    /**
     * Applies class-specific user limitations
     * Designed to be used to remove invalid users before applying other scoping calculations
     * Designed to be overridden by child classes to apply extended processing without the performance issues such overriding may cause elsewhere
     *
     * @param users The list of users to limit
     * @return The limited user list
     */
    protected List<User> applyClassSpecificLimitations(List<User> users)
    {
        return users;
    }

    /**
     * Determines whether a particular user should be excluded for this deployable object
     * Since we have to process LDAP limitations anyway, we want to cache
     * these values: these caches should be built as we run through the calculations
     *
     * @param user The user to check
     * @param inLdapGroups Cache of user group scope, contains which user groups the user is in
     * @param outLdapGroups Cache of user group scope, contains which user groups the user is not in
     * @param cache Cache of explicit user group scopes
     * @return Whether the user should be excluded
     * @throws NamingException
     */
    protected boolean isExcluded(User user, Set<LDAPObject> inLdapGroups, Set<LDAPObject> outLdapGroups, UserScopeCalculationCache cache) throws NamingException
    {
        // Checks run from the cheapest to the costliest: explicit IDs, then case-insensitive
        // usernames, then cached group IDs, and only last a live LDAP lookup.
        if (excludedUserIDs.contains(user.getID()))
        {
            return true;
        }

        for (Username u : excludedUsernames)
        {
            if (u.getUsername().equalsIgnoreCase(user.getUsername()))
            {
                return true;
            }
        }

        if (!excludedUserGroupIDs.isEmpty())
        {
            Set<Integer> groupsWithUser = cache.getGroupMembershipForUser(user);

            for (int id : excludedUserGroupIDs)
            {
                if (groupsWithUser.contains(id))
                {
                    return true;
                }
            }
        }

        // This first pass answers from the cache alone, so a user already known to be in an
        // excluded group is rejected without any LDAP call.
        if (inLdapGroups != null)
        {
            for (LDAPObject group : excludedUserGroups)
            {
                if (inLdapGroups.contains(group))
                {
                    return true;
                }
            }
        }

        // Groups already recorded as outside for this user are skipped, so each user and group
        // pair costs at most one LDAP call while the same sets are reused across objects.
        for (LDAPObject group : excludedUserGroups)
        {
            if (outLdapGroups != null && outLdapGroups.contains(group))
            {
                continue;
            }

            // A positive result is cached in inLdapGroups and a negative one in outLdapGroups;
            // when the caller passes null sets nothing is cached and each call repeats the lookup.
            if (LDAPLookupHelper.userIsInGroupObject(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()), group, user.getUsername()))
            {
                if (inLdapGroups != null)
                {
                    inLdapGroups.add(group);
                }

                return true;
            }
            else
            {
                if (outLdapGroups != null)
                {
                    outLdapGroups.add(group);
                }
            }
        }
        return false;
    }

    /**
     * Determines whether the provided user is targeted by this deployable object, by either user or user group association
     *
     * @param user The user to check
     * @param cache A cache of explicit user group membership
     * @return Whether the user is targeted by this deployable object
     */
    protected boolean isTarget(User user, UserScopeCalculationCache cache)
    {
        // With allUsers set, the user matches when the object has no site (null or ID -1) or when
        // the user belongs to the object's site; a user outside that site can still match through
        // an explicit user ID or group below.
        if (allUsers)
        {
            final Site deployableObjectSite = this.getSite();
            if (deployableObjectSite != null && deployableObjectSite.getID() != -1 && user.getSites().containsSite(deployableObjectSite.getID()))
            {
                return true;
            }
            if (deployableObjectSite == null || deployableObjectSite.getID() == -1)
            {
                return true;
            }
        }

        if (userIDs.contains(user.getID()))
        {
            return true;
        }

        if (!userGroupIDs.isEmpty())
        {
            Set<Integer> groupsWithUser = cache.getGroupMembershipForUser(user);

            for (int id : userGroupIDs)
            {
                if (groupsWithUser.contains(id))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private List<Integer> mobileDeviceIDsAssociatedWithUsersInScope()
    {
        return UserHelper.getObjectsForUserIds(allUsersIdsInScope(), 21);
    }

    private List<Integer> mobileDeviceIDsAssociatedWithUsersExcluded()
    {
        return UserHelper.getObjectsForUserIds(allUsersIdsExcluded(), 21);
    }

    private List<Integer> computerIDsAssociatedWithUsersInScope()
    {
        return UserHelper.getObjectsForUserIds(allUsersIdsInScope(), 1);
    }

    private List<Integer> computerIDsAssociatedWithUsersExcluded()
    {
        return UserHelper.getObjectsForUserIds(allUsersIdsExcluded(), 1);
    }

    private List<Integer> allUsersIdsInScope()
    {
        List<Integer> userIds;
        // When users are not allowed, the result is always empty, whatever the user fields hold.
        if (!isAllowUsers())
        {
            userIds = new LinkedList<>();
        }
        else if (allUsers)
        {
            userIds = UserHelper.getAllUserIds();
        }
        else
        {
            Set<Integer> uniqueUserIds = new HashSet<>();
            uniqueUserIds.addAll(getUserIDs());
            for (UserGroup userGroup : getUserObjectGroups())
            {
                // In-scope groups are expanded with getObjectIDs(true), but excluded groups below
                // use the no-argument form.
                uniqueUserIds.addAll(userGroup.getObjectIDs(true));
            }
            userIds = new ArrayList<>(uniqueUserIds);
        }
        return userIds;
    }

    private List<Integer> allUsersIdsExcluded()
    {
        List<Integer> userIds;
        if (!isAllowUsers())
        {
            userIds = new LinkedList<>();
        }
        else
        {
            Set<Integer> uniqueUserIds = new HashSet<>();
            uniqueUserIds.addAll(getExcludedUserIDs());
            for (UserGroup userGroup : getExcludedUserObjectGroups())
            {
                uniqueUserIds.addAll(userGroup.getObjectIDs());
            }
            userIds = new ArrayList<>(uniqueUserIds);
        }
        return userIds;
    }

    private boolean hasUser(User deviceUser)
    {
        // A null user or a negative ID never matches, even when allUsers is set.
        if (deviceUser != null && deviceUser.getID() >= 0)
        {
            if (!isAllowUsers())
            {
                return false;
            }
            if (allUsers)
            {
                return true;
            }
            if (userIDs.contains(deviceUser.getID()))
            {
                return true;
            }
            if (userGroupIDs != null && !userGroupIDs.isEmpty())
            {
                Set<Integer> groupsWithUser = UserGroupHelper.lookupGroupMembershipIds(deviceUser);
                for (int id : userGroupIDs)
                {
                    if (groupsWithUser.contains(id))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    protected boolean isInScope(ComputerShell computer, String username)
    {
        return true;
    }

    public boolean isInScope(MobileDevice mobileDevice) throws NamingException
    {

        // Wraps this object in a one-element list and reports whether the list scope calculation
        // keeps it.
        return getInScope(mobileDevice, new ArrayList<DeployableObject>()
        {
            {
                add(DeployableObject.this);
            }
        }).size() > 0;
    }

    public boolean isInScope(DeployableTarget target) throws NamingException
    {
        return getInScope(target, CollectionUtils.arrayListWithObjects(new DeployableObject[]{this})).size() > 0;
    }

    private static <T extends DeployableObject> Iterable<T> filterOnSite(final MobileDevice mobileDevice, Iterable<T> objects) {
            int deviceSiteId = SiteHelper.getSiteIdForObjectLive(mobileDevice);
            return filterOnSite(deviceSiteId, objects);
    }

    private static <T extends DeployableObject> Iterable<T> filterOnSite(int deviceSiteId, Iterable<T> objects)
    {
        List<T> results = new LinkedList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Objects are grouped by type, then by ID, so each type needs a single site query; objects
        // sharing a type and ID collapse to the last one seen.
        Map<Integer, Map<Integer, T>> maps = new HashMap<>();
        for (T t : objects)
        {
            final int objectType = ObjectConstants.getTypeAsIntForObject(t);
            if (maps.get(objectType) == null)
            {
                maps.put(objectType, new HashMap<Integer, T>());
            }
            maps.get(objectType).put(t.getID(), t);
        }

        for (Integer objectType : maps.keySet())
        {
            Map<Integer, T> sameType = maps.get(objectType);
            Set<Integer> objectIds = sameType.keySet();
            String sql = "SELECT site_id, object_id FROM site_objects WHERE object_type=? AND object_id IN " + SQLUtils.generateInClause(objectIds);

            Map<Integer, Integer> idSiteMap = new HashMap<>();

            try
            {
                ps = DataSource.prepareStatementForExecuteQuery(sql);
                ps.setInt(1, objectType);
                rs = DataSource.executeQuery(ps);

                while (rs.next())
                {
                    idSiteMap.put(rs.getInt("object_id"), rs.getInt("site_id"));
                }
            }
            catch (Exception t)
            {
                jamfLog.error("Error filtering by site", t);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }

            for (int objectId : objectIds)
            {
                // An object with no site row belongs to no site and is kept; an object with a site
                // row is kept only when that site equals the device's site.
                if (idSiteMap.get(objectId) != null)
                {
                    // Both sides unbox to int here, so the site IDs are compared by value.
                    if (idSiteMap.get(objectId) == deviceSiteId)
                    {
                        results.add(sameType.get(objectId));
                    }
                }
                else
                {
                    results.add(sameType.get(objectId));
                }
            }
        }

        return results;
    }

    public static <T extends DeployableObject> List<T> getInScope(MobileDevice mobileDevice, Iterable<T> objects, boolean allowPartialList) throws NamingException
    {
        List<T> objectsInScope = new LinkedList<>();

        if (mobileDevice.getReportID() == -1)
        {
            return objectsInScope;
        }

        // Site filtering runs first so the group and LDAP checks below run only for objects from
        // the device's site or from no site.
        objects = filterOnSite(mobileDevice, objects);

        Set<LDAPObject> inLDAPGroups = new HashSet<>();
        Set<LDAPObject> outLDAPGroups = new HashSet<>();
        Set<MobileDeviceGroup> inScopeGroups = new HashSet<>();

        inScopeGroups.addAll(MobileDeviceHelper.lookupMobileDeviceGroupMemberships(mobileDevice.getID()));

        // This user is resolved once per device and passed to every isTarget check in the loop.
        User deviceUser = UserHelper.getUserForObject(mobileDevice);

        for (T object : objects)
        {
            try
            {
                if (!object.isExcluded(mobileDevice, inScopeGroups, inLDAPGroups, outLDAPGroups))
                {
                    if (object.isTarget(mobileDevice, inScopeGroups, deviceUser))
                    {
                        boolean hasUserLimitations = object.isInUsernameLimitationsNotEmpty(mobileDevice.getLocationInformation().getUsername());
                        boolean hasGroupLimitations = object.isInUserGroupLimitationsNotEmpty(mobileDevice.getLocationInformation().getUsername(), inLDAPGroups, outLDAPGroups);
                        boolean hasNetworkLimitations = object.isInNetworkSegmentLimitationsNotEmpty(mobileDevice);
                        boolean hasIBeaconLimitations = object.isInIBeaconLimitationsNotEmpty(mobileDevice);
                        // With no limitation flags set, the object is in scope. When user (or
                        // group), network and iBeacon limitation flags are all set, all three must
                        // match. Otherwise a set user or group flag decides alone, then network,
                        // then iBeacon, so any other limitations set are ignored.
                        if (!object.isUserLimitations() && !object.isUserGroupLimitations() && !object.isNetworkSegmentLimitations() && !object.isIBeaconLimitations())
                        {
                            objectsInScope.add(object);
                        }
                        else if ((object.isUserLimitations() || object.isUserGroupLimitations()) && object.isNetworkSegmentLimitations() && object.isIBeaconLimitations())
                        {
                            if ((hasUserLimitations || hasGroupLimitations) && hasNetworkLimitations && hasIBeaconLimitations)
                            {
                                objectsInScope.add(object);
                            }
                        }
                        else if (object.isUserLimitations() || object.isUserGroupLimitations())
                        {
                            if (hasUserLimitations || hasGroupLimitations)
                            {
                                objectsInScope.add(object);
                            }
                        }
                        else if (object.isNetworkSegmentLimitations() && hasNetworkLimitations)
                        {
                            objectsInScope.add(object);
                        }
                        else if (object.isIBeaconLimitations() && hasIBeaconLimitations)
                        {
                            objectsInScope.add(object);
                        }
                    }
                }
            }
            catch (NamingException e)
            {
                if (allowPartialList)
                {
                    jamfLog.error("Error looking up membership for mobile device: " + mobileDevice.getID() + ", object type: " + object.getObjectID() + ", object ID: " + object.getID());
                    jamfLog.error("Specific error message: " + e);
                }
                else
                {
                    throw e;
                }
            }
        }

        return objectsInScope;
    }

    public void deleteScope()
    {
        PreparedStatement ps = null;

        try
        {
            // The table and column names are joined into the SQL text, so objectIDColumn must be
            // set before this runs; only the ID is bound as a parameter.
            String STATEMENT_DELETE = "DELETE FROM " + getDeploymentTable() + " WHERE " + objectIDColumn + "=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, getID());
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

    public static class Username
    {
        private String username = "";
        private String hex = "";

        public Username(String s)
        {
            setUsername(s);
        }

        public void setUsername(String username)
        {
            this.username = username;
            try
            {
                // The UTF-8 bytes are read as one signed big-endian number and printed as hex,
                // zero-padded to at least 40 digits. For example "ab" is bytes 0x61 0x62, giving
                // 36 zeros followed by 6162.
                hex = String.format("%040x", new BigInteger(username.getBytes("UTF8")));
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
            // The UID is the fixed prefix "51_" followed by the hex form, so it changes whenever
            // the username changes.
            return "51_" + hex;
        }

        @Override
        public String toString()
        {
            return getUsername();
        }
    }
}
