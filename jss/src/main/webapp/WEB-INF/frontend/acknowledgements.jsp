<%-- Acknowledgements (objects/system/acknowledgements/AcknowledgementsHTMLResponse): the third-party libraries that the
     server is built with, read from the libraries of the web application (WEB-INF/lib). --%>
<%@ page pageEncoding="UTF-8" import="java.util.Set, java.util.TreeSet, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    Set<String> libraries = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    Set<String> paths = application.getResourcePaths("/WEB-INF/lib/");
    if (paths != null) {
        for (String path : paths) {
            if (path.endsWith(".jar")) {
                libraries.add(path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
            }
        }
    }
%>
<h1>Acknowledgements</h1>
<p>This software includes the following third-party libraries, each used under its own license.</p>
<ul>
<% for (String library : libraries) { %><li><%= HTMLEncoding.encodeHTML(library) %></li><% } %>
</ul>
<% if (libraries.isEmpty()) { %><p>No library list is available in this installation.</p><% } %>
