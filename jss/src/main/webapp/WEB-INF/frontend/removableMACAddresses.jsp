<%-- Removable MAC addresses (objects/computermanagementframework/removablemacaddress/RemovableMACAddressHTMLResponse):
     the list. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
