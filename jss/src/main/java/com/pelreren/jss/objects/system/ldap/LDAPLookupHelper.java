/*
 * Fans LDAP lookups, searches, membership checks and logins out to the configured directory
 * servers, handing each call to the lookup service chosen for that server's type. Methods that
 * take one LDAPServer simply delegate and let NamingException reach the caller. The variants with
 * no server argument walk LDAPServerHelper.getLDAPServers() in order, log and skip any server that
 * throws, and either merge every server's results or stop at the first server that returns a
 * match. Login first finds the user on a server and then binds with that entry's DN or the plain
 * username. The class keeps no state of its own beyond its logger.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.objects.extensionattribute.ExtensionAttribute;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class LDAPLookupHelper
{

    /**
     * Shared logger for per-server failures; the multi-server loops report errors here instead of
     * throwing, so one bad server does not abort the whole search.
     */
    private static final Logger jamfLog = Logger.getLogger(LDAPLookupHelper.class);

    /**
     * Every public method routes through here, so the server's type decides which implementation
     * answers; a server whose type is unknown, or a null server, gets the default service.
     */
    private static LDAPLookupService getService(LDAPServer server)
    {
        return LDAPLookupServiceFactory.getLDAPLookupService(server);
    }

    /**
     * Only servers whose connection is used for "users" are searched, and each server's results
     * are appended in server order without merging, so a group can appear once per server that
     * returns it. A failing server is logged and skipped, so the list may be partial or empty but
     * is never null.
     */
    public static List<LDAPObject> searchForGroupInAllServers(String name, boolean performWildCardSearchIfAllowed)
    {
        List<LDAPObject> groups = new ArrayList<LDAPObject>();
        for (LDAPServer server : LDAPServerHelper.getLDAPServers())
        {
            // only servers used for user lookups
            if (server.getConnectionIsUsedFor().equals("users"))
            {
                try
                {
                    groups.addAll(getService(server).searchForGroup(server, name, true, null));
                }
                catch (NamingException e)
                {
                    jamfLog.error("Error while looking up group: " + name + " in LDAP server: "
                            + server.getName() + ".  Message: " + e.getMessage());
                }
            }
        }

        return groups;
    }

    /**
     * Reuses the user-object search across servers and converts each hit with
     * toLocationInformation, keeping the same order and count.
     */
    public static List<LocationInformation> searchForUserLocationInAllServers(String name, boolean performWildCardSearchIfAllowed, boolean authenticatedServersOnly)
    {
        List<LocationInformation> locations = new ArrayList<LocationInformation>();
        for (LDAPObject o : searchForUserObjectsInAllServers(name, performWildCardSearchIfAllowed, authenticatedServersOnly))
        {
            locations.add(o.toLocationInformation());
        }

        return locations;
    }

    /**
     * Same search as searchForUserLocationInAllServers, but each hit becomes a User, one per
     * LDAPObject found.
     */
    public static List<User> searchForUserInServers(String name, boolean performWildCardSearchIfAllowed, boolean authenticatedServersOnly)
    {
        List<User> locations = new ArrayList<User>();
        for (LDAPObject o : searchForUserObjectsInAllServers(name, performWildCardSearchIfAllowed, authenticatedServersOnly))
        {
            locations.add(o.toUser());
        }

        return locations;
    }

    /**
     * Example: with server A (users, authentication "none") and server B (users, any other
     * authentication type), passing authenticatedServersOnly true searches only B, while false
     * searches both.
     */
    public static List<LDAPObject> searchForUserObjectsInAllServers(String name, boolean performWildCardSearchIfAllowed, boolean authenticatedServersOnly)
    {
        List<LDAPObject> users = new ArrayList<LDAPObject>();
        for (LDAPServer server : LDAPServerHelper.getLDAPServers())
        {
            // only servers used for user lookups, optionally only those with authentication
            if (server.getConnectionIsUsedFor().equals("users") && (!authenticatedServersOnly || !server.getAuthenticationType().equals("none")))
            {
                try
                {
                    users.addAll(getService(server).searchForUser(server, name, true, null));
                }
                catch (NamingException e)
                {
                    jamfLog.error("Error while looking up user: " + name + " in LDAP server: "
                            + server.getName() + ".  Message: " + e.getMessage());
                }
            }
        }

        return users;
    }

    /**
     * Unlike searchForGroupInAllServers, every configured server is queried whatever its
     * connection use or authentication type; failures are logged per server and the remaining
     * servers still run.
     */
    public static List<LDAPObject> searchForGroupObjectsInAllServers(String name, boolean performWildCardSearchIfAllowed, boolean authenticatedServersOnly)
    {
        List<LDAPObject> groups = new ArrayList<LDAPObject>();
        for (LDAPServer server : LDAPServerHelper.getLDAPServers())
        {
            try
            {
                groups.addAll(getService(server).searchForGroup(server, name, true, null));
            }
            catch (NamingException e)
            {
                jamfLog.error("Error while looking up group: " + name + " in LDAP server: "
                        + server.getName() + ".  Message: " + e.getMessage());
            }
        }

        return groups;
    }

    /**
     * Single-server form: nothing is caught here, so the caller decides how to handle a
     * NamingException, unlike the all-server variants.
     */
    public static List<LDAPObject> searchForUser(
            LDAPServer server, String searchText, boolean performWildCardSearchIfAllowed, LDAPServer.LDAPQueryInformation info)
            throws NamingException
    {
        return getService(server).searchForUser(server, searchText, performWildCardSearchIfAllowed, info);
    }

    /**
     * A server that throws is logged and contributes nothing while later servers are still asked;
     * without the catch, one unreachable server would hide matches held on the others.
     */
    public static List<LDAPObject> lookupUserByEmailAndUsername(String email, String username)
    {
        // lookup each server, collect all results
        List<LDAPServer> servers = LDAPServerHelper.getLDAPServers();
        List<LDAPObject> matches = new ArrayList<LDAPObject>();
        for (LDAPServer ldapServer : servers)
        {
            try
            {
                matches.addAll(getService(ldapServer).lookupUserByEmailAndUsername(ldapServer, email, username));
            }
            catch (NamingException e)
            {
                jamfLog.error("Error while looking up user: " + username + " and email: " + email + " in LDAP server: "
                        + ldapServer.getName() + ".  Message: " + e.getMessage());
            }
        }

        return matches;
    }

    public static List<LDAPObject> lookupUserByEmailAndUsername(LDAPServer server, String email, String username) throws NamingException
    {
        return getService(server).lookupUserByEmailAndUsername(server, email, username);
    }

    public static List<LDAPObject> lookupUsersByUsernames(LDAPServer server, List<String> usernames) throws NamingException
    {
        return getService(server).lookupUsersByUsernames(server, usernames);
    }

    /**
     * Convenience form that requests no extension attributes by passing a null list to the
     * all-server lookup.
     */
    public static LDAPObject lookupUserByUsername(String username)
    {
        return lookupUserByUsername(username, null);
    }

    /**
     * Servers are tried in configured order, so when the same username exists on two servers the
     * earlier server's entry wins; null means that no server found it or that every server that
     * was tried threw.
     */
    public static LDAPObject lookupUserByUsername(String username, List<? extends ExtensionAttribute> eaList)
    {
        // lookup each server, return first non-null result
        List<LDAPServer> servers = LDAPServerHelper.getLDAPServers();
        for (LDAPServer ldapServer : servers)
        {
            try
            {
                LDAPObject user = getService(ldapServer).lookupUserByUsername(ldapServer, username, eaList);
                if (user != null)
                {
                    return user;
                }
            }
            catch (NamingException e)
            {
                jamfLog.error("Error while looking up user: " + username + " in LDAP server: "
                        + ldapServer.getName() + ".  Message: " + e.getMessage());
            }
        }

        return null;
    }

    public static LDAPObject lookupUserByUsername(LDAPServer server, String username, List<? extends ExtensionAttribute> eaList) throws NamingException
    {
        return getService(server).lookupUserByUsername(server, username, eaList);
    }

    /**
     * Same first-match walk as lookupUserByUsername, keyed on email; an exception on one server is
     * logged and the search moves on.
     */
    public static LDAPObject lookupUserByEmail(String email)
    {
        // lookup each server, return first non-null result
        List<LDAPServer> servers = LDAPServerHelper.getLDAPServers();
        for (LDAPServer ldapServer : servers)
        {
            try
            {
                LDAPObject user = getService(ldapServer).lookupUserByEmail(ldapServer, email);
                if (user != null)
                {
                    return user;
                }
            }
            catch (NamingException e)
            {
                jamfLog.error("Error while looking up email: " + email + " in LDAP server: "
                        + ldapServer.getName() + ".  Message: " + e.getMessage());
            }
        }

        return null;
    }

    public static LDAPObject lookupUserByEmail(LDAPServer server, String email) throws NamingException
    {
        return getService(server).lookupUserByEmail(server, email);
    }

    /**
     * Same first-match rule as the email and username lookups, keyed on uid.
     */
    public static LDAPObject lookupUserByUID(String uid)
    {
        // lookup each server, return first non-null result
        List<LDAPServer> servers = LDAPServerHelper.getLDAPServers();
        for (LDAPServer ldapServer : servers)
        {
            try
            {
                LDAPObject user = getService(ldapServer).lookupUserByUID(ldapServer, uid);
                if (user != null)
                {
                    return user;
                }
            }
            catch (NamingException e)
            {
                jamfLog.error("Error while looking up uid: " + uid + " in LDAP server: "
                        + ldapServer.getName() + ".  Message: " + e.getMessage());
            }
        }

        return null;
    }

    public static LDAPObject lookupUserByUID(LDAPServer server, String uid) throws NamingException
    {
        return getService(server).lookupUserByUID(server, uid);
    }

    /**
     * Builds an Account from the first server that knows the username without checking any
     * password, and unlike the password forms it does not skip servers whose authentication type
     * is "none". Its failure log passes the exception itself, so the stack trace is recorded.
     */
    public static Account authenticateUser(String username)
    {
        // lookup each server, return first non-null result
        for (LDAPServer server : LDAPServerHelper.getLDAPServers())
        {
            try
            {
                LDAPObject user;
                // Assignment inside the test: a null lookup moves on to the next server, otherwise
                // the entry is converted and returned at once.
                if ((user = getService(server).lookupUserByUsername(server, username, null)) == null)
                {
                    continue;
                }

                return user.toAccount(true, true);
            }
            catch (NamingException e)
            {
                jamfLog.error("Error while looking up user: " + username + " in LDAP server: "
                        + server.getName(), e);
            }
        }

        return null;
    }

    /**
     * The null list makes the private overload fall back to every configured server.
     */
    public static Account authenticateUser(String username, String password)
    {
        List<LDAPServer> ldap = null;
        return authenticateUser(ldap, username, password);
    }

    /**
     * Wrapping the one server in a list makes the list non-empty, so only that server is tried and
     * there is no fallback to all servers.
     */
    public static Account authenticateUser(LDAPServer server, String username, String password)
    {
        return authenticateUser(new ArrayList(Arrays.asList(server)), username, password);
    }

    public static Account authenticateUser(int ldapServerId, String username, String password)
    {
        // If the id resolves to null, nobody is authenticated, and there is no fallback to all
        // servers.
        LDAPServer server = LDAPServerHelper.getLDAPServerByID(ldapServerId);
        if (server == null)
        {
            return null;
        }
        return authenticateUser(new ArrayList(Arrays.asList(server)), username, password);
    }

    /**
     * A server counts only after a successful bind: the user is found by username, then bound as
     * that entry's DN and, failing that, as the raw username, both with the same password. The
     * first server that binds ends the loop, and its LDAPObject becomes the returned Account; null
     * means no server bound.
     */
    private static Account authenticateUser(List<LDAPServer> ldapServers, String username, String password)
    {
        // fall back to all servers when none are given
        List<LDAPServer> servers;
        // Null and empty both mean every configured server, which is how the two-argument
        // authenticateUser reaches all servers.
        if (ldapServers == null || ldapServers.isEmpty())
        {
            servers = LDAPServerHelper.getLDAPServers();
        }
        else
        {
            servers = ldapServers;
        }
        LDAPObject user = null;
        boolean authenticated = false;
        for (LDAPServer server : servers)
        {
            // skip servers without authentication
            if (server.getAuthenticationType().equals("none"))
            {
                continue;
            }

            try
            {
                // user is overwritten on each server tried, so only the entry from the server that
                // finally binds is converted at the end; a miss here leaves user null but also
                // leaves authenticated false.
                if ((user = getService(server).lookupUserByUsername(server, username, null)) == null)
                {
                    continue;
                }
                // First attempt binds as the found entry's distinguished name, taken from its
                // Account form.
                if (getService(server).authenticate(server, user.toAccount().getDN(), password))
                {
                    authenticated = true;
                    break;
                }

                // otherwise, attempt to authenticate with the plain username and password
                if (getService(server).authenticate(server, username, password))
                {
                    authenticated = true;
                    break;
                }
            }
            catch (NamingException e)
            {
                // Only lookupUserByUsername can raise NamingException here, since authenticate
                // declares none; the failure is logged with the full exception and the loop
                // continues with the next server.
                jamfLog.error("Error while looking up user: " + username + " in LDAP server: "
                        + server.getName(), e);
            }
        }

        // Example: server A has no such user, while server B finds it and binds with the plain
        // username, so the loop breaks with user holding B's entry and that entry's Account is
        // returned.
        if (authenticated)
        {
            return user.toAccount();
        }
        else
        {
            return null;
        }
    }

    public static List<LDAPObject> lookupUserGroupsByNames(LDAPServer server, List<String> groups) throws NamingException
    {
        return getService(server).lookupUserGroupsByNames(server, groups);
    }

    public static List<LDAPObject> searchForGroup(
            LDAPServer server, String searchText, boolean performWildCardSearchIfAllowed, LDAPServer.LDAPQueryInformation info)
            throws NamingException
    {
        return getService(server).searchForGroup(server, searchText, performWildCardSearchIfAllowed, info);
    }

    /**
     * Membership checks are answered entirely by the server's lookup service; this helper adds
     * only the dispatch by server type and passes exceptions through.
     */
    public static boolean userIsInGroup(LDAPServer server, String groupName, String searchUsername) throws NamingException
    {
        return getService(server).userIsInGroup(server, groupName, searchUsername);
    }

    public static boolean userIsInGroup(LDAPServer server, List<String> groups, String user) throws NamingException
    {
        return getService(server).userIsInGroup(server, groups, user);
    }

    public static boolean userIsInGroupObject(LDAPServer server, LDAPObject group, String searchUsername) throws NamingException
    {
        return getService(server).userIsInGroupObject(server, group, searchUsername);
    }

    public static boolean userIsInGroupObject(LDAPServer server, List<LDAPObject> groups, String searchUsername) throws NamingException
    {
        return getService(server).userIsInGroupObject(server, groups, searchUsername);
    }

    public static List<String> usersAreInGroup(LDAPServer server, List<String> groups, List<String> usernames, LDAPServer.LDAPQueryInformation info) throws NamingException
    {
        return getService(server).usersAreInGroup(server, groups, usernames, info);
    }

    public static List<String> usersAreInGroupObject(LDAPServer server, List<LDAPObject> groups, List<String> usernames) throws NamingException
    {
        return getService(server).usersAreInGroupObject(server, groups, usernames);
    }

    public static LDAPObject searchForComputerByMACAddress(LDAPServer server, String macAddress) throws NamingException
    {
        return getService(server).searchForComputerByMACAddress(server, macAddress);
    }

    public static List<LDAPObject> searchForComputerGroup(LDAPServer server, String searchText, boolean performWildCardSearchIfAllowed) throws NamingException
    {
        return getService(server).searchForComputerGroup(server, searchText, performWildCardSearchIfAllowed);
    }

    public static boolean computerIsInGroup(LDAPServer server, String macAddress, String groupName) throws NamingException
    {
        return getService(server).computerIsInGroup(server, macAddress, groupName);
    }

    /**
     * Returns an empty list at once when either list is empty, and a null list throws
     * NullPointerException. Unlike the other multi-server methods nothing is caught, because these
     * service calls declare no NamingException.
     */
    public static List<LDAPObject> lookupUsersAndGroupsByUuid(List<LDAPServer> ldapServers, List<String> usernames)
    {
        List<LDAPObject> ldapObjects = new ArrayList<LDAPObject>();
        Set<String> ldapObjectUuids = new HashSet<String>();
        if (usernames.isEmpty() || ldapServers.isEmpty())
        {
            return ldapObjects;
        }

        // trim all UUIDs for comparison later
        List<String> trimmedUsernames = new ArrayList<String>();
        // Trimming matters because the final loop compares the inputs with the UUIDs of found
        // objects; " abc " would otherwise never match "abc" and would also get a placeholder.
        for (String sUsername : usernames)
        {
            trimmedUsernames.add(sUsername.trim());
        }
        usernames = trimmedUsernames;

        for (LDAPServer server : ldapServers)
        {
            // Users and groups are both fetched with the same identifiers, so one input list can
            // mix the two kinds.
            List<LDAPObject> users = getService(server).lookupUsersByUuid(server, usernames);
            List<LDAPObject> groups = getService(server).lookupUserGroupsByUuid(server, usernames);

            // check for dupes
            for (LDAPObject u : users)
            {
                // Users are merged before groups, and servers in list order, so the first object
                // seen for a UUID is kept; a group sharing a user's UUID, or the same user on a
                // later server, is dropped.
                if (!ldapObjectUuids.contains(u.getUuid()))
                {
                    ldapObjectUuids.add(u.getUuid());
                    ldapObjects.add(u);
                }
            }
            for (LDAPObject g : groups)
            {
                if (!ldapObjectUuids.contains(g.getUuid()))
                {
                    ldapObjectUuids.add(g.getUuid());
                    ldapObjects.add(g);
                }
            }
        }

        // add a placeholder object for any UUID that was not found
        for (String sUsername : usernames)
        {
            // Example: inputs " u1 " and "g9", with only u1 found, give the u1 object plus a
            // placeholder whose name and UUID are both "g9" and whose server ID is -1.
            if (!ldapObjectUuids.contains(sUsername))
            {
                LDAPObject lo = new LDAPObject();
                lo.setName(sUsername);
                lo.setUuid(sUsername);
                lo.setLDAPServerID(-1);
                ldapObjects.add(lo);
            }
        }

        return ldapObjects;
    }

    /**
     * No trimming or deduplication here, unlike lookupUsersAndGroupsByUuid: each server's matches
     * are appended as returned, with the same empty-input shortcut.
     */
    public static List<LDAPObject> lookupUsersByUuid(List<LDAPServer> servers, List<String> usernames)
    {
        List<LDAPObject> matches = new ArrayList<LDAPObject>();
        if (usernames.isEmpty() || servers.isEmpty())
        {
            return matches;
        }

        for (LDAPServer server : servers)
        {
            matches.addAll(getService(server).lookupUsersByUuid(server, usernames));
        }
        return matches;
    }

    /**
     * Group counterpart of lookupUsersByUuid, with the same empty-input shortcut and no
     * deduplication.
     */
    public static List<LDAPObject> lookupGroupsByUuid(List<LDAPServer> servers, List<String> usernames)
    {
        List<LDAPObject> matches = new ArrayList<LDAPObject>();
        if (usernames.isEmpty() || servers.isEmpty())
        {
            return matches;
        }

        for (LDAPServer server : servers)
        {
            matches.addAll(getService(server).lookupUserGroupsByUuid(server, usernames));
        }
        return matches;
    }

    public static boolean isReachable(LDAPServer server)
    {
        return getService(server).isReachable(server);
    }

    public static boolean detectSearchBases(LDAPServer server)
    {
        return getService(server).detectSearchBases(server);
    }

    /**
     * These setup checks return the service's boolean directly and declare no NamingException, so
     * any error handling lives in the service.
     */
    public static boolean getDistinguishedNameForServiceAccount(LDAPServer server, String ldapServerDetectedKey)
    {
        return getService(server).getDistinguishedNameForServiceAccount(server, ldapServerDetectedKey);
    }

    public static boolean isValidServiceAccount(LDAPServer server, String ldapServerDetectedKey)
    {
        return getService(server).isValidServiceAccount(server, ldapServerDetectedKey);
    }

    public static LDAPObject lookupTestAccountForAssistant(LDAPServer ldapServer, String username)
    {
        return getService(ldapServer).lookupTestAccountForAssistant(ldapServer, username);
    }

    public static LDAPObject lookupTestGroupForAssistant(LDAPServer ldapServer, String name)
    {
        return getService(ldapServer).lookupTestGroupForAssistant(ldapServer, name);
    }

    /**
     * Clears the cache through a static method on DefaultLDAPLookupService, the class the factory
     * hands out for "od", "ed", "cust" and unknown server types.
     */
    public static void clearGroupCache()
    {
        DefaultLDAPLookupService.clearGroupCache();
    }
}
