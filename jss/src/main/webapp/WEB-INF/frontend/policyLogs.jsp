<%-- The logs of a policy (PolicyHTMLResponse, through SelfServiceObjectHTMLResponse.prepareLogView: SELF_SERVICE_OBJECT_ID):
     each computer that ran it, when, and the status of the run. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.policy.history.*, com.pelreren.jss.utils.DateUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<table>
<tr><th>Computer</th><th>Username</th><th>Date/Time</th><th>Status</th></tr>
<% for (PolicyHistory h : PolicyHistoryHelper.getHistoryByPolicyId((Integer) request.getAttribute("SELF_SERVICE_OBJECT_ID"))) { %>
<tr><td><a href="computers.html?id=<%= h.getComputerId() %>&amp;o=r"><%= enc(h.getComputerName()) %></a></td><td><%= enc(h.getUsername()) %></td>
    <td><%= h.getDateCompleted() == null ? "" : enc(DateUtils.getDisplayDateTime(h.getDateCompleted(), request)) %></td>
    <td><%= h.getLog() == null ? "" : enc(h.getLog().getStatus()) %></td></tr>
<% } %>
</table>
<p><a href="policies.html?id=${ui:encode(param.id)}&amp;o=r">Done</a></p>
