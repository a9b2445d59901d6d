<%-- iBeacon regions (objects/ibeacon/IBeaconHTMLResponse): the list. --%>
<%@ page pageEncoding="UTF-8" %>
<jsp:include page="/WEB-INF/frontend/standardList.jsp"/>
