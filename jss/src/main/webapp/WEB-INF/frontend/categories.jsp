<%-- The categories (objects/category/CategoryHTMLResponse, list): name and priority. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="standardList.jsp"/>
