<%-- The deployment logs of a configuration profile (ConfigurationProfileHTMLResponse.prepareLogView): completed,
     pending and failed devices, each list loaded through the page's .ajax address (AJAX_ACTION_HISTORY with
     deploymentStatus). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.HTMLResponse" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<% HTMLResponse<?> responder = (HTMLResponse<?>) request.getAttribute("responder"); %>
<% for (String status : new String[] {"Completed", "Pending", "Failed"}) { %>
<h2><%= status %></h2>
<table class="history" data-status="<%= status %>"><tr><th>Device</th><th>Username</th><th>Date/Time</th><th>Status</th></tr></table>
<% } %>
<p><a href="<%= responder.getRespondToURI() %>?id=${ui:encode(param.id)}&amp;o=r">Done</a></p>
<script>
Array.prototype.forEach.call(document.querySelectorAll('table.history'), function (table) {
    fetch('<%= responder.getRespondToURI().replace(".html", ".ajax") %>', {method: 'POST', credentials: 'same-origin',
            body: new URLSearchParams({ajaxAction: 'AJAX_ACTION_HISTORY', id: '${ui:encode(requestScope.SELF_SERVICE_OBJECT_ID)}', SELF_SERVICE_OBJECT_ID: '${ui:encode(requestScope.SELF_SERVICE_OBJECT_ID)}',
                deploymentStatus: table.dataset.status, 'session-token': '${ui:encode(sessionScope.user.sessionToken)}'})})
        .then(function (r) { return r.json(); })
        .then(function (data) {
            data.aaData.forEach(function (record) {
                var row = table.insertRow(-1);
                [record['5'], record['1'], record['2'], record['4']].forEach(function (value) { row.insertCell(-1).textContent = value == null ? '' : value; });
            });
        });
});
</script>
