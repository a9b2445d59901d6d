<%-- User import from Apple School Manager: the users that will be created, updated, and those that exist already
     (request attributes UserAssistant.ATTRIBUTE_REVIEW_*_USERS_ARRAY). Next imports them. --%>
<%@ page pageEncoding="UTF-8" import="org.json.JSONArray, com.pelreren.jss.objects.users.UserAssistant, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    String[][] sections = {
        {UserAssistant.ATTRIBUTE_REVIEW_NEW_USERS_ARRAY, "Users to create"},
        {UserAssistant.ATTRIBUTE_REVIEW_MATCHED_USERS_ARRAY, "Users to update"},
        {UserAssistant.ATTRIBUTE_REVIEW_EXISTING_USERS_ARRAY, "Users that already exist"}};
    for (String[] section : sections) {
        JSONArray users = (JSONArray) request.getAttribute(section[0]);
%>
<h2><%= section[1] %> (<%= users == null ? 0 : users.length() %>)</h2>
<table>
<tr><th>Name</th><th>Managed Apple ID</th><th>Source ID</th></tr>
<%
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONArray entry = users.getJSONArray(i);
%><tr><td><%= HTMLEncoding.encodeHTML(entry.getString(0)) %></td><td><%= HTMLEncoding.encodeHTML(entry.getString(1)) %></td><td><%= HTMLEncoding.encodeHTML(entry.getString(2)) %></td></tr><%
        }
%>
</table>
<%
    }
%>
