<%-- Computer inventory collection (objects/computermanagementframework/inventorycollection/ComputerInventoryCollectionHTMLResponse):
     what a computer reports in its inventory, and custom paths searched for applications, fonts and plug-ins (each path
     with its platform; a blank path is left out). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.computermanagementframework.inventorycollection.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% ComputerInventoryCollection o = (ComputerInventoryCollection) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label><input type="checkbox" name="includeAccounts"<%= checked(o.isIncludeAccounts()) %>> Collect local user accounts</label>
<label><input type="checkbox" name="includeHiddenAccounts"<%= checked(o.isIncludeHiddenAccounts()) %>> Include hidden accounts</label>
<label><input type="checkbox" name="calculateSizes"<%= checked(o.isCalculateSizes()) %>> Calculate home directory sizes</label>
<label><input type="checkbox" name="includePrinters"<%= checked(o.isIncludePrinters()) %>> Collect printers</label>
<label><input type="checkbox" name="includeServices"<%= checked(o.isIncludeServices()) %>> Collect services</label>
<label><input type="checkbox" name="collectMobileDeviceInfo"<%= checked(o.isCollectSycnedMobileDeviceInfo()) %>> Collect synced mobile device information</label>
<label><input type="checkbox" name="updateLDAPInfoOnInventorySubmissions"<%= checked(o.isUpdateLDAPInfoOnComputerInventorySubmissions()) %>> Update user and location from LDAP on inventory submissions</label>
<label><input type="checkbox" name="includePackages"<%= checked(o.isIncludePackages()) %>> Collect package receipts</label>
<label><input type="checkbox" name="includeSWU"<%= checked(o.isIncludeSWU()) %>> Collect available software updates</label>
<label><input type="checkbox" name="monitorBeacons"<%= checked(o.isMonitorBeacons()) %>> Monitor iBeacon regions</label>
<label><input type="checkbox" name="monitorApplicationUsage"<%= checked(o.isMonitorApplicationUsage()) %>> Collect application usage</label>
<p>Custom Application Paths (a blank path is left out)</p>
<table>
<% for (InventoryPath ip : o.getCustomApplicationPaths()) { %>
<tr><td><input type="text" name="FIELD_APPLICATION_PATH" value="<%= enc(ip.getPath()) %>" size="50"></td><td><select name="FIELD_APPLICATION_PLATFORM"><%= options(ComputerPlatform.getOptions(), ip.getPlatform()) %></select></td></tr>
<% } %>
<tr><td><input type="text" name="FIELD_APPLICATION_PATH" size="50"></td><td><select name="FIELD_APPLICATION_PLATFORM"><%= options(ComputerPlatform.getOptions(), null) %></select></td></tr>
</table>
<label><input type="checkbox" name="includeFonts"<%= checked(o.isIncludeFonts()) %>> Collect fonts</label>
<p>Custom Font Paths (a blank path is left out)</p>
<table>
<% for (InventoryPath ip : o.getCustomFontPaths()) { %>
<tr><td><input type="text" name="FIELD_FONT_PATH" value="<%= enc(ip.getPath()) %>" size="50"></td><td><select name="FIELD_FONT_PLATFORM"><%= options(ComputerPlatform.getOptions(), ip.getPlatform()) %></select></td></tr>
<% } %>
<tr><td><input type="text" name="FIELD_FONT_PATH" size="50"></td><td><select name="FIELD_FONT_PLATFORM"><%= options(ComputerPlatform.getOptions(), null) %></select></td></tr>
</table>
<label><input type="checkbox" name="includePlugins"<%= checked(o.isIncludePlugins()) %>> Collect plug-ins</label>
<p>Custom Plug-in Paths (a blank path is left out)</p>
<table>
<% for (InventoryPath ip : o.getCustomPluginPaths()) { %>
<tr><td><input type="text" name="FIELD_PLUGIN_PATH" value="<%= enc(ip.getPath()) %>" size="50"></td><td><select name="FIELD_PLUGIN_PLATFORM"><%= options(ComputerPlatform.getOptions(), ip.getPlatform()) %></select></td></tr>
<% } %>
<tr><td><input type="text" name="FIELD_PLUGIN_PATH" size="50"></td><td><select name="FIELD_PLUGIN_PLATFORM"><%= options(ComputerPlatform.getOptions(), null) %></select></td></tr>
</table>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
