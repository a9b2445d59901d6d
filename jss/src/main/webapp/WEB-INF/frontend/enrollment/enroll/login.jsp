<%-- Enrollment: the user logs in (EnrollmentProcessHelper.isValid reads username and password). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p class="text">${ui:encode(requestScope.enrollmentProcessText.loginDescription)}</p>
<% if (((com.pelreren.jss.frontend.enrollment.EnrollmentProcessHelper) request.getAttribute("enrollmentProcessHelper")).isCredentialsPassed()) { %>
<p class="error">The username or password is incorrect, or the account may not enroll devices.</p>
<% } %>
<form method="post" autocomplete="off">
    <input type="hidden" name="lastPage" value="login.jsp">
    <label>${ui:encode(requestScope.enrollmentProcessText.username)}
        <input type="text" name="username" value="${ui:encode(param.username)}" autocapitalize="off" autocorrect="off" autofocus>
    </label>
    <label>${ui:encode(requestScope.enrollmentProcessText.password)}
        <input type="password" name="password">
    </label>
    <p><input type="submit" value="${ui:encode(requestScope.enrollmentProcessText.loginButton)}"></p>
</form>
