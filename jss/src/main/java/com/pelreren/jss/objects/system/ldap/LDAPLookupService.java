/*
 * Declares the operations a directory-specific lookup implementation must provide: user, group and
 * computer searches, membership checks, authentication and server setup probes. Every operation
 * takes the target LDAPServer explicitly, so one implementation instance can serve many servers.
 * Most lookups declare NamingException, while the UUID lookups, setup probes, test-object lookups,
 * authenticate and determineServerType do not.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.objects.extensionattribute.ExtensionAttribute;
import com.pelreren.jss.objects.user.Account;

import java.util.List;

import javax.naming.NamingException;

public interface LDAPLookupService
{
    List<LDAPObject> searchForUser(
            LDAPServer server, String searchText, boolean performWildCardSearchIfAllowed, LDAPServer.LDAPQueryInformation info)
            throws NamingException;

    List<LDAPObject> lookupUserByEmailAndUsername(LDAPServer server, String email, String username) throws NamingException;

    List<LDAPObject> lookupUsersByUsernames(LDAPServer server, List<String> usernames) throws NamingException;

    /**
     * Returns a single object or null; the helper's first-match loops treat null as not found on
     * this server and move on to the next.
     */
    LDAPObject lookupUserByUsername(LDAPServer server, String username, List<? extends ExtensionAttribute> eaList) throws NamingException;

    LDAPObject lookupUserByEmail(LDAPServer server, String email) throws NamingException;

    LDAPObject lookupUserByUID(LDAPServer server, String uid) throws NamingException;

    Account authenticateUser(LDAPServer server, String username, String password) throws NamingException;

    List<LDAPObject> lookupUserGroupsByNames(LDAPServer server, List<String> groups) throws NamingException;

    List<LDAPObject> searchForGroup(
            LDAPServer server, String searchText, boolean performWildCardSearchIfAllowed, LDAPServer.LDAPQueryInformation info)
            throws NamingException;

    boolean userIsInGroup(LDAPServer server, String groupName, String searchUsername) throws NamingException;

    boolean userIsInGroup(LDAPServer server, List<String> groups, String user) throws NamingException;

    boolean userIsInGroupObject(LDAPServer server, LDAPObject group, String searchUsername) throws NamingException;

    boolean userIsInGroupObject(LDAPServer server, List<LDAPObject> groups, String searchUsername) throws NamingException;

    List<String> usersAreInGroup(LDAPServer server, List<String> groups, List<String> usernames, LDAPServer.LDAPQueryInformation info) throws NamingException;

    List<String> usersAreInGroupObject(LDAPServer server, List<LDAPObject> groups, List<String> usernames) throws NamingException;

    LDAPObject searchForComputerByMACAddress(LDAPServer server, String macAddress) throws NamingException;

    // LDAPObject for each group
    List<LDAPObject> searchForComputerGroup(LDAPServer server, String searchText, boolean performWildCardSearchIfAllowed) throws NamingException;

    boolean computerIsInGroup(LDAPServer server, String macAddress, String groupName) throws NamingException;

    /**
     * Declares no checked exception, which is why the helper's UUID methods call it without a try
     * block.
     */
    List<LDAPObject> lookupUsersByUuid(LDAPServer server, List<String> usernames);

    List<LDAPObject> lookupUserGroupsByUuid(LDAPServer server, List<String> groupNames);

    boolean isReachable(LDAPServer ldapServer);

    boolean detectSearchBases(LDAPServer ldapServer);

    boolean getDistinguishedNameForServiceAccount(LDAPServer server, String ldapServerDetectedKey);

    boolean isValidServiceAccount(LDAPServer server, String ldapServerDetectedKey);

    LDAPObject lookupTestAccountForAssistant(LDAPServer server, String testAccountIdentifier);

    LDAPObject lookupTestGroupForAssistant(LDAPServer server, String testAccountIdentifier);

    /**
     * Reports bind success as a boolean with no checked exception; the helper calls it first with
     * a DN and then with a plain username, so username may take either form.
     */
    boolean authenticate(LDAPServer server, String username, String password);

    String determineServerType(LDAPServer server);
}
