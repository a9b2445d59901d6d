<%-- User search action: the users to delete. Users with devices, licenses or other dependencies are not deleted
     (request attribute UserSearchActionAssistant.ATTRIBUTE_DELETE_VIEW). --%>
<%@ page pageEncoding="UTF-8" import="java.util.Map, com.pelreren.jss.objects.advancedsearch.UserSearchActionAssistant, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<%
    UserSearchActionAssistant.DeleteUserView view = (UserSearchActionAssistant.DeleteUserView) request.getAttribute(UserSearchActionAssistant.ATTRIBUTE_DELETE_VIEW);
    if (view != null) {
%>
<p><%= view.getToBeDeleted().size() %> user(s) will be deleted. This cannot be undone.</p>
<% if (view.getCannotBeDeleted() > 0) { %>
<p><%= view.getCannotBeDeleted() %> user(s) cannot be deleted, because they still have:</p>
<ul>
<% for (Map.Entry<?, Integer> dependency : view.getDependencyCounts().entrySet()) { %>
<li><%= HTMLEncoding.encodeHTML(((Class<?>) dependency.getKey()).getSimpleName()) %>: <%= dependency.getValue() %> user(s)</li>
<% } %>
</ul>
<% } %>
<%
    }
%>
