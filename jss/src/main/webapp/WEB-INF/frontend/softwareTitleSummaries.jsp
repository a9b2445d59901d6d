<%-- The software titles the patch server offers (patch/SoftwareTitleSummaryHTMLResponse, softwareTitles.html); one is
     chosen to be set up (its page opens patch.html with it). A patch server error is shown instead. --%>
<%@ page pageEncoding="UTF-8" import="java.util.*, com.pelreren.jss.patch.SoftwareTitleSummary" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% Object error = request.getAttribute("SERVER_ERROR");
   Collection<?> titles = (Collection<?>) request.getAttribute("softwareTitles");
   Map<?, ?> updated = (Map<?, ?>) request.getAttribute("formatedLastUpdatedById"); %>
<% if (error != null) { %><p class="error"><%= error %></p><% } %>
<% if (request.getAttribute("SERVER_UNSAFE_WARNING") != null) { %><p class="error"><%= enc(request.getAttribute("SERVER_UNSAFE_WARNING")) %></p><% } %>
<% if (titles != null) { %>
<table>
<tr><th>Name</th><th>Publisher</th><th>Latest Version</th><th>Last Updated</th></tr>
<% for (Object t : titles) { SoftwareTitleSummary s = (SoftwareTitleSummary) t; %>
<tr><td><a href="softwareTitles.html?id=<%= s.getID() %>&amp;o=r"><%= enc(s.getName()) %></a></td><td><%= enc(s.getPublisher()) %></td><td><%= enc(s.getLatestVersion()) %></td><td><%= enc(updated == null ? null : updated.get(s.getName())) %></td></tr>
<% } %>
</table>
<% } %>
