<%-- Enrollment: the account may not enroll this kind of device, or single sign-on refused the user. --%>
<%@ page pageEncoding="UTF-8" %>
<p class="error">Access denied. This account is not allowed to enroll this device.</p>
<p><a href="">Try again</a></p>
