<%-- Enrollment (iOS, two profiles): first the CA certificate profile (payload=ca). After installing it the user
     continues to the next step. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p class="text">${ui:encode(requestScope.enrollmentProcessText.certificateText)}</p>
<p><a href="?payload=ca">${ui:encode(requestScope.enrollmentProcessText.certificateButton)}</a></p>
<form method="post">
    <input type="hidden" name="lastPage" value="installCertificate.jsp">
    <p><input type="submit" value="Continue"></p>
</form>
