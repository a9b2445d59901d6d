<%-- Enrollment from a browser whose platform is unknown (frontend/enrollment/UnknownDevicePlatformController):
     the user picks the platform, posted as forwardTo. --%>
<%@ page pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Enroll Your Device</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 40em; padding: 0 1em; }
label { display: block; margin-top: 0.8em; }
</style>
</head>
<body>
<h1>Enroll Your Device</h1>
<p>Choose the platform of the device to enroll:</p>
<form method="post">
    <label><input type="radio" name="forwardTo" value="iOS" checked> iOS</label>
    <label><input type="radio" name="forwardTo" value="OSX"> macOS</label>
    <label><input type="radio" name="forwardTo" value="Android"> Android</label>
    <p><input type="submit" value="Continue"></p>
</form>
</body>
</html>
