<%-- Setup assistant, first step: the activation code of the organization. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p>Enter the activation code issued to your organization.</p>
<label>Organization Name
    <input type="text" name="institutionName" value="${ui:encode(requestScope.activationCode.institutionName)}" required>
</label>
<% if (request.getAttribute("institutionNameError") != null) { %><p class="error">Required</p><% } %>
<label>Activation Code
    <input type="text" name="activationCode" value="${ui:encode(requestScope.activationCode.activationCode)}" size="45" required>
</label>
<% if (request.getAttribute("activationCodeError") != null) { %><p class="error">${ui:encode(requestScope.activationCodeError)}</p><% } %>
