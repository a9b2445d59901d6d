<%-- User-initiated enrollment (frontend/enrollment/EnrollmentController on /enroll, /enrol, /register and the
     per-platform paths): the step named by the request attribute includePage, under the enrollment title.
     The steps' forms post back to this same address. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>${ui:encode(requestScope.enrollmentProcessText.title)}</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 40em; padding: 0 1em; }
.error { color: #b00; }
label { display: block; margin-top: 0.8em; }
.text { white-space: pre-wrap; }
</style>
</head>
<body>
<h1>${ui:encode(requestScope.enrollmentProcessText.title)}</h1>
<jsp:include page="${requestScope.includePage}"/>
<% if (request.getAttribute("enrollmentProcessHelper") != null
        && ((com.pelreren.jss.frontend.enrollment.EnrollmentProcessHelper) request.getAttribute("enrollmentProcessHelper")).getUser() != null) { %>
<%-- Logging out ends the enrollment session (EnrollmentAJAXMonitor "invalidate"), then starts over. --%>
<p><button type="button" onclick="var r = new XMLHttpRequest(); r.open('POST', '${pageContext.request.contextPath}/enrollmentAjaxMonitor?invalidate=1'); r.onloadend = function() { location.reload(); }; r.send();">${ui:encode(requestScope.enrollmentProcessText.logoutButton)}</button></p>
<% } %>
</body>
</html>
