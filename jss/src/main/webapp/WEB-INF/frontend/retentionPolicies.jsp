<%-- Log flushing (objects/retentionpolicy/RetentionPolicyHTMLResponse): the hour of the day the logs are flushed and,
     for each retention policy, how long its logs are kept (FIELD_RETENTION_POLICY_PERIOD_<id>: "0" or "<n> <unit>").
     The responder adds the "Flush Manually" button (retentionPoliciesManual.html). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.retentionpolicy.*, com.pelreren.jss.objects.system.retentionpolicy.RetentionPolicySettings" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% RetentionPolicySettings o = (RetentionPolicySettings) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Time of Day to Flush Logs <select name="<%= RetentionPolicyHTMLResponse.FIELD_RETENTION_POLICY_TIME_OF_DAY %>"><%= options(RetentionPolicyHTMLResponse.getRetentionPolicyTimesOfDay(), o.getHourOfDay()) %></select></label>
<table class="list">
<tr><th>Log</th><th>Keep For</th></tr>
<% for (RetentionPolicy policy : RetentionPolicyHelper.getRetentionPolicies()) { %>
<tr><td><%= enc(policy.getName()) %></td>
<td><select name="<%= RetentionPolicyHTMLResponse.FIELD_RETENTION_POLICY_PERIOD %>_<%= policy.getID() %>"><%= options(RetentionPolicyHTMLResponse.getRetentionPeriodOptions(true), RetentionPolicyHTMLResponse.getRetentionPeriodValue(policy)) %></select></td></tr>
<% } %>
</table>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
