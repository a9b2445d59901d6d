<%-- Clustering (objects/system/clustering/ClusteringHTMLResponse): whether the server runs as a cluster, how often (in
     seconds) the cluster is monitored (read only when the web application is the root one), and which connected node
     is the master (FIELD_CLUSTER_MASTER: its address). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.system.clustering.*, com.pelreren.jss.utils.DateUtils, com.pelreren.jss.utils.ServerUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% Clustering o = (Clustering) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label><input type="checkbox" name="<%= ClusteringHTMLResponse.FIELD_CLUSTERING_ENABLED %>" value="true"<%= checked(o.isClusteringEnabled()) %>> Enable clustering</label>
<% if (ServerUtils.webAppIsRoot()) { %>
<label>Monitor Frequency (seconds) <input type="number" name="<%= ClusteringHTMLResponse.FIELD_CLUSTER_MONITOR_FREQUENCY %>" value="<%= o.getClusterMonitorFrequency() %>" min="1"></label>
<% } %>
<h2>Nodes</h2>
<table class="list">
<tr><th>Master</th><th>Address</th><th>Last Contact</th></tr>
<% for (JSSNode node : o.getConnectedNodes(false)) { %>
<tr><td><input type="radio" name="<%= ClusteringHTMLResponse.FIELD_CLUSTER_MASTER %>" value="<%= enc(node.getAddress()) %>"<%= checked(node.isMaster()) %>></td>
<td><%= enc(node.getAddress()) %></td>
<td><%= node.getLastContactTime() == null ? "" : enc(DateUtils.getDisplayDateTime(node.getLastContactTime(), request)) %></td></tr>
<% } %>
</table>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
