<%-- The change log (objects/system/changemanagement/ChangeManagementLogsHTMLResponse): the objects created, edited and
     deleted by accounts, newest first, as the responder's get_events AJAX lists them; 25 a page (offset in the
     address), each with its details. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objectmanagement.CRUDObjectHistory, com.pelreren.jss.objects.CRUDObject, com.pelreren.jss.objects.ObjectConstants, com.pelreren.jss.objects.user.Account, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    Account user = (Account) session.getAttribute("user");
    int limit = 25;
    int offset = 0;
    try {
        offset = Math.max(0, Integer.parseInt(request.getParameter("offset")));
    } catch (RuntimeException e) {
        // first page
    }
    int siteId = user.getAccessLevel() == Account.FULL_ACCESS ? -1 : user.getCurrentSiteID();
    int count = CRUDObjectHistory.getHistoryCount(siteId, offset, limit, "timestamp_epoch", true, null, null, null);
    List<CRUDObjectHistory> history = CRUDObjectHistory.getHistory(siteId, offset, limit, "timestamp_epoch", true, null, null, null);
%>
<h1>Change Management Logs</h1>
<table class="list">
<tr><th>Date/Time</th><th>Username</th><th>Object Type</th><th>Object</th><th>Action</th><th>Details</th></tr>
<%
    for (CRUDObjectHistory event : history) {
        CRUDObject object = null;
        try {
            object = ObjectConstants.getObjectForID(event.getObjectType(), event.getObjectID(), user);
        } catch (RuntimeException e) {
            // the object type is unknown: shown without a link
        }
        String type = "";
        try {
            type = object != null ? object.getHumanReadableName() : ObjectConstants.getCRUDObjectForIDCompleteObjects(event.getObjectType()).getHumanReadableName();
        } catch (RuntimeException e) {
            // no name for the type
        }
        String name = object == null || object.getName() == null ? "" : object.getName();
%>
<tr>
<td><%= HTMLEncoding.encodeHTMLDateForScreen(event.getTimestamp(), request) %></td>
<td><%= HTMLEncoding.encodeHTML(event.getUsername()) %></td>
<td><%= HTMLEncoding.encodeHTML(type) %></td>
<td><% if (object != null && object.getHyperlink() != null) { %><a href="<%= HTMLEncoding.encodeHTML(object.getHyperlink()) %>"><%= HTMLEncoding.encodeHTML(name) %></a><% } else { %><%= HTMLEncoding.encodeHTML(name) %><% } %></td>
<td><%= HTMLEncoding.encodeHTML(event.getDetails()) %></td>
<td><details><summary>Details</summary><pre><%= HTMLEncoding.encodeHTML(event.getObjectDescription()) %></pre></details></td>
</tr>
<% } %>
</table>
<p><% if (offset > 0) { %><a href="changeManagementLogs.html?offset=<%= Math.max(0, offset - limit) %>">Newer</a> <% } %>
<%= count == 0 ? 0 : offset + 1 %>&ndash;<%= Math.min(offset + limit, count) %> of <%= count %>
<% if (offset + limit < count) { %> <a href="changeManagementLogs.html?offset=<%= offset + limit %>">Older</a><% } %></p>
