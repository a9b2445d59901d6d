<%-- Single sign-on for the API (the relay target of /uapisamllogin, objects/system/sso/Authentication): the identity
     provider accepted the user; the API token comes as the SAMLRequest parameter
     (sso/saml/JssAuthenticationSuccessHandler). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Logged In</title>
<style>
body { font-family: sans-serif; margin: 3em auto; max-width: 40em; }
</style>
</head>
<body>
<h1>Logged In</h1>
<p>Single sign-on succeeded. You can close this window.</p>
<% if (request.getParameter("SAMLRequest") != null) { %>
<p><label>Token <input type="text" readonly size="60" value="${ui:encode(param.SAMLRequest)}"></label></p>
<% } %>
</body>
</html>
