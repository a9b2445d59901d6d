<%-- Peripheral types (objects/computermanagementframework/peripheral/PeripheralTypeHTMLResponse): the list. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
