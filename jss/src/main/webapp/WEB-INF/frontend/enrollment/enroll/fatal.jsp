<%-- Enrollment: the enrollment texts could not be loaded. --%>
<%@ page pageEncoding="UTF-8" %>
<p class="error">Enrollment is not available: its settings could not be read. Contact your administrator.</p>
