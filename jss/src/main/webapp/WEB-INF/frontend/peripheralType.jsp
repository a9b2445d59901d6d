<%-- A peripheral type (PeripheralTypeHTMLResponse): its name and up to seven fields, each with a label, a type (text or
     menu) and its place in the order (0 leaves the field out); a menu field's choices are changed through
     peripheralTypes.ajax (AJAX_EDIT_CHOICE, AJAX_DELETE_CHOICE). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.computermanagementframework.peripheral.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% PeripheralType o = (PeripheralType) request.getAttribute("object");
   boolean editing = request.getAttribute("editingEnabled") != null;
   PeripheralTypeField[] fields = o.getFields(); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<table>
<tr><th>Label</th><th>Type</th><th>Order</th><th>Menu Choices</th></tr>
<% for (int i = 0; i < fields.length; i++) {
       PeripheralTypeField f = fields[i];
       boolean used = f.getName() != null && !f.getName().isEmpty(); %>
<tr>
    <td><input type="text" name="FIELD_LABEL" value="<%= enc(f.getName()) %>"></td>
    <td><select name="FIELD_TYPE"><%= options(PeripheralTypeHelper.getTypeOptions(), f.getType()) %></select></td>
    <td><select name="FIELD_ORDER"><option value="0">-</option><%= options(PeripheralTypeHelper.getOrderOptions(), used ? i + 1 : 0) %></select></td>
    <td><% if (PeripheralType.TYPE_MENU.equals(f.getType())) {
               for (int c = 0; c < f.getChoices().size(); c++) { %><%= enc(f.getChoices().get(c)) %><% if (editing) { %> <button type="button" onclick="pageAjax({ajaxAction: 'AJAX_DELETE_CHOICE', FIELD_FIELD_ID: '<%= i %>', FIELD_ARRAY_INDEX: '<%= c %>'}, true)">x</button><% } %>; <% }
               if (editing) { %><input type="text" id="choice<%= i %>" size="10"> <button type="button" onclick="pageAjax({ajaxAction: 'AJAX_EDIT_CHOICE', FIELD_FIELD_ID: '<%= i %>', FIELD_ARRAY_INDEX: '-1', FIELD_CHOICE: document.getElementById('choice<%= i %>').value}, true)">Add</button><% }
           } %></td>
</tr>
<% } %>
</table>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
