<%-- VPP invitation (frontend/vpp/VPPInvitationController on /vpp/): the user logs in with username and password; the
     form posts back to the same address, invitation included. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Volume Purchase Program</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 40em; padding: 0 1em; }
.error { color: #b00; }
label { display: block; margin-top: 0.8em; }
th { text-align: left; padding-right: 1em; }
</style>
</head>
<body>
<h1>Volume Purchase Program</h1>
<% if (request.getParameter("password") != null) { %><p class="error">The username or password is incorrect.</p><% } %>
<form method="post" autocomplete="off">
    <% if (request.getParameter("invitation") != null) { %><input type="hidden" name="invitation" value="${ui:encode(param.invitation)}"><% } %>
    <label>Username <input type="text" name="username" value="${ui:encode(requestScope.username)}" autocapitalize="off" autocorrect="off"></label>
    <label>Password <input type="password" name="password"></label>
    <p><input type="submit" value="Log In"></p>
</form>
</body>
</html>
