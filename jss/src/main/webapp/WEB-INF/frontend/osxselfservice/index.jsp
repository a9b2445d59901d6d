<%-- Self Service for macOS: the items in scope for this computer and user, by category (the same lookup the
     Self Service application's policy list uses, ssresource/policy). Also shown after an Apple Connect login
     (objects/appleconnect/AppleConnectHelper). --%>
<%@ page pageEncoding="UTF-8" import="java.util.*,com.pelreren.jss.frontend.selfservice.*,com.pelreren.jss.objects.category.Category,com.pelreren.jss.objects.user.Account,com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    // The names come HTML-encoded from the lookup (encoded for the web view).
    Map<Category, List<? extends SelfServiceObject>> entities = LookupAvailableEntities.lookupCategoryEntities(new SelfServiceRequest(request));
    Account user = (Account) session.getAttribute("selfServiceUser");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Self Service</title>
<style>
body { font-family: sans-serif; margin: 2em auto; max-width: 50em; }
.account { text-align: right; }
</style>
</head>
<body>
<p class="account">
<% if (user != null) { %><%= HTMLEncoding.encodeHTML((Object) user.getName()) %> | <a href="${pageContext.request.contextPath}/selfservice2/logout.html">Log Out</a><% } %>
<% if (Boolean.TRUE.equals(request.getAttribute("notificationsEnabled"))) { %> | <a href="${pageContext.request.contextPath}/selfservice2/notifications">Notifications</a><% } %>
</p>
<h1>Self Service</h1>
<% if (entities == null || entities.isEmpty()) { %>
<p>No items are available.</p>
<% } else {
       List<Category> categories = new ArrayList<Category>(entities.keySet());
       Collections.sort(categories, DisplayPoliciesByCategory.ComparePriority);
       for (Category category : categories) { %>
<h2><%= HTMLEncoding.encodeHTML((Object) category.getName()) %></h2>
<table>
<%         for (SelfServiceObject item : entities.get(category)) { %>
    <tr>
        <th><%= item.getName() %></th>
        <td><%= HTMLEncoding.encodeHTMLWithLinebreaksAsBrTags(item.getSelfServiceDescription()) %></td>
    </tr>
<%         } %>
</table>
<%     }
   } %>
</body>
</html>
