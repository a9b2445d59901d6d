<%-- Mobile device invitation assistant, last step: how many invitations were sent (success) and how many failed (fail). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p>Invitations sent: ${ui:encode(requestScope.success)}</p>
<p>Invitations that could not be sent: ${ui:encode(requestScope.fail)}</p>
