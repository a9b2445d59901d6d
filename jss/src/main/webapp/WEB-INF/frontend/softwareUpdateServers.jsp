<%-- SoftwareUpdateServers (objects/softwareupdateserver/SoftwareUpdateServerHTMLResponse): the list. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
