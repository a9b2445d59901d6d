<%-- No connection to the database of WEB-INF/xml/DataBase.xml (InitializeServerThread.processDatabaseConnectionErrorResponse). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p>The web application cannot connect to its database.</p>
<p class="error">${ui:encode(applicationScope.dbError)}</p>
<p>Check that the database server is running and that the connection settings are right, then try again.</p>
<form method="post" action="databaseConnectionError.html">
    <input type="submit" name="action" value="Try Again">
    <input type="submit" name="action" value="Edit Connection">
</form>
