<%-- The users a VPP invitation was sent to (objects/volumepurchaseprograminvitation/VPPInvitationUsageHTMLResponse on
     volumePurchaseProgramInvitationUsage.html?invite=<id>): request attribute vppInvitationUsages, one row each: usage
     ID, username, email address, status, last action (display, epoch) and VPP account; each row opens the usage. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.utils.HTMLEncoding" %>
<% List<?> usages = (List<?>) request.getAttribute("vppInvitationUsages"); %>
<h1>VPP Invitation Usage (<%= usages == null ? 0 : usages.size() %>)</h1>
<table class="list">
<tr><th>Username</th><th>Email Address</th><th>Status</th><th>Last Action</th><th>VPP Account</th></tr>
<% if (usages != null) { for (Object item : usages) { List<?> row = (List<?>) item; %>
<tr><td><a href="volumePurchaseProgramInvitationUsage.html?id=<%= HTMLEncoding.encodeHTML(row.get(0)) %>&amp;o=r"><%= HTMLEncoding.encodeHTML(row.get(1)) %></a></td>
<td><%= HTMLEncoding.encodeHTML(row.get(2)) %></td><td><%= HTMLEncoding.encodeHTML(row.get(3)) %></td><td><%= HTMLEncoding.encodeHTML(row.get(4)) %></td><td><%= HTMLEncoding.encodeHTML(row.get(6)) %></td></tr>
<% } } %>
</table>
