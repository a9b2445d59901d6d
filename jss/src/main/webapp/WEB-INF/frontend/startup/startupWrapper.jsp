<%-- The page of the start and of its errors (server/initialization/InitializeServerThread.includeStartupPage):
     the request attribute includePage names the page shown, pageTitle its title. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${ui:encode(requestScope.pageTitle)}</title>
<style>
body { font-family: sans-serif; margin: 3em auto; max-width: 40em; }
.error { color: #b00; }
label { display: block; margin-top: 0.8em; }
</style>
</head>
<body>
<h1>${ui:encode(requestScope.pageTitle)}</h1>
<jsp:include page="${requestScope.includePage}"/>
</body>
</html>
