<%-- Self Service for macOS after /selfservice2/logout.html (objects/system/sso/LocalLogout): the user is logged out,
     the session stays. --%>
<%@ page pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Self Service</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 30em; }
</style>
</head>
<body>
<h1>Self Service</h1>
<p>You have been logged out.</p>
<p><a href="${pageContext.request.contextPath}/selfservice2/">Log in again</a></p>
</body>
</html>
