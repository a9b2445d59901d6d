<%-- A page of the web interface (frontend/HTMLController): the page named by INCLUDE_PAGE_VARIABLE,
     below the title and the logged-in account. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${ui:encode(requestScope.pageTitle)}</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 50em; }
.error { color: #b00; }
.account { text-align: right; }
label { display: block; margin-top: 0.8em; }
th { text-align: left; padding-right: 2em; }
</style>
</head>
<body>
<p class="account">${ui:encode(sessionScope.user.name)} | <a href="index.html">Home</a> | <a href="logout.html">Log Out</a></p>
<h1>${ui:encode(requestScope.pageTitle)}</h1>
<jsp:include page="${requestScope.INCLUDE_PAGE_VARIABLE}"/>
</body>
</html>
