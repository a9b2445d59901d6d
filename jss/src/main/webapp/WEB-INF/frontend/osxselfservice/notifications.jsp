<%-- Self Service for macOS: the notifications of the items in scope (SelfService2Controller found some). Item names
     come HTML-encoded from the lookup. --%>
<%@ page pageEncoding="UTF-8" import="java.util.*,com.pelreren.jss.frontend.selfservice.*,com.pelreren.jss.utils.HTMLEncoding" %>
<%
    SelfServiceRequest ssr = new SelfServiceRequest(request);
    List<NotificationInstance> notifications = SelfServiceNotificationHelper.getNotDeletedNotificationInstances(
            LookupAvailableEntities.encodeEntities(LookupAvailableEntities.lookupInScopeEntities(ssr)), ssr.getTarget());
    Collections.sort(notifications);
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Notifications</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 50em; }
</style>
</head>
<body>
<p><a href="${pageContext.request.contextPath}/selfservice2/">Self Service</a></p>
<h1>Notifications</h1>
<% for (NotificationInstance n : notifications) {
       SelfServiceNotification notification = n.getSelfServiceNotification(); %>
<h2><%= HTMLEncoding.encodeHTML((Object) notification.getSubject()) %></h2>
<p><%= n.getSelfServiceObject().getName() %> &mdash; <%= HTMLEncoding.encodeHTML((Object) n.getNotificationDate()) %></p>
<p><%= HTMLEncoding.encodeHTMLWithLinebreaksAsBrTags(notification.getMessage()) %></p>
<% } %>
</body>
</html>
