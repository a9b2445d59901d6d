<%-- A piece of VPP content (objects/users/UserContentHTMLResponse): its stored values, and the users it is assigned
     to. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.CRUDObject, com.pelreren.jss.utils.HTMLEncoding" %>
<% CRUDObject content = (CRUDObject) request.getAttribute("object"); %>
<pre><%= HTMLEncoding.encodeHTML(content.getObjectDescription(false)) %></pre>
<p><a href="users.html?contentId=<%= content.getID() %>">Users assigned this content</a> | <a href="userContents.html">VPP Content</a></p>
