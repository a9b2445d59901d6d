<%-- The SAML metadata of the web application cannot be given (sso/saml/metadata/JssMetadataDisplayFilter): single
     sign-on is off, or the metadata could not be made. --%>
<%@ page pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>SAML Metadata Unavailable</title>
</head>
<body>
<h1>SAML Metadata Unavailable</h1>
<p>The SAML metadata is not available. Single sign-on must be enabled in the settings of the web application; see
PelreRenServer.log if it is.</p>
<p><a href="${pageContext.request.contextPath}/index.html">Home</a></p>
</body>
</html>
