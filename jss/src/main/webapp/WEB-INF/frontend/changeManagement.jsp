<%-- Change management (objects/system/changemanagement/ChangeManagementHTMLResponse): writing the record of changes to
     a log file (directory, size in MB) and to a syslog server (facility, host, port). Logs opens
     changeManagementLogs.html. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.system.changemanagement.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% ChangeManagement o = (ChangeManagement) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>Log File</h2>
<label><input type="checkbox" name="<%= ChangeManagementHTMLResponse.FIELD_ENABLE_FILE_CM %>" value="true"<%= checked(o.isEnableFileCM()) %>> Write changes to a log file</label>
<label>Directory <input type="text" name="<%= ChangeManagementHTMLResponse.FIELD_CM_FILE %>" value="<%= enc(o.getDirectory()) %>" size="50"></label>
<label>Maximum File Size (MB) <input type="number" name="<%= ChangeManagementHTMLResponse.FIELD_CM_FILESIZE %>" value="<%= o.getFileSize() %>" min="1"></label>
<h2>Syslog</h2>
<label><input type="checkbox" name="<%= ChangeManagementHTMLResponse.FIELD_ENABLE_SYSLOG_CM %>" value="true"<%= checked(o.isEnableSyslogCM()) %>> Send changes to a syslog server</label>
<label>Facility <input type="text" name="<%= ChangeManagementHTMLResponse.FIELD_SYSLOG_FACILITY %>" value="<%= enc(o.getSyslogFacility()) %>"></label>
<label>Host <input type="text" name="<%= ChangeManagementHTMLResponse.FIELD_SYSLOG_HOST %>" value="<%= enc(o.getSyslogHost()) %>"></label>
<label>Port <input type="number" name="<%= ChangeManagementHTMLResponse.FIELD_SYSLOG_PORT %>" value="<%= o.getSyslogPort() %>" min="1" max="65535"></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<p><a href="changeManagementLogs.html">View the change log</a></p>
