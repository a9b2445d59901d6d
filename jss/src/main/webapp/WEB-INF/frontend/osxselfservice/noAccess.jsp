<%-- Self Service for macOS: the computer is not known to the server (no match by UDID or MAC address). --%>
<%@ page pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Self Service</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 30em; }
</style>
</head>
<body>
<h1>Self Service</h1>
<p>This computer is not enrolled, so Self Service is not available on it. Contact your administrator.</p>
</body>
</html>
