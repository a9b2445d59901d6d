<%-- VPP accounts (objects/volumepurchaseprogram/VPPAdminAccountHTMLResponse on vppAdminAccounts.html): the list with
     the licenses purchased and in use of each account. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
