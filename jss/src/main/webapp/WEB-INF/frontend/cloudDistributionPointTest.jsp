<%-- Tests the connection of the cloud distribution point (CloudDistributionPointTestHTMLResponse): the test of its
     service, through cloudDistributionPointTest.ajax; the answer is shown as it comes. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.clouddistributionpoint.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% CloudDistributionPoint o = (CloudDistributionPoint) request.getAttribute("object");
   CloudDistributionPointType type = o.getType();
   String action = type == CloudDistributionPointType.RackspaceCloudfiles ? "AJAX_ACTION_TEST_RACKSPACE"
           : type == CloudDistributionPointType.AmazonS3 ? "AJAX_ACTION_TEST_AMAZON"
           : type == CloudDistributionPointType.Akamai ? "AJAX_ACTION_TEST_AKAMAI"
           : type == CloudDistributionPointType.CloudContentManager ? "AJAX_ACTION_TEST_CCM" : null; %>
<p>Content Delivery Network: <%= enc(type == null ? "None" : type.getName()) %></p>
<% if (action != null) { %>
<p><button type="button" onclick="document.getElementById('result').textContent = 'Testing...'; fetch('cloudDistributionPointTest.ajax', {method: 'POST', credentials: 'same-origin', body: new URLSearchParams({ajaxAction: '<%= action %>', id: '0', o: 'r', 'session-token': '${ui:encode(sessionScope.user.sessionToken)}'})}).then(function (r) { return r.text(); }).then(function (t) { document.getElementById('result').textContent = t; });">Test</button></p>
<pre id="result"></pre>
<% } %>
<p><a href="cloudDistributionPoint.html?id=0&amp;o=r">Done</a></p>
