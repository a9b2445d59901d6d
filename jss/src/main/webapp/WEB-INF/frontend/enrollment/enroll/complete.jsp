<%-- Enrollment finished: the device is managed, or the enrollment failed (then it may be tried again). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<% if (((com.pelreren.jss.frontend.enrollment.EnrollmentProcessHelper) request.getAttribute("enrollmentProcessHelper")).isFailed()) { %>
<p class="error text">${ui:encode(requestScope.enrollmentProcessText.failedMessage)}</p>
<form method="post">
    <input type="hidden" name="retry" value="true">
    <p><input type="submit" value="${ui:encode(requestScope.enrollmentProcessText.tryAgainButton)}"></p>
</form>
<% } else { %>
<p class="text">${ui:encode(requestScope.enrollmentProcessText.completeMessage)}</p>
<% } %>
