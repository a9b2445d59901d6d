<%-- The event log (events/EventLogsHTMLResponse): the entries come from eventLogs.ajax (ajaxAction get_events, the
     page's only source of them), 25 a page, newest first, with a search. The columns are HTML made and encoded by the
     responder. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<form id="eventSearch">
    <label>Search <input type="text" name="searchText"></label>
    <input type="submit" value="Search">
</form>
<table>
<thead><tr><th>Date/Time</th><th>Device</th><th>Object Type</th><th>Object</th><th>Event</th><th>Status</th></tr></thead>
<tbody id="events"></tbody>
</table>
<p><button id="previous" type="button">Previous</button> <span id="range"></span> <button id="next" type="button">Next</button></p>
<script>
(function () {
    var token = '${ui:encode(sessionScope.user.sessionToken)}';
    var offset = 0, limit = 25, total = 0, search = '';
    function load() {
        var body = new URLSearchParams({ajaxAction: 'get_events', 'session-token': token, offset: offset, limit: limit, searchText: search});
        fetch('eventLogs.ajax', {method: 'POST', credentials: 'same-origin', body: body})
            .then(function (r) { return r.json(); })
            .then(function (json) {
                total = json.iTotalRecords;
                var rows = '';
                json.aaData.forEach(function (e) {
                    rows += '<tr><td>' + e['0'] + '</td><td>' + e['1'] + '</td><td>' + e['2'] + '</td><td>' + e['3'] + '</td><td>' + e['4'] + '</td><td>' + e['5'] + '</td></tr>';
                });
                document.getElementById('events').innerHTML = rows;
                document.getElementById('range').textContent = total === 0 ? 'No entries' : (offset + 1) + '-' + Math.min(offset + limit, total) + ' of ' + total;
            });
    }
    document.getElementById('eventSearch').onsubmit = function () { search = this.searchText.value; offset = 0; load(); return false; };
    document.getElementById('previous').onclick = function () { if (offset > 0) { offset = Math.max(0, offset - limit); load(); } };
    document.getElementById('next').onclick = function () { if (offset + limit < total) { offset += limit; load(); } };
    load();
})();
</script>
