<%-- Mobile device search action: the notification sent to Self Service on the mobile devices (subject at most 140
     characters). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<% if (request.getAttribute("FIELD_MASS_SELF_SERVICE_NOTIFICATION_SUBJECTError") != null) { %><p class="error">${ui:encode(requestScope.FIELD_MASS_SELF_SERVICE_NOTIFICATION_SUBJECTError)}</p><% } %>
<label><input type="radio" name="FIELD_MASS_SELF_SERVICE_NOTIFICATION_PUSH_OPTION_TITLE" value="SELF_SERVICE_NOTIFICATION_PUSH_OPTION_SEND_PUSH_IMMEDIATELY" checked> Send notification to Self Service and Notification Center.</label>
<label><input type="radio" name="FIELD_MASS_SELF_SERVICE_NOTIFICATION_PUSH_OPTION_TITLE" value="SELF_SERVICE_NOTIFICATION_PUSH_OPTION_DO_NOT_SEND_PUSH"> Send notification to Self Service.</label>
<label>Subject <input type="text" name="FIELD_MASS_SELF_SERVICE_NOTIFICATION_SUBJECT" maxlength="140" value="${ui:encode(requestScope.FIELD_MASS_SELF_SERVICE_NOTIFICATION_SUBJECT)}" required></label>
<label>Message <textarea name="FIELD_MASS_SELF_SERVICE_NOTIFICATION_MESSAGE" rows="6" cols="60">${ui:encode(requestScope.FIELD_MASS_SELF_SERVICE_NOTIFICATION_MESSAGE)}</textarea></label>
