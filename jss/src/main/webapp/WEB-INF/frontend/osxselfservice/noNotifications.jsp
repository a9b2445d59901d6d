<%-- Self Service for macOS: no notifications for the items in scope. --%>
<%@ page pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Notifications</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 50em; }
</style>
</head>
<body>
<p><a href="${pageContext.request.contextPath}/selfservice2/">Self Service</a></p>
<h1>Notifications</h1>
<p>There are no notifications.</p>
</body>
</html>
