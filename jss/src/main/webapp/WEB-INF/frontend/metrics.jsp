<%-- The customer experience metrics setting (objects/metrics/JSSMetricsHTMLResponse): how much the web application
     sends (FIELD_ENABLE_FULL_SUBMISSION: a CollectionLevel value; none posted means Off). View Data shows what it
     sends. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.metrics.JSSMetrics" %>
<% JSSMetrics metrics = (JSSMetrics) request.getAttribute("object"); %>
<jsp:include page="objectFormStart.jsp"/>
<% for (JSSMetrics.CollectionLevel level : JSSMetrics.CollectionLevel.values()) { %>
<label><input type="radio" name="FIELD_ENABLE_FULL_SUBMISSION" value="<%= level.getValue() %>"<%= level == metrics.getMetricsCollectionLevel() ? " checked" : "" %>> <%= level.getHumanReadableValue() %></label>
<% } %>
<jsp:include page="objectFormEnd.jsp"/>
