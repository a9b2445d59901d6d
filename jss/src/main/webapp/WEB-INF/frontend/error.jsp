<%-- An error answered by the web interface (frontend/HTMLController.sendError); the status is already set. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Error</title>
<style>
body { font-family: sans-serif; margin: 3em auto; max-width: 40em; }
.error { color: #b00; }
</style>
</head>
<body>
<h1>Error</h1>
<p class="error">${ui:encode(requestScope.error)}</p>
<p><a href="index.html">Home</a> | <a href="logout.html">Log Out</a></p>
</body>
</html>
