<%-- A static computer group (objects/computergroup/StaticComputerGroupHTMLResponse): name, and its members, posted as
     one comma-separated list of computer IDs (FIELD_COMPUTER). View shows the members on computers.html. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.computergroup.ComputerGroup, com.pelreren.jss.objects.computer.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% ComputerGroup o = (ComputerGroup) request.getAttribute("object");
   StringBuilder ids = new StringBuilder();
   for (Integer id : o.getObjectIDs()) { ids.append(ids.length() == 0 ? "" : ",").append(id); } %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_STATIC_COMPUTER_GROUP_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<h2>Assignments</h2>
<input type="hidden" name="FIELD_COMPUTER" id="members" value="<%= ids %>">
<table>
<% for (ComputerShell c : ComputerHelper.getComputers()) { %>
<tr><td><input type="checkbox" class="member" value="<%= c.getID() %>"<%= checked(o.getObjectIDs().contains(c.getID())) %>
               onchange="document.getElementById('members').value = Array.prototype.map.call(document.querySelectorAll('input.member:checked'), function (b) { return b.value; }).join(',')"></td>
    <td><%= enc(c.getName()) %></td><td><%= enc(c.getSerialNumber()) %></td></tr>
<% } %>
</table>
<% if (request.getAttribute("VIEW_BUTTON_ENABLED") != null) { %></fieldset><p><input type="submit" name="action" value="View"></p><fieldset disabled><% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
