<%-- The files of an indexed package (PackageHTMLResponse.prepareContentsView: PACKAGE_CONTENTS). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.packages.PackageFile" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% List<?> files = (List<?>) request.getAttribute("PACKAGE_CONTENTS"); %>
<table>
<tr><th>File</th></tr>
<% if (files != null) for (Object f : files) { %><tr><td><%= enc(((PackageFile) f).getFile()) %></td></tr><% } %>
</table>
<p><a href="packages.html?id=${ui:encode(param.id)}&amp;o=r">Done</a></p>
