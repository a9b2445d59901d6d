<%-- A mobile device extension attribute (MobileDeviceExtensionAttributeHTMLResponse): name, data type, where it is shown,
     and its input: text field, pop-up menu (choices changed through mobileDeviceExtensionAttributes.ajax,
     AJAX_EDIT_CHOICE and AJAX_DELETE_CHOICE) or LDAP attribute. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.mobiledevice.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% MobileDeviceExtensionAttribute o = (MobileDeviceExtensionAttribute) request.getAttribute("object");
   boolean editing = request.getAttribute("editingEnabled") != null; %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<label>Description <textarea name="FIELD_DESCRIPTION" rows="3" cols="60"><%= enc(o.getDescription()) %></textarea></label>
<label>Data Type <select name="FIELD_DATA_TYPE"><%= options(MobileDeviceExtensionAttributeHelper.getDataTypeOptions(), o.getDataType()) %></select></label>
<label>Inventory Display <select name="FIELD_DISPLAY_IN_SECTION"><%= options(MobileDeviceExtensionAttributeHelper.getDisplayLocationOptions(), o.getDisplayInSection()) %></select></label>
<label>Input Type <select name="FIELD_INPUT_TYPE"><%= options(MobileDeviceExtensionAttributeHelper.getInputTypeOptions(), o.getType()) %></select></label>
<p>Pop-up Menu Choices</p>
<ul>
<% for (int i = 0; i < o.getPopupMenuValues().size(); i++) { %>
    <li><%= enc(o.getPopupMenuValues().get(i)) %><% if (editing) { %> <button type="button" onclick="pageAjax({ajaxAction: 'AJAX_DELETE_CHOICE', FIELD_ARRAY_INDEX: '<%= i %>'}, true)">Delete</button><% } %></li>
<% } %>
</ul>
<% if (editing) { %>
<label>New Choice <input type="text" id="newChoice"> <button type="button" onclick="pageAjax({ajaxAction: 'AJAX_EDIT_CHOICE', FIELD_ARRAY_INDEX: '-1', FIELD_CHOICE: document.getElementById('newChoice').value}, true)">Add</button></label>
<% } %>
<label>LDAP Attribute <input type="text" name="FIELD_LDAP_ATTRIBUTE_MAPPING" value="<%= enc(o.getLDAPAttributeMapping()) %>"></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
