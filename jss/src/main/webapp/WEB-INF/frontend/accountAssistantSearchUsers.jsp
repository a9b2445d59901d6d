<%-- Account assistant: the LDAP account to look for, in every LDAP server. --%>
<%@ page pageEncoding="UTF-8" %>
<label>Username (wildcards allowed) <input type="text" name="FIELD_SEARCH_USERS" required autofocus></label>
