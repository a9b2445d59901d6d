<%-- Network integration (objects/networkintegration/NetworkIntegrationHTMLResponse), one per site: its site and type
     and, for Cisco ISE, the name, the compliance searches for computers and mobile devices with the failure reason and
     remediation shown to users, and the computer passcode (random or a defined six digits). The choices come from the
     request attributes sites, types, computerComplianceSearches, mobileDeviceComplianceSearches and
     computerPasscodeTypes. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.networkintegration.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% NetworkIntegration o = (NetworkIntegration) request.getAttribute("object");
   InputField.SelectOptions sites = (InputField.SelectOptions) request.getAttribute("sites");
   NetworkIntegration.NetworkIntegrationCompliance computer = o.getComputerCompliance() != null ? o.getComputerCompliance() : new NetworkIntegration.NetworkIntegrationCompliance();
   NetworkIntegration.NetworkIntegrationCompliance mobile = o.getMobileDeviceCompliance() != null ? o.getMobileDeviceCompliance() : new NetworkIntegration.NetworkIntegrationCompliance(); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<% if (sites != null && !sites.getOptions().isEmpty()) { %>
<label>Site <select name="<%= NetworkIntegrationHTMLResponse.FIELD_SITE %>"><%= options(sites, o.getSite() == null ? null : o.getSite().getID()) %></select></label>
<% } %>
<label>Type <select name="<%= NetworkIntegrationHTMLResponse.FIELD_NETWORK_INTEGRATION_TYPE %>"><%= options((InputField.SelectOptions) request.getAttribute("types"), o.getNetworkIntegrationType() == null ? null : o.getNetworkIntegrationType().getTypeId()) %></select></label>
<h2>Cisco ISE</h2>
<label>Display Name <input type="text" name="<%= NetworkIntegrationHTMLResponse.FIELD_NETWORK_INTEGRATION_NAME %>" value="<%= enc(o.getName()) %>"></label>
<% if (o.getServiceUrl() != null && !o.getServiceUrl().isEmpty()) { %><p>Service URL: <%= enc(o.getServiceUrl()) %></p><% } %>
<h3>Computers</h3>
<label>Compliance Search <select name="<%= NetworkIntegrationHTMLResponse.FIELD_COMPUTER_COMPLIANCE %>"><%= options((InputField.SelectOptions) request.getAttribute("computerComplianceSearches"), computer.getSavedSearchId()) %></select></label>
<label>Failure Reason <textarea name="<%= NetworkIntegrationHTMLResponse.FIELD_COMPUTER_FAILURE_REASON %>" rows="3" cols="60"><%= enc(computer.getFailureReason()) %></textarea></label>
<label>Remediation <textarea name="<%= NetworkIntegrationHTMLResponse.FIELD_COMPUTER_REMEDIATION %>" rows="3" cols="60"><%= enc(computer.getRemediation()) %></textarea></label>
<label>Passcode <select name="<%= NetworkIntegrationHTMLResponse.FIELD_COMPUTER_PASSCODE_TYPE %>"><%= options((InputField.SelectOptions) request.getAttribute("computerPasscodeTypes"), o.getComputerPasscodeType() == null ? null : o.getComputerPasscodeType().getValue()) %></select></label>
<label>Defined Passcode (6 digits) <input type="text" name="<%= NetworkIntegrationHTMLResponse.FIELD_COMPUTER_PASSCODE %>" value="<%= enc(o.getComputerPasscode()) %>" maxlength="6" pattern="[0-9]{6}" inputmode="numeric"></label>
<h3>Mobile Devices</h3>
<label>Compliance Search <select name="<%= NetworkIntegrationHTMLResponse.FIELD_MOBILE_DEVICE_COMPLIANCE %>"><%= options((InputField.SelectOptions) request.getAttribute("mobileDeviceComplianceSearches"), mobile.getSavedSearchId()) %></select></label>
<label>Failure Reason <textarea name="<%= NetworkIntegrationHTMLResponse.FIELD_MOBILE_DEVICE_FAILURE_REASON %>" rows="3" cols="60"><%= enc(mobile.getFailureReason()) %></textarea></label>
<label>Remediation <textarea name="<%= NetworkIntegrationHTMLResponse.FIELD_MOBILE_DEVICE_REMEDIATION %>" rows="3" cols="60"><%= enc(mobile.getRemediation()) %></textarea></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
