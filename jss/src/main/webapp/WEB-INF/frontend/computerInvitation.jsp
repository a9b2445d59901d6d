<%-- A computer enrollment invitation sent by email (objects/invitation/computerinvitation/ComputerInvitationHTMLResponse):
     read only. When computers enrolled with it, "View Enrolled Computers" lists them (LIST_HEADINGS, LIST_VALUES). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.CRUDObject, com.pelreren.jss.objects.invitation.computerinvitation.*, com.pelreren.jss.utils.DateUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% ComputerInvitation o = (ComputerInvitation) request.getAttribute("object"); %>
<table>
    <tr><th>Sent To</th><td><%= enc(o.getInvitationUser()) %></td></tr>
    <tr><th>Status</th><td><%= enc(o.getInvitationStatus()) %></td></tr>
    <tr><th>Last Action</th><td><%= o.getLastStatusUpdateDate() == null ? "" : enc(DateUtils.getDisplayDateTime(o.getLastStatusUpdateDate(), request)) %></td></tr>
    <tr><th>Sender</th><td><%= enc(o.getSender()) %></td></tr>
    <tr><th>Reply To</th><td><%= enc(o.getReplyTo()) %></td></tr>
    <tr><th>Subject</th><td><%= enc(o.getSubject()) %></td></tr>
    <tr><th>Message</th><td><%= HTMLEncoding.encodeHTMLWithLinebreaksAsBrTags(o.getMessage()) %></td></tr>
    <tr><th>Login Required</th><td><%= o.isLoginRequired() ? "Yes" : "No" %></td></tr>
    <tr><th>Management Account</th><td><%= enc(o.getUsername()) %></td></tr>
</table>
<% List<?> enrolled = (List<?>) request.getAttribute("LIST_VALUES");
   if (enrolled != null) { %>
<h2>Enrolled Computers</h2>
<table>
<tr><th>Name</th><% for (Object h : (List<?>) request.getAttribute("LIST_HEADINGS")) { %><th><%= enc(h) %></th><% } %></tr>
<% for (Object entry : enrolled) { CRUDObject c = (CRUDObject) entry; %>
<tr><td><a href="computers.html?id=<%= c.getID() %>&amp;o=r"><%= enc(c.getName()) %></a></td><% for (Object v : c.getDisplayFieldValues()) { %><td><%= enc(v) %></td><% } %></tr>
<% } %>
</table>
<% } %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<% if (request.getAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON") != null && enrolled == null) { %></fieldset><p><input type="submit" name="action" value="View Enrolled Computers"></p><fieldset disabled><% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
