<%-- User migration (objects/users/migration/UserMigrationHTMLResponse): the conflicts found (the page's internal AJAX
     request AJAX_ACTION_LOAD_CONFLICTS), the actions that resolve them and their progress (userMigration.ajax, the
     action's name as ajaxAction), and Migrate (the form's save). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.users.migration.UserMigrationHelper" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p>Status: <span id="migrationStatus"></span> <progress id="migrationPercent" max="100" value="0"></progress></p>
<p>
<% for (UserMigrationHelper.UserMigrationStatus.UserMigrationStatusAction action : UserMigrationHelper.UserMigrationStatus.UserMigrationStatusAction.values()) {
       String label = !action.getButton().isEmpty() ? action.getButton() : action.name().equals("LOAD_CONFLICTS") ? "Load Computer and Mobile Device Data" : null;
       if (label != null) { %>
<button type="button" onclick="migrationAction('<%= action.name() %>')"><%= label %></button>
<%     }
   } %>
</p>
<h2>Usernames</h2>
<table>
<thead><tr><th>Username</th><th>Full Name</th><th>Email Address</th><th>Phone Number</th><th>Position</th><th>Conflict</th></tr></thead>
<tbody id="conflicts"></tbody>
</table>
<jsp:include page="objectFormStart.jsp"/>
<p>Migrate makes a user of each username above.</p>
<jsp:include page="objectFormEnd.jsp"/>
<p id="migrated" hidden>The users have been migrated. <a href="users.html">Users</a></p>
<script>
(function () {
    var token = '${ui:encode(sessionScope.user.sessionToken)}';
    function text(xml, name) { var e = xml.getElementsByTagName(name)[0]; return e ? e.textContent : ''; }
    function cell(value) { var td = document.createElement('td'); td.textContent = value; return td; }
    function loadConflicts() {
        fetch('userMigration.html?id=-1&o=r&INTERNAL_AJAX_REQUEST=AJAX_ACTION_LOAD_CONFLICTS', {credentials: 'same-origin'})
            .then(function (r) { return r.json(); })
            .then(function (json) {
                var body = document.getElementById('conflicts');
                body.innerHTML = '';
                json.aaData.forEach(function (row) {
                    var tr = document.createElement('tr');
                    for (var i = 0; i < 6; i++) { tr.appendChild(cell(row[i])); }
                    body.appendChild(tr);
                    (row[6] || []).forEach(function (dup) {
                        var d = document.createElement('tr');
                        for (var j = 0; j < 5; j++) { d.appendChild(cell(dup[j])); }
                        d.appendChild(cell(dup[5] + ' ' + dup[6] + ' ' + dup[7]));
                        body.appendChild(d);
                    });
                });
            });
    }
    window.migrationAction = function (action) {
        var body = new URLSearchParams({ajaxAction: action, id: '-1', o: 'r', 'session-token': token});
        return fetch('userMigration.ajax', {method: 'POST', credentials: 'same-origin', body: body})
            .then(function (r) { return r.text(); })
            .then(function (t) {
                var xml = new DOMParser().parseFromString(t, 'text/xml');
                document.getElementById('migrationStatus').textContent = text(xml, 'description') || 'Idle';
                document.getElementById('migrationPercent').value = text(xml, 'percent') || 0;
                document.getElementById('migrated').hidden = text(xml, 'migrated') !== 'true';
                return text(xml, 'action');
            });
    };
    var lastAction = null;
    function poll() {
        migrationAction('NONE').then(function (action) {
            if (lastAction !== null && lastAction !== 'NONE' && action === 'NONE') { loadConflicts(); }
            lastAction = action;
            setTimeout(poll, 2000);
        });
    }
    loadConflicts();
    poll();
})();
</script>
