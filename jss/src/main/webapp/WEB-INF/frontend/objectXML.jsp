<%-- An object's stored values as text (HTMLResponse.INCLUDE_PAGE_OBJECT_XML): the request attribute "object" through
     its getObjectDescription. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.CRUDObject, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    CRUDObject object = (CRUDObject) request.getAttribute("object");
%>
<pre><%= object == null ? "" : HTMLEncoding.encodeHTML(object.getObjectDescription(false)) %></pre>
