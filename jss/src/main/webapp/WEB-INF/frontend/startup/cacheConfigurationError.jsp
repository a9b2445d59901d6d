<%-- The cache settings (dal/cache.properties and the database) are wrong. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p>The cache configuration is not valid.</p>
<p class="error">${ui:encode(applicationScope.cacheConfigError)}</p>
<p>Correct the files in WEB-INF/classes/dal of the web application and restart it.</p>
