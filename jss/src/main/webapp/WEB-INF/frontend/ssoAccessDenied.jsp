<%-- Single sign-on: the identity provider's user may not log in here (objects/system/sso/AccessDenied; status 403,
     the session is already gone). --%>
<%@ page pageEncoding="UTF-8" session="false" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Access Denied</title>
<style>
body { font-family: sans-serif; margin: 3em auto; max-width: 40em; }
</style>
</head>
<body>
<h1>Access Denied</h1>
<p>Your account is disabled, has no privileges on this server, or may not use this login.</p>
<p><a href="${pageContext.request.contextPath}/index.html">Try again</a></p>
</body>
</html>
