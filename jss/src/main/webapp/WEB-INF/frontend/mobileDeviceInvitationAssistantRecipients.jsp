<%-- Mobile device invitation assistant, step 2: the recipients, email addresses or phone numbers with their network
     (SMS), one a line. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.mobiledeviceinvitation.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% MobileDeviceInvitation o = (MobileDeviceInvitation) request.getAttribute("object");
   Object error = request.getAttribute(o.getMethod() == MobileDeviceInvitationMethod.SMS ? "FIELD_RECIPIENTS_SMSError" : "FIELD_RECIPIENTS_EMAILError"); %>
<% if (error != null) { %><p class="error">Recipients: <%= "".equals(error) ? "Required" : enc(error) %></p><% } %>
<% if (o.getMethod() == MobileDeviceInvitationMethod.SMS) { %>
<label>Phone Numbers <textarea name="FIELD_RECIPIENTS_SMS" rows="6" cols="40"><%= enc(request.getAttribute("FIELD_RECIPIENTS_SMS")) %></textarea></label>
<label>Network <select name="FIELD_NETWORK"><%= options(MobileDeviceInvitationAssistant.getNetworksChoices(), null) %></select></label>
<label>Other Network (SMS gateway domain) <input type="text" name="FIELD_NETWORK_MANUAL"></label>
<% } else { %>
<label>Email Addresses <textarea name="FIELD_RECIPIENTS_EMAIL" rows="6" cols="60"><%= enc(request.getAttribute("FIELD_RECIPIENTS_EMAIL")) %></textarea></label>
<% } %>
