<%-- Adding purchased content to a VPP account, step 3: the content found (the assistant object's search results); the
     one chosen (arrayIndex) is added to the account's licenses, and the account's page opens again. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountAssistantObject, com.pelreren.jss.objects.itunes.AppStoreSearchResult" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% VPPAdminAccountAssistantObject search = (VPPAdminAccountAssistantObject) request.getAttribute("object");
   List<AppStoreSearchResult> results = search == null ? null : search.getSearchResults(); %>
<input type="hidden" name="id" value="<%= enc(request.getParameter("id")) %>">
<% if (results == null || results.isEmpty()) { %>
<p>Nothing was found.</p>
<% } else { %>
<table>
<tr><th></th><th>Name</th><th>Seller</th><th>Version</th><th>Price</th></tr>
<% for (int i = 0; i < results.size(); i++) { AppStoreSearchResult r = results.get(i); %>
<tr><td><input type="radio" name="arrayIndex" value="<%= i %>"<%= checked(i == 0) %>></td><td><%= enc(r.getName()) %></td><td><%= enc(r.getCompany()) %></td><td><%= enc(r.getVersion()) %></td><td><%= enc(r.getPrice()) %> <%= enc(r.getCurrency()) %></td></tr>
<% } %>
</table>
<p><button type="submit" name="action" value="Add">Add</button></p>
<% } %>
