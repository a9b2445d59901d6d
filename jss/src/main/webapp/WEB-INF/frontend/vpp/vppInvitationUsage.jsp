<%-- One user's VPP invitation (objects/volumepurchaseprograminvitation/VPPInvitationUsageHTMLResponse): who it was sent
     to, when, its status and last action, and the invitation; read only, with "Resend" while it is valid. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.volumepurchaseprograminvitation.*, com.pelreren.jss.utils.DateUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% VPPInvitationUsage o = (VPPInvitationUsage) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<table>
<tr><th>Sent To</th><td><%= enc(o.getNameForList()) %><%= o.getUser() == null ? "" : " (" + enc(o.getUser().getEmail()) + ")" %></td></tr>
<tr><th>Date Sent</th><td><%= o.getSentEpoch() > 0 ? enc(DateUtils.getDisplayDateTime(DateUtils.getGCFromEpoch(o.getSentEpoch()), request)) : "" %></td></tr>
<tr><th>Status</th><td><%= o.getLastAction() == null ? "" : enc(o.getLastAction().getDisplayName()) %></td></tr>
<tr><th>Last Action</th><td><%= o.getLastActionDateEpoch() > 0 ? enc(DateUtils.getDisplayDateTime(DateUtils.getGCFromEpoch(o.getLastActionDateEpoch()), request)) : "" %></td></tr>
<tr><th>Invitation</th><td><% if (o.getInvitation() != null) { %><a href="volumePurchaseProgramInvitations.html?id=<%= o.getInvitation().getID() %>&amp;o=r"><%= enc(o.getInvitation().getName()) %></a><% } %></td></tr>
</table>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
