<%-- Enrollment: the server lacks what the device type needs (push certificate, or the push proxy for Android). --%>
<%@ page pageEncoding="UTF-8" %>
<p>This device cannot be enrolled yet: the server is missing the push notification settings it needs for this type of device.
Contact your administrator.</p>
