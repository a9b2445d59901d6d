/*
 * Serves stored LDAP server records through the API resource base. It resolves a server from URI
 * variables and renders either its full configuration or the result of a user, group or
 * group-membership query against it as nested name/value pair lists. Incoming XML is parsed back
 * into the same nesting by a family of parse_ methods, one per section. createObject and
 * updateObject pass the parsed pairs through getObjectDefinition into set_ldap_server, then apply
 * a required-name check and a duplicate-name check. mapObjectToXML works on the inherited
 * crudObject field rather than calling getObject itself.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Binds the generic resource to LDAPServer; every response body here is a list of XMLObjectPair
 * whose values are strings, numbers, booleans or further nested pair lists.
 */
public class LDAPServerResource extends APIResource<LDAPServer>
{

    public LDAPServerResource()
    {
        // Hands the base class a blank LDAPServer and an LDAPServerHelper instance.
        super(new LDAPServer(), new LDAPServerHelper());
    }

    /**
     * Resolves the target server from the "name" or "id" URI variable. Name takes precedence: when
     * a non-blank name is present the id is ignored even if it is also supplied. An id is used
     * only when it is non-blank and all digits, so "12a" or "-3" yields null. When neither
     * variable qualifies, null is returned.
     */
    @Override
    protected LDAPServer getObject(Map<String, Object> uriVariables)
    {
        LDAPServer o = null;
        String name = ((String) uriVariables.get("name"));
        String id = ((String) uriVariables.get("id"));

        if (StringUtils.isNotBlank(name))
        {
            try
            {
                // URL decoding turns "%20" and "+" into spaces before trimming, so "Corp+LDAP%20"
                // looks up "Corp LDAP". If decoding throws, the name keeps its raw, untrimmed form
                // for the lookup.
                name = URLDecoder.decode(name, "UTF-8").trim();
            }
            catch (UnsupportedEncodingException ex)
            {
            }
            o = LDAPServerHelper.getLDAPServerByName(name);
        }
        else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
        {
            // StringUtils.isNumeric accepts only digit characters, so signs, spaces and decimal
            // points all fail this test.
            o = LDAPServerHelper.getLDAPServerByID(id);
        }
        return o;
    }

