<%-- Account assistant: the LDAP group to look for, in every LDAP server. --%>
<%@ page pageEncoding="UTF-8" %>
<label>Group Name (wildcards allowed) <input type="text" name="FIELD_SEARCH_GROUPS" required autofocus></label>
