<%-- Mobile device search action: the building and department given to the mobile devices ("No change" keeps theirs). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.building.Building, com.pelreren.jss.objects.department.Department, com.pelreren.jss.spring.SpringBridge, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<label>Building
<select name="FIELD_MASS_EDIT_LOCATION_MOBILE_DEVICE_BUILDING">
<option value="">No change</option>
<% for (Building building : SpringBridge.beans().getBuildingHelper().getBuildings()) { %><option value="<%= building.getID() %>"><%= HTMLEncoding.encodeHTML(building.getName()) %></option><% } %>
</select>
</label>
<label>Department
<select name="FIELD_MASS_EDIT_LOCATION_MOBILE_DEVICE_DEPARTMENT">
<option value="">No change</option>
<% for (Department department : SpringBridge.beans().getDepartmentHelper().getDepartments()) { %><option value="<%= department.getID() %>"><%= HTMLEncoding.encodeHTML(department.getName()) %></option><% } %>
</select>
</label>
