<%-- A static mobile device group (objects/mobiledevicegroup/StaticMobileDeviceGroupHTMLResponse): name, site, and its
     members, posted as one comma-separated list of mobile device IDs (FIELD_MOBILE_DEVICE). View shows the members. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup, com.pelreren.jss.objects.mobiledevice.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% MobileDeviceGroup o = (MobileDeviceGroup) request.getAttribute("object");
   StringBuilder ids = new StringBuilder();
   for (Integer id : o.getObjectIDs()) { ids.append(ids.length() == 0 ? "" : ",").append(id); } %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_STATIC_MOBILE_DEVICE_GROUP_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<% if (SiteHelper.isSiteAware()) { %><label>Site <select name="FIELD_STATIC_MOBILE_DEVICE_GROUP_SITE"><%= siteOptions(o) %></select></label><% } %>
<h2>Assignments</h2>
<input type="hidden" name="FIELD_MOBILE_DEVICE" id="members" value="<%= ids %>">
<table>
<% for (MobileDeviceShell d : MobileDeviceHelper.getMobileDevices()) { %>
<tr><td><input type="checkbox" class="member" value="<%= d.getID() %>"<%= checked(o.getObjectIDs().contains(d.getID())) %>
               onchange="document.getElementById('members').value = Array.prototype.map.call(document.querySelectorAll('input.member:checked'), function (b) { return b.value; }).join(',')"></td>
    <td><%= enc(d.getName()) %></td><td><%= enc(d.getSerialNumber()) %></td></tr>
<% } %>
</table>
<% if (request.getAttribute("VIEW_BUTTON_ENABLED") != null) { %></fieldset><p><input type="submit" name="action" value="View"></p><fieldset disabled><% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
