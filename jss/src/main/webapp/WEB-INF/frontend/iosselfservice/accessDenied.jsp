<%-- Self Service for iOS: the web clip is not allowed from a browser (Mobile Device Self Service settings);
     status 403 is already set. --%>
<%@ page pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Self Service</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 30em; padding: 0 1em; }
</style>
</head>
<body>
<h1>Self Service</h1>
<p>Self Service is not available here. Open Self Service on your managed device.</p>
</body>
</html>
