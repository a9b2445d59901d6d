<%-- A computer extension attribute (ComputerExtensionAttributeHTMLResponse): name, data type, where it is shown, and its
     input: text field, pop-up menu (choices changed through computerExtensionAttributes.ajax, AJAX_EDIT_CHOICE and
     AJAX_DELETE_CHOICE), script (Mac and Windows) or LDAP attribute. A script attribute can be downloaded. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.computer.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% ComputerExtensionAttribute o = (ComputerExtensionAttribute) request.getAttribute("object");
   boolean editing = request.getAttribute("editingEnabled") != null; %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<label>Description <textarea name="FIELD_DESCRIPTION" rows="3" cols="60"><%= enc(o.getDescription()) %></textarea></label>
<label>Data Type <select name="FIELD_DATA_TYPE"><%= options(ComputerExtensionAttributeHelper.getDataTypeOptions(), o.getDataType()) %></select></label>
<label>Inventory Display <select name="FIELD_DISPLAY_IN_SECTION"><%= options(ComputerExtensionAttributeHelper.getDisplayLocationOptions(), o.getDisplayInSection()) %></select></label>
<label>Input Type <select name="FIELD_INPUT_TYPE"><%= options(ComputerExtensionAttributeHelper.getInputTypeOptions(), o.getType()) %></select></label>
<label>Recon Display (text field and pop-up menu) <select name="FIELD_RECON_TAB"><%= options(ComputerExtensionAttributeHelper.getReconDisplayOptions(), o.getPromptInSection()) %></select></label>
<p>Pop-up Menu Choices</p>
<ul>
<% for (int i = 0; i < o.getPopupMenuValues().size(); i++) { %>
    <li><%= enc(o.getPopupMenuValues().get(i)) %><% if (editing) { %> <button type="button" onclick="pageAjax({ajaxAction: 'AJAX_DELETE_CHOICE', FIELD_ARRAY_INDEX: '<%= i %>'}, true)">Delete</button><% } %></li>
<% } %>
</ul>
<% if (editing) { %>
<label>New Choice <input type="text" id="newChoice"> <button type="button" onclick="pageAjax({ajaxAction: 'AJAX_EDIT_CHOICE', FIELD_ARRAY_INDEX: '-1', FIELD_CHOICE: document.getElementById('newChoice').value}, true)">Add</button></label>
<% } %>
<label>Mac Script <textarea name="FIELD_MAC_SCRIPT" rows="10" cols="80"><%= enc(o.getScriptContentsMac()) %></textarea></label>
<label>Windows Script Type <select name="FIELD_WINDOWS_SCRIPT_TYPE"><%= options(ComputerExtensionAttributeHelper.getWindowsScriptTypeOptions(), o.getScriptTypeWindows()) %></select></label>
<label>Windows Script <textarea name="FIELD_WINDOWS_SCRIPT" rows="6" cols="80"><%= enc(o.getScriptContentsWindows()) %></textarea></label>
<label>LDAP Attribute <input type="text" name="FIELD_LDAP_ATTRIBUTE_MAPPING" value="<%= enc(o.getLDAPAttributeMapping()) %>"></label>
<% if (request.getAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON") != null) { %>
</fieldset><p><input type="submit" name="action" value="Download"></p><fieldset disabled>
<% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
