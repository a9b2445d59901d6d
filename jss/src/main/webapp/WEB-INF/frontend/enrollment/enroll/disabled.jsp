<%-- Enrollment: user-initiated enrollment is turned off for this platform (Enrollment settings). --%>
<%@ page pageEncoding="UTF-8" %>
<p>User-initiated enrollment is not enabled for this type of device.</p>
