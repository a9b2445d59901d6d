<%-- Security of the computers' communication (objects/computermanagementframework/clientsecurity/ClientSecurityHTMLResponse):
     certificate-based communication, push notifications, package validation and the allowed clock skew. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.computermanagementframework.clientsecurity.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% ClientSecurity o = (ClientSecurity) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label><input type="checkbox" name="enableCertificateCommunication"<%= checked(o.isEnableCertificateCommunication()) %>> Enable certificate-based communication</label>
<label><input type="checkbox" name="enablePushNotifications"<%= checked(o.isEnablePushNotifications()) %>> Enable push notifications</label>
<label><input type="checkbox" name="certificateValid"<%= checked(o.isCertificateValid()) %>> Certificate valid</label>
<label>Package Validation <select name="packageValidationLevel"><%= options(ClientSecurityHTMLResponse.getPackageValidationLevelOptions(), o.getPackageValidationLevel() == null ? null : o.getPackageValidationLevel().getValue()) %></select></label>
<label>Maximum Clock Skew (minutes) <input type="number" name="maxClockSkew" value="<%= o.getMaxClockSkew() %>"></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
