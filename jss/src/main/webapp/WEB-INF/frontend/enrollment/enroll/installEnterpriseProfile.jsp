<%-- Enrollment (institutionally owned iOS device): the MDM profile (payload=enterprise). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p class="text">${ui:encode(requestScope.enrollmentProcessText.enterpriseText)}</p>
<p><a href="?payload=enterprise">${ui:encode(requestScope.enrollmentProcessText.enterpriseButton)}</a></p>
<form method="post">
    <input type="hidden" name="lastPage" value="installEnterpriseProfile.jsp">
    <p><input type="submit" value="Continue"></p>
</form>
