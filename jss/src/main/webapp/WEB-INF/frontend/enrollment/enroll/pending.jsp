<%-- Enrollment: the payload was delivered and the device has not reported yet. "Check Now" asks again;
     "Try Again" delivers the payload once more (retry). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<% if (((com.pelreren.jss.frontend.enrollment.EnrollmentProcessHelper) request.getAttribute("enrollmentProcessHelper")).getDeviceType() == com.pelreren.jss.objects.DeviceType.COMPUTER) { %>
<p class="text">${ui:encode(requestScope.enrollmentProcessText.quickAddPending)}</p>
<% } %>
<p class="text">${ui:encode(requestScope.enrollmentProcessText.checkEnrollmentMessage)}</p>
<form method="get">
    <p><input type="submit" value="${ui:encode(requestScope.enrollmentProcessText.checkNowButton)}"></p>
</form>
<form method="post">
    <input type="hidden" name="retry" value="true">
    <p><input type="submit" value="${ui:encode(requestScope.enrollmentProcessText.tryAgainButton)}"></p>
</form>
