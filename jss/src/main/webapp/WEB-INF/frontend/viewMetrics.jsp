<%-- The metrics the web application sends (objects/metrics/JSSMetricsViewDataHTMLResponse): the request at the
     Minimal and at the Full level (request attributes "minimal" and "full"). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.communication.beans.JSSMetricsRequest, com.pelreren.jss.objects.metrics.JSSMetricsHelper, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    String[][] levels = {{"minimal", "Minimal"}, {"full", "Full"}};
    for (String[] level : levels) {
        String text;
        try {
            text = JSSMetricsHelper.marshalJSSMetricsRequest((JSSMetricsRequest) request.getAttribute(level[0]));
        } catch (Exception e) {
            text = "The data could not be shown: " + e;
        }
%>
<h2><%= level[1] %></h2>
<pre><%= HTMLEncoding.encodeHTML(text) %></pre>
<%
    }
%>
<p><a href="metrics.html?id=0&amp;o=r">Customer Experience Metrics</a></p>
