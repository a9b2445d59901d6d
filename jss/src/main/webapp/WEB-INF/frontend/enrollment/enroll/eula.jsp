<%-- Enrollment: the end user license agreement of the ownership chosen; accepting posts lastPage=eula.jsp. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.enrollment.EnrollmentProcessHelper" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<% EnrollmentProcessHelper helper = (EnrollmentProcessHelper) request.getAttribute("enrollmentProcessHelper"); %>
<% if (helper.getOwnership() == EnrollmentProcessHelper.DeviceOwnership.CORPORATE_OWNED) { %>
<p class="text">${ui:encode(requestScope.enrollmentProcessText.enterpriseEULA)}</p>
<% } else { %>
<p class="text">${ui:encode(requestScope.enrollmentProcessText.byoEULA)}</p>
<% } %>
<form method="post">
    <input type="hidden" name="lastPage" value="eula.jsp">
    <p><input type="submit" value="${ui:encode(requestScope.enrollmentProcessText.eulaButton)}"></p>
</form>
