<%-- VPP invitation: the result for this user (errorText), or the Apple link that joins the program (inviteURL).
     A user with a mobile device may instead have the invitation sent to the device (/vppAcceptInvitation). --%>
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
<% if (request.getAttribute("errorText") != null) { %>
<p class="error">${ui:encode(requestScope.errorText)}</p>
<% } %>
<% if (request.getAttribute("inviteURL") != null) { %>
<p>Join your organization's Volume Purchase Program to receive the apps and books assigned to you.</p>
<p><a href="${ui:encode(requestScope.inviteURL)}">Accept the invitation</a></p>
<%     if (Boolean.TRUE.equals(request.getAttribute("ATTRIBUTE_NAME_HAS_DEVICE_ASSIGNED"))) { %>
<form method="post" action="${pageContext.request.contextPath}/vppAcceptInvitation"
      onsubmit="var r = new XMLHttpRequest(); r.open('POST', this.action); r.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded'); r.onloadend = function() { document.getElementById('sent').textContent = r.status == 200 ? 'The invitation was sent to your device.' : 'The invitation could not be sent to your device.'; }; r.send('invitation=' + encodeURIComponent(this.invitation.value)); return false;">
    <input type="hidden" name="invitation" value="${ui:encode(param.invitation)}">
    <p><input type="submit" value="Send the invitation to my device"> <span id="sent"></span></p>
</form>
<%     } %>
<% } %>
</body>
</html>
