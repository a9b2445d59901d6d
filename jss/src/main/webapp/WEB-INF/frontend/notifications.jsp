<%-- The notifications the account gets (objects/userpreferences/notifications/UserNotificationsHTMLResponse): by email
     (emailNotificationCheckbox) and, for the events that have one, in the web interface (webNotificationCheckbox). --%>
<%@ page pageEncoding="UTF-8" import="java.util.Map, com.pelreren.jss.objects.userpreferences.notifications.UserNotifications, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    Map<?, ?> email = (Map<?, ?>) request.getAttribute("emailNotificationsEnabled");
    Map<?, ?> web = (Map<?, ?>) request.getAttribute("webNotificationsEnabled");
%>
<jsp:include page="objectFormStart.jsp"/>
<table>
<tr><th>Event</th><th>Email</th><th>Web</th></tr>
<% for (UserNotifications.UserNotificationEvent event : UserNotifications.UserNotificationEvent.values()) { String key = HTMLEncoding.encodeHTML(event.getPreferenceKey()); %>
<tr><td><%= HTMLEncoding.encodeHTML(event.getDisplayText()) %></td>
<td><input type="checkbox" name="emailNotificationCheckbox" value="<%= key %>"<%= email != null && Boolean.TRUE.equals(email.get(event.getPreferenceKey())) ? " checked" : "" %>></td>
<td><% if (event.getType().name().contains("WEB")) { %><input type="checkbox" name="webNotificationCheckbox" value="<%= key %>"<%= web != null && Boolean.TRUE.equals(web.get(event.getPreferenceKey())) ? " checked" : "" %>><% } %></td></tr>
<% } %>
</table>
<jsp:include page="objectFormEnd.jsp"/>
