<%-- VPP invitations of the logged-in Self Service user (no invitation given): each invitation with the licenses
     the user holds through it. --%>
<%@ page pageEncoding="UTF-8" import="java.util.*,com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsage,com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense,com.pelreren.jss.utils.HTMLEncoding" %>
<% Map<VPPInvitationUsage, List<VPPProgramLicense>> invitations = (Map<VPPInvitationUsage, List<VPPProgramLicense>>) request.getAttribute("INVITATIONS"); %>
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
<% if (invitations == null || invitations.isEmpty()) { %>
<p>You have no Volume Purchase Program invitations.</p>
<% } else for (Map.Entry<VPPInvitationUsage, List<VPPProgramLicense>> entry : invitations.entrySet()) { %>
<h2><%= HTMLEncoding.encodeHTML((Object) entry.getKey().getInvitation().getName()) %></h2>
<p><a href="?invitation=<%= HTMLEncoding.encodeURL(entry.getKey().getInvitationUid()) %>">Open the invitation</a></p>
<table>
<%     for (VPPProgramLicense license : entry.getValue()) {
           if (license == null) continue; %>
    <tr><th><%= HTMLEncoding.encodeHTML((Object) license.getName()) %></th><td><%= HTMLEncoding.encodeHTML((Object) license.getProductType()) %></td></tr>
<%     } %>
</table>
<% } %>
</body>
</html>
