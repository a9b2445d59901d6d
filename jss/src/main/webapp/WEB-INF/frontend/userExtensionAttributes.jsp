<%-- The user extension attributes (objects/users/UserExtensionAttributeHTMLResponse, list). --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="standardList.jsp"/>
