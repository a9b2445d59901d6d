<%-- Flushing logs now (objects/retentionpolicy/RetentionPolicyManualHTMLResponse): the logs to flush
     (FIELD_RETENTION_POLICY_<id>) and the age above which they are flushed (FIELD_RETENTION_POLICY_PERIOD), posted with
     the action "Flush" on the page in read mode (the responder keeps the form enabled: "formEnabled"); the result is
     FLUSH_SUCCESSFUL. Its own form, because the common one is disabled in read mode. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.retentionpolicy.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% CRUDObject o = (CRUDObject) request.getAttribute("object");
   Object flushed = request.getAttribute(RetentionPolicyManualHTMLResponse.FLUSH_SUCCESSFUL);
   if (flushed != null) { %>
<p class="<%= Boolean.TRUE.equals(flushed) ? "notification" : "error" %>"><%= Boolean.TRUE.equals(flushed) ? "The logs were flushed." : "The logs could not all be flushed. See the server log." %></p>
<% } %>
<% if (request.getAttribute("FIELD_RETENTION_POLICY_PERIODError") != null) { %><p class="error">Choose how old the logs to flush must be.</p><% } %>
<form method="post" action="retentionPoliciesManual.html">
<input type="hidden" name="id" value="<%= o == null ? 0 : o.getID() %>">
<input type="hidden" name="o" value="r">
<input type="hidden" name="session-token" value="${ui:encode(sessionScope.user.sessionToken)}">
<fieldset<%= request.getAttribute("formEnabled") != null || request.getAttribute("editingEnabled") != null ? "" : " disabled" %>>
<label>Flush Logs Older Than <select name="FIELD_RETENTION_POLICY_PERIOD"><%= options(RetentionPolicyHTMLResponse.getRetentionPeriodOptions(false), null) %></select></label>
<% for (RetentionPolicy policy : RetentionPolicyHelper.getRetentionPolicies()) { %>
<label><input type="checkbox" name="FIELD_RETENTION_POLICY_<%= policy.getID() %>" value="true"> <%= enc(policy.getName()) %></label>
<% } %>
</fieldset>
<p><button type="submit" name="action" value="<%= enc(request.getAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON") != null ? request.getAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON") : "Flush") %>" onclick="return confirm('Flush the chosen logs now?');">Flush</button>
<input type="submit" name="action" value="Done" formnovalidate></p>
</form>
