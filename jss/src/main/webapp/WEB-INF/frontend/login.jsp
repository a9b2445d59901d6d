<%-- The login page of the web interface (frontend/HTMLController): the form posts back to the page asked for. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Log In</title>
<style>
body { font-family: sans-serif; margin: 3em auto; max-width: 25em; }
.error { color: #b00; }
label { display: block; margin-top: 0.8em; }
</style>
</head>
<body>
<h1>Log In</h1>
<% if (request.getAttribute("error") != null) { %><p class="error">${ui:encode(requestScope.error)}</p><% } %>
<form method="post">
    <label>Username <input type="text" name="username" value="${ui:encode(requestScope.username)}" autofocus></label>
    <label>Password <input type="password" name="password"></label>
    <p><input type="submit" value="Log In"></p>
</form>
</body>
</html>
