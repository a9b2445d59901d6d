/*
 * Runs directory queries against a configured LDAPServer through JNDI: it finds users, user
 * groups, computers and computer groups, checks group membership, tests credentials by binding,
 * and probes a server for reachability, search bases and type. Most query methods open a
 * DirContext with openLDAPConnection, take a filter from the server's object mappings or build
 * one, turn each SearchResult into an LDAPObject with one of the parse methods, and close in a
 * finally block with closeLDAPConnection. The close call is told whether the query succeeded,
 * which decides whether a pooled context goes back to LDAPPool or is invalidated; the open and
 * close pair also moves a shared in-use counter. User groups resolved by name are kept in a static
 * per-server cache shared by every instance. Membership checks branch on where the server stores
 * membership: in user records, in group records or in separate lookup records.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.managementextensions.LdapConnectionsInUseMBean;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.extensionattribute.ExtensionAttribute;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.lpsserversettings.LpsServerSettingsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.LDAPUtils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.AuthenticationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ReferralException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A delegate that ldap servers use
 * These are caching methods that the ldapServers use
 */
public class DefaultLDAPLookupService implements LDAPLookupService
{
    private static Logger jamfLog = Logger.getLogger(DefaultLDAPLookupService.class);

    /**
     * Extra key added to a pooled connection's environment. Its value lists the serial numbers of
     * the server's uploaded certificates, so servers with different certificate sets get different
     * pooled connections. closeLDAPConnection reads the value back from the context so it can
     * rebuild the same key.
     */
    private static final String TRUSTSTORE_ENV_VARIABLE = "com.jamfsoftoware.jss.uploadedtruststore";

    /**
     * Shared counter of open contexts. openLDAPConnection increments it only after a context was
     * created, and closeLDAPConnection decrements it on every call, even when the context passed
     * in is null.
     */
    private static final LdapConnectionsInUseMBean ldapConnectionsInUse = LdapConnectionsInUseMBean.getInstance();

    /**
     * used for lookups, not for persistence
     */
    BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();

    // Cache of groups by server ID to prevent multiple lookups of the same group
    protected static ConcurrentHashMap<Integer, ConcurrentHashMap<String, LDAPObject>> serverGroups = new ConcurrentHashMap<>();

    /**
     * Lookup users on the LDAP server which contain the given username
     *
     * @param username Can be full username, or searchstring with * wildcard
     */
    @Override
    public List<LDAPObject> searchForUser(LDAPServer server, String username, boolean performWildCardSearchIfAllowed, LDAPServer.LDAPQueryInformation info) throws NamingException
    {
        // The search pattern below is shared by most lookups: open, search under the configured
        // base with the configured controls, parse each hit, then close in finally with a flag
        // that is true only if reading finished or ended in a partial result.
        jamfLog.debug("Search "+ server +" for "+ username +" with wildcards "+ performWildCardSearchIfAllowed);
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;
        List<LDAPObject> matches = new ArrayList<LDAPObject>();
        boolean isLdapQuerySuccess = false;

        // The filter is built before the try block so that the failure handler can still record it
        // in info.
        String filter = server.getUserObject().getFilterForName(username, performWildCardSearchIfAllowed);
        jamfLog.debug("Search Filter: " + filter);
        try
        {
            ctx = openLDAPConnection(server);
            jamfLog.debug("Executing LDAP search on base '" + server.getUserObject().getSearchBase() + "' with scope " + server.getUserSearchControls().getSearchScope());
            // Search base, filter and controls all come from the user mapping, so scope, size and
            // time limits follow the server's configuration.
            results = ctx.search(server.getUserObject().getSearchBase(), filter, server.getUserSearchControls());
            while (results != null && results.hasMore())
            {
                SearchResult sr = results.next();
                jamfLog.debug(sr.toString());
                // Each hit is parsed without extension attributes, so only the mapped user fields
                // are filled in.
                matches.add(parseUserResult(server, sr, null));
            }
            // Reached only after every result has been read. The flag tells closeLDAPConnection to
            // return a pooled context instead of invalidating it.
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            // A PartialResultException ends the reading but keeps the matches gathered so far, and
            // the connection still counts as healthy.
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException was handled.");
        }
        catch(NamingException e)
        {
            // Any other naming failure is recorded in the caller's info object, when one is given,
            // together with the filter, and then rethrown. The finally block still runs with the
            // flag false, so a pooled context is invalidated.
            if(info != null)
            {
                info.setException(e);
                info.setFilter(filter);
            }
            throw e;
        }
        finally
        {
            jamfLog.debug("Finished LDAP lookup");
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        return matches;
    }

    /**
     * Use the given email and username to find a user with these fields on the given server.
     */
    @Override
    public List<LDAPObject> lookupUserByEmailAndUsername(LDAPServer server, String email, String username) throws NamingException
    {
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;
        List<LDAPObject> matches = new ArrayList<LDAPObject>();
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);
            // Builds the filter from whichever inputs are present, both with wildcards allowed.
            // With both email and username the two filters are joined as "(&" + emailFilter +
            // nameFilter + ")". With only one of them, that filter is used alone.
            String filter = "";
            if(email != null && !email.isEmpty())
            {
                filter += server.getUserObject().getFilterForEmail(email, true);
            }
            if(username != null && !username.isEmpty())
            {
                filter += server.getUserObject().getFilterForName(username, true);
                if(email != null && !email.isEmpty())
                {
                    filter = "(&" + filter + ")";
                }
            }

            // Neither email nor username was given. The method returns null, not an empty list,
            // and the finally block still closes the context opened above with the success flag
            // false.
            if(filter.isEmpty())
            {
                return null;
            }

            jamfLog.debug("Search Filter: " + filter);

            // Only PartialResultException is caught here. Other naming failures propagate to the
            // caller after the connection is closed.
            results = ctx.search(server.getUserObject().getSearchBase(), filter, server.getUserSearchControls());
            while (results != null && results.hasMore()) {
                SearchResult sr = results.next();
                matches.add(parseUserResult(server, sr, null));
            }
            isLdapQuerySuccess = true;
        }
        catch(PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException was handled.");
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        return matches;
    }

    /**
     * Look up multiple users on an LDAP server via username
     */
    @Override
    public List<LDAPObject> lookupUsersByUsernames(LDAPServer server, List<String> usernames) throws NamingException
    {
        List<LDAPObject> users = new ArrayList<LDAPObject>();
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);
            // Splits the usernames into batches of at most the server's maximum page size, and
            // each batch gets its own search. For example, with a page size of 500 and 1200 names,
            // indexes 0, 500 and 1000 each start a new batch, giving batches of 500, 500 and 200.
            // A positive page size is expected, because it is used as a modulo divisor.
            List<List<String>> batchesOfMax = new ArrayList<List<String>>();
            List<String> batchOfMax = new ArrayList<String>();
            for (int b = 0; b < usernames.size(); b++)
            {
                if ((b % server.getMaxPageSize()) == 0)
                {
                    //new batch
                    batchOfMax = new ArrayList<String>();
                    batchesOfMax.add(batchOfMax);
                }
                batchOfMax.add(usernames.get(b));
            }

