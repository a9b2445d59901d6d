<%-- The configuration profiles dashboard (ConfigurationProfileHTMLResponse, ?dashboard): each profile with its
     deployment counts, loaded one at a time through the page's .ajax address (AJAX_ACTION_DASHBOARD_METRICS). --%>
<%@ page pageEncoding="UTF-8" import="java.util.*, com.pelreren.jss.frontend.HTMLResponse, com.pelreren.jss.objects.CRUDObject, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<% HTMLResponse<?> responder = (HTMLResponse<?>) request.getAttribute("responder"); %>
<p><a href="<%= responder.getRespondToURI() %>">List</a></p>
<table>
<tr><th>Profile</th><th>Deployment</th></tr>
<% for (List<?> profiles : responder.getCategorizedListObjects().values()) {
       for (Object entry : profiles) {
           CRUDObject p = (CRUDObject) entry; %>
<tr><td><a href="<%= responder.getRespondToURI() %>?id=<%= p.getID() %>&amp;o=r"><%= HTMLEncoding.encodeHTML((Object) p.getName()) %></a></td>
    <td class="metrics" data-uid="<%= HTMLEncoding.encodeHTML((Object) p.getUID()) %>"></td></tr>
<%     }
   } %>
</table>
<script>
Array.prototype.forEach.call(document.querySelectorAll('td.metrics'), function (cell) {
    fetch('<%= responder.getRespondToURI().replace(".html", ".ajax") %>', {method: 'POST', credentials: 'same-origin',
            body: new URLSearchParams({ajaxAction: 'AJAX_ACTION_DASHBOARD_METRICS', uid: cell.dataset.uid, 'session-token': '${ui:encode(sessionScope.user.sessionToken)}'})})
        .then(function (r) { return r.json(); })
        .then(function (data) { cell.textContent = Object.keys(data.metrics).map(function (k) { return k + ': ' + JSON.stringify(data.metrics[k]); }).join(', '); });
});
</script>
