<%-- A forgotten password (frontend/HTMLController.processResetPassword): the username to send the reset link to, then,
     from the link's token, the new password twice. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Reset Password</title>
<style>
body { font-family: sans-serif; margin: 3em auto; max-width: 25em; }
.error { color: #b00; }
label { display: block; margin-top: 0.8em; }
</style>
</head>
<body>
<h1>Reset Password</h1>
<% if (request.getAttribute("error") != null) { %>
<p class="error">${ui:encode(requestScope.error)}</p>
<% } else if (request.getAttribute("token") != null) { %>
<% if (request.getAttribute("newPasswordError") != null) { %><p class="error"><%= "".equals(request.getAttribute("newPasswordError")) ? "Required" : "" %>${ui:encode(requestScope.newPasswordError)}</p><% } %>
<form method="post" action="resetPassword.html" autocomplete="off">
    <input type="hidden" name="token" value="${ui:encode(requestScope.token)}">
    <label>New Password <input type="password" name="newPassword" required autofocus></label>
    <label>Verify New Password <input type="password" name="newPasswordVerify" required></label>
    <p><input type="submit" value="Reset Password"></p>
</form>
<% } else if (request.getAttribute("resetRequested") != null) { %>
<p>If an account with that username has an email address, a link to reset its password has been sent to it. The link
is valid for fifteen minutes.</p>
<% } else { %>
<form method="post" action="resetPassword.html">
    <label>Username <input type="text" name="username" required autofocus></label>
    <p><input type="submit" value="Send Reset Link"></p>
</form>
<% } %>
<p><a href="index.html">Log In</a></p>
</body>
</html>
