<%-- A mobile device enrollment invitation (objects/mobiledeviceinvitation/MobileDeviceInvitationHTMLResponse): read only.
     When devices enrolled with it, "View Enrolled Mobile Devices" lists them (LIST_HEADINGS, LIST_VALUES). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.CRUDObject, com.pelreren.jss.objects.mobiledeviceinvitation.*, com.pelreren.jss.utils.DateUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% MobileDeviceInvitation o = (MobileDeviceInvitation) request.getAttribute("object"); %>
<table>
    <tr><th>Sent To</th><td><%= enc(o.getSentTo()) %></td></tr>
    <tr><th>Status</th><td><%= enc(o.getLastAction()) %></td></tr>
    <tr><th>Sent</th><td><%= o.getSentDate() == null ? "" : enc(DateUtils.getDisplayDateTime(o.getSentDate(), request)) %></td></tr>
    <tr><th>Last Action</th><td><%= o.getLastActionDate() == null ? "" : enc(DateUtils.getDisplayDateTime(o.getLastActionDate(), request)) %></td></tr>
    <tr><th>Expires</th><td><%= o.getExpirationDate() == null ? "" : enc(DateUtils.getDisplayDateTime(o.getExpirationDate(), request)) %></td></tr>
    <tr><th>Sender</th><td><%= enc(o.getSentFrom()) %></td></tr>
    <tr><th>Subject</th><td><%= enc(o.getSubject()) %></td></tr>
    <tr><th>Message</th><td><%= HTMLEncoding.encodeHTMLWithLinebreaksAsBrTags(o.getMessage()) %></td></tr>
    <tr><th>Login Required</th><td><%= o.isLoginRequired() ? "Yes" : "No" %></td></tr>
    <tr><th>Multiple Uses</th><td><%= o.isMultipleUseAllowed() ? "Yes" : "No" %></td></tr>
    <tr><th>Error</th><td><%= enc(o.getErrorMessage()) %></td></tr>
</table>
<% List<?> enrolled = (List<?>) request.getAttribute("LIST_VALUES");
   if (enrolled != null) { %>
<h2>Enrolled Mobile Devices</h2>
<table>
<tr><th>Name</th><% for (Object h : (List<?>) request.getAttribute("LIST_HEADINGS")) { %><th><%= enc(h) %></th><% } %></tr>
<% for (Object entry : enrolled) { CRUDObject d = (CRUDObject) entry; %>
<tr><td><a href="mobileDevices.html?id=<%= d.getID() %>&amp;o=r"><%= enc(d.getName()) %></a></td><% for (Object v : d.getDisplayFieldValues()) { %><td><%= enc(v) %></td><% } %></tr>
<% } %>
</table>
<% } %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<% if (request.getAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON") != null && enrolled == null) { %></fieldset><p><input type="submit" name="action" value="View Enrolled Mobile Devices"></p><fieldset disabled><% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
