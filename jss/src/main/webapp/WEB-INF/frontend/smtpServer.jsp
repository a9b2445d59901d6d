<%-- The SMTP server (objects/system/smtpserver/SMTPServerHTMLResponse): host, encryption, port, timeout, sender and the
     account when the server requires authentication (a password of twenty asterisks keeps the stored one). The
     responder adds "Test" (smtpServerTest.html) once a server is set up. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.system.smtpserver.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% SMTPServer o = (SMTPServer) request.getAttribute("object");
   boolean hasPassword = o.getPassword() != null && !o.getPassword().isEmpty(); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label><input type="checkbox" name="<%= SMTPServerHTMLResponse.FIELD_ENABLED %>" value="true"<%= checked(o.isEnabled()) %>> Enable the SMTP server</label>
<label>Host Name <input type="text" name="<%= SMTPServerHTMLResponse.FIELD_HOSTNAME %>" value="<%= enc(o.getHost()) %>" required></label>
<label>Encryption <select name="<%= SMTPServerHTMLResponse.FIELD_ENCRYPTION %>"><%= options(SMTPServerHTMLResponse.getEncryptionOptions(), o.getEncryption()) %></select></label>
<label>Port <input type="number" name="<%= SMTPServerHTMLResponse.FIELD_PORT %>" value="<%= o.getPort() %>" min="1" max="65535" required></label>
<label>Timeout (seconds) <input type="number" name="<%= SMTPServerHTMLResponse.FIELD_TIMEOUT %>" value="<%= o.getTimeout() %>" min="1" required></label>
<label>Sender Display Name <input type="text" name="<%= SMTPServerHTMLResponse.FIELD_SEND_FROM_NAME %>" value="<%= enc(o.getSendFromName()) %>"></label>
<label>Sender Email Address <input type="email" name="<%= SMTPServerHTMLResponse.FIELD_SEND_FROM_EMAIL %>" value="<%= enc(o.getSendFromEmail()) %>" required></label>
<h2>Authentication</h2>
<label><input type="checkbox" name="<%= SMTPServerHTMLResponse.FIELD_REQUIRES_AUTHORIZATION %>" value="true"<%= checked(o.isAuthRequired()) %>> The server requires authentication</label>
<label>Username <input type="text" name="<%= SMTPServerHTMLResponse.FIELD_USERNAME %>" value="<%= enc(o.getUsername()) %>"></label>
<label>Password <input type="password" name="<%= SMTPServerHTMLResponse.FIELD_PASSWORD %>" value="<%= hasPassword ? "********************" : "" %>" autocomplete="new-password"></label>
<label>Verify Password <input type="password" name="<%= SMTPServerHTMLResponse.FIELD_PASSWORD %>Verify" value="<%= hasPassword ? "********************" : "" %>" autocomplete="new-password"></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
