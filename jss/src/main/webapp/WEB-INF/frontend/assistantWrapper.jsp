<%-- A multi-step assistant of the web interface (frontend/Assistant, through frontend/HTMLController): the stages, the
     step named by INCLUDE_PAGE_VARIABLE inside the assistant's form, and the buttons the assistant shows. The form
     posts back the step (INCLUDE_PAGE_VARIABLE), the run (OBJECT_RANDOM_IDENTIFIER) and the session-token. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.frontend.Assistant, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    Assistant<?> assistant = (Assistant<?>) request.getAttribute("assistant");
    List<?> stages = (List<?>) request.getAttribute("stages");
    Object selectedStage = request.getAttribute("selectedStage");
    String selected = selectedStage == null ? null : ((Assistant.AssistantStep) selectedStage).getStageIdentifier();
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${ui:encode(requestScope.pageTitle)}</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 50em; }
.error { color: #b00; }
.account { text-align: right; }
.selected { font-weight: bold; }
label { display: block; margin-top: 0.8em; }
th { text-align: left; padding-right: 2em; }
</style>
</head>
<body>
<p class="account">${ui:encode(sessionScope.user.name)} | <a href="index.html">Home</a> | <a href="logout.html">Log Out</a></p>
<h1>${ui:encode(requestScope.pageTitle)}</h1>
<% if (stages != null && stages.size() > 1) { %>
<ol>
<% for (Object stage : stages) { %>
<li<%= stage.equals(selected) ? " class=\"selected\"" : "" %>><%= HTMLEncoding.encodeHTML(stage) %></li>
<% } %>
</ol>
<% } %>
<% if (request.getAttribute("error") != null) { %><p class="error">${ui:encode(requestScope.error)}</p><% } %>
<form method="post" action="<%= HTMLEncoding.encodeHTML(assistant.getRespondToURI()) %>" autocomplete="off">
    <input type="hidden" name="session-token" value="${ui:encode(sessionScope.user.sessionToken)}">
    <input type="hidden" name="INCLUDE_PAGE_VARIABLE" value="${ui:encode(requestScope.INCLUDE_PAGE_VARIABLE)}">
    <input type="hidden" name="OBJECT_RANDOM_IDENTIFIER" value="${ui:encode(requestScope.object.randomIdentifier)}">
    <jsp:include page="${requestScope.INCLUDE_PAGE_VARIABLE}"/>
    <p>
        <% if (request.getAttribute("showNextButton") != null) { %><input type="submit" name="action" value="Next"><% } %>
        <% if (request.getAttribute("showSaveButton") != null) { %><input type="submit" name="action" value="Save"><% } %>
        <% if (request.getAttribute("showDoneButton") != null) { %><input type="submit" name="action" value="Done"><% } %>
        <% if (request.getAttribute("showAuxillaryButton") != null) { %><input type="submit" name="action" value="${ui:encode(requestScope.auxillaryButtonLabel)}"><% } %>
        <% if (request.getAttribute("showBackButton") != null) { %><input type="submit" name="action" value="Back" formnovalidate><% } %>
        <% if (request.getAttribute("showCancelButton") != null) { %><input type="submit" name="action" value="Cancel" formnovalidate><% } %>
    </p>
</form>
</body>
</html>
