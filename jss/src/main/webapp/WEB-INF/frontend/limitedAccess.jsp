<%-- Limited access (objects/system/limitedaccess/LimitedAccessSettingsHTMLResponse): for each server node (address),
     what it serves: everything, or, without the web interface, computers, mobile devices or both
     (FIELD_LIMITED_ACCESS_MODE<address>: frontend/LimitedAccessMode). A node is removed with AJAX_ACTION_DELETE_ADDRESS
     (addrID). --%>
<%@ page pageEncoding="UTF-8" import="java.util.Map, com.pelreren.jss.objects.system.limitedaccess.*, com.pelreren.jss.frontend.LimitedAccessMode" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% boolean editing = request.getAttribute("editingEnabled") != null;
   String[][] modes = {{String.valueOf(LimitedAccessMode.FULL.getValue()), "Full access: web interface, computers and mobile devices"},
                       {String.valueOf(LimitedAccessMode.COMPUTER.getValue()), "Computers only"},
                       {String.valueOf(LimitedAccessMode.MOBILE.getValue()), "Mobile devices only"},
                       {String.valueOf(LimitedAccessMode.BOTH.getValue()), "Computers and mobile devices (no web interface)"}}; %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<table class="list">
<tr><th>Node</th><th>Access</th><th></th></tr>
<% for (Map.Entry<String, LimitedAccessSettings> entry : LimitedAccessSettingsHelper.getSettingsByAddress().entrySet()) {
       LimitedAccessMode mode = entry.getValue().getLimitedAccessMode(); %>
<tr><td><%= enc(entry.getKey()) %></td>
<td><select name="<%= LimitedAccessSettingsHTMLResponse.FIELD_LIMITED_ACCESS_MODE %><%= enc(entry.getKey()) %>">
<% for (String[] m : modes) { %><option value="<%= m[0] %>"<%= selected(mode != null && m[0].equals(String.valueOf(mode.getValue()))) %>><%= m[1] %></option><% } %>
</select></td>
<td><% if (editing) { %><button type="button" onclick="if (confirm('Remove this node?')) pageAjax({ajaxAction: '<%= LimitedAccessSettingsHTMLResponse.AJAX_ACTION_DELETE_ADDRESS %>', addrID: this.dataset.address}, true)" data-address="<%= enc(entry.getKey()) %>">Remove</button><% } %></td></tr>
<% } %>
</table>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
