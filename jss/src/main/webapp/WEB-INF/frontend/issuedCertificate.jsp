<%-- A certificate issued by the server's certificate authority (objects/pki/IssuedCertificateHTMLResponse): read only; an
     account with the privilege revokes it (action Revoke). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.pki.IssuedCertificate, com.pelreren.jss.utils.DateUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% IssuedCertificate o = (IssuedCertificate) request.getAttribute("object"); %>
<table>
    <tr><th>Serial Number</th><td><%= enc(o.getSerialNumber()) %></td></tr>
    <tr><th>Subject Name</th><td><%= enc(o.getSubjectName()) %></td></tr>
    <tr><th>Status</th><td><%= enc(o.getStatus()) %></td></tr>
    <tr><th>Issued</th><td><%= o.getDateIssued() == null ? "" : enc(DateUtils.getDisplayDateTime(o.getDateIssued(), request)) %></td></tr>
    <tr><th>Not Valid After</th><td><%= o.getNotValidAfter() == null ? "" : enc(DateUtils.getDisplayDateTime(o.getNotValidAfter(), request)) %></td></tr>
    <tr><th>Revoked</th><td><%= o.isRevoked() && o.getDateRevoked() != null ? enc(DateUtils.getDisplayDateTime(o.getDateRevoked(), request)) : "No" %></td></tr>
</table>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<% if (request.getAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON") != null) { %></fieldset><p><input type="submit" name="action" value="Revoke" onclick="return confirm('Revoke this certificate?');"></p><fieldset disabled><% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
