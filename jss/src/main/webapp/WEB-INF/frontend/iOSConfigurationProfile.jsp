<%-- A mobile device configuration profile (objects/iosconfigurationprofile/IOSConfigurationProfileHTMLResponse): general
     options and removal security, its payloads (payloads.jsp; one is added with ACTION_ADD_PAYLOAD and payloadType,
     removed with ACTION_REMOVE_PAYLOAD and payloadIndex), the scope (scope.jsp) and Self Service
     (selfServiceFields.jsp). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.iosconfigurationprofile.*, com.pelreren.jss.objects.configurationprofile.ConfigurationProfile, com.pelreren.jss.mdm.ipcu.payloads.Configuration, com.pelreren.jss.utils.Triple" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% IOSConfigurationProfile o = (IOSConfigurationProfile) request.getAttribute("object");
   boolean editing = request.getAttribute("editingEnabled") != null;
   Configuration.PayloadRemovalDisallowedOptions removal = o.getPayloads() == null ? null : o.getPayloads().isPayloadRemovalDisallowed(); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<label>Name <input type="text" name="FIELD_NAME" value="<%= enc(o.getName()) %>"></label>
<label>Description <textarea name="FIELD_DESCRIPTION" rows="3" cols="60"><%= enc(o.getDescription()) %></textarea></label>
<label>Distribution Method <select name="FIELD_DISTRIBUTION_METHOD">
    <option value="<%= ConfigurationProfile.DEPLOY_AUTOMATICALLY %>"<%= selected(o.getDeploymentMethod() == ConfigurationProfile.DEPLOY_AUTOMATICALLY) %>>Install Automatically</option>
    <option value="<%= ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE %>"<%= selected(o.getDeploymentMethod() == ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE) %>>Make Available in Self Service</option>
</select></label>
<label>Security (removal) <select name="FIELD_SECURITY"><% for (Configuration.PayloadRemovalDisallowedOptions option : Configuration.PayloadRemovalDisallowedOptions.values()) { %><option value="<%= option.name() %>"<%= selected(option == removal) %>><%= enc(option.name()) %></option><% } %></select></label>
<label>Removal Password (With Authorization) <input type="password" name="FIELD_REMOVAL_PASSWORD" value="<%= enc(o.getRemovalPasscode()) %>"></label>
<label>On Save, Distribute To <select name="FIELD_REDEPLOY_ON_UPDATE"><option value="Newly Assigned"<%= selected(!o.isRedployOnUpdate()) %>>Newly Assigned Only</option><option value="All"<%= selected(o.isRedployOnUpdate()) %>>All</option></select></label>
<h2>Payloads</h2>
<jsp:include page="/WEB-INF/frontend/payloads.jsp"/>
<% if (editing) { %>
<p><select name="payloadType"><% for (Triple<String, String, String> t : IOSConfigurationProfileHTMLResponse.getPayloadOptions()) { %><option value="<%= enc(t.getSecond()) %>"><%= enc(t.getFirst()) %></option><% } %></select>
   <button type="submit" name="action" value="ACTION_ADD_PAYLOAD">Add Payload</button></p>
<% } %>
<h2>Scope</h2>
<jsp:include page="/WEB-INF/frontend/scope.jsp"/>
<jsp:include page="/WEB-INF/frontend/selfServiceFields.jsp"/>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="<%= o.getIconFieldName() %>"/><jsp:param name="label" value="Self Service Icon"/></jsp:include>
