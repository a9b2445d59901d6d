<%-- An LDAP server (objects/system/ldap/LDAPServerHTMLResponse): connection (name, type, use, host name, port, SSL,
     authentication, timeouts, referrals, options) and the mappings of the objects it is used for: users, user groups
     and how membership is stored (in groups, in users, or through a lookup object), or computers and computer groups.
     ACTION_POPULATE_DEFAULTS fills in the defaults of the server type; the responder adds "Test"
     (ldapServerTest.html). Each object mapping posts <prefix>_OBJECT_CLASS_LIMITATION, _OBJECT_CLASSES, _SEARCH_BASE,
     _SEARCH_SCOPE, _MAP_NAME, _MAP_ID and _MAP_UUID. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.system.ldap.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<%!
    static String text(String name, String label, String value) {
        return "<label>" + enc(label) + " <input type=\"text\" name=\"" + enc(name) + "\" value=\"" + enc(value) + "\" size=\"40\"></label>";
    }

    static String mapping(String prefix, String title, LDAPServer.LDAPObject object) {
        StringBuilder html = new StringBuilder("<h3>").append(enc(title)).append("</h3>");
        html.append("<label>Object Class Limitation <select name=\"").append(prefix).append(LDAPServerHTMLResponse.OBJECT_CLASS_LIMITATION).append("\">")
            .append("<option value=\"").append(LDAPServer.MAP_OBJECT_CLASS_TO_ANY).append('"').append(selected(!object.isMapToAllObjectClassValues())).append(">Any Object Class</option>")
            .append("<option value=\"").append(LDAPServer.MAP_OBJECT_CLASS_TO_ALL).append('"').append(selected(object.isMapToAllObjectClassValues())).append(">All Object Classes</option></select></label>");
        html.append(text(prefix + LDAPServerHTMLResponse.OBJECT_CLASSES, "Object Classes", object.getObjectClassValues()));
        html.append(text(prefix + LDAPServerHTMLResponse.SEARCH_BASE, "Search Base", object.getSearchBase()));
        html.append("<label>Search Scope <select name=\"").append(prefix).append(LDAPServerHTMLResponse.SEARCH_SCOPE).append("\">")
            .append("<option").append(selected(object.isAllSubtrees())).append('>').append(LDAPServer.SEARCH_IN_ALL_SUBTREES).append("</option>")
            .append("<option").append(selected(!object.isAllSubtrees())).append('>').append(LDAPServer.SEARCH_IN_FIRST_LEVEL_ONLY).append("</option></select></label>");
        html.append(text(prefix + LDAPServerHTMLResponse.MAP_NAME, "Map Name To", object.getMapNameTo()));
        html.append(text(prefix + LDAPServerHTMLResponse.MAP_ID, "Map ID To", object.getMapIDTo()));
        html.append(text(prefix + LDAPServerHTMLResponse.MAP_UUID, "Map UUID To", object.getMapUUIDTo()));
        return html.toString();
    }
%>
<% LDAPServer o = (LDAPServer) request.getAttribute("object");
   boolean editing = request.getAttribute("editingEnabled") != null;
   boolean computers = LDAPServer.CONNECTION_IS_USED_FOR_COMPUTERS.equals(o.getConnectionIsUsedFor());
   boolean hasPassword = o.getPassword() != null && !o.getPassword().isEmpty();
   String[][] types = {{LDAPServer.SERVER_TYPE_ACTIVE_DIRECTORY, "Active Directory"}, {LDAPServer.SERVER_TYPE_OPEN_DIRECTORY, "Open Directory"}, {LDAPServer.SERVER_TYPE_EDIRECTORY, "eDirectory"}, {LDAPServer.SERVER_TYPE_CUSTOM, "Custom"}};
   String[][] authentications = {{LDAPServer.AUTHENTICATION_TYPE_SIMPLE, "Simple"}, {LDAPServer.AUTHENTICATION_TYPE_CRAM_MD5, "CRAM-MD5"}, {LDAPServer.AUTHENTICATION_TYPE_DIGEST_MD5, "DIGEST-MD5"}, {LDAPServer.AUTHENTICATION_TYPE_GSSAPI, "Kerberos (GSSAPI)"}, {LDAPServer.AUTHENTICATION_TYPE_NONE, "None"}};
   String[][] referrals = {{LDAPServer.REFERRALS_DEFAULT_FROM_PROVIDER, "Provider default"}, {LDAPServer.REFERRALS_FOLLOW, "Follow"}, {LDAPServer.REFERRALS_IGNORE, "Ignore"}}; %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>Connection</h2>
