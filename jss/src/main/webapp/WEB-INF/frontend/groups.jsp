<%-- The account groups (objects/user/AccountGroupHTMLResponse, list); the responder sends the list to accounts.html,
     which shows them. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="standardList.jsp"/>
