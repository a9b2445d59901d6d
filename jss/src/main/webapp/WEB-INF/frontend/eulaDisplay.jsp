<%-- The End User License Agreement (objects/system/acknowledgements/EULAHTMLResponse on eula.html, no side
     navigation). The agreement's text is read from /WEB-INF/EULA.txt when the installation provides that file. --%>
<%@ page pageEncoding="UTF-8" import="java.io.InputStream, java.nio.charset.StandardCharsets, org.apache.commons.io.IOUtils, com.pelreren.jss.utils.HTMLEncoding" %>
<%
    String text = null;
    InputStream in = application.getResourceAsStream("/WEB-INF/EULA.txt");
    if (in != null) {
        try {
            text = IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
%>
<h1>End User License Agreement</h1>
<% if (text != null) { %>
<pre style="white-space: pre-wrap"><%= HTMLEncoding.encodeHTML(text) %></pre>
<% } else { %>
<p>The license agreement is not included in this installation. It is the agreement under which this software was
provided to you.</p>
<% } %>
