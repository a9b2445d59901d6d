<%-- Certificates issued by the server's certificate authority (objects/pki/IssuedCertificateHTMLResponse): the list. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
