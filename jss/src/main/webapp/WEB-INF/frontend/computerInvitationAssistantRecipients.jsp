<%-- Computer invitation assistant (objects/invitation/computerinvitation/ComputerInvitationAssistant), step 1: the email
     addresses to invite, one a line or separated by commas. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<% if (request.getAttribute("FIELD_RECIPIENTSError") != null) { %><p class="error">Recipients: <%= "".equals(request.getAttribute("FIELD_RECIPIENTSError")) ? "Required" : request.getAttribute("FIELD_RECIPIENTSError") %></p><% } %>
<label>Recipients <textarea name="FIELD_RECIPIENTS" rows="6" cols="60">${ui:encode(requestScope.FIELD_RECIPIENTS)}</textarea></label>
