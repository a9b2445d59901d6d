<%-- A macOS configuration profile (objects/osxconfigurationprofile/OSXConfigurationProfileHTMLResponse): general options,
     its payloads (payloads.jsp; one is added with ACTION_ADD_PAYLOAD and payloadType, removed with
     ACTION_REMOVE_PAYLOAD and payloadIndex), the scope (scope.jsp) and Self Service (selfServiceFields.jsp). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.osxconfigurationprofile.*, com.pelreren.jss.objects.configurationprofile.ConfigurationProfile, com.pelreren.jss.utils.Triple" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% OSXConfigurationProfile o = (OSXConfigurationProfile) request.getAttribute("object");
   boolean editing = request.getAttribute("editingEnabled") != null; %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<label>Name <input type="text" name="FIELD_NAME" value="<%= enc(o.getName()) %>"></label>
<label>Description <textarea name="FIELD_DESCRIPTION" rows="3" cols="60"><%= enc(o.getDescription()) %></textarea></label>
<% if (o.getID() == -1) { %>
<label>Level <select name="FIELD_LEVEL"><%= options(OSXConfigurationProfileHTMLResponse.getLevelOptions(), o.getLevel()) %></select></label>
<% } else { %>
<p>Level: <%= enc(o.getLevel()) %></p>
<% } %>
<label>Distribution Method <select name="FIELD_DISTRIBUTION_METHOD">
    <option value="<%= ConfigurationProfile.DEPLOY_AUTOMATICALLY %>"<%= selected(o.getDeploymentMethod() == ConfigurationProfile.DEPLOY_AUTOMATICALLY) %>>Install Automatically</option>
    <option value="<%= ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE %>"<%= selected(o.getDeploymentMethod() == ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE) %>>Make Available in Self Service</option>
</select></label>
<label><input type="checkbox" name="FIELD_USER_REMOVABLE"<%= checked(o.isUserRemovable()) %>> Users may remove the profile</label>
<label>On Save, Distribute To <select name="FIELD_REDEPLOY_ON_UPDATE"><option value="Newly Assigned"<%= selected(!o.isRedployOnUpdate()) %>>Newly Assigned Only</option><option value="All"<%= selected(o.isRedployOnUpdate()) %>>All</option></select></label>
<h2>Payloads</h2>
<jsp:include page="/WEB-INF/frontend/payloads.jsp"/>
<% if (editing) { %>
<p><select name="payloadType"><% for (Triple<String, String, String> t : OSXConfigurationProfileHTMLResponse.getPayloadOptions(o.getLevel())) { %><option value="<%= enc(t.getSecond()) %>"><%= enc(t.getFirst()) %></option><% } %></select>
   <button type="submit" name="action" value="ACTION_ADD_PAYLOAD">Add Payload</button></p>
<% } %>
<h2>Scope</h2>
<jsp:include page="/WEB-INF/frontend/scope.jsp"/>
<jsp:include page="/WEB-INF/frontend/selfServiceFields.jsp"/>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="<%= o.getIconFieldName() %>"/><jsp:param name="label" value="Self Service Icon"/></jsp:include>
