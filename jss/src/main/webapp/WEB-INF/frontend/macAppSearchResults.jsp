<%-- New Mac App Store app, step 2: the apps found (session attribute macAppResults); the one chosen (arrayIndex) opens
     as a new app. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% List<?> results = (List<?>) session.getAttribute("macAppResults"); %>
<input type="hidden" name="resultSet" value="macAppResults">
<% if (results == null || results.isEmpty()) { %>
<p>No apps were found.</p>
<% } else { %>
<table>
<tr><th></th><th>Name</th><th>Version</th><th>Seller</th><th>Price</th></tr>
<%     for (int i = 0; i < results.size(); i++) {
           com.pelreren.jss.objects.itunes.AppStoreSearchResult r = (com.pelreren.jss.objects.itunes.AppStoreSearchResult) results.get(i); %>
<tr><td><input type="radio" name="arrayIndex" value="<%= i %>"<%= checked(i == 0) %>></td><td><%= enc(r.getName()) %></td><td><%= enc(r.getVersion()) %></td><td><%= enc(r.getCompany()) %></td><td><%= enc(r.getPrice()) %> <%= enc(r.getCurrency()) %></td></tr>
<%     } %>
</table>
<p><input type="submit" value="Add"></p>
<% } %>
