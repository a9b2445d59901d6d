<%-- Account assistant: the LDAP groups found (session "groupSearchResults"); the one chosen (arrayIndex) opens as a
     new account group. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.system.ldap.LDAPObject, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    List<?> groups = (List<?>) session.getAttribute("groupSearchResults");
    if (groups == null || groups.isEmpty()) {
%><p>No groups found.</p><%
    } else {
%>
<table>
<tr><th>Group Name</th><th>Distinguished Name</th><th></th></tr>
<% for (int i = 0; i < groups.size(); i++) { LDAPObject found = (LDAPObject) groups.get(i); %>
<tr><td><%= HTMLEncoding.encodeHTML(found.getName()) %></td><td><%= HTMLEncoding.encodeHTML(found.getDistinguishedName()) %></td>
<td><button type="submit" name="arrayIndex" value="<%= i %>">Add</button></td></tr>
<% } %>
</table>
<%
    }
%>
