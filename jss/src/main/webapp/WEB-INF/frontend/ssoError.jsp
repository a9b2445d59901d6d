<%-- A single sign-on request failed (sso/saml/JssDelegatingFilterProxy, the SAML filter chain). --%>
<%@ page pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Single Sign-On Error</title>
<style>
body { font-family: sans-serif; margin: 3em auto; max-width: 40em; }
</style>
</head>
<body>
<h1>Single Sign-On Error</h1>
<p>The single sign-on request could not be completed. See PelreRenServer.log for details.</p>
<p><a href="${pageContext.request.contextPath}/index.html?failover">Log in with a local account</a></p>
</body>
</html>
