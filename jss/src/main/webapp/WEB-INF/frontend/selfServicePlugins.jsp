<%-- Self Service plug-ins (objects/computermanagementframework/selfservice/SelfServicePluginHTMLResponse): the list. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
