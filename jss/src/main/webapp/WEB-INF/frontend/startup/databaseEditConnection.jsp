<%-- The connection to the database, written to WEB-INF/xml/DataBase.xml (database/DataSource.writeNewDatabaseXML). --%>
<%@ page pageEncoding="UTF-8" import="java.io.File, com.pelreren.jss.database.DataSource, com.pelreren.jss.database.DatabaseConfiguration" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    DatabaseConfiguration configuration = null;
    try {
        configuration = DataSource.getDatabaseConfiguration(new File(application.getRealPath("/WEB-INF/xml/DataBase.xml")));
    } catch (Exception e) {
        configuration = new DatabaseConfiguration();
    }
    pageContext.setAttribute("configuration", configuration);
%>
<form method="post" action="editDatabaseConnection.html">
    <label>Server <input type="text" name="ServerName" value="${ui:encode(configuration.server)}" required></label>
    <label>Port <input type="text" name="ServerPort" value="${ui:encode(configuration.port)}"></label>
    <label>Database <input type="text" name="DataBaseName" value="${ui:encode(configuration.database)}" required></label>
    <label>User <input type="text" name="DataBaseUser" value="${ui:encode(configuration.username)}" required></label>
    <label>Password <input type="password" name="DataBasePassword" value=""></label>
    <p>
        <input type="submit" name="action" value="Save">
        <input type="submit" name="action" value="Cancel" formnovalidate>
    </p>
</form>
