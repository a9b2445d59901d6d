<%-- The start stopped at a fatal error (InitializeServerThread.logFatalError). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p>The web application could not start.</p>
<p class="error">${ui:encode(requestScope.error)}</p>
<%
    List<?> details = (List<?>) request.getAttribute("INITIALIZATION_FAILURE_DETAILS");
    if (details != null && !details.isEmpty()) {
%>
<ul>
<%
        for (Object detail : details) {
            pageContext.setAttribute("detail", detail);
%>
<li>${ui:encode(detail)}</li>
<%
        }
%>
</ul>
<%
    }
%>
<p>See PelreRenServer.log for more. Restart the web application once the problem is solved.</p>
