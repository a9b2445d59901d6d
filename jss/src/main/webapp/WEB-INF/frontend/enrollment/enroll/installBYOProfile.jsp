<%-- Enrollment (personally owned iOS device): the personal device profile (payload=byo). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p class="text">${ui:encode(requestScope.enrollmentProcessText.byoText)}</p>
<p><a href="?payload=byo">${ui:encode(requestScope.enrollmentProcessText.byoButton)}</a></p>
<form method="post">
    <input type="hidden" name="lastPage" value="installBYOProfile.jsp">
    <p><input type="submit" value="Continue"></p>
</form>
