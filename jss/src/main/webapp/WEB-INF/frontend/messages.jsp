<%-- Messages (objects/messaging/MessageHTMLResponse): the list with each message's contents. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
