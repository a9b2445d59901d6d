<%-- The tables of the database (server/status/DatabaseStatusHTMLResponse, request attribute "tableStatus":
     database/schema/Table). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.database.schema.Table, com.pelreren.jss.utils.HTMLEncoding, com.pelreren.jss.utils.SizeUtils" %>
<table>
<tr><th>Table</th><th>Status</th><th>Size</th><th>Engine</th><th>Collation</th></tr>
<%
    List<?> tables = (List<?>) request.getAttribute("tableStatus");
    if (tables != null) {
        for (Object t : tables) {
            Table table = (Table) t;
%>
<tr><td><%= HTMLEncoding.encodeHTML(table.getName()) %></td><td><%= HTMLEncoding.encodeHTML(table.getStatus()) %></td>
<td><%= table.getSize() == null ? "" : SizeUtils.bytesToDisplaySize(table.getSize()) %></td>
<td><%= HTMLEncoding.encodeHTML(table.getStorageEngine()) %></td><td><%= HTMLEncoding.encodeHTML(table.getCollation()) %></td></tr>
<%
        }
    }
%>
</table>
<p><%= tables == null ? 0 : tables.size() %> table(s)</p>
