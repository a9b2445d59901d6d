<%-- Enrollment: an iOS device may be enrolled as institutionally owned ("c") or personally owned ("p"). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p class="text">${ui:encode(requestScope.enrollmentProcessText.deviceClassDescription)}</p>
<form method="post">
    <input type="hidden" name="lastPage" value="deviceClassChoice.jsp">
    <label><input type="radio" name="deviceClass" value="p" checked> ${ui:encode(requestScope.enrollmentProcessText.deviceClassBYO)}</label>
    <p class="text">${ui:encode(requestScope.enrollmentProcessText.deviceClassBYODescription)}</p>
    <label><input type="radio" name="deviceClass" value="c"> ${ui:encode(requestScope.enrollmentProcessText.deviceClassEnterprise)}</label>
    <p class="text">${ui:encode(requestScope.enrollmentProcessText.deviceClassEnterpriseDescription)}</p>
    <p><input type="submit" value="${ui:encode(requestScope.enrollmentProcessText.deviceClassButton)}"></p>
</form>
