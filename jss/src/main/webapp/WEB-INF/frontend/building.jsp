<%-- The buildings (objects/building/BuildingHTMLResponse): the list, or a building's name and address. --%>
<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<% if (request.getAttribute("object") == null) { %>
<jsp:include page="standardList.jsp"/>
<% } else { %>
<jsp:include page="objectFormStart.jsp"/>
<label>Display Name <input type="text" name="name" value="${ui:encode(object.name)}" required></label>
<label>Street Address <input type="text" name="streetAddress1" value="${ui:encode(object.streetAddress1)}"></label>
<label>Street Address 2 <input type="text" name="streetAddress2" value="${ui:encode(object.streetAddress2)}"></label>
<label>City <input type="text" name="city" value="${ui:encode(object.city)}"></label>
<label>State/Province <input type="text" name="stateProvince" value="${ui:encode(object.stateProvince)}"></label>
<label>ZIP/Postal Code <input type="text" name="zipPostalCode" value="${ui:encode(object.zipPostalCode)}"></label>
<label>Country <input type="text" name="country" value="${ui:encode(object.country)}"></label>
<jsp:include page="objectFormEnd.jsp"/>
<% } %>
