<%-- Apple Connect login failed (objects/appleconnect/AppleConnectHelper): the result code (aclErrorCode) and its
     description (aclError). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Authentication Failed</title>
<style>
body { font-family: sans-serif; margin: 3em auto; max-width: 40em; }
.error { color: #b00; }
</style>
</head>
<body>
<h1>Authentication Failed</h1>
<p class="error">${ui:encode(requestScope.aclError)} (${ui:encode(requestScope.aclErrorCode)})</p>
</body>
</html>