            // Every batch runs on the one connection opened above. An empty username list makes no
            // batches and runs no search, but a connection is still opened and closed.
            for (List<String> batch : batchesOfMax)
            {
                String filter = server.getUserObject().getFilterForNames(batch);
                jamfLog.debug("Search Filter: " + filter);

                // The filter for a batch covers every name in it, so one round trip serves up to a
                // page of names.
                results = ctx.search(server.getUserObject().getSearchBase(), filter, server.getUserSearchControls());
                while (results != null && results.hasMore())
                {
                    SearchResult sr = results.next();
                    users.add(parseUserResult(server, sr, null));
                }
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException was handled.");
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }
        return users;
    }

    /**
     * Find an LDAP user on the server via username (filters on the name attr).
     * Can fill in extension attributes on this account if provided.
     */
    @Override
    public LDAPObject lookupUserByUsername(LDAPServer server, String username, List<? extends ExtensionAttribute> extensionAttributes) throws NamingException
    {
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;
        LDAPObject user = null;
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);
            // Exact match only, because wildcards are turned off, so a name containing "*" is not
            // treated as a pattern here.
            String filter = server.getUserObject().getFilterForName(username, false);
            jamfLog.debug("Search Filter: " + filter);

            results = ctx.search(server.getUserObject().getSearchBase(), filter, server.getUserSearchControls());
            // Only the first result is used. Extension attributes, when supplied, are filled in
            // from that entry alone, and any further matches are ignored.
            if (results != null && results.hasMore())
            {
                SearchResult sr = results.next();
                user = parseUserResult(server, sr, extensionAttributes);
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException was handled.");
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        // Returns null when no entry matched or when a partial result came before the first entry.
        return user;
    }

    /**
     * Find an LDAP user by using their email address.
     */
    @Override
    public LDAPObject lookupUserByEmail(LDAPServer server, String email) throws NamingException
    {
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;
        LDAPObject user = null;
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);
            // Exact email match with wildcards off. Only the first matching entry becomes the
            // result.
            String filter = server.getUserObject().getFilterForEmail(email, false);
            jamfLog.debug("Search Filter: " + filter);

            results = ctx.search(server.getUserObject().getSearchBase(), filter, server.getUserSearchControls());
            if (results != null && results.hasMore()) {
                SearchResult sr = results.next();
                user = parseUserResult(server, sr, null);
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException was handled.");
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        return user;
    }

    /**
     * Find an LDAP user by UID.
     */
    @Override
    public LDAPObject lookupUserByUID(LDAPServer server, String uid) throws NamingException
    {
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;
        LDAPObject user = null;
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);
            // The filter is built from the mapped ID attribute. Only the first matching entry is
            // parsed.
            String filter = server.getUserObject().getFilterForID(uid);
            jamfLog.debug("Search Filter: " + filter);

            results = ctx.search(server.getUserObject().getSearchBase(), filter, server.getUserSearchControls());
            if (results != null && results.hasMore()) {
                SearchResult sr = results.next();
                user = parseUserResult(server, sr, null);
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException was handled.");
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        return user;
    }

    /**
     * Authenticates the given user to the LDAP server.
     */
    @Override
    public Account authenticateUser(LDAPServer server, String username, String password) throws NamingException
    {
        LDAPObject user = null;
        boolean authenticated = false;

        // A null server, or an authentication type of "none", skips every directory call, so the
        // result is null.
        if (server != null && !server.getAuthenticationType().equals("none"))
        {
            //User needs to exist on the LDAP server
            user = lookupUserByUsername(server, username, null);
            if (user != null)
            {
                //Authenticate with the user's DN
                authenticated = authenticate(server, user.toAccount().getDN(), password);
                if(!authenticated)
                {
                    //Try to authenticate as the user-supplied username
                    authenticated = authenticate(server, username, password);
                }
            }
        }

        //if the user exists and a username/password match
        if (authenticated)
        {
            // The returned account comes from the looked-up directory record, not from the typed
            // username.
            return user.toAccount();
        }

        return null;
    }

    /**
     * Attempts to authenticate a given username and password to an LDAP server via
     * the full username and the LDAP dn.
     * Real authentication logic for authenticateUser
     */
    @Override
    public boolean authenticate(LDAPServer server, String username, String password)
    {
        // Binds directly instead of going through openLDAPConnection, so this method never touches
        // LDAPPool or the in-use counter.
        InitialDirContext context = null;

        //A missing or empty password would result in an unauthenticated bind
        if ((username == null) || (password == null) || password.isEmpty())
        {
            return false;
        }

        try
        {
            // Create initial context
            if(server.useLpsSslSocketFactory()) {
                LpsServerSettingsHelper lpsServerSettingsHelper = SpringBridge.beans().getLpsServerSettingsHelper();
                Jsam lpsHost = lpsServerSettingsHelper.getJsamFromLpsId(server.getLpsConnectionSettingsId());
                try {
                    LpsSslSocketFactory.set(lpsHost.getDeviceCertificate());
                    // Creating the InitialDirContext with the user's credentials performs the
                    // bind. No search is needed, so success means the credentials were accepted.
                    context = new InitialDirContext(server.getEnvironment(username, password));
                }finally {
                    LpsSslSocketFactory.remove();
                }

            }else {
                context = new InitialDirContext(server.getEnvironment(username, password));
            }

            // Returns true as soon as the context is created; the finally block still closes it.
            return true; // Successful login
        }
        catch (AuthenticationException authEx)
        {
            // Rejected credentials arrive as AuthenticationException and are returned as false
            // without logging. Any other failure, such as a network error, is logged and also
            // returns false, so callers cannot tell the two cases apart.
            return false; // Failed login
        }
        catch (Exception e)
        {
            jamfLog.error("authenticateUser Exception:", e);
            return false;
        }
        finally
        {
            // Close the connection
            try
            {
                // The context is closed here and never returned to a pool. A close failure is only
                // logged and does not change the result already chosen.
                if (context != null)
                {
                    context.close();
                }
            }
            catch (Exception e) {
                jamfLog.error("LDAP Connection close:" + e);
            }
        }
    }

    /**
     * Look up user groups by their names, using the group cache where possible
     */
    @Override
    public List<LDAPObject> lookupUserGroupsByNames(LDAPServer server, List<String> groups) throws NamingException
    {
        jamfLog.debug("Lookup " + server + " for group " + groups);
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;
        List<LDAPObject> matches = new ArrayList<>();

        // A null server gives an empty list without touching the cache or the directory.
        if (server == null)
        {
            return matches;
        }

        /*
        * check for the presence of LDAP group in server cache and add it to the results
        * or
        * add the LDAP group name to the search groups for LDAP lookup if it doesn't exist
         */
        List<String> searchGroups = new ArrayList<>();

        // Splits the requested names into groups already cached for this server and names that
        // still need a search. For example, if groups is [A, B] and only A is cached, matches
        // starts as [A] and only B is searched.
        ConcurrentHashMap<String, LDAPObject> serverGroup = serverGroups.get(server.getID());
        if (serverGroup != null)
        {
            for (String groupName : groups)
            {
                LDAPObject group = serverGroup.get(groupName);
                if (group != null)
                {
                    matches.add(group);
                }
                else
                {
                    // the group is not cached
                    searchGroups.add(groupName);
                }
            }
        }
        else
        {
            // LDAP server Groups HashMap doesn't exist so we will add an empty one.
            serverGroups.put(server.getID(), new ConcurrentHashMap<String, LDAPObject>());
            searchGroups.addAll(groups);
        }

        // When every name was found in the cache, no connection is opened at all.
        if (!searchGroups.isEmpty())
        {
            boolean isLdapQuerySuccess = false;

            try
            {
                ctx = openLDAPConnection(server);
                // All uncached names go into a single filter, so one search resolves the whole
                // remainder.
                String filter = server.getUserGroupObject().getFilterForNames(searchGroups);
                jamfLog.debug("Search Filter: " + filter);
                jamfLog.debug("Executing LDAP group search on base '"+server.getUserGroupObject().getSearchBase()+"' with scope "+server.getUserGroupSearchControls().getSearchScope());
                results = ctx.search(server.getUserGroupObject().getSearchBase(), filter, server.getUserGroupSearchControls());
                while (results != null && results.hasMore())
                {
                    SearchResult sr = results.next();
                    LDAPObject group = parseUserGroupResult(server, sr);
                    matches.add(group);
                    // Add the LDAP group to the cache, keyed by name
                    serverGroups.get(server.getID()).put(group.getName(), group);
                }
                isLdapQuerySuccess = true;
            }
            catch (PartialResultException e)
            {
                isLdapQuerySuccess = true;
                jamfLog.debug("PartialResultException was handled.");
            }
            finally
            {

                jamfLog.debug("Finished LDAP lookup");
                closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
            }
        }
        return matches;
    }

    /**
     * Search for a group on the LDAP server via the given name
     */
    @Override
    public List<LDAPObject> searchForGroup(LDAPServer server, String name,  boolean performWildCardSearchIfAllowed, LDAPServer.LDAPQueryInformation info) throws NamingException {
        jamfLog.debug("Search "+ server +" for group "+ name +" with wildcards "+ performWildCardSearchIfAllowed);
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;
        List<LDAPObject> matches = new ArrayList<LDAPObject>();

        // Built outside the try so the failure handler can record it in info, as in searchForUser.
        String filter = server.getUserGroupObject().getFilterForName(name, performWildCardSearchIfAllowed);
        jamfLog.debug("Search Filter: " + filter);
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);
            jamfLog.debug("Executing LDAP search on base '"+server.getUserGroupObject().getSearchBase()+"' with scope "+server.getUserGroupSearchControls().getSearchScope());
            // Group searches use the user-group mapping's base and controls, not the user ones.
            results = ctx.search(server.getUserGroupObject().getSearchBase(), filter, server.getUserGroupSearchControls());
            while (results != null && results.hasMore())
            {
                SearchResult sr = results.next();
                jamfLog.debug(sr.toString());
                matches.add(parseUserGroupResult(server, sr));
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException was handled.");
        }
        catch(NamingException e)
        {
            // Records the failure and the filter for the caller when info is given, then rethrows;
            // the context is invalidated in finally.
            if(info != null)
            {
                info.setException(e);
                info.setFilter(filter);
            }
            throw e;
        }
        finally
        {

            jamfLog.debug("Finished LDAP lookup");
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        return matches;
    }

    /**
     * Check if a given group contains a given user by group name
     */
    @Override
    public boolean userIsInGroup(LDAPServer server, String group, String username) throws NamingException
    {
        // Wraps the single group name in a list and delegates to the list version.
        List<String> groups = new ArrayList<String>();
        groups.add(group);
        return userIsInGroup(server, groups, username);
    }

    /**
     * Check if a given list of groups contains a given user by group names
     */
    @Override
    public boolean userIsInGroup(LDAPServer server, List<String> originalGroups, String username) throws NamingException
    {
        // Group names are first resolved to group records, through the cache where possible, and
        // then the membership check runs on those records.
        List<LDAPObject> groups = lookupUserGroupsByNames(server, originalGroups);

        return userIsInGroupObject(server, groups, username);
    }

    /**
     * Check if a user is in a group defined by an LDAPObject
     */
    @Override
    public boolean userIsInGroupObject(LDAPServer server, LDAPObject group, String username) throws NamingException
    {
        // Wraps the single group record in a list and delegates.
        List<LDAPObject> groups = new ArrayList<LDAPObject>();
        groups.add(group);
        return userIsInGroupObject(server, groups, username);
    }

    /**
     * Check if a user is in a list of groups define by LDAPObjects
     */
    @Override
    public boolean userIsInGroupObject(LDAPServer server, List<LDAPObject> groups, String username) throws NamingException
    {
        List<String> usernames = new ArrayList<String>();
        usernames.add(username);

        // True when the username comes back as a member of at least one of the groups.
        return usersAreInGroupObject(server, groups, usernames).size() > 0;
    }

    /**
     * Find groups by name and then run usersAreInGroupObject
     */
    @Override
    public List<String> usersAreInGroup(LDAPServer server, List<String> originalGroups, List<String> names, LDAPServer.LDAPQueryInformation info) throws NamingException
    {
        // Resolves the group names, then checks every name against those groups.
        try
        {
            List<LDAPObject> groups = lookupUserGroupsByNames(server, originalGroups);
            return usersAreInGroupObject(server, groups, names);
        } catch (NamingException e)
        {
            // A failure from either step is stored in info before being rethrown.
            info.setException(e);
            throw e;
        }
    }

    /**
     * Check if a list of users are members of a user group. Group membership is stored in the user attributes
     */
    protected List<String> usersAreInGroupObjectStoredInUserObject(LDAPServer server, List<LDAPObject> groups, List<String> names) throws NamingException
    {
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;

        List<String> members = new ArrayList<String>();

        //this could be large, break into pages
        List<List<String>> batchesOfMax = new ArrayList<List<String>>();
        List<String> batchOfMax = new ArrayList<String>();
        // Same batching as lookupUsersByUsernames: each batch holds at most the server's maximum
        // page size of names, and each batch becomes one search.
        for (int b = 0; b < names.size(); b++)
        {
            if ((b % server.getMaxPageSize()) == 0)
            {
                //new batch
                batchOfMax = new ArrayList<String>();
                batchesOfMax.add(batchOfMax);
            }
            batchOfMax.add(names.get(b));
        }

        /* If there is an 'append to username' setting, append it to each of the names
        * being queried for.
         */
        String appendIfMissing = null;
        // When a suffix is configured, it is appended to any queried name that does not already
        // end with it, ignoring case. For example, with suffix "_s", "user1" is searched as
        // "user1_s", while "USER1_S" is left as it is.
        if (!server.getUserGroupMemembershipLookupAppendToUsername().equals(""))
        {
            appendIfMissing = server.getUserGroupMemembershipLookupAppendToUsername();
        }

        List<LDAPObject> matchingUsers = new ArrayList<LDAPObject>();
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);
            for (List<String> batch : batchesOfMax)
            {
                jamfLog.debug("Starting batch...");
                // Each batch filter has the form
                // (&(&userFilter(|(name=u1)(name=u2)))(|(memberField=g1)(memberField=g2))): a
                // user-class entry with one of the batch's names that has any of the groups in its
                // membership field.
                StringBuffer filter = new StringBuffer();
                filter.append("(&");
                filter.append("(&");
                filter.append(server.getUserObject().getFilter());
                filter.append("(|");
                for (String username : batch)
                {
                    if ((appendIfMissing != null) && !username.toLowerCase().endsWith(appendIfMissing.toLowerCase()))
                    {
                        username += appendIfMissing;
                    }

                    filter.append("(");
                    filter.append(server.getUserObject().getMapNameTo());
                    filter.append("=");
                    // Names are escaped as filter values, so characters such as "*" or ")" in a
                    // username cannot change the filter's structure.
                    filter.append(LDAPUtils.escapeLDAPFilterValue(username));
                    filter.append(")");
                }
                filter.append(")");
                filter.append(")");
                filter.append("(|");
                for (LDAPObject group : groups)
                {
                    filter.append("(");
                    filter.append(server.getUserGroupMemembershipMapGroupMembershipToFieldInUser());
                    if(server.isUserGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups())
                    {
                        // For recursive lookups, the server's rule constant goes between the
                        // attribute name and "=", following LDAP's attribute:rule:=value
                        // extensible match form.
                        filter.append(LDAPServer.RECURRISIVE_LOOKUP_RULE);
                    }
                    filter.append("=");
                    if (server.isUserGroupMemembershipMapGroupMembershipToFieldInUserUseDN())
                    {
                        // In DN mode the group's DN is matched. The replaceAll first collapses
                        // each pair of backslashes into one (the regex matches two literal
                        // backslashes and the replacement is one), and the result is then escaped
                        // for the filter.
                        filter.append(LDAPUtils.escapeLDAPSearchFilter(group.getDistinguishedName().replaceAll("\\\\\\\\", "\\\\")));
                    }
                    else
                    {
                        // Otherwise the group's plain name is matched, escaped as a filter value.
                        filter.append(LDAPUtils.escapeLDAPFilterValue(group.getName()));
                    }
                    filter.append(")");
                }
                filter.append(")");
                filter.append(")");

                jamfLog.debug("Filter: " + filter);
                results = ctx.search(server.getUserObject().getSearchBase(), filter.toString(), server.getUserSearchControls());
                // A partial result inside a batch ends only that batch, and the later batches
                // still run. This differs from lookupUsersByUsernames, where one partial result
                // stops all remaining batches.
                try
                {
                    while (results != null && results.hasMore())
                    {
                        SearchResult sr = results.next();
                        matchingUsers.add(parseUserResult(server, sr, null));
                    }
                }
                catch (PartialResultException e)
                {
                    jamfLog.debug("PartialResultException was handled within batch.");
                }
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException was handled.");
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        // Maps the returned user records back to the caller's names. A user matches a name when
        // its directory name equals either the name or the suffixed name, ignoring case, and the
        // caller's original spelling is what gets added. If two returned records match the same
        // name, that name is added twice.
        for (LDAPObject user : matchingUsers)
        {
            for (String name : names)
            {
                String queriedName = name;
                if ((appendIfMissing != null) && !name.toLowerCase().endsWith(appendIfMissing.toLowerCase()))
                {
                    queriedName += appendIfMissing;
                }
                if (user.getName().equalsIgnoreCase(name) || user.getName().equalsIgnoreCase(queriedName))
                {
                    members.add(name);
                }
            }
        }

        return members;
    }


    /**
     * Check if a list of users are members of a user group. Group membership is stored in the group object
     */
    protected List<String> usersAreInGroupObjectStoredInGroupObject(LDAPServer server, List<LDAPObject> groups, List<String> names) throws NamingException
    {
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;

        List<String> members = new ArrayList<String>();
        List<String> allMatchingUsers = new ArrayList<String>();
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);
            // Every group's name goes into one filter, so one search returns all the group
            // entries.
            List<String> groupNames = new ArrayList<String>();
            for (LDAPObject group : groups)
            {
                groupNames.add(group.getName());
            }

            String filter = server.getUserGroupObject().getFilterForNames(groupNames);
            jamfLog.debug("Search Filter: " + filter);

            // Uses the membership search controls, which are separate from the plain group-search
            // controls, so the member attribute can be requested here.
            results = ctx.search(server.getUserGroupObject().getSearchBase(), filter, server.getUserGroupMembershipSearchControls());
            while (results != null && results.hasMore())
            {
                SearchResult sr = results.next();
                Attributes attributes = sr.getAttributes();

                if (attributes.get(server.getUserGroupMemembershipMapUserMembershipToFieldInGroup()) != null)
                {
                    // Every value of the member attribute is collected; a group entry without that
                    // attribute adds nothing.
                    NamingEnumeration<?> memberNames = attributes.get(server.getUserGroupMemembershipMapUserMembershipToFieldInGroup()).getAll();
                    while (memberNames != null && memberNames.hasMore())
                    {
                        allMatchingUsers.add(memberNames.next().toString());
                    }
                }
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException was handled.");
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        // In DN mode the member values are DNs, so the requested names are first resolved to user
        // records on a second connection, and each member value is compared with their DNs,
        // ignoring case. The directory's user name is what gets added here, not the requested
        // spelling.
        if (server.isUserGroupMemembershipMapUserMembershipToFieldInGroupUseDN())
        {
            //I am assuming that we don't allow searching by FULL dn above
            List<LDAPObject> users = lookupUsersByUsernames(server, names);
            for (String member : allMatchingUsers)
            {
                for (LDAPObject user : users)
                {
                    if (member.equalsIgnoreCase(user.getDistinguishedName()))
                    {
                        members.add(user.getName());
                    }
                }
            }
        }
        else
        {
            //I am assuming that we don't allow searching by FULL dn above
            for (String member : allMatchingUsers)
            {
                for (String name : names)
                {
                    if (member.equalsIgnoreCase(name))
                    {
                        members.add(name);
                    }
                }
            }
        }

        return members;
    }

    
    /**
     * Check if a list of users are members of a user group. Group membership is stored in the lookup object
     */
    protected List<String> usersAreInGroupObjectStoredInLookupObject(LDAPServer server, List<LDAPObject> groups, List<String> names) throws NamingException
    {
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;

        List<String> members = new ArrayList<String>();
        List<String> allMatchingUsers = new ArrayList<String>();
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);
            List<String> groupNames = new ArrayList<String>();
            for (LDAPObject group : groups)
            {
                groupNames.add(group.getName());
            }

            // The filter has the form (&lookupFilter(|(&(idField=id1))(&(idField=id2)))): lookup
            // entries that carry the ID of any of the groups. It uses the group records' IDs, not
            // their names.
            StringBuffer filter = new StringBuffer();
            filter.append("(&");
            filter.append(server.getUserGroupLookupObject().getFilter());
            filter.append("(|");
            for (LDAPObject group : groups)
            {
                filter.append("(&");
                filter.append("(");
                filter.append(server.getUserGroupLookupObjectMapGroupIDTo());
                filter.append("=");
                filter.append(group.getID());
                filter.append(")");
                filter.append(")");
            }
            filter.append(")");
            filter.append(")");
            
            // Searched under the lookup object's own base, using its own controls.
            results = ctx.search(server.getUserGroupLookupObject().getSearchBase(), filter.toString(), server.getUserGroupLookupObjectSearchControls());
            while (results != null && results.hasMore())
            {
                SearchResult sr = results.next();
                Attributes attributes = sr.getAttributes();

                if (attributes.get(server.getUserGroupLookupObjectMapUsernameTo()) != null)
                {
                    // Collects every value of the mapped username attribute from each matching
                    // lookup entry.
                    NamingEnumeration<?> memberNames = attributes.get(server.getUserGroupLookupObjectMapUsernameTo()).getAll();
                    while (memberNames != null && memberNames.hasMore())
                    {
                        allMatchingUsers.add(memberNames.next().toString());
                    }
                }
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException was handled.");
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        //I am assuming that we don't allow searching by FULL dn above
        for (String member : allMatchingUsers)
        {
            for (String name : names)
            {
                if (member.equalsIgnoreCase(name))
                {
                    members.add(name);
                }
            }
        }
        
        return members;
    }

    /**
     * Check if users are in a group defined by LDAPObject objects
     */
    @Override
    public List<String> usersAreInGroupObject(LDAPServer server, List<LDAPObject> groups, List<String> names) throws NamingException
    {
        List<String> members = new ArrayList<String>();
        // A null server or an empty group list gives an empty result without any directory call.
        if (server == null)
        {
            return members;
        }

        if (groups.isEmpty())
        {
            jamfLog.debug("usersAreInGroup: No groups could be found.");
            return members;
        }


        // Removes exact-case duplicates and keeps the first-seen order; for example, [a, b, a]
        // becomes [a, b]. The caller's list is then cleared and refilled with the result, so it
        // must be mutable and is changed in place.
        List<String> uniqueNames = new ArrayList<String>();

        //Remove any duplicates
        for (String name : names)
        {
            if (!uniqueNames.contains(name))
            {
                uniqueNames.add(name);
            }
        }

        names.clear();
        names.addAll(uniqueNames);

        // Picks the strategy from the server's membership storage setting. Any value other than
        // the three handled here returns an empty list.
        if (server.getUserGroupMemembershipIsStoredIn() == LDAPServer.GROUP_MEMBERSHIP_STORED_IN_USERS)
        { // stored in user objects
            return usersAreInGroupObjectStoredInUserObject(server, groups, uniqueNames);
        }
        else if (server.getUserGroupMemembershipIsStoredIn() == LDAPServer.GROUP_MEMBERSHIP_STORED_IN_GROUPS)
        { // stored in group object
            return usersAreInGroupObjectStoredInGroupObject(server, groups, uniqueNames);
        }
        else if (server.getUserGroupMemembershipIsStoredIn() == LDAPServer.GROUP_MEMBERSHIP_STORED_IN_LOOKUP_OJBECT)
        { // stored in lookup object
            return usersAreInGroupObjectStoredInLookupObject(server, groups, uniqueNames);
        }

        return members;
    }

    /**
     * Perform an LDAP computer lookup via MAC address
     */
    @Override
    public LDAPObject searchForComputerByMACAddress(LDAPServer server, String macAddress) throws NamingException {
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;
        LDAPObject computer = null;
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);
            // The MAC address is passed to the computer mapping's filter exactly as received.
            String filter = server.getComputerObject().getFilterForMACAddress(macAddress);
            jamfLog.debug("Search Filter: " + filter);

            results = ctx.search(server.getComputerObject().getSearchBase(), filter, server.getComputerSearchControls());
            // Every result is parsed, but each one replaces the previous, so the last entry
            // returned is the one kept; null means nothing matched.
            while (results != null && results.hasMore()) {
                SearchResult sr = results.next();
                computer = parseComputerResult(server, sr);
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException was handled.");
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        return computer;
    }

    /**
     * Find a computer group on an LDAP server via its name
     * Can find groups via wildcard strings
     */
    @Override
    public List<LDAPObject> searchForComputerGroup(LDAPServer server, String name, boolean performWildCardSearchIfAllowed) throws NamingException
    {
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;
        List<LDAPObject> matches = new ArrayList<LDAPObject>();
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);
            // Wildcards are applied only when the caller asks for them and the mapping allows
            // them.
            String filter = server.getComputerGroupObject().getFilterForName(name, performWildCardSearchIfAllowed);
            jamfLog.debug("Search Filter: " + filter);

            results = ctx.search(server.getComputerGroupObject().getSearchBase(), filter, server.getComputerGroupSearchControls());
            while (results != null && results.hasMore()) {
                SearchResult sr = results.next();
                // Each hit becomes a computer-group record, with its DN built from the relative
                // name and the search base.
                matches.add(parseComputerGroupResult(server, sr));
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException was handled.");
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        return matches;
    }

    /**
     * Look up a computer by its MAC address and find out if it belongs to a given group on
     * an LDAP server
     */
    @Override
    public boolean computerIsInGroup(LDAPServer server, String macAddress, String groupName) throws NamingException
    {
        if (server == null)
        {
            return false;
        }

        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;
        // The group is resolved by exact name first; with no matching group the answer is false
        // and no membership search runs.
        List<LDAPObject> groups = searchForComputerGroup(server, groupName, false);
        boolean found = false;

        // Dots in the MAC address become colons before any filter is built; for example,
        // "aa.bb.cc" becomes "aa:bb:cc".
        macAddress = macAddress.replace('.', ':');

        if (groups.isEmpty())
        {
            jamfLog.debug("computerIsInGroup: No groups could be found.");
            return false;
        }

        // Membership is stored on the computer entry. The filter has the form
        // (&macFilter(|(memberField=g1)(memberField=g2))), and any single hit means the computer
        // is in one of the groups.
        if (server.getComputerGroupMembershipIsStoredIn() == LDAPServer.COMPUTER_GROUP_MEMBERSHIP_STORED_IN_COMPUTERS)
        { //In the computer object
            StringBuffer filter = new StringBuffer();
            filter.append("(&");
            filter.append(server.getComputerObject().getFilterForMACAddress(macAddress));
            filter.append("(|");
            for (LDAPObject group : groups)
            {
                filter.append("(");
                filter.append(server.getComputerGroupMemembershipMapGroupMembershipToFieldInComputer());
                filter.append("=");
                if (server.isComputerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN())
                {
                    // In DN mode the group DN is used, with each pair of backslashes collapsed to
                    // one before escaping. Otherwise the escaped group name is used.
                    filter.append(LDAPUtils.escapeLDAPSearchFilter(group.getDistinguishedName().replaceAll("\\\\\\\\", "\\\\")));
                }
                else
                {
                    filter.append(LDAPUtils.escapeLDAPFilterValue(group.getName()));
                }
                filter.append(")");
            }
            filter.append(")");
            filter.append(")");
            jamfLog.debug("Search Filter: " + filter);
            boolean isLdapQuerySuccess = false;
            try
            {
                ctx = openLDAPConnection(server);
                results = ctx.search(server.getComputerObject().getSearchBase(), filter.toString(), server.getComputerSearchControls());
                // Only whether a first result exists matters; the entries themselves are not read.
                if (results != null && results.hasMore()) {
                    found = true;
                }
                isLdapQuerySuccess = true;
            }
            catch (PartialResultException e)
            {
                isLdapQuerySuccess = true;
                jamfLog.debug("PartialResultException was handled.");
            }
            finally
            {
                closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
            }
        }
        else if (server.getComputerGroupMembershipIsStoredIn() == LDAPServer.COMPUTER_GROUP_MEMBERSHIP_STORED_IN_GROUPS)
        {
            // Membership is stored on the group entry, so the computer itself must be found first
            // to know its name or DN. An unknown MAC address gives false.
            LDAPObject computer = searchForComputerByMACAddress(server, macAddress);
            if(computer == null)
            {
                return false;
            }

            //In the group data
            StringBuffer filter = new StringBuffer();
            // The filter has the form
            // (|(&groupFilter(g1)(memberField=computer))(&groupFilter(g2)(memberField=computer))):
            // any named group that lists this computer.
            filter.append("(|");
            for (LDAPObject group : groups)
            {
                filter.append("(&");
                filter.append(server.getComputerGroupObject().getFilterForName(group.getName(), false));
                filter.append("(");
                filter.append(server.getComputerGroupMemembershipMapComputerMembershipToFieldInGroup());
                filter.append("=");
                if (server.isComputerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN())
                {
                    filter.append(LDAPUtils.escapeLDAPSearchFilter(computer.getDistinguishedName().replaceAll("\\\\\\\\", "\\\\")));
                } else
                {
                    filter.append(LDAPUtils.escapeLDAPFilterValue(computer.getName()));
                }

                filter.append(")");
                filter.append(")");
            }
            filter.append(")");
            boolean isLdapQuerySuccess = false;
            try
            {
                ctx = openLDAPConnection(server);
                jamfLog.debug("Search Filter: " + filter);
                results = ctx.search(server.getComputerGroupObject().getSearchBase(), filter.toString(), server.getComputerGroupSearchControls());
                if (results != null && results.hasMore()) {
                    found = true;
                }
                isLdapQuerySuccess = true;
            }
            catch (PartialResultException e)
            {
                isLdapQuerySuccess = true;
                jamfLog.debug("PartialResultException was handled.");
            }
            finally
            {
                closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
            }
        }

        // Any storage setting other than the two handled here leaves found false.
        return found;
    }

    /**
     * Internal method to open an LDAP connection with some simple logging
     */
    protected DirContext openLDAPConnection(LDAPServer server) throws NamingException
    {
        jamfLog.debug("Open LDAP Connection to " + server.getName());
        DirContext context = null;

        // Servers that connect through an LPS host get the socket factory set to that host's
        // device certificate before the context is created. It is removed in finally whether
        // creation succeeds or throws.
        if(server.useLpsSslSocketFactory())
        {
            LpsServerSettingsHelper lpsServerSettingsHelper = SpringBridge.beans().getLpsServerSettingsHelper();
            Jsam lpsHost = lpsServerSettingsHelper.getJsamFromLpsId(server.getLpsConnectionSettingsId());
            LpsSslSocketFactory.set(lpsHost.getDeviceCertificate());
            try
            {
                LpsSslSocketFactory.set(lpsHost.getDeviceCertificate());

                context = createDirContext(server);
            }
            finally
            {
                LpsSslSocketFactory.remove();
            }
        }
        else
        {
            context = createDirContext(server);
        }
        // Incremented only once a context exists, because a creation failure throws before this
        // line.
        ldapConnectionsInUse.increment();
        return context;
    }

    /**
     * Creates a context either from the pool, for servers with pooling on, or directly from the
     * server's environment.
     */
    private DirContext createDirContext(LDAPServer server) throws NamingException
    {
        if(server.isPooling())
        {
            try
            {
                // The trust-certificate key is added to the environment so that servers with
                // different certificate sets do not share pooled connections. The environment is
                // then used as the pool key.
                Hashtable<String, String> environment = server.getEnvironment();
                // Add this key to the environment setting to uniquely identify the cert to force different pooled connections
                environment.put(DefaultLDAPLookupService.TRUSTSTORE_ENV_VARIABLE, this.getUploadedTrustCerts(server));
                return LDAPPool.getInstance().borrowObject(environment);
            }
            catch (NamingException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                // Non-naming failures from the pool are rewrapped as NamingException so callers
                // deal with one exception type; only the message is carried over.
                throw new NamingException(e.getMessage());
            }
        }
        else
        {
           // Without pooling, every call creates a fresh context that closeLDAPConnection later
           // closes directly.
           return new InitialDirContext(server.getEnvironment());
        }
    }

    /**
     * Joins the serial numbers of the server's LDAPS certificates, each followed by ";". For
     * example, two certificates with serials 10 and 11 give "10;11;", in the map's iteration
     * order, and null entries are skipped. A loading failure is logged and gives an empty string.
     */
    private String getUploadedTrustCerts(LDAPServer server)
    {
        try
        {
            Map<String, X509Certificate> certMap = server.getLdapsCertificates();
            StringBuilder sb = new StringBuilder();
            for(Map.Entry<String, X509Certificate> cert : certMap.entrySet())
            {
                if(cert != null && cert.getValue() != null)
                {
                    sb.append(cert.getValue().getSerialNumber()).append(";");
                }
            }
            return sb.toString();
        }
        catch(Exception e)
        {
            jamfLog.warn("Unable to load trusted certs for LDAP connection", e);
            return "";
        }
    }

    /**
     * Internal method to close an LDAP connection with some simple logging
     */
    protected void closeLDAPConnection(NamingEnumeration<?> results, DirContext ctx, LDAPServer server, boolean isLdapQuerySuccess)
    {
        jamfLog.debug("Closing LDAP Connect");
        try
        {
            // The result enumeration is closed before the context. A failure here is only logged,
            // so the context is still released.
            if (results != null)
            {
                results.close();
            }
        }
        catch (Exception e)
        {
            jamfLog.error("LDAP Results close:" + e);
        }

        try
        {
            if (ctx != null)
            {
                // For pooled servers, the pool key is rebuilt from the server's environment plus
                // the trust value stored in the context itself. That way it matches the key used
                // at borrow time even if the server's certificates changed in between.
                if(server.isPooling())
                {
                    Object uploadedTrustStore = ctx.getEnvironment().get(DefaultLDAPLookupService.TRUSTSTORE_ENV_VARIABLE);
                    Hashtable<String, String> environment = server.getEnvironment();
                    if(uploadedTrustStore != null)
                    {
                        environment.put(DefaultLDAPLookupService.TRUSTSTORE_ENV_VARIABLE, uploadedTrustStore.toString());
                    }
                    // After a successful query the context goes back to the pool for reuse. After
                    // a failure it is invalidated and closed, so a broken connection is not handed
                    // out again.
                    if(isLdapQuerySuccess)
                    {
                        LDAPPool.getInstance().returnObject(environment, ctx);
                    }
                    else
                    {
                        LDAPPool.getInstance().invalidateObject(environment, ctx);
                        ctx.close();
                    }
                }
                else
                {
                    ctx.close();
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("LDAP Connection close:" + e);
        }
        // Decremented unconditionally: after close failures, and also when ctx is null because
        // opening failed.
        ldapConnectionsInUse.decrement();
    }

    /**
     * Parse the results from an LDAP group search into a user group object
     */
    protected LDAPObject parseUserGroupResult(LDAPServer server, SearchResult sr) throws NamingException
    {
        jamfLog.debug("LDAP parse Group");
        Attributes attributes = sr.getAttributes();
        LDAPObject group = new LDAPObject();

        group.setLDAPServerID(server.getID());

        // Search results give a name relative to the search base. Surrounding double quotes are
        // removed, and the base is appended to form the DN. For example, "CN=Staff" under base
        // "OU=Groups,DC=x" becomes "CN=Staff,OU=Groups,DC=x".
        String name = sr.getName();
        if(name.startsWith("\"") && name.endsWith("\""))
        {
           name = name.substring(1, name.length() - 1);
        }
        group.setDistinguishedName(name + "," + server.getUserGroupObject().getSearchBase());
        if (attributes.get(server.getUserGroupObject().getMapNameTo()) != null) {
            // Only the first value of a multi-valued attribute is used, here and for the other
            // mapped fields.
            group.setName(attributes.get(server.getUserGroupObject().getMapNameTo()).get().toString());
        }

        if (attributes.get(server.getUserGroupObject().getMapIDTo()) != null)
        {
            group.setID(attributes.get(server.getUserGroupObject().getMapIDTo()).get().toString());
        }
        // When the UUID is not bindable, the raw attribute bytes are turned into a String with the
        // platform's default charset. Otherwise LDAPUtils.getGUID converts the value.
        if ((server.getUserGroupObject() != null) && (attributes.get(server.getUserGroupObject().getMapUUIDTo()) != null))
        {
            if (!server.getUserGroupObject().isBindableUUID())
                group.setUuid(new String((byte[]) attributes.get(server.getUserGroupObject().getMapUUIDTo()).get()));
            else
                group.setUuid(LDAPUtils.getGUID(attributes.get(server.getUserGroupObject().getMapUUIDTo()).get()));
        }
        jamfLog.debug("LDAP parse Group done");
        return group;
    }

    /**
     * Parse the results from an LDAP User search into a user object.
     * Fills in extension attributes if provided.
     */
    protected LDAPObject parseUserResult(LDAPServer server, SearchResult sr, List<? extends ExtensionAttribute> extensionAttributes) throws NamingException
    {
        jamfLog.debug("LDAP parse User");
        LDAPObject user = new LDAPObject();
        Attributes attributes = sr.getAttributes();

        user.setLDAPServerID(server.getID());
        // Users take their full DN from getNameInNamespace, while the group and computer parsers
        // join the relative name and the search base instead.
        user.setDistinguishedName(sr.getNameInNamespace());

        if (attributes.get(server.getUserObject().getMapIDTo()) != null)
        {
            // Two ID attribute names hold binary values and are converted with LDAPUtils helpers.
            // Any other mapped ID attribute is stored as its first value's string form.
            if("objectGUID".equals(server.getUserObject().getMapIDTo()))
            {
                user.setID(LDAPUtils.getGUID(attributes.get(server.getUserObject().getMapIDTo()).get()));
            }
            else if("objectSid".equals(server.getUserObject().getMapIDTo()))
            {
                user.setID(LDAPUtils.getObjectSid((byte[])attributes.get(server.getUserObject().getMapIDTo()).get()));
            }
            else
            {
                user.setID(attributes.get(server.getUserObject().getMapIDTo()).get().toString());
            }
        }

        if (attributes.get(server.getUserObject().getMapNameTo()) != null) {
            user.setName(attributes.get(server.getUserObject().getMapNameTo()).get().toString());
        }
        if (attributes.get(server.getUserObject().getMapUUIDTo()) != null)
        {
            if (!server.getUserObject().isBindableUUID())
                user.setUuid(new String((byte[]) attributes.get(server.getUserObject().getMapUUIDTo()).get()));
            else
                user.setUuid(LDAPUtils.getGUID(attributes.get(server.getUserObject().getMapUUIDTo()).get()));
        }
        if (attributes.get(server.getUserObject().getMapFullNameTo()) != null) {
            user.getAttributes().put("USER_ATTRIBUTE_FULLNAME", attributes.get(server.getUserObject().getMapFullNameTo()).get().toString());
        }
        if (attributes.get(server.getUserObject().getMapEmailTo()) != null) {
            // The server's configured email suffix is appended to the directory value.
            user.getAttributes().put("USER_ATTRIBUTE_EMAIL", attributes.get(server.getUserObject().getMapEmailTo()).get().toString() + server.getUserObject().getAppendToEmail());
        }
        if (attributes.get(server.getUserObject().getMapPositionTo()) != null) {
            user.getAttributes().put("USER_ATTRIBUTE_POSITION", attributes.get(server.getUserObject().getMapPositionTo()).get().toString());
        }
        if (attributes.get(server.getUserObject().getMapPhoneTo()) != null) {
            user.getAttributes().put("USER_ATTRIBUTE_PHONE", attributes.get(server.getUserObject().getMapPhoneTo()).get().toString());
        }
        if (attributes.get(server.getUserObject().getMapRoomTo()) != null) {
            user.getAttributes().put("USER_ATTRIBUTE_ROOM", attributes.get(server.getUserObject().getMapRoomTo()).get().toString());
        }
        // The directory's department name is matched to a local Department, and only its ID is
        // stored. A name with no local match adds no department attribute.
        if (attributes.get(server.getUserObject().getMapDepartmentTo()) != null) {
            DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
            Department d = departmentHelper.getDepartmentByName(attributes.get(server.getUserObject().getMapDepartmentTo()).get().toString());
            if (d != null) {
                user.getAttributes().put("USER_ATTRIBUTE_DEPARTMENT_ID", Integer.toString(d.getID()));
            }
        }
        if (attributes.get(server.getUserObject().getMapBuildingTo()) != null) {
            // Buildings are resolved the same way, through the instance's buildingHelper.
            Building b = buildingHelper.getBuildingByName(attributes.get(server.getUserObject().getMapBuildingTo()).get().toString());
            if (b != null) {
                user.getAttributes().put("USER_ATTRIBUTE_BUILDING_ID", Integer.toString(b.getID()));
            }
        }

        jamfLog.debug("Parse LDAP extension attributes");
        if(extensionAttributes != null)
        {
            for (ExtensionAttribute ea : extensionAttributes) {
                // Only extension attributes of the LDAP type whose mapped attribute is present on
                // the entry are filled. The value is set on the passed-in objects themselves, so
                // the caller's list items are changed.
                if ((ea.getType() == ComputerExtensionAttribute.TYPE_LDAP) && (attributes.get(ea.getLDAPAttributeMapping()) != null)) {
                    jamfLog.debug("Lookup " + ea.getLDAPAttributeMapping());
                    ea.setValueOnClient(attributes.get(ea.getLDAPAttributeMapping()).get().toString());
                }
            }
        }

        jamfLog.debug("Done parsing LDAP extension attributes");

        return user;
    }

    /**
     * Parse a LDAPObject computer object from a search result
     */
    protected LDAPObject parseComputerResult(LDAPServer server, SearchResult sr) throws NamingException {
        Attributes attributes = sr.getAttributes();
        LDAPObject computer = new LDAPObject();

        computer.setLDAPServerID(server.getID());
        // The DN is built from the relative name plus the computer search base, with no quote
        // stripping.
        computer.setDistinguishedName(sr.getName() + "," + server.getComputerObject().getSearchBase());
        if (attributes.get(server.getComputerObject().getMapNameTo()) != null) {
            computer.setName(attributes.get(server.getComputerObject().getMapNameTo()).get().toString());
        }
        if (attributes.get(server.getComputerObject().getMapMACAddressTo()) != null) {
            // The MAC value is stored exactly as the directory returns it.
            computer.getAttributes().put("COMPUTER_ATTRIBUTE_MAC_ADDRESS", attributes.get(server.getComputerObject().getMapMACAddressTo()).get().toString());
        }

        return computer;
    }

    /**
     * Parse a search result as a computer group
     */
    protected LDAPObject parseComputerGroupResult(LDAPServer server, SearchResult sr) throws NamingException
    {
        Attributes attributes = sr.getAttributes();
        LDAPObject group = new LDAPObject();

        group.setLDAPServerID(server.getID());
        // The DN is built the same way, from the relative name and the computer-group search base.
        group.setDistinguishedName(sr.getName() + "," + server.getComputerGroupObject().getSearchBase());
        if (attributes.get(server.getComputerGroupObject().getMapNameTo()) != null) {
            group.setName(attributes.get(server.getComputerGroupObject().getMapNameTo()).get().toString());
        }
        if (attributes.get(server.getComputerGroupObject().getMapIDTo()) != null)
        {
            group.setID(attributes.get(server.getComputerGroupObject().getMapIDTo()).get().toString());
        }

        return group;
    }

    /**
     * Lookup multiple users via UUID
     */
    @Override
    public List<LDAPObject> lookupUsersByUuid(LDAPServer server, List<String> uuidList)
    {
        List<LDAPObject> matches  = new ArrayList<LDAPObject>();
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;

        // An empty UUID list returns at once, without opening a connection.
        if (uuidList.isEmpty())
        {
            return matches;
        }
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);

            // The filter has the form (&(objectClass=top)(|(uuidField=v1)(uuidField=v2))).
            // Bindable UUIDs are converted with LDAPUtils, and the others are escaped as plain
            // filter values.
            String filter = "(&(objectClass=top)(|";
            for(String next : uuidList)
            {
                if (server.getUserObject().isBindableUUID())
                    filter += "("+server.getUserObject().getMapUUIDTo()+"="+LDAPUtils.ConvertStringGUIDToLDAPHexStringGUID(next)+")";
                else
                    filter += "("+server.getUserObject().getMapUUIDTo()+"="+LDAPUtils.escapeLDAPFilterValue(next)+")";
            }

            filter += "))";
            jamfLog.debug("lookupUsersByUuid Context("+server.getName()+"):");
            jamfLog.debug("filter:"+filter);
            results = ctx.search(server.getUserObject().getSearchBase(), filter, server.getUserSearchControls());

            while (results != null && results.hasMore())
            {
                SearchResult sr = results.next();
                LDAPObject lo = parseUserResult(server, sr, null);
                // An entry with a blank name takes its UUID as the name, so every match has
                // something to display.
                if (StringUtils.isBlank(lo.getName())) {
                    lo.setName(lo.getUuid());
                }
                matches.add(lo);
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException User UUID: ", e);
        }
        catch(Exception e)
        {
            jamfLog.error("LDAP Lookup User By UUID Exception:", e);
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        return matches;
    }

    /**
     * Look up multiple user groups via uuid
     */
    @Override
    public List<LDAPObject> lookupUserGroupsByUuid(LDAPServer server, List<String> uuidList)
    {
        List<LDAPObject> matches  = new ArrayList<LDAPObject>();
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;

        if (uuidList.isEmpty())
        {
            return matches;
        }
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);

            String filter = "(&(objectClass=top)(|";
            for(String next : uuidList)
            {
                // Same filter shape as the user version, using the user-group mapping's UUID
                // attribute and bindable setting.
                if (server.getUserGroupObject().isBindableUUID())
                    filter += "("+server.getUserGroupObject().getMapUUIDTo()+"="+LDAPUtils.ConvertStringGUIDToLDAPHexStringGUID(next)+")";
                else
                    filter += "("+server.getUserGroupObject().getMapUUIDTo()+"="+LDAPUtils.escapeLDAPFilterValue(next)+")";
            }

            filter += "))";
            jamfLog.debug("lookupGroupsByUuid Context("+server.getName()+"):");
            jamfLog.debug("filter:"+filter);
            results = ctx.search(server.getUserGroupObject().getSearchBase(), filter, server.getUserGroupSearchControls());

            while (results != null && results.hasMore())
            {
                SearchResult sr = results.next();
                // Groups found here are not added to the name cache used by
                // lookupUserGroupsByNames.
                LDAPObject lo = parseUserGroupResult(server, sr);
                if (StringUtils.isBlank(lo.getName()))
                {
                    lo.setName(lo.getUuid());
                }
                matches.add(lo);
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException UserGroup UUID: ", e);
        }
        catch(Exception e)
        {
            jamfLog.error("LDAP Lookup Group By UUID Exception:", e);
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        return matches;
    }

    /**
     * Connect to see if an LDAP server is connectable and reachable
     */
    @Override
    public boolean isReachable(LDAPServer server)
    {
        DirContext ctx = null;
        // Starts as true, and only the specific failures below turn it false. An exception whose
        // text matches none of the listed phrases is logged but still reports the server as
        // reachable.
        boolean reachable = true;

        try
        {
            ctx = openLDAPConnection(server);
        }
        catch (TimeLimitExceededException tlee) {
            reachable = false;
        }
        catch (InvalidNameException e) {
            reachable = false;
        }
        catch (Exception e) {
            // The matching is done on the exception's text, so a wrapped cause is detected only
            // when its name or message appears in toString.
            jamfLog.error("Exception: " + e.toString());
            if (e.toString().indexOf("UnknownHostException") != -1) {
                reachable = false;
            } else if (e.toString().indexOf("Connection refused") != -1) {
                reachable = false;
            } else if (e.toString().indexOf("No route to host") != -1) {
                reachable = false;
            } else if (e.toString().indexOf("javax.net.ssl.SSLHandshakeException") != -1) {
                reachable = false;
            } else if (e.toString().indexOf("SSLHandshakeException") != -1) {
                reachable = false;
            } else if (e.toString().indexOf("simple bind failed") != -1) {
                reachable = false;
            } else if (e.toString().indexOf("Connection reset") != -1) {
                reachable = false;
            } else if (e.toString().indexOf("javax.naming.CommunicationException") != -1) {
                reachable = false;
            }
        }
        finally
        {
            // When opening failed, ctx is null and only the counter is decremented. The reachable
            // flag doubles as the success flag for a pooled context.
            closeLDAPConnection(null, ctx, server, reachable);
        }

        return reachable;
    }

    /**
     * Perform an LDAP query to find naming context to fill in search bases
     */
    @Override
    public boolean detectSearchBases(LDAPServer server)
    {
        List<String> possibleNamingContexts = new ArrayList<String>();

        DirContext ctx = null;
        NamingEnumeration<?> results = null;
        boolean isAttributeLdapQuerySuccess = false;
        boolean isNamingContextsLdapQuerySuccess = false;

        try
        {
            String[] returningAttributes =
                    {
                            "namingContexts"
                    };
            // Reads the root DSE: an object-scope search on the empty base that returns only
            // namingContexts. The time limit is in milliseconds, so a connection timeout of 5
            // seconds gives 5000.
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.OBJECT_SCOPE);
            constraints.setTimeLimit(1000 * server.getConnectionTimeout());
            constraints.setReturningAttributes(returningAttributes);

            ctx = openLDAPConnection(server);
            results = ctx.search("", "objectClass=*", constraints);

            while (results != null && results.hasMore())
            {
                //grab the attrs for this object (should only be ONE effective result)
                SearchResult sr = (SearchResult) results.next();
                Attributes attributes = sr.getAttributes();
                NamingEnumeration<?> ne = attributes.getAll();
                while (ne != null && ne.hasMore())
                {
                    //for each attr returned
                    Attribute att = (Attribute) ne.next();
                    if (att.getID().equalsIgnoreCase("namingContexts"))
                    {
                        //namingContexts is a value that can return multiples.
                        // Blank values are skipped.
                        for (int cnt = 0; cnt < att.size(); cnt++)
                        {
                            // Values that are blank after trimming are skipped; the other values
                            // keep their directory order.
                            if(!att.get(cnt).toString().trim().equals(""))
                            {
                                jamfLog.debug("Found Naming Context: "+ att.get(cnt).toString());
                                possibleNamingContexts.add(att.get(cnt).toString());
                            }
                            else
                            {
                                jamfLog.debug("Ignoring blank Naming Context");
                            }
                        }
                    }
                }
            }

            isAttributeLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isAttributeLdapQuerySuccess = true;
        }
        catch (Exception e)
        {
            // Other failures are logged at debug level and swallowed, which leads on to the
            // fallback search below.
            jamfLog.debug("Detect Search Base exception:", e);
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isAttributeLdapQuerySuccess);
        }

        // No naming contexts were found, so the DNs of the entries one level below the root are
        // used as candidates instead. The ctx and results variables are reused after the first
        // pair was already closed.
        if(possibleNamingContexts.isEmpty())
        {
            //fall back to the entries one level below the root
            try
            {
                SearchControls constraints = new SearchControls();
                constraints.setSearchScope(SearchControls.ONELEVEL_SCOPE);
                constraints.setTimeLimit(1000 * server.getConnectionTimeout());

                ctx = openLDAPConnection(server);
                results = ctx.search("", "objectClass=*", constraints);

                while (results != null && results.hasMore())
                {
                    SearchResult sr = (SearchResult) results.next();
                    jamfLog.debug("Found DN From Root: " + sr.getNameInNamespace());
                    possibleNamingContexts.add(sr.getNameInNamespace());
                }
                isNamingContextsLdapQuerySuccess = true;
            }
            catch (ReferralException e)
            {
                //a referral ends the search, keep what was found so far
            }
            catch (Exception e)
            {
                jamfLog.debug("Detect Search Base exception:", e);
            }
            finally
            {
                closeLDAPConnection(results, ctx, server, isNamingContextsLdapQuerySuccess);
            }
        }
        if (possibleNamingContexts.isEmpty())
        {
            return false;
        }

        // The first candidate becomes the search base for both users and user groups. Other
        // mappings, such as computers, are left unchanged.
        server.getUserObject().setSearchBase(possibleNamingContexts.get(0));
        server.getUserGroupObject().setSearchBase(possibleNamingContexts.get(0));

        return true;
    }

   /**
     * Look up the distinguished name of a service account and set it on the server.
     * The server field username should already be set
     */
    @Override
    public boolean getDistinguishedNameForServiceAccount(LDAPServer server, String username)
    {
        DirContext ctx = null;
        NamingEnumeration<?> results = null;
        boolean found = false;

        SearchResult sr = null;

        boolean isLdapQuerySuccess = false;
        try
        {
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
            constraints.setTimeLimit(1000*server.getConnectionTimeout());

            ctx = openLDAPConnection(server);
            // Exact match on the user mapping's name attribute, with the username escaped as a
            // filter value.
            String filter = "(" + server.getUserObject().getMapNameTo() + "=" + LDAPUtils.escapeLDAPFilterValue(username) + ")";
            jamfLog.debug("Searching for DN: "+filter);
            results = ctx.search(server.getUserObject().getSearchBase(), filter, constraints);

            // The first readable entry's DN is stored on the server and the loop stops.
            while (results != null && results.hasMore())
            {
                try
                {
                    sr = (SearchResult)results.next();
                    jamfLog.debug("Setting DN to: " + sr.getNameInNamespace());
                    server.setDistinguishedUsername(sr.getNameInNamespace());
                    found = true;
                    break;
                }
                catch (PartialResultException ex)
                {
                    //cant' set DN
                    found = false;
                    if (jamfLog.isEnabledFor(Level.ERROR))
                    {
                        jamfLog.error("PartialResultException: DN could not be set from one of the contexts returned");
                    }

                    jamfLog.debug("PartialResultException:", ex);
                }

            }
            // PartialResultException is not caught separately at this level, so one thrown by the
            // search or by hasMore counts as a failure and a pooled context is invalidated.
            isLdapQuerySuccess = true;
        }
        catch (Exception e)
        {
            jamfLog.debug("Detect Search Base exception:", e);
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        return found;
    }

    /**
     * Check if a given service account exists on the LDAP server.
     */
    @Override
    public boolean isValidServiceAccount(LDAPServer server, String username)
    {
        DirContext ctx = null;
        NamingEnumeration<?> results = null;
        //this is not a real authentication call, just a check that the
        //auth account credentials supplied for the LDAP server are valid
        //because we have to do a search, which requires auth
        boolean authenticated = false;
        boolean isLdapQuerySuccess = false;
        try
        {
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
            constraints.setTimeLimit(1000*server.getConnectionTimeout());

            ctx = openLDAPConnection(server);
            String filter = "(" + server.getUserObject().getMapNameTo() + "=" + LDAPUtils.escapeLDAPFilterValue(username) + ")";
            results = ctx.search(server.getUserObject().getSearchBase(), filter, constraints);
            jamfLog.debug("Searching for DN: "+filter);
            // True when the search returns at least one entry. A failed bind or search ends in the
            // general catch and returns false.
            if (results != null && results.hasMore())
            {
                authenticated = true;
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException:", e);
        }
        catch (Exception e)
        {
            jamfLog.debug("Detect Search Base exception:", e);
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        return authenticated;
    }

    /**
     * User test for LDAP assistant
     */
    @Override
    public LDAPObject lookupTestAccountForAssistant(LDAPServer server, String username)
    {
        DirContext ctx = null;
        NamingEnumeration<?> results = null;
        LDAPObject user = null;
        boolean isLdapQuerySuccess = false;
        try
        {
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
            constraints.setTimeLimit(1000*server.getConnectionTimeout());

            ctx = openLDAPConnection(server);
            String filter = "(" + server.getUserObject().getMapNameTo() + "=" + LDAPUtils.escapeLDAPFilterValue(username) + ")";
            results = ctx.search(server.getUserObject().getSearchBase(), filter, constraints);
            jamfLog.debug("Searching for DN: "+filter);
            // Builds a record from each hit, so when several entries match, the last one is
            // returned. The name is set to the searched username, not read from the directory.
            while (results != null && results.hasMore())
            {
                //grab the attrs for this object (should only be ONE effective result)
                SearchResult sr = (SearchResult)results.next();
                user = new LDAPObject();
                user.setDistinguishedName(sr.getNameInNamespace());
                user.setName(username);

                NamingEnumeration<?> ne = sr.getAttributes().getAll();
                while(ne != null && ne.hasMore())
                {
                    //for each attr returned
                    Attribute att = (Attribute)ne.next();
                    // objectClass values are all kept in their own list. Every other attribute
                    // goes into a map keyed by attribute ID, so for a multi-valued attribute only
                    // its last value remains.
                    for(int cnt=0; cnt < att.size(); cnt++)
                    {
                        //objectClass can hold multiple values, so collect them separately
                        if(att.getID().equals("objectClass"))
                        {
                            user.getObjectClassValues().add(att.get(cnt).toString());
                        }
                        else
                        {
                            user.getAttributes().put(att.getID(), att.get(cnt).toString());
                        }
                    }
                }
            }

            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException:", e);
        }
        catch (Exception e)
        {
            jamfLog.debug("Detect Search Base exception:", e);
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        return user;
    }

    /**
     * Group test for LDAP assistant
     */
    @Override
    public LDAPObject lookupTestGroupForAssistant(LDAPServer server, String group)
    {
        DirContext ctx = null;
        NamingEnumeration<?> results = null;
        LDAPObject user = null;
        boolean isLdapQuerySuccess = false;

        try
        {
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
            constraints.setTimeLimit(1000*server.getConnectionTimeout());

            ctx = openLDAPConnection(server);
            String filter = "(" + server.getUserGroupObject().getMapNameTo() + "=" + LDAPUtils.escapeLDAPFilterValue(group) + ")";
            results = ctx.search(server.getUserGroupObject().getSearchBase(), filter, constraints);
            jamfLog.debug("Searching for DN: "+filter);
            while (results != null && results.hasMore())
            {
                //grab the attrs for this object (should only be ONE effective result)
                SearchResult sr = (SearchResult)results.next();
                // Same construction as the user test: the last hit wins, and the name is the
                // searched group string.
                user = new LDAPObject();
                user.setDistinguishedName(sr.getNameInNamespace());
                //probably should use the actual group id here
                user.setName(group);

                NamingEnumeration<?> ne = sr.getAttributes().getAll();
                while(ne != null && ne.hasMore())
                {
                    //for each attr returned
                    Attribute att = (Attribute)ne.next();
                    for(int cnt=0; cnt<att.size(); cnt++)
                    {
                        //objectClass can hold multiple values, so collect them separately
                        if(att.getID().equals("objectClass"))
                        {
                            // objectClass values are collected in full. Other attributes keep only
                            // their last value, because each put replaces the one before.
                            user.getObjectClassValues().add(att.get(cnt).toString());
                        }
                        else
                        {
                            user.getAttributes().put(att.getID(), att.get(cnt).toString());
                        }
                    }
                }
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException:", e);
        }
        catch (Exception e)
        {
            jamfLog.debug("Detect Search Base exception:", e);
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        return user;
    }

    /**
     * Clears existing Group cache - use when deleting or changing LDAP server in dwr
     */
    public static void clearGroupCache()
    {
        // Replaces the whole cache with a new empty map instead of clearing it. Every server's
        // cached groups are dropped, and the next lookup for each server searches again.
        serverGroups = new ConcurrentHashMap<>();
    }

    /**
     * Retrieve the objectClassValues
     * and using an algorithm, identify the LDAP server type
     */
    @Override
    public final String determineServerType(LDAPServer server) {
        DirContext ctx = null; //see openLDAPConnecttion for contexts
        Attributes att = null;
        // "od" is the result when no rule matches and also when the query fails.
        String type = "od";
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);
            // Reads selected attributes of the root DSE by asking for the empty name.
            att = ctx.getAttributes("", new String[]{"vendorversion", "objectClass", "isGlobalCatalogReady",
                    "vendorname", "orcldirectoryversion"});
            // The checks run in order and the first match wins. A server exposing
            // isGlobalCatalogReady is typed "ad" whatever else it reports.
            if ((att.get("isGlobalCatalogReady") != null)) {
                //ad server will only have this attr
                type = "ad";
            } else if (att.get("objectClass") != null && att.get("objectClass").contains("OpenLDAProotDSE")) {
                    // An objectClass containing the value "OpenLDAProotDSE" keeps "od".
                    type = "od";
            } else if (att.get("orcldirectoryversion") != null
                    && att.get("orcldirectoryversion").get(0).toString().startsWith("OID")) {
                    type = "cust";
                        //we'll guess at this type
                        // Oracle Internet Directory
            } else if (att.get("orcldirectoryversion") != null
                        && att.get("orcldirectoryversion").get(0).toString().startsWith("OVD")) {
                type = "cust";
                    //we'll guess at this type
                    //Oracle Virtual Directory
            } else if (att.get("vendorname") != null && att.get("vendorversion") != null) {
               // Falls back to the vendor attributes only when both are present, using the first
               // value of each.
               type = determineServerTypeFromVendor(att.get("vendorname").get(0).toString(),
                        att.get("vendorversion").get(0).toString());
            }
            isLdapQuerySuccess = true;
        }
        catch (PartialResultException e)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException:", e);
        }
        catch (Exception e)
        {
            jamfLog.debug("Detect Search Base exception:", e);
        }
        finally
        {
            // No enumeration was opened, because getAttributes returns its values directly, so
            // only the context is passed for closing.
            closeLDAPConnection(null, ctx, server, isLdapQuerySuccess);
        }

        return type;
    }

    /**
     * Guess the type of the LDAP server from the vendor information
     */
    private String determineServerTypeFromVendor(String name, String version) {
        // A blank name or an empty version gives "cust". Every branch except the first returns
        // "cust"; only that one name-and-version pair gives "ed".
        if (StringUtils.isNotBlank(name) && StringUtils.isNotEmpty(version)) {
            if (name.contains("Novell")
                    && version.contains("eDirectory")) {
                return "ed";
            } else if (name.contains("UnboundID")) {
                return "cust";
            } else if (name.contains("Netscape")) {
                return "cust";
            } else if (name.contains("Sun Microsystems")
                    && version.contains("Sun")
                    && version.contains("Directory")) {
                return "cust";
            } else if (name.contains("Oracle")
                    && version.contains("Oracle Unified Directory")) {
                return "cust";
            } else if (name.contains("International Business Machines (IBM)")) {
                return "cust";
            }
        }

        return "cust";
    }

}
