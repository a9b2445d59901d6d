<%-- The memory of the web application (server/status/ServerStatusHTMLResponse), as read now; the page's .ajax address
     (AJAX_ACTION_REFRESH) gives the same figures. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.managementextensions.JamfMBeanHelper, com.pelreren.jss.managementextensions.MemoryStatistics, com.pelreren.jss.utils.SizeUtils" %>
<% MemoryStatistics memory = JamfMBeanHelper.getMemoryStats(); %>
<table>
<tr><th>Used Memory</th><td><%= SizeUtils.bytesToDisplaySize(memory.getHeapUsed()) %></td></tr>
<tr><th>Free Memory</th><td><%= SizeUtils.bytesToDisplaySize(memory.getHeapFree()) %></td></tr>
<tr><th>Total Memory</th><td><%= SizeUtils.bytesToDisplaySize(memory.getHeapTotal()) %></td></tr>
</table>
<p><a href="status.html">Refresh</a> | <a href="statusdb.html">Database Table Status</a></p>
