<%-- The history of an object (HTMLResponse.INCLUDE_PAGE_CRUD_OBJECT_HISTORY): the request attribute "history"
     (objectmanagement/CRUDObjectHistory), newest first as read, and a form that adds a note through the page's
     .ajax address (ajaxAction SUBMIT_NOTE_FOR_OBJECT). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.frontend.HTMLResponse, com.pelreren.jss.objectmanagement.CRUDObjectHistory, com.pelreren.jss.utils.DateUtils, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    HTMLResponse<?> responder = (HTMLResponse<?>) request.getAttribute(HTMLResponse.RESPONDER);
    List<?> history = (List<?>) request.getAttribute("history");
    String id = HTMLEncoding.encodeHTML(request.getParameter("id"));
    String pageName = responder.getRespondToURI();
%>
<table>
<tr><th>Date/Time</th><th>Username</th><th>Object</th><th>Details</th></tr>
<%
    if (history != null) {
        for (Object entry : history) {
            CRUDObjectHistory event = (CRUDObjectHistory) entry;
%>
<tr>
<td><%= HTMLEncoding.encodeHTML(event.getTimestamp() == null ? "" : DateUtils.getDisplayDateTime(event.getTimestamp(), request)) %></td>
<td><%= HTMLEncoding.encodeHTML(event.getUsername()) %></td>
<td><%= HTMLEncoding.encodeHTML(event.getObjectDescription()) %></td>
<td><%= HTMLEncoding.encodeHTML(event.getDetails()) %></td>
</tr>
<%
        }
    }
%>
</table>
<form method="post" action="<%= HTMLEncoding.encodeHTML(pageName.replace(".html", ".ajax")) %>"
      onsubmit="var f = this; fetch(f.action, {method: 'POST', credentials: 'same-origin', body: new URLSearchParams(new FormData(f))}).then(function () { location.reload(); }); return false;">
    <input type="hidden" name="ajaxAction" value="SUBMIT_NOTE_FOR_OBJECT">
    <input type="hidden" name="id" value="<%= id %>">
    <input type="hidden" name="o" value="h">
    <input type="hidden" name="session-token" value="${ui:encode(sessionScope.user.sessionToken)}">
    <label>Note <textarea name="note" rows="3" cols="60" required></textarea></label>
    <p><input type="submit" value="Add Note"></p>
</form>
<p><a href="<%= HTMLEncoding.encodeHTML(pageName) %>?id=<%= id %>&amp;o=r">Done</a></p>
