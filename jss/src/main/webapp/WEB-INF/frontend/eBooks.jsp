<%-- eBooks (objects/ebook/EBookHTMLResponse): the list; New opens the eBook assistant. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
