<%-- Enrollment: the device type could not be told from the browser; the user names it (EnrollmentController
     reads deviceType with lastPage=unhandled.jsp). --%>
<%@ page pageEncoding="UTF-8" %>
<p>The type of this device could not be determined. Choose it:</p>
<form method="post">
    <input type="hidden" name="lastPage" value="unhandled.jsp">
    <label><input type="radio" name="deviceType" value="ios" checked> iOS</label>
    <label><input type="radio" name="deviceType" value="osx"> macOS</label>
    <label><input type="radio" name="deviceType" value="android"> Android</label>
    <p><input type="submit" value="Continue"></p>
</form>
