<%-- Webhooks (objects/webhook/WebhookHTMLResponse): the list with each webhook's event and URL. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