<label>Display Name <input type="text" name="<%= LDAPServerHTMLResponse.FIELD_DISPLAY_NAME %>" value="<%= enc(o.getName()) %>" required></label>
<label>Directory Type <select name="<%= LDAPServerHTMLResponse.FIELD_SERVER_TYPE %>"><% for (String[] t : types) { %><option value="<%= t[0] %>"<%= selected(t[0].equals(o.getServerType())) %>><%= t[1] %></option><% } %></select></label>
<label>Used For <select name="<%= LDAPServerHTMLResponse.FIELD_CONNECTION_IS_USED_FOR %>"><option value="<%= LDAPServer.CONNECTION_IS_USED_FOR_USERS %>"<%= selected(!computers) %>>Users</option><option value="<%= LDAPServer.CONNECTION_IS_USED_FOR_COMPUTERS %>"<%= selected(computers) %>>Computers</option></select></label>
<% if (editing) { %><p><button type="submit" name="action" value="<%= LDAPServerHTMLResponse.ACTION_POPULATE_DEFAULTS %>" formnovalidate>Fill In the Defaults of This Type</button></p><% } %>
<label>Host Name <input type="text" name="hostname" value="<%= enc(o.getHostname()) %>" required></label>
<label>Port <input type="number" name="port" value="<%= o.getPort() %>" min="1" max="65535"></label>
<label><input type="checkbox" name="ssl" value="true"<%= checked(o.isSsl()) %>> Use SSL</label>
<label>Authentication <select name="<%= LDAPServerHTMLResponse.FIELD_AUTHENTICATION_TYPE %>"><% for (String[] a : authentications) { %><option value="<%= a[0] %>"<%= selected(a[0].equals(o.getAuthenticationType())) %>><%= a[1] %></option><% } %></select></label>
<label>Distinguished Username <input type="text" name="<%= LDAPServerHTMLResponse.FIELD_DISTINGUISHED_USERNAME %>" value="<%= enc(o.getDistinguishedUsername()) %>" size="50"></label>
<label>Password <input type="password" name="<%= LDAPServerHTMLResponse.FIELD_PASSWORD %>" value="<%= hasPassword ? "********************" : "" %>" autocomplete="new-password"></label>
<label>Verify Password <input type="password" name="<%= LDAPServerHTMLResponse.FIELD_PASSWORD %>Verify" value="<%= hasPassword ? "********************" : "" %>" autocomplete="new-password"></label>
<label>Connection Timeout (seconds) <input type="number" name="<%= LDAPServerHTMLResponse.FIELD_OPEN_CLOSE_TIMEOUT %>" value="<%= o.getConnectionOpenTimeout() %>" min="0"></label>
<label>Search Timeout (seconds) <input type="number" name="<%= LDAPServerHTMLResponse.FIELD_SEARCH_TIMEOUT %>" value="<%= o.getConnectionTimeout() %>" min="0"></label>
<label>Referrals <select name="<%= LDAPServerHTMLResponse.FIELD_REFERRALS %>"><% for (String[] r : referrals) { %><option value="<%= r[0] %>"<%= selected(r[0].equals(o.getReferrals() == null ? "" : o.getReferrals())) %>><%= r[1] %></option><% } %></select></label>
<label><input type="checkbox" name="<%= LDAPServerHTMLResponse.FIELD_USE_WILDCARDS %>" value="true"<%= checked(o.isAllowWildcardSearches()) %>> Use wildcards when searching</label>
<label><input type="checkbox" name="<%= LDAPServerHTMLResponse.FIELD_CONNECTION_POOLING %>" value="true"<%= checked(o.isPooling()) %>> Pool connections</label>
<label><input type="checkbox" name="<%= LDAPServerHTMLResponse.FIELD_INCLUDE_MAPPING_IN_RETURN_ATTR %>" value="true"<%= checked(o.isMappingIncludedInReturnAttr()) %>> Include the mapped attributes in the attributes returned</label>
<label>Maximum Page Size <input type="number" name="<%= LDAPServerHTMLResponse.FIELD_MAX_PAGE_SIZE %>" value="<%= o.getMaxPageSize() %>" min="0"></label>
<h2>Mappings</h2>
<% if (!computers) {
       LDAPServer.LDAPUserObject u = o.getUserObject();
       int storedIn = o.getUserGroupMemembershipIsStoredIn(); %>
<%= mapping(LDAPServerHTMLResponse.USER, "Users", u) %>
<%= text(LDAPServerHTMLResponse.FIELD_USER_MAP_REAL_NAME, "Map Full Name To", u.getMapFullNameTo()) %>
<%= text(LDAPServerHTMLResponse.FIELD_USER_MAP_EMAIL, "Map Email Address To", u.getMapEmailTo()) %>
<%= text(LDAPServerHTMLResponse.FIELD_USER_APPEND_TO_EMAIL, "Append to Email Address", u.getAppendToEmail()) %>
<%= text(LDAPServerHTMLResponse.FIELD_USER_MAP_DEPARTMENT, "Map Department To", u.getMapDepartmentTo()) %>
<%= text(LDAPServerHTMLResponse.FIELD_USER_MAP_BUILDING, "Map Building To", u.getMapBuildingTo()) %>
<%= text(LDAPServerHTMLResponse.FIELD_USER_MAP_ROOM, "Map Room To", u.getMapRoomTo()) %>
<%= text(LDAPServerHTMLResponse.FIELD_USER_MAP_PHONE, "Map Phone To", u.getMapPhoneTo()) %>
<%= text(LDAPServerHTMLResponse.FIELD_USER_MAP_POSITION, "Map Position To", u.getMapPositionTo()) %>
<%= mapping(LDAPServerHTMLResponse.USER_GROUP, "User Groups", o.getUserGroupObject()) %>
<h3>User Group Membership</h3>
<label>Membership Is Stored In <select name="<%= LDAPServerHTMLResponse.FIELD_USER_GROUP_MEMBERSHIP_STORED_IN %>">
<option value="<%= LDAPServer.GROUP_MEMBERSHIP_STORED_IN_GROUPS %>"<%= selected(storedIn == LDAPServer.GROUP_MEMBERSHIP_STORED_IN_GROUPS) %>>The group object</option>
<option value="<%= LDAPServer.GROUP_MEMBERSHIP_STORED_IN_USERS %>"<%= selected(storedIn == LDAPServer.GROUP_MEMBERSHIP_STORED_IN_USERS) %>>The user object</option>
<option value="<%= LDAPServer.GROUP_MEMBERSHIP_STORED_IN_LOOKUP_OJBECT %>"<%= selected(storedIn == LDAPServer.GROUP_MEMBERSHIP_STORED_IN_LOOKUP_OJBECT) %>>A separate lookup object</option>
</select></label>
<p>When stored in the group:</p>
<%= text(LDAPServerHTMLResponse.FIELD_MAP_USER_MEMBERSHIP_TO_GROUP_FIELD, "Map Group Membership to Field in Group", o.getUserGroupMemembershipMapUserMembershipToFieldInGroup()) %>
<label><input type="checkbox" name="<%= LDAPServerHTMLResponse.FIELD_MAP_USER_MEMBERSHIP_USE_DN %>" value="true"<%= checked(o.isUserGroupMemembershipMapUserMembershipToFieldInGroupUseDN()) %>> Use the distinguished name</label>
<p>When stored in the user:</p>
<%= text(LDAPServerHTMLResponse.FIELD_MAP_GROUP_MEMBERSHIP_TO_USER_FIELD, "Map Group Membership to Field in User", o.getUserGroupMemembershipMapGroupMembershipToFieldInUser()) %>
<label><input type="checkbox" name="<%= LDAPServerHTMLResponse.FIELD_MAP_GROUP_MEMBERSHIP_USE_DN %>" value="true"<%= checked(o.isUserGroupMemembershipMapGroupMembershipToFieldInUserUseDN()) %>> Use the distinguished name</label>
<%= text(LDAPServerHTMLResponse.FIELD_APPEND_TO_USERNAME, "Append to Username", o.getUserGroupMemembershipLookupAppendToUsername()) %>
<label><input type="checkbox" name="<%= LDAPServerHTMLResponse.FIELD_RECURSIVE_LOOKUPS %>" value="true"<%= checked(o.isUserGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups()) %>> Recursive lookups</label>
<p>When stored in a lookup object:</p>
<%= mapping(LDAPServerHTMLResponse.USER_GROUP_LOOKUP, "Membership Lookup Objects", o.getUserGroupLookupObject()) %>
<%= text(LDAPServerHTMLResponse.FIELD_LOOKUP_MAP_USERNAME, "Map Username To", o.getUserGroupLookupObjectMapUsernameTo()) %>
<%= text(LDAPServerHTMLResponse.FIELD_LOOKUP_MAP_GROUP_ID, "Map Group ID To", o.getUserGroupLookupObjectMapGroupIDTo()) %>
<% } else {
       LDAPServer.LDAPComputerObject c = o.getComputerObject();
       boolean inGroups = o.getComputerGroupMembershipIsStoredIn() == LDAPServer.COMPUTER_GROUP_MEMBERSHIP_STORED_IN_GROUPS; %>
<%= mapping(LDAPServerHTMLResponse.COMPUTER, "Computers", c) %>
<%= text(LDAPServerHTMLResponse.FIELD_COMPUTER_MAP_MAC_ADDRESS, "Map MAC Address To", c.getMapMACAddressTo()) %>
<%= mapping(LDAPServerHTMLResponse.COMPUTER_GROUP, "Computer Groups", o.getComputerGroupObject()) %>
<h3>Computer Group Membership</h3>
<label>Membership Is Stored In <select name="<%= LDAPServerHTMLResponse.FIELD_COMPUTER_GROUP_MEMBERSHIP_STORED_IN %>">
<option value="<%= LDAPServer.COMPUTER_GROUP_MEMBERSHIP_STORED_IN_GROUPS %>"<%= selected(inGroups) %>>The group object</option>
<option value="<%= LDAPServer.COMPUTER_GROUP_MEMBERSHIP_STORED_IN_COMPUTERS %>"<%= selected(!inGroups) %>>The computer object</option>
</select></label>
<%= text(LDAPServerHTMLResponse.FIELD_MAP_COMPUTER_MEMBERSHIP_TO_GROUP_FIELD, "Map Membership to Field in Group", o.getComputerGroupMemembershipMapComputerMembershipToFieldInGroup()) %>
<label><input type="checkbox" name="<%= LDAPServerHTMLResponse.FIELD_MAP_COMPUTER_MEMBERSHIP_USE_DN %>" value="true"<%= checked(o.isComputerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN()) %>> Use the distinguished name</label>
<%= text(LDAPServerHTMLResponse.FIELD_MAP_GROUP_MEMBERSHIP_TO_COMPUTER_FIELD, "Map Membership to Field in Computer", o.getComputerGroupMemembershipMapGroupMembershipToFieldInComputer()) %>
<label><input type="checkbox" name="<%= LDAPServerHTMLResponse.FIELD_MAP_GROUP_MEMBERSHIP_TO_COMPUTER_USE_DN %>" value="true"<%= checked(o.isComputerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN()) %>> Use the distinguished name</label>
<% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
