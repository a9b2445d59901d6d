<%-- Enrollment (computer): the QuickAdd package (payload=quickadd, sent through /flatpackagedownload). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p class="text">${ui:encode(requestScope.enrollmentProcessText.quickAddText)}</p>
<p><a href="?payload=quickadd">${ui:encode(requestScope.enrollmentProcessText.quickAddButton)}</a></p>
