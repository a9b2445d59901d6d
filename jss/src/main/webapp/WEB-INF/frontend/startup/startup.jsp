<%-- The progress of the start, polled from monitorStartup.ajax until the start has ended. --%>
<%@ page pageEncoding="UTF-8" import="java.util.Map" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    Map<?, ?> startupMessages = (Map<?, ?>) application.getAttribute("startupMessages");
    if (startupMessages != null) {
        for (Object message : startupMessages.values()) {
            pageContext.setAttribute("message", message);
%>
<p class="message">${ui:encode(message)}</p>
<%
        }
    }
%>
<p>The web application is starting. This page is updated as the start goes on.</p>
<p id="action">${ui:encode(applicationScope.CURRENT_INITIALIZATION_STEP)}</p>
<progress id="percent" max="100" value="${applicationScope.currentInitializationPercent}"></progress>
<p id="warning" class="error">${ui:encode(applicationScope.CURRENT_INITIALIZATION_WARNING)}</p>
<script>
(function () {
    var url = '${pageContext.request.contextPath}/monitorStartup.ajax';
    function text(root, name) {
        var e = root.getElementsByTagName(name)[0];
        return e ? e.textContent : null;
    }
    function poll() {
        var x = new XMLHttpRequest();
        x.open('GET', url, true);
        x.onload = function () {
            var root = x.responseXML ? x.responseXML.documentElement : null;
            if (root === null) {
                setTimeout(poll, 2000);
                return;
            }
            if (text(root, 'startupComplete') || text(root, 'dbError') || text(root, 'cacheConfigError') || text(root, 'CHILD_NODE_STARTUP_ERROR')) {
                location.reload();
                return;
            }
            document.getElementById('action').textContent = text(root, 'currentAction') || '';
            document.getElementById('warning').textContent = text(root, 'currentWarning') || '';
            var percent = text(root, 'currentPercent');
            if (percent) {
                document.getElementById('percent').value = percent;
            }
            setTimeout(poll, 2000);
        };
        x.onerror = function () { setTimeout(poll, 5000); };
        x.send();
    }
    setTimeout(poll, 2000);
})();
</script>
