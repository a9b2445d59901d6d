<%-- Policies (objects/policy/PolicyHTMLResponse): by category. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardCategorizedList.jsp"/>
