<%-- The logs of an imaging PreStage (PreStageHTMLResponse.prepareLogView: the request attribute preStageLogs). A used
     computer name can be made available again (ajaxAction AJAX_ACTION_REUSE_NAME through prestage.ajax). --%>
<%@ page pageEncoding="UTF-8" import="java.util.Collection, com.pelreren.jss.objects.autorun.PreStageLog, com.pelreren.jss.utils.DateUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% Collection<?> logs = (Collection<?>) request.getAttribute("preStageLogs"); %>
<table>
<tr><th>Computer Name</th><th>Started</th><th>Finished</th><th>Status</th><th></th></tr>
<% for (Object entry : logs) {
       PreStageLog log = (PreStageLog) entry; %>
<tr>
    <td><%= enc(log.getComputerName()) %></td>
    <td><%= log.getDateEntered() == null ? "" : enc(DateUtils.getDisplayDateTime(log.getDateEntered(), request)) %></td>
    <td><%= log.getDateFinished() == null ? "" : enc(DateUtils.getDisplayDateTime(log.getDateFinished(), request)) %></td>
    <td><%= log.getLog() == null ? "" : enc(log.getLog().getStatus()) %></td>
    <td><button type="button" onclick="fetch('prestage.ajax', {method: 'POST', credentials: 'same-origin', body: new URLSearchParams({ajaxAction: 'AJAX_ACTION_REUSE_NAME', id: '<%= log.getPreStageID() %>', FIELD_PRESTAGE_ID: '<%= log.getPreStageID() %>', FIELD_PRESTAGE_LOG_ID: '<%= log.getID() %>', FIELD_COMPUTER_NAME: this.dataset.name, 'session-token': '${ui:encode(sessionScope.user.sessionToken)}'})}).then(function () { location.reload(); });" data-name="<%= enc(log.getComputerName()) %>">Make Name Available</button></td>
</tr>
<% } %>
</table>
<p><a href="prestage.html?id=${ui:encode(param.id)}&amp;o=r">Done</a></p>
