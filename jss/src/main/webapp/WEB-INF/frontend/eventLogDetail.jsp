<%-- One entry of the event log (events/EventLogDetailHTMLResponse). The columns are made by EventLogsHTMLResponse,
     which encodes the names in them. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.events.EventLogEntry, com.pelreren.jss.events.EventLogsHTMLResponse, com.pelreren.jss.objects.user.Account, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    EventLogEntry event = (EventLogEntry) request.getAttribute("object");
    Account account = (Account) session.getAttribute("user");
    if (event != null) {
%>
<table>
<tr><th>Date/Time</th><td><%= HTMLEncoding.encodeHTML(EventLogsHTMLResponse.makeTimestamp(event, account.getLocalTimezoneID())) %></td></tr>
<tr><th>Device</th><td><%= EventLogsHTMLResponse.makeDeviceNameColumn(event) %></td></tr>
<tr><th>Object Type</th><td><%= HTMLEncoding.encodeHTML(EventLogsHTMLResponse.makeObjectTypeColumn(event)) %></td></tr>
<tr><th>Object</th><td><%= EventLogsHTMLResponse.makeObjectNameColumn(event) %></td></tr>
<tr><th>Event</th><td><%= HTMLEncoding.encodeHTML(event.getEventType()) %></td></tr>
<tr><th>Status</th><td><%= HTMLEncoding.encodeHTML(event.getEventStatus()) %></td></tr>
<tr><th>Site</th><td><%= HTMLEncoding.encodeHTML(event.getSiteName()) %></td></tr>
<tr><th>Username</th><td><%= HTMLEncoding.encodeHTML(event.getUsername()) %></td></tr>
</table>
<%
    }
%>
<p><a href="eventLogs.html">Event Logs</a></p>
