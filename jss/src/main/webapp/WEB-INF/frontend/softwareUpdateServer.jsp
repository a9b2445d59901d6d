<%-- A software update server (objects/softwareupdateserver/SoftwareUpdateServerHTMLResponse): name, address, port, and whether it is set system-wide. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Name <input type="text" name="name" value="${ui:encode(object.name)}"></label>
<label>Address <input type="text" name="address" value="${ui:encode(object.address)}"></label>
<label>Port <input type="number" name="port" value="${ui:encode(object.port)}"></label>
<label><input type="checkbox" name="systemWide" value="true" ${object.systemWide ? "checked" : ""}> Set system-wide</label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
