<%-- An account that must change its password before anything else (frontend/HTMLController.processChangePassword):
     the new password twice; the form posts back to the page asked for. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Change Password</title>
<style>
body { font-family: sans-serif; margin: 3em auto; max-width: 25em; }
.error { color: #b00; }
label { display: block; margin-top: 0.8em; }
</style>
</head>
<body>
<h1>Change Password</h1>
<p>${ui:encode(sessionScope.user.name)}, your password must be changed before you go on.</p>
<% if (request.getAttribute("newPasswordError") != null) { %><p class="error"><%= "".equals(request.getAttribute("newPasswordError")) ? "Required" : "" %>${ui:encode(requestScope.newPasswordError)}</p><% } %>
<form method="post" autocomplete="off">
    <input type="hidden" name="session-token" value="${ui:encode(sessionScope.user.sessionToken)}">
    <label>New Password <input type="password" name="newPassword" required autofocus></label>
    <label>Verify New Password <input type="password" name="newPasswordVerify" required></label>
    <p><input type="submit" value="Change Password"> <a href="logout.html">Log Out</a></p>
</form>
</body>
</html>
