<%-- A mobile device's inventory record (objects/mobiledevice/MobileDeviceHTMLResponse): what the device reported, and
     the fields an administrator edits (general, user and location). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.mobiledevice.*, com.pelreren.jss.objects.inventory.*, com.pelreren.jss.utils.DateUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% MobileDevice o = (MobileDevice) request.getAttribute("object");
   LocationInformation l = o.getLocationInformation(); %>
<table>
    <tr><th>Managed</th><td><%= o.isManaged() ? "Yes" : "No" %></td></tr>
    <tr><th>Supervised</th><td><%= o.isSupervised() ? "Yes" : "No" %></td></tr>
    <tr><th>Serial Number</th><td><%= enc(o.getSerialNumber()) %></td></tr>
    <tr><th>UDID</th><td><%= enc(o.getUdid()) %></td></tr>
    <tr><th>Model</th><td><%= enc(o.getModel()) %></td></tr>
    <tr><th>OS Version</th><td><%= enc(o.getOperatingSystemVersion()) %></td></tr>
    <tr><th>Wi-Fi MAC Address</th><td><%= enc(o.getWifiMacAddress()) %></td></tr>
    <tr><th>Phone Number</th><td><%= enc(o.getPhoneNumber()) %></td></tr>
    <tr><th>Last Inventory Update</th><td><%= o.getLastReportDate() == null ? "" : enc(DateUtils.getDisplayDateTime(o.getLastReportDate(), request)) %></td></tr>
</table>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<label>Device Name <input type="text" name="FIELD_NAME" value="<%= enc(o.getName()) %>"></label>
<label>Asset Tag <input type="text" name="FIELD_ASSET_TAG" value="<%= enc(o.getAssetTag()) %>"></label>
<% if (SiteHelper.isSiteAware()) { %><label>Site <select name="FIELD_SITE"><%= siteOptions(o) %></select></label><% } %>
<% if (l != null) { %>
<h2>User and Location</h2>
<label>Username <input type="text" name="FIELD_USERNAME" value="<%= enc(l.getUsername()) %>"></label>
<label>Full Name <input type="text" name="FIELD_REALNAME" value="<%= enc(l.getRealname()) %>"></label>
<label>Email Address <input type="email" name="FIELD_EMAIL" value="<%= enc(l.getEmail()) %>"></label>
<label>Position <input type="text" name="FIELD_POSITION" value="<%= enc(l.getPosition()) %>"></label>
<label>Phone Number <input type="text" name="FIELD_PHONE" value="<%= enc(l.getPhone()) %>"></label>
<label>Department <select name="FIELD_DEPARTMENT"><%= departmentOptions(l.getDepartment()) %></select></label>
<label>Building <select name="FIELD_BUILDING"><%= buildingOptions(l.getBuilding()) %></select></label>
<label>Room <input type="text" name="FIELD_ROOM" value="<%= enc(l.getRoom()) %>"></label>
<% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
