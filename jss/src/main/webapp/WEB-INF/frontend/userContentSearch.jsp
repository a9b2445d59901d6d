<%-- Searching VPP content (objects/users/UserContentHTMLResponse, landing page): a simple search (query, queryType),
     and the saved advanced searches. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.users.UserContentHTMLResponse" %>
<form method="get" action="userContents.html">
    <label>Search <input type="text" name="query" placeholder="* for all" autofocus></label>
    <select name="queryType">
    <% for (UserContentHTMLResponse.QueryType type : UserContentHTMLResponse.QueryType.values()) { %>
    <option value="<%= type.getId() %>"><%= type.getDisplayName() %></option>
    <% } %>
    </select>
    <input type="submit" value="Search">
</form>
<% if (request.getAttribute("isPrivilegedForAdvancedSearchRead") != null) { %>
<h2>Advanced VPP Content Searches</h2>
<jsp:include page="standardList.jsp"/>
<% } %>
