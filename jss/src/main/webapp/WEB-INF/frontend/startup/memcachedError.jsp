<%-- Memcached could not be set up (dal/configuration/MemcachedCacheContext). --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<p>The connection to Memcached could not be set up.</p>
<p class="error">${ui:encode(applicationScope.mcdError)}</p>
<p>Correct WEB-INF/classes/dal/memcached.properties of the web application and restart it.</p>
