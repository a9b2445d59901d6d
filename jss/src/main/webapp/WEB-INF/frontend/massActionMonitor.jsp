<%-- Action on a search's results: the progress of a change that runs in the background (deleting the users or mobile
     devices). The page asks the assistant's .ajax address (AJAX_ACTION_MONITOR) and goes on when it is complete. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.Assistant, com.pelreren.jss.objects.advancedsearch.SearchAction" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<%
    Assistant<?> assistant = (Assistant<?>) request.getAttribute("assistant");
    SearchAction action = (SearchAction) request.getAttribute("object");
%>
<p>In progress: <progress id="monitorPercent" max="100" value="<%= action == null ? 0 : action.getChangePercentComplete() %>"></progress></p>
<script>
(function () {
    var form = document.getElementById('monitorPercent').closest('form');
    function poll() {
        var body = new URLSearchParams({ajaxAction: 'AJAX_ACTION_MONITOR', 'session-token': form['session-token'].value,
            OBJECT_RANDOM_IDENTIFIER: form.OBJECT_RANDOM_IDENTIFIER.value});
        fetch('<%= assistant.getRespondToURI().replace(".html", ".ajax") %>', {method: 'POST', credentials: 'same-origin', body: body})
            .then(function (r) { return r.text(); })
            .then(function (text) {
                var xml = new DOMParser().parseFromString(text, 'text/xml');
                var status = xml.getElementsByTagName('status')[0];
                var percent = xml.getElementsByTagName('percent')[0];
                if (percent) { document.getElementById('monitorPercent').value = percent.textContent; }
                if (status && status.textContent === 'complete') { form.submit(); } else { setTimeout(poll, 2000); }
            });
    }
    setTimeout(poll, 1000);
})();
</script>