    /**
     * Searches the server for users matching userName and builds one ldap_user entry per match, in
     * the order the search returns them. A NamingException leaves the result list empty, so the
     * response lists no users instead of failing.
     */
    private List<XMLObjectPair> handleUserLookup(LDAPServer server, String userName)
    {
        // The query information is an inner-class instance tied to this server and created fresh
        // per call, so no query state carries over between requests.
        LDAPServer.LDAPQueryInformation info = server.new LDAPQueryInformation();
        // Starting from an empty list means the loop below runs zero times when the search throws.
        List<LDAPObject> results = new ArrayList<LDAPObject>();
        try
        {
            results = LDAPLookupHelper.searchForUser(server, userName, true, info);
        }
        catch (NamingException ex)
        {
        }
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("ldap_users", objectXML));
        objectXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));
        for (LDAPObject lo : results)
        {
            // Each LDAP match is first converted to LocationInformation, and all user fields are
            // read from that converted form.
            LocationInformation user = lo.toLocationInformation();
            List<XMLObjectPair> userXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("ldap_user", userXML));
            userXML.add(new XMLObjectPair("uid", user.getUid()));
            userXML.add(new XMLObjectPair("uuid", user.getUuid()));
            userXML.add(new XMLObjectPair("username", user.getUsername()));
            userXML.add(new XMLObjectPair("real_name", user.getRealname()));
            userXML.add(new XMLObjectPair("email_address", user.getEmail()));
            userXML.add(new XMLObjectPair("phone", user.getPhone()));
            // Building and department may be null; writing an empty string keeps both tags
            // present, so every user entry carries the same set of fields.
            if (user.getBuilding() != null)
            {
                userXML.add(new XMLObjectPair("building", user.getBuilding().getName()));
            }
            else
            {
                userXML.add(new XMLObjectPair("building", ""));
            }
            if (user.getDepartment() != null)
            {
                userXML.add(new XMLObjectPair("department", user.getDepartment().getName()));
            }
            else
            {
                userXML.add(new XMLObjectPair("department", ""));
            }
            // Room and position are written as returned, with no null substitution, unlike
            // building and department.
            userXML.add(new XMLObjectPair("room", user.getRoom()));
            userXML.add(new XMLObjectPair("position", user.getPosition()));
        }
        return objectXML;
    }

    /**
     * Same shape as the user lookup but calls searchForGroup and emits only uid and groupname per
     * match. A NamingException again yields an empty group list rather than an error.
     */
    private List<XMLObjectPair> handleGroupLookup(LDAPServer server, String groupName)
    {
        LDAPServer.LDAPQueryInformation info = server.new LDAPQueryInformation();
        List<LDAPObject> results = new ArrayList<LDAPObject>();
        try
        {
            results = LDAPLookupHelper.searchForGroup(server, groupName, true, info);
        }
        catch (NamingException ex)
        {
        }
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("ldap_groups", objectXML));
        objectXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));
        for (LDAPObject lo : results)
        {
            // Groups go through the same LocationInformation conversion as users, which is why the
            // group name is read with getUsername below.
            LocationInformation group = lo.toLocationInformation();
            jamfLog.debug(group);
            List<XMLObjectPair> userXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("ldap_group", userXML));
            userXML.add(new XMLObjectPair("uid", group.getUid()));
            userXML.add(new XMLObjectPair("groupname", group.getUsername()));

        }
        return objectXML;
    }

    /**
     * Checks which of a comma-separated list of user names belong to one group. Only the names
     * that usersAreInGroup returns are emitted, each marked is_member "Yes"; non-members are
     * simply absent. For "alice, bob ,carol" with only bob in the group, the response has size 1
     * and a single entry for bob.
     */
    private List<XMLObjectPair> handleGroupUserLookup(LDAPServer server, String groupName, String userNames)
    {
        LDAPServer.LDAPQueryInformation info = server.new LDAPQueryInformation();
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("ldap_users", objectXML));

        // usersAreInGroup takes a list of groups, so the single group name is wrapped in a
        // one-element list.
        List<String> groups = new ArrayList<String>();
        // String.split drops trailing empty pieces, so "a,b," gives two names, while "a,,b" keeps
        // an empty middle piece that trims to "".
        String[] usersplits = userNames.split(",");
        groups.add(groupName);

        List<String> users = new ArrayList<String>();
        // Trimming each piece lets callers write "alice, bob" with spaces after the commas.
        for (String username : usersplits)
        {
            users.add(username.trim());
        }
        List<String> members = new ArrayList<String>();
        try
        {
            // On a NamingException the failure is logged at debug level and members stays empty,
            // which produces size 0 rather than an error response.
            members = LDAPLookupHelper.usersAreInGroup(server, groups, users, info);
        }
        catch (NamingException ex)
        {
            jamfLog.debug("Unable to determine group membership", ex);
        }

        // size counts confirmed members, not the number of names requested.
        objectXML.add(new XMLObjectPair("size", members.size()));
        for (String user : members)
        {

            List<XMLObjectPair> userXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("ldap_user", userXML));
            userXML.add(new XMLObjectPair("username", user));
            userXML.add(new XMLObjectPair("is_member", "Yes"));
        }
        return objectXML;
    }

    /**
     * Routes the request by which of the "user" and "group" URI variables are present after
     * decoding. Both present runs the membership check, only user runs a user search, only group
     * runs a group search, and neither returns the full server configuration. For example
     * user=alice&group=staff checks whether alice is in staff.
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        LDAPServer o = crudObject;
        String userName = ((String) uriVariables.get("user"));
        String groupName = ((String) uriVariables.get("group"));

        try
        {
            // An absent variable leaves userName null; the NullPointerException is swallowed so
            // that null then counts as blank in the routing tests below.
            userName = URLDecoder.decode(userName, "UTF-8").trim();
        }
        catch (UnsupportedEncodingException | NullPointerException ne)
        {
        }
        try
        {
            groupName = URLDecoder.decode(groupName, "UTF-8").trim();
        }
        catch (UnsupportedEncodingException | NullPointerException ne)
        {
        }

        // The combined case must be tested first; otherwise a request with both variables would
        // fall into the user-only branch.
        if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(groupName))
        {
            return handleGroupUserLookup(o, groupName, userName);
        }
        else if (StringUtils.isNotBlank(userName))
        {
            return handleUserLookup(o, userName);
        }
        else if (StringUtils.isNotBlank(groupName))
        {
            return handleGroupLookup(o, groupName);
        }

        // Full configuration dump, built top-down: a connection section with a nested account
        // section, then mappings_for_users and mappings_for_computers, each holding three
        // subsections. This nesting matches the section names the parse_ methods recognise.
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("ldap_server", objectXML));
        List<XMLObjectPair> connectionXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("connection", connectionXML));
        connectionXML.add(new XMLObjectPair("id", o.getID()));
        connectionXML.add(new XMLObjectPair("name", o.getName()));
        connectionXML.add(new XMLObjectPair("hostname", o.getHostname()));
        // The stored type code is replaced by its display name through getServerTypeDisplay, so
        // "ad" is reported as "Active Directory".
        connectionXML.add(new XMLObjectPair("server_type", getServerTypeDisplay(o.getServerType())));
        connectionXML.add(new XMLObjectPair("port", o.getPort()));
        connectionXML.add(new XMLObjectPair("use_ssl", o.isSsl()));
        connectionXML.add(new XMLObjectPair("authentication_type", o.getAuthenticationType()));
        List<XMLObjectPair> accountXML = new ArrayList<XMLObjectPair>();
        connectionXML.add(new XMLObjectPair("account", accountXML));
        accountXML.add(new XMLObjectPair("distinguished_username", o.getDistinguishedUsername()));
        // The password pair is built with the SHA256 algorithm from HashUtils and a SINCE
        // attribute pair; it is the only element here that carries these extra arguments.
        accountXML.add(new XMLObjectPair("password", o.getPassword(), HashUtils.HashAlgorithm.SHA256,
                new Pair<XMLObjectPair.XMLAttribute, String>(XMLObjectPair.XMLAttribute.SINCE, "9.23")));
        connectionXML.add(new XMLObjectPair("open_close_timeout", o.getConnectionOpenTimeout()));
        connectionXML.add(new XMLObjectPair("search_timeout", o.getConnectionTimeout()));
        connectionXML.add(new XMLObjectPair("referral_response", o.getReferrals()));
        connectionXML.add(new XMLObjectPair("use_wildcards", o.isAllowWildcardSearches()));
        connectionXML.add(new XMLObjectPair("connection_is_used_for", o.getConnectionIsUsedFor()));
        List<XMLObjectPair> mappingsForUsersXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("mappings_for_users", mappingsForUsersXML));
        List<XMLObjectPair> userMappingsXML = new ArrayList<XMLObjectPair>();
        mappingsForUsersXML.add(new XMLObjectPair("user_mappings", userMappingsXML));
        // Each mapping object is reported in the same pattern: any/all object-class matching, the
        // object class values, search base, search scope, then its own field mappings.
        userMappingsXML.add(new XMLObjectPair("map_object_class_to_any_or_all", o.getUserObject().getMapToAllObjectClassValuesString()));
        userMappingsXML.add(new XMLObjectPair("object_classes", o.getUserObject().getObjectClassValues()));
        userMappingsXML.add(new XMLObjectPair("search_base", o.getUserObject().getSearchBase()));
        userMappingsXML.add(new XMLObjectPair("search_scope", o.getUserObject().getAllSubtreesValueString()));
        userMappingsXML.add(new XMLObjectPair("map_user_id", o.getUserObject().getMapIDTo()));
        userMappingsXML.add(new XMLObjectPair("map_username", o.getUserObject().getMapNameTo()));
        userMappingsXML.add(new XMLObjectPair("map_realname", o.getUserObject().getMapFullNameTo()));
        userMappingsXML.add(new XMLObjectPair("map_email_address", o.getUserObject().getMapEmailTo()));
        userMappingsXML.add(new XMLObjectPair("append_to_email_results", o.getUserObject().getAppendToEmail()));
        userMappingsXML.add(new XMLObjectPair("map_department", o.getUserObject().getMapDepartmentTo()));
        userMappingsXML.add(new XMLObjectPair("map_building", o.getUserObject().getMapBuildingTo()));
        userMappingsXML.add(new XMLObjectPair("map_room", o.getUserObject().getMapRoomTo()));
        userMappingsXML.add(new XMLObjectPair("map_phone", o.getUserObject().getMapPhoneTo()));
        userMappingsXML.add(new XMLObjectPair("map_position", o.getUserObject().getMapPositionTo()));
        userMappingsXML.add(new XMLObjectPair("map_user_uuid", o.getUserObject().getMapUUIDTo()));
        List<XMLObjectPair> userGroupMappingsXML = new ArrayList<XMLObjectPair>();
        mappingsForUsersXML.add(new XMLObjectPair("user_group_mappings", userGroupMappingsXML));
        userGroupMappingsXML.add(new XMLObjectPair("map_object_class_to_any_or_all", o.getUserGroupObject().getMapToAllObjectClassValuesString()));
        userGroupMappingsXML.add(new XMLObjectPair("object_classes", o.getUserGroupObject().getObjectClassValues()));
        userGroupMappingsXML.add(new XMLObjectPair("search_base", o.getUserGroupObject().getSearchBase()));
        userGroupMappingsXML.add(new XMLObjectPair("search_scope", o.getUserGroupObject().getAllSubtreesValueString()));
        userGroupMappingsXML.add(new XMLObjectPair("map_group_id", o.getUserGroupObject().getMapIDTo()));
        userGroupMappingsXML.add(new XMLObjectPair("map_group_name", o.getUserGroupObject().getMapNameTo()));
        userGroupMappingsXML.add(new XMLObjectPair("map_group_uuid", o.getUserGroupObject().getMapUUIDTo()));
        List<XMLObjectPair> userGroupMembershipMappingsXML = new ArrayList<XMLObjectPair>();
        mappingsForUsersXML.add(new XMLObjectPair("user_group_membership_mappings", userGroupMembershipMappingsXML));
        // Only an exact match with the users constant reports "user object"; any other stored
        // value reports "group object".
        String where = o.getUserGroupMemembershipIsStoredIn() == LDAPServer.GROUP_MEMBERSHIP_STORED_IN_USERS ? "user object" : "group object";
        userGroupMembershipMappingsXML.add(new XMLObjectPair("user_group_membership_stored_in", where));
        userGroupMembershipMappingsXML.add(new XMLObjectPair("map_group_membership_to_user_field", o.getUserGroupMemembershipMapGroupMembershipToFieldInUser()));
        userGroupMembershipMappingsXML.add(new XMLObjectPair("append_to_username", o.getUserGroupMemembershipLookupAppendToUsername()));
        userGroupMembershipMappingsXML.add(new XMLObjectPair("use_dn", o.isUserGroupMemembershipMapGroupMembershipToFieldInUserUseDN()));
        userGroupMembershipMappingsXML.add(new XMLObjectPair("recursive_lookups", o.isUserGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups()));
        userGroupMembershipMappingsXML.add(new XMLObjectPair("map_user_membership_to_group_field", o.getUserGroupMemembershipMapUserMembershipToFieldInGroup()));
        userGroupMembershipMappingsXML.add(new XMLObjectPair("map_user_membership_use_dn", o.isUserGroupMemembershipMapUserMembershipToFieldInGroupUseDN()));
        // The user-group lookup object's search settings sit inside the membership section, so tag
        // names such as search_base appear here as well as in user_mappings. The parser keeps
        // both, because each sits in its own nested list.
        userGroupMembershipMappingsXML.add(new XMLObjectPair("map_object_class_to_any_or_all", o.getUserGroupLookupObject().getMapToAllObjectClassValuesString()));
        userGroupMembershipMappingsXML.add(new XMLObjectPair("object_classes", o.getUserGroupLookupObject().getObjectClassValues()));
        userGroupMembershipMappingsXML.add(new XMLObjectPair("search_base", o.getUserGroupLookupObject().getSearchBase()));
        userGroupMembershipMappingsXML.add(new XMLObjectPair("search_scope", o.getUserGroupLookupObject().getAllSubtreesValueString()));
        userGroupMembershipMappingsXML.add(new XMLObjectPair("username", o.getUserGroupLookupObjectMapUsernameTo()));
        userGroupMembershipMappingsXML.add(new XMLObjectPair("group_id", o.getUserGroupLookupObjectMapGroupIDTo()));
        List<XMLObjectPair> mappingsForComputersXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("mappings_for_computers", mappingsForComputersXML));
        List<XMLObjectPair> computerMappingsXML = new ArrayList<XMLObjectPair>();
        mappingsForComputersXML.add(new XMLObjectPair("computer_mappings", computerMappingsXML));
        computerMappingsXML.add(new XMLObjectPair("map_object_class_to_any_or_all", o.getComputerObject().getMapToAllObjectClassValuesString()));
        computerMappingsXML.add(new XMLObjectPair("object_classes", o.getComputerObject().getObjectClassValues()));
        computerMappingsXML.add(new XMLObjectPair("search_base", o.getComputerObject().getSearchBase()));
        computerMappingsXML.add(new XMLObjectPair("search_scope", o.getComputerObject().getAllSubtreesValueString()));
        computerMappingsXML.add(new XMLObjectPair("computer_name", o.getComputerObject().getMapNameTo()));
        computerMappingsXML.add(new XMLObjectPair("mac_address", o.getComputerObject().getMapMACAddressTo()));
        List<XMLObjectPair> computerGroupMappingsXML = new ArrayList<XMLObjectPair>();
        mappingsForComputersXML.add(new XMLObjectPair("computer_group_mappings", computerGroupMappingsXML));
        computerGroupMappingsXML.add(new XMLObjectPair("map_object_class_to_any_or_all", o.getComputerGroupObject().getMapToAllObjectClassValuesString()));
        computerGroupMappingsXML.add(new XMLObjectPair("object_classes", o.getComputerGroupObject().getObjectClassValues()));
        computerGroupMappingsXML.add(new XMLObjectPair("search_base", o.getComputerGroupObject().getSearchBase()));
        computerGroupMappingsXML.add(new XMLObjectPair("search_scope", o.getComputerGroupObject().getAllSubtreesValueString()));
        computerGroupMappingsXML.add(new XMLObjectPair("computer_group_name", o.getComputerGroupObject().getMapNameTo()));
        List<XMLObjectPair> computerGroupMembershipMappingsXML = new ArrayList<XMLObjectPair>();
        mappingsForComputersXML.add(new XMLObjectPair("computer_group_membership_mappings", computerGroupMembershipMappingsXML));
        where = o.getComputerGroupMembershipIsStoredIn() == LDAPServer.COMPUTER_GROUP_MEMBERSHIP_STORED_IN_COMPUTERS ? "computer object" : "group object";
        // As with users, only the computers constant reports "computer object"; any other value
        // reports "group object".
        computerGroupMembershipMappingsXML.add(new XMLObjectPair("computer_group_membership_stored_in", where));
        computerGroupMembershipMappingsXML.add(new XMLObjectPair("in_computer_map_computer_memberships_to", o.getComputerGroupMemembershipMapGroupMembershipToFieldInComputer()));
        computerGroupMembershipMappingsXML.add(new XMLObjectPair("in_computer_use_dn", o.isComputerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN()));
        computerGroupMembershipMappingsXML.add(new XMLObjectPair("in_group_map_computer_memberships_to", o.getComputerGroupMemembershipMapComputerMembershipToFieldInGroup()));
        computerGroupMembershipMappingsXML.add(new XMLObjectPair("in_group_use_dn", o.isComputerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN()));
        return objectXML;
    }

    /**
     * Parses the root's children rather than the root itself, so the root element's own name never
     * appears in the returned list.
     */
    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root)
    {
        List<XMLObjectPair> elements = parse_ldap_server(root.getChildNodes());
        return elements;
    }

    /**
     * Maps the case-sensitive codes "od", "ad" and "ed" to display names. Anything else, including
     * "AD" or null, falls through to "Custom".
     */
    String getServerTypeDisplay(String serverType)
    {
        if ("od".equals(serverType))
        {
            return "Open Directory";
        }
        else if ("ad".equals(serverType))
        {
            return "Active Directory";
        }
        else if ("ed".equals(serverType))
        {
            return "eDirectory";
        }
        return "Custom";
    }

    /**
     * Top-level parser, used by all the section parsers in the same pattern. Text nodes, such as
     * whitespace between tags, are skipped. Known section names recurse into their own parser. An
     * empty element becomes an empty string, and an element with exactly one child becomes that
     * child's trimmed text. An unknown element with more than one child is dropped without error.
     * For example <name> Main </name> gives ("name", "Main") and <port/> gives ("port", "").
     */
    protected List<XMLObjectPair> parse_ldap_server(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        // Elements are appended in document order, and repeated names are all kept, so later
        // consumers see duplicates side by side.
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName))
            {
                if ("connection".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName, parse_connection(x)));
                }
                else if ("mappings_for_users".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName, parse_mappings_for_users(x)));
                }
                else if ("mappings_for_computers".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName, parse_mappings_for_computers(x)));
                }
                else if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    // When the single child is itself an element, getTextContent returns all text
                    // beneath it, so one level of unexpected nesting collapses into a flat string.
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Parses the connection section. account is its only nested section; every other child is read
     * as a leaf under the same empty, single-child and dropped rules as the top level.
     */
    protected List<XMLObjectPair> parse_connection(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName))
            {
                if ("account".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName, parse_account(x)));
                }
                else if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Leaf-only parser for the account section: any child with more than one node, such as a
     * nested element surrounded by whitespace, is dropped.
     */
    protected List<XMLObjectPair> parse_account(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName))
            {
                if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Parses mappings_for_users, recursing into user_mappings, user_group_mappings and
     * user_group_membership_mappings. Any other child is read as a leaf.
     */
    protected List<XMLObjectPair> parse_mappings_for_users(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName))
            {
                if ("user_mappings".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName, parse_user_mappings(x)));
                }
                else if ("user_group_mappings".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName, parse_user_group_mappings(x)));
                }
                else if ("user_group_membership_mappings".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName, parse_user_group_membership_mappings(x)));
                }
                else if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Leaf-only parser for user_mappings; child elements become name/value pairs in document
     * order.
     */
    protected List<XMLObjectPair> parse_user_mappings(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName))
            {
                if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }

            }
        }
        return arguments;
    }

    /**
     * Leaf-only parser for user_group_mappings, with the same empty and single-child rules.
     */
    protected List<XMLObjectPair> parse_user_group_mappings(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName))
            {
                if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Leaf-only parser for the membership section. Because that section reuses tag names such as
     * search_base, each occurrence is kept as its own pair in order.
     */
    protected List<XMLObjectPair> parse_user_group_membership_mappings(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName))
            {
                if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Parses mappings_for_computers, recursing into computer_mappings, computer_group_mappings and
     * computer_group_membership_mappings. Any other child is read as a leaf.
     */
    protected List<XMLObjectPair> parse_mappings_for_computers(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName))
            {
                if ("computer_mappings".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName, parse_computer_mappings(x)));
                }
                else if ("computer_group_mappings".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName, parse_computer_group_mappings(x)));
                }
                else if ("computer_group_membership_mappings".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName, parse_computer_group_membership_mappings(x)));
                }
                else if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Leaf-only parser for computer_mappings.
     */
    protected List<XMLObjectPair> parse_computer_mappings(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName))
            {
                if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Leaf-only parser for computer_group_mappings.
     */
    protected List<XMLObjectPair> parse_computer_group_mappings(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName))
            {
                if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Leaf-only parser for computer_group_membership_mappings.
     */
    protected List<XMLObjectPair> parse_computer_group_membership_mappings(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName))
            {
                if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                }
                else if (x.getLength() == 1)
                {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Builds a new server from the parsed pairs. set_ldap_server returns a blank string on success
     * or an error message otherwise; that message becomes the status message. Only after a
     * successful apply are the required-name check and the duplicate-name check run. The status
     * starts as successful and carries the unsaved object, and nothing here stores it.
     */
    @Override
    protected CRUDStatus<LDAPServer> createObject(List<XMLObjectPair> elements)
    {
        LDAPServer o = new LDAPServer();
        CRUDStatus<LDAPServer> status = new CRUDStatus<LDAPServer>(true, o);

        String worked = o.set_ldap_server(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked))
        {
            // checkRequiredFields changes and returns the same status object, so the reassignment
            // leaves the reference unchanged.
            status = checkRequiredFields(status);
            // Any existing server with the same name fails creation. Because this runs after the
            // required check, "Duplicate name" overwrites the earlier message if both apply.
            LDAPServer check = LDAPServerHelper.getLDAPServerByName(o.getName());
            if (check != null)
            {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        }
        else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Applies the parsed pairs to the object returned by getCopy rather than to crudObject
     * directly, then validates it the same way as createObject.
     */
    @Override
    protected CRUDStatus<LDAPServer> updateObject(LDAPServer crudObject, List<XMLObjectPair> elements)
    {
        LDAPServer o = crudObject.getCopy();
        CRUDStatus<LDAPServer> status = new CRUDStatus<LDAPServer>(true, o);
        String worked = o.set_ldap_server(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked))
        {
            status = checkRequiredFields(status);
            // A same-named server counts as a duplicate only when its ID differs. Keeping a
            // server's own name passes, but renaming server 3 to "HQ" while server 5 is named "HQ"
            // fails with "Duplicate name".
            LDAPServer check = LDAPServerHelper.getLDAPServerByName(o.getName());
            if (check != null)
            {
                if (check.getID() != o.getID())
                {
                    status.setSuccessful(false);
                    status.setMessage("Duplicate name");
                }

            }
        }
        else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }

    /**
     * The only required field is the name. Null, empty and whitespace-only names all fail, and the
     * status is changed in place and returned.
     */
    private CRUDStatus<LDAPServer> checkRequiredFields(CRUDStatus<LDAPServer> status)
    {
        LDAPServer o = status.getCrudObject();
        if (StringUtils.isBlank(o.getName()))
        {
            status.setSuccessful(false);
            status.setMessage("LDAPServer name is required");
        }
        return status;
    }
}
