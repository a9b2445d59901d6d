<%-- VPP invitation: the invitation is unknown. --%>
<%@ page pageEncoding="UTF-8" %>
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
<p class="error">This invitation is not valid. Contact your administrator.</p>
</body>
</html>
