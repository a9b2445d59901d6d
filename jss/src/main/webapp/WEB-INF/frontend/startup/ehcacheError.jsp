<%-- Ehcache could not be set up (dal/configuration/EhcacheCacheContext). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p>Ehcache could not be set up.</p>
<p class="error">${ui:encode(applicationScope.ecError)}</p>
<p>Correct WEB-INF/classes/dal/ehcache.properties of the web application and restart it.</p>
