<%-- Class import from Apple School Manager: the classes that will be created and the users that will be created,
     updated, and those that exist already (request attributes ClassroomAssistant.ATTRIBUTE_REVIEW_*_ARRAY). Next
     imports them. --%>
<%@ page pageEncoding="UTF-8" import="org.json.JSONArray, com.pelreren.jss.objects.classroom.ClassroomAssistant, com.pelreren.jss.utils.HTMLEncoding" %>
<% JSONArray classes = (JSONArray) request.getAttribute(ClassroomAssistant.ATTRIBUTE_REVIEW_CLASSES_ARRAY); %>
<h2>Classes to create (<%= classes == null ? 0 : classes.length() %>)</h2>
<table>
<tr><th>Class</th><th>Class ID</th><th>Course</th><th>Course ID</th></tr>
<% for (int i = 0; classes != null && i < classes.length(); i++) { JSONArray entry = classes.getJSONArray(i); %>
<tr><td><%= HTMLEncoding.encodeHTML(entry.getString(0)) %></td><td><%= HTMLEncoding.encodeHTML(entry.getString(1)) %></td><td><%= HTMLEncoding.encodeHTML(entry.getString(2)) %></td><td><%= HTMLEncoding.encodeHTML(entry.getString(3)) %></td></tr>
<% } %>
</table>
<%
    String[][] sections = {
        {ClassroomAssistant.ATTRIBUTE_REVIEW_NEW_USERS_ARRAY, "Users to create"},
        {ClassroomAssistant.ATTRIBUTE_REVIEW_MATCHED_USERS_ARRAY, "Users to update"},
        {ClassroomAssistant.ATTRIBUTE_REVIEW_EXISTING_USERS_ARRAY, "Users that already exist"}};
    for (String[] section : sections) {
        JSONArray users = (JSONArray) request.getAttribute(section[0]);
%>
<h2><%= section[1] %> (<%= users == null ? 0 : users.length() %>)</h2>
<table>
<tr><th>Name</th><th>Managed Apple ID</th><th>Source ID</th></tr>
<% for (int i = 0; users != null && i < users.length(); i++) { JSONArray entry = users.getJSONArray(i); %>
<tr><td><%= HTMLEncoding.encodeHTML(entry.getString(0)) %></td><td><%= HTMLEncoding.encodeHTML(entry.getString(1)) %></td><td><%= HTMLEncoding.encodeHTML(entry.getString(2)) %></td></tr>
<% } %>
</table>
<% } %>
