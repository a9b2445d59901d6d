<%-- The list of a page's objects (HTMLResponse.INCLUDE_PAGE_STANDARD_LIST_OBJECTS), also included by the pages' own
     list JSPs: <jsp:include page="/WEB-INF/frontend/standardList.jsp"/>. It shows the responder's listObjects with a
     New link when the account may create one. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.frontend.HTMLResponse" %>
<%
    HTMLResponse<?> responder = (HTMLResponse<?>) request.getAttribute(HTMLResponse.RESPONDER);
    List<?> rows = responder.getListObjects();
%>
<%@ include file="listNew.jspf" %>
<%@ include file="listTable.jspf" %>
