<%-- The activation code (objects/system/activationcode/ActivationCodeHTMLResponse): read, or edited
     when editingEnabled is set. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<% if (request.getAttribute("editingEnabled") != null) { %>
<form method="post" action="activationCode.html" autocomplete="off">
    <input type="hidden" name="id" value="0">
    <input type="hidden" name="o" value="u">
    <input type="hidden" name="session-token" value="${ui:encode(sessionScope.user.sessionToken)}">
    <label>Organization Name
        <input type="text" name="institutionName" value="${ui:encode(requestScope.object.institutionName)}">
    </label>
    <% if (request.getAttribute("institutionNameError") != null) { %><p class="error">Required</p><% } %>
    <label>Activation Code
        <input type="text" name="activationCode" value="${ui:encode(requestScope.object.activationCode)}" size="45">
    </label>
    <% if (request.getAttribute("activationCodeError") != null) { %><p class="error">${ui:encode(requestScope.activationCodeError)}</p><% } %>
    <p>
        <input type="submit" name="action" value="Save">
        <input type="submit" name="action" value="Cancel">
    </p>
</form>
<% } else { %>
<table>
    <tr><th>Organization Name</th><td>${ui:encode(requestScope.object.institutionName)}</td></tr>
    <tr><th>Activation Code</th><td>${ui:encode(requestScope.object.activationCode)}</td></tr>
<% if (request.getAttribute("object") != null && ((com.pelreren.jss.objects.system.activationcode.ActivationCode) request.getAttribute("object")).getACValidator() != null) { %>
    <tr><th>License Type</th><td>${ui:encode(requestScope.object.ACValidator.licenseType)}</td></tr>
    <tr><th>Expires</th><td>${ui:encode(requestScope.object.ACValidator.expires)}</td></tr>
<% } %>
</table>
<% if (request.getAttribute("editAllowed") != null) { %>
<form method="post" action="activationCode.html">
    <input type="hidden" name="id" value="0">
    <input type="hidden" name="o" value="r">
    <p><input type="submit" name="action" value="Edit"></p>
</form>
<% } %>
<% } %>
