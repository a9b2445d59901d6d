<%-- User import from Apple School Manager, last step: the progress of the import, which runs in the background
     (userAssistant.ajax, AJAX_ACTION_MONITOR). --%>
<%@ page pageEncoding="UTF-8" %>
<p id="importProgress">Importing users...</p>
<progress id="importPercent" max="100" value="0"></progress>
<script>
(function () {
    var form = document.getElementById('importPercent').closest('form');
    function text(xml, name) { var e = xml.getElementsByTagName(name)[0]; return e ? e.textContent : ''; }
    function poll() {
        var body = new URLSearchParams({ajaxAction: 'AJAX_ACTION_MONITOR', 'session-token': form['session-token'].value,
            OBJECT_RANDOM_IDENTIFIER: form.OBJECT_RANDOM_IDENTIFIER.value});
        fetch('userAssistant.ajax', {method: 'POST', credentials: 'same-origin', body: body})
            .then(function (r) { return r.text(); })
            .then(function (t) {
                var xml = new DOMParser().parseFromString(t, 'text/xml');
                document.getElementById('importProgress').textContent = text(xml, 'progress');
                document.getElementById('importPercent').value = text(xml, 'percent') || 0;
                if (text(xml, 'status') !== 'complete') { setTimeout(poll, 2000); }
            });
    }
    poll();
})();
</script>
