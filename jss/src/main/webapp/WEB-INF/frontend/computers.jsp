<%-- Computers (objects/computer/ComputerHTMLResponse): a search by name, serial number, MAC address or username (query)
     and the computers found. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<form method="get" action="computers.html">
    <label>Search <input type="search" name="query" value="${ui:encode(requestScope.query)}"></label>
    <input type="submit" value="Search">
</form>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
