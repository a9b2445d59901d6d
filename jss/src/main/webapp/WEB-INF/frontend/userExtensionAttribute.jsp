<%-- A user extension attribute (objects/users/UserExtensionAttributeHTMLResponse): its name, description, data type and
     input type, the choices of a pop-up menu (changed through userExtensionAttributes.ajax, AJAX_EDIT_CHOICE and
     AJAX_DELETE_CHOICE, on the copy being edited) and the scripts of a script attribute. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.extensionattribute.ExtensionAttribute, com.pelreren.jss.objects.users.UserExtensionAttribute, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    UserExtensionAttribute ea = (UserExtensionAttribute) request.getAttribute("object");
    boolean editing = request.getAttribute("editingEnabled") != null;
    String[][] dataTypes = {{String.valueOf(ExtensionAttribute.DATA_TYPE_STRING), "String"}, {String.valueOf(ExtensionAttribute.DATA_TYPE_INTEGER), "Integer"}, {String.valueOf(ExtensionAttribute.DATA_TYPE_DATE), "Date"}};
    String[][] inputTypes = {{String.valueOf(ExtensionAttribute.TYPE_TEXT), "Text Field"}, {String.valueOf(ExtensionAttribute.TYPE_POPUP_MENU), "Pop-up Menu"}, {String.valueOf(ExtensionAttribute.TYPE_SCRIPT), "Script"}};
%>
<jsp:include page="objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="${ui:encode(object.name)}" required></label>
<label>Description <textarea name="FIELD_DESCRIPTION" rows="3" cols="60">${ui:encode(object.description)}</textarea></label>
<label>Data Type
<select name="FIELD_DATA_TYPE"><% for (String[] t : dataTypes) { %><option value="<%= t[0] %>"<%= t[0].equals(String.valueOf(ea.getDataType())) ? " selected" : "" %>><%= t[1] %></option><% } %></select>
</label>
<label>Input Type
<select name="FIELD_INPUT_TYPE"><% for (String[] t : inputTypes) { %><option value="<%= t[0] %>"<%= t[0].equals(String.valueOf(ea.getType())) ? " selected" : "" %>><%= t[1] %></option><% } %></select>
</label>
<fieldset>
<legend>Pop-up Menu Choices</legend>
<ul id="choices">
<% for (int i = 0; i < ea.getPopupMenuValues().size(); i++) { %>
<li><%= HTMLEncoding.encodeHTML(ea.getPopupMenuValues().get(i)) %><% if (editing) { %> <button type="button" onclick="editChoice('AJAX_DELETE_CHOICE', <%= i %>, '')">Delete</button><% } %></li>
<% } %>
</ul>
<% if (editing) { %>
<label>New Choice <input type="text" id="newChoice"></label>
<button type="button" onclick="editChoice('AJAX_EDIT_CHOICE', -1, document.getElementById('newChoice').value)">Add Choice</button>
<% } %>
</fieldset>
<fieldset>
<legend>Script</legend>
<label>Mac Script <textarea name="FIELD_MAC_SCRIPT" rows="10" cols="80">${ui:encode(object.scriptContentsMac)}</textarea></label>
<label>Windows Script Type
<select name="FIELD_WINDOWS_SCRIPT_TYPE">
<% for (String type : new String[] {ExtensionAttribute.WINDOWS_SCRIPT_TYPE_VB, ExtensionAttribute.WINDOWS_SCRIPT_TYPE_BATCH, ExtensionAttribute.WINDOWS_SCRIPT_TYPE_POWERSHELL}) { %>
<option<%= type.equals(ea.getScriptTypeWindows()) ? " selected" : "" %>><%= type %></option>
<% } %>
</select>
</label>
<label>Windows Script <textarea name="FIELD_WINDOWS_SCRIPT" rows="10" cols="80">${ui:encode(object.scriptContentsWindows)}</textarea></label>
</fieldset>
<jsp:include page="objectFormEnd.jsp"/>
<% if (editing) { %>
<script>
function editChoice(action, index, value) {
    var form = document.querySelector('input[name=session-token]').form;
    var body = new URLSearchParams({ajaxAction: action, id: form.id.value, o: form.o.value, 'session-token': form['session-token'].value,
        FIELD_CHOICE: value, FIELD_ARRAY_INDEX: index});
    fetch('userExtensionAttributes.ajax', {method: 'POST', credentials: 'same-origin', body: body})
        .then(function (r) { return r.text(); })
        .then(function (text) {
            var values = new DOMParser().parseFromString(text, 'text/xml').getElementsByTagName('value');
            var list = document.getElementById('choices');
            list.innerHTML = '';
            for (var i = 0; i < values.length; i++) {
                var item = document.createElement('li');
                item.textContent = values[i].textContent + ' ';
                var button = document.createElement('button');
                button.type = 'button';
                button.textContent = 'Delete';
                button.onclick = editChoice.bind(null, 'AJAX_DELETE_CHOICE', i, '');
                item.appendChild(button);
                list.appendChild(item);
            }
            document.getElementById('newChoice').value = '';
        });
}
</script>
<% } %>
