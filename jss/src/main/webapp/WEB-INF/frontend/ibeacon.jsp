<%-- An iBeacon region (objects/ibeacon/IBeaconHTMLResponse): name, UUID, and the major and minor values (or all). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.ibeacon.IBeacon" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% IBeacon o = (IBeacon) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<label>UUID <input type="text" name="FIELD_PROXIMITY_UUID" value="<%= enc(o.getUuidString()) %>" size="40"></label>
<label><input type="checkbox" name="FIELD_ALL_MAJOR_VALUES" value="true"<%= checked(o.getMajorValue() < 0) %>> All major values</label>
<label>Major Value <input type="number" name="FIELD_MAJOR_VALUE" value="<%= o.getMajorValue() < 0 ? "" : String.valueOf(o.getMajorValue()) %>"></label>
<label><input type="checkbox" name="FIELD_ALL_MINOR_VALUES" value="true"<%= checked(o.getMinorValue() < 0) %>> All minor values</label>
<label>Minor Value <input type="number" name="FIELD_MINOR_VALUE" value="<%= o.getMinorValue() < 0 ? "" : String.valueOf(o.getMinorValue()) %>"></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
