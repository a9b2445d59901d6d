<%-- Single sign-on: another user is already logged in in this browser session (objects/system/sso/SessionConflict;
     status 409). --%>
<%@ page pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Already Logged In</title>
<style>
body { font-family: sans-serif; margin: 3em auto; max-width: 40em; }
</style>
</head>
<body>
<h1>Already Logged In</h1>
<p>Another user is already logged in in this browser. Log out first, then log in again.</p>
<p><a href="${pageContext.request.contextPath}/logout.html">Log Out</a></p>
</body>
</html>
