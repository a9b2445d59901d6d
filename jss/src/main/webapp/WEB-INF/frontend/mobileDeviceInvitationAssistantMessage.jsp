<%-- Mobile device invitation assistant, step 3: the message; %@ in it stands for the enrollment link. An SMS message has
     a length limit (maxMessageLength). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.mobiledeviceinvitation.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% MobileDeviceInvitation o = (MobileDeviceInvitation) request.getAttribute("object"); %>
<label>Sender Name <input type="text" name="FIELD_SENDER" value="<%= enc(o.getSentFrom()) %>"></label>
<% if (o.getMethod() != MobileDeviceInvitationMethod.SMS) { %>
<label>Reply To <input type="email" name="FIELD_REPLY_TO" value="<%= enc(o.getReplyTo()) %>"></label>
<label>Subject <input type="text" name="FIELD_SUBJECT" value="<%= enc(o.getSubject()) %>" size="60"></label>
<% } %>
<label>Message (%@ is replaced by the enrollment link<%= request.getAttribute("maxMessageLength") == null ? "" : "; at most " + request.getAttribute("maxMessageLength") + " characters" %>)
    <textarea name="FIELD_MESSAGE" rows="8" cols="60"><%= enc(o.getMessage()) %></textarea></label>
