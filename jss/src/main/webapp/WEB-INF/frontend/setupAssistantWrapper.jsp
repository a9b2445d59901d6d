<%-- The setup assistant of the first start (server/initialization/SetupAssistant): the step named by
     INCLUDE_PAGE_VARIABLE inside the assistant's form. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Setup Assistant</title>
<style>
body { font-family: sans-serif; margin: 3em auto; max-width: 40em; }
.error { color: #b00; }
label { display: block; margin-top: 0.8em; }
</style>
</head>
<body>
<h1>Setup Assistant</h1>
<form method="post" action="setupAssistant.html" autocomplete="off">
    <input type="hidden" name="session-token" value="${ui:encode(sessionScope.setupAssistantUser.sessionToken)}">
    <input type="hidden" name="INCLUDE_PAGE_VARIABLE" value="${ui:encode(requestScope.INCLUDE_PAGE_VARIABLE)}">
    <input type="hidden" name="OBJECT_RANDOM_IDENTIFIER" value="${ui:encode(requestScope.object.randomIdentifier)}">
    <jsp:include page="${requestScope.INCLUDE_PAGE_VARIABLE}"/>
    <p>
        <% if (request.getAttribute("showNextButton") != null) { %><input type="submit" name="action" value="Next"><% } %>
        <% if (request.getAttribute("showBackButton") != null) { %><input type="submit" name="action" value="Back" formnovalidate><% } %>
    </p>
</form>
</body>
</html>
