<%-- Searching users (objects/users/UserHTMLResponse, landing page): a simple search (query, blank or * for all), the
     saved advanced user searches, and the other user pages. --%>
<%@ page pageEncoding="UTF-8" %>
<form method="get" action="users.html">
    <label>Search Users <input type="text" name="query" placeholder="* for all" autofocus></label>
    <input type="submit" value="Search">
</form>
<p><a href="users.html?id=-1&amp;o=c">New User</a> | <a href="userAssistant.html">Import Users</a> |
   <a href="staticUserGroups.html">Static User Groups</a> | <a href="smartUserGroups.html">Smart User Groups</a> |
   <a href="userContents.html">VPP Content</a></p>
<% if (request.getAttribute("isPrivilegedForAdvancedSearchRead") != null) { %>
<h2>Advanced User Searches</h2>
<jsp:include page="standardList.jsp"/>
<% } %>
