<%-- New eBook, step 3: the eBooks found (session attribute eBookResults); the one chosen (arrayIndex) opens as a new
     eBook. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.itunes.AppStoreSearchResult" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% List<?> results = (List<?>) session.getAttribute("eBookResults"); %>
<% if (request.getAttribute("purchaseMethod") != null) { %><input type="hidden" name="purchaseMethod" value="<%= ((com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod) request.getAttribute("purchaseMethod")).getValue() %>"><% } %>
<% if (results == null || results.isEmpty()) { %>
<p>No eBooks were found.</p>
<% } else { %>
<table>
<tr><th></th><th>Name</th><th>Author</th><th>Price</th></tr>
<%     for (int i = 0; i < results.size(); i++) { AppStoreSearchResult r = (AppStoreSearchResult) results.get(i); %>
<tr><td><input type="radio" name="arrayIndex" value="<%= i %>"<%= checked(i == 0) %>></td><td><%= enc(r.getName()) %></td><td><%= enc(r.getCompany()) %></td><td><%= enc(r.getPrice()) %> <%= enc(r.getCurrency()) %></td></tr>
<%     } %>
</table>
<p><input type="submit" value="Add"></p>
<% } %>
