<%-- A clustered node other than the master found a database of a newer version. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p class="error">${ui:encode(applicationScope.CHILD_NODE_STARTUP_ERROR)}</p>
