<%-- Enrollment (Android): install the app (payload=androidapp), then hand it the configuration (payload=byo). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p class="text">${ui:encode(requestScope.enrollmentProcessText.androidAppDescription)}</p>
<p><a href="?payload=androidapp">${ui:encode(requestScope.enrollmentProcessText.androidAppInstallButton)}</a></p>
<p><a href="?payload=byo">${ui:encode(requestScope.enrollmentProcessText.androidAppAlreadyInstalledButton)}</a></p>
