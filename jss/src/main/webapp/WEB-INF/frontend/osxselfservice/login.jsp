<%-- Self Service for macOS (frontend/selfservice/SelfService2Controller): users must log in (VerifyRequester2 reads
     username and password; loginFailed is set when they were wrong). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Self Service</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 30em; }
.error { color: #b00; }
label { display: block; margin-top: 0.8em; }
</style>
</head>
<body>
<h1>Self Service</h1>
<% if (request.getAttribute("loginFailed") != null) { %><p class="error">The username or password is incorrect.</p><% } %>
<form method="post" action="${pageContext.request.contextPath}/selfservice2/" autocomplete="off">
    <label>Username <input type="text" name="username" value="${ui:encode(sessionScope.username)}" autofocus></label>
    <label>Password <input type="password" name="password"></label>
    <p><input type="submit" value="Log In"></p>
</form>
</body>
</html>
