<%-- Self Service for iOS, web clip (frontend/iosselfservice/SelfServiceWebClipServlet on /mdss/): users must log in;
     the servlet authenticates username and password. The request attribute username is the device's user. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Self Service</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 30em; padding: 0 1em; }
.error { color: #b00; }
label { display: block; margin-top: 0.8em; }
</style>
</head>
<body>
<h1>Self Service</h1>
<% if (request.getParameter("password") != null) { %><p class="error">The username or password is incorrect.</p><% } %>
<form method="post" action="${pageContext.request.contextPath}/mdss/" autocomplete="off">
    <label>Username <input type="text" name="username" value="${ui:encode(requestScope.username)}" autocapitalize="off" autocorrect="off"></label>
    <label>Password <input type="password" name="password"></label>
    <p><input type="submit" value="Log In"></p>
</form>
</body>
</html>
