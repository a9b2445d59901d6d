<%-- Setup assistant, second step: the first account, an administrator with full access. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p>Create the first account. It has full access and every privilege.</p>
<label>Username
    <input type="text" name="FIELD_USERNAME" value="${ui:encode(requestScope.object.name)}" required>
</label>
<% if (request.getAttribute("FIELD_USERNAMEError") != null) { %><p class="error"><%= "".equals(request.getAttribute("FIELD_USERNAMEError")) ? "Required" : "" %>${ui:encode(requestScope.FIELD_USERNAMEError)}</p><% } %>
<label>Password
    <input type="password" name="FIELD_PASSWORD" required>
</label>
<label>Verify Password
    <input type="password" name="FIELD_PASSWORDVerify" required>
</label>
<% if (request.getAttribute("FIELD_PASSWORDError") != null) { %><p class="error"><%= "".equals(request.getAttribute("FIELD_PASSWORDError")) ? "Required" : "" %>${ui:encode(requestScope.FIELD_PASSWORDError)}</p><% } %>
