<%-- A removable MAC address (RemovableMACAddressHTMLResponse): a MAC address not used to identify computers. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>MAC Address <input type="text" name="name" value="${ui:encode(object.name)}"></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
