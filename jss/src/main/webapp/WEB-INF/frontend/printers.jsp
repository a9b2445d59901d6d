<%-- Printers (objects/printer/PrinterHTMLResponse): the list. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
