<%-- Account assistant: the LDAP accounts found (session "userSearchResults"); the one chosen (arrayIndex) opens as a
     new account. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.user.Account, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    List<?> users = (List<?>) session.getAttribute("userSearchResults");
    if (users == null || users.isEmpty()) {
%><p>No accounts found.</p><%
    } else {
%>
<table>
<tr><th>Username</th><th>Full Name</th><th>Email Address</th><th></th></tr>
<% for (int i = 0; i < users.size(); i++) { Account found = (Account) users.get(i); %>
<tr><td><%= HTMLEncoding.encodeHTML(found.getName()) %></td><td><%= HTMLEncoding.encodeHTML(found.getRealname()) %></td><td><%= HTMLEncoding.encodeHTML(found.getEmail()) %></td>
<td><button type="submit" name="arrayIndex" value="<%= i %>">Add</button></td></tr>
<% } %>
</table>
<%
    }
%>
