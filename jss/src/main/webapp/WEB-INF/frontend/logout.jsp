<%-- After a logout of the web interface (objects/system/sso/LocalLogout); the session is already gone. --%>
<%@ page pageEncoding="UTF-8" session="false" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Logged Out</title>
<style>
body { font-family: sans-serif; margin: 3em auto; max-width: 25em; }
</style>
</head>
<body>
<h1>Logged Out</h1>
<p>You have been logged out.</p>
<p><a href="index.html">Log in again</a></p>
</body>
</html>
