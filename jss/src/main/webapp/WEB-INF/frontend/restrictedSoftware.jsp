<%-- Restricted software (objects/restrictedsoftware/RestrictedSoftwareHTMLResponse): the process to restrict and what happens when it runs, then the scope (scope.jsp). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="${ui:encode(object.name)}"></label>
<% if (SiteHelper.isSiteAware()) { %><label>Site <select name="FIELD_SITE"><%= siteOptions((com.pelreren.jss.objects.CRUDObject) request.getAttribute("object")) %></select></label><% } %>
<label>Process Name <input type="text" name="FIELD_PROCESS_NAME" value="${ui:encode(object.process)}"></label>
<label><input type="checkbox" name="FIELD_MATCH_EXACT_PROCESS_NAME" value="true" ${object.matchExactProcess ? "checked" : ""}> Match Exact Process Name</label>
<label><input type="checkbox" name="FIELD_SEND_NOTIFICATION" value="true" ${object.sendNotificationToAdmins ? "checked" : ""}> Send Notification</label>
<label><input type="checkbox" name="FIELD_KILL_PROCESS" value="true" ${object.killProcess ? "checked" : ""}> Kill Process</label>
<label><input type="checkbox" name="FIELD_DELETE_EXECUTABLE" value="true" ${object.deleteExecutable ? "checked" : ""}> Delete Executable</label>
<label>Display Message <textarea name="FIELD_DISPLAY_MESSAGE" rows="4" cols="60">${ui:encode(object.displayMessageToUser)}</textarea></label>
<h2>Scope</h2>
<jsp:include page="/WEB-INF/frontend/scope.jsp"/>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
