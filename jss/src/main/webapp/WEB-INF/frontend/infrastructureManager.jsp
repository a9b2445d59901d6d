<%-- An infrastructure manager instance (objects/jsam/JsamHTMLResponse): what it reports, its name and how often it
     checks in (seconds). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.jsam.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% Jsam o = (Jsam) request.getAttribute("object"); %>
<table>
    <tr><th>Hostname</th><td><%= enc(o.getHostname()) %></td></tr>
    <tr><th>Operating System</th><td><%= enc(o.getOperatingSystem()) %> <%= enc(o.getOsVersion()) %></td></tr>
    <tr><th>Last Reported IP Address</th><td><%= enc(o.getLastReportedIp()) %></td></tr>
    <tr><th>Last Check-in</th><td><%= o.getLastCheckinEpoch() == null || o.getLastCheckinEpoch() == 0 ? "" : enc(new java.util.Date(o.getLastCheckinEpoch())) %></td></tr>
</table>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<label>Recurring Check-in Frequency (seconds, <%= JsamHTMLResponse.VALID_CHECKIN_SECONDS_RANGE.getMinimum() %>&ndash;<%= JsamHTMLResponse.VALID_CHECKIN_SECONDS_RANGE.getMaximum() %>)
    <input type="number" name="FIELD_RECURRING_CHECK_IN_FREQUENCY" value="<%= o.getCheckinIntervalSeconds() == null ? "" : o.getCheckinIntervalSeconds() %>"></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
