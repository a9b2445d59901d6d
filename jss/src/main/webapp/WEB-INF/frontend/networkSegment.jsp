<%-- A network segment (objects/networksegment/NetworkSegmentHTMLResponse): its address range, where its computers get
     packages, NetBoot and software updates, and the building and department it sets. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.networksegment.*, com.pelreren.jss.objects.netbootserver.NetbootServerHelper, com.pelreren.jss.objects.distributionpoint.DistributionPointHelper, com.pelreren.jss.objects.distributionserver.DistributionServerHelper, com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServerHelper" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% NetworkSegment o = (NetworkSegment) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Display Name <input type="text" name="name" value="<%= enc(o.getName()) %>"></label>
<label>Starting IP Address <input type="text" name="startingAddress" value="<%= enc(o.getStartingAddress()) %>"></label>
<label>Ending IP Address <input type="text" name="endingAddress" value="<%= enc(o.getEndingAddress()) %>"></label>
<label>Install Packages From <select name="FIELD_INSTALL_PACKAGES_FROM"><%= options(NetworkSegmentHTMLResponse.getPackageSourceOptions(), NetworkSegmentHTMLResponse.getInstallOption(o)) %></select></label>
<label>Distribution Point <select name="FIELD_DISTRIBUTION_POINT_OPTIONS"><%= noneAnd(DistributionPointHelper.getDistributionPoints(), o.getDistributionPointID()) %></select></label>
<label>JDS Instance <select name="FIELD_DISTRIBUTION_SERVER_OPTIONS"><%= noneAnd(DistributionServerHelper.getDistributionPoints(), o.getDistributionServerID()) %></select></label>
<label>NetBoot Server <select name="netbootServerID"><%= options(NetbootServerHelper.getNetbootServersAsSelectOptions(true), o.getNetbootServerID()) %></select></label>
<label>Software Update Server <select name="softwareUpdateServerID"><%= noneAnd(SoftwareUpdateServerHelper.getSoftwareUpdateServers(), o.getSoftwareUpdateServerID()) %></select></label>
<label>Building <select name="buildingID"><%= noneAnd(SpringBridge.beans().getBuildingHelper().getBuildings(), o.getBuildingID()) %></select></label>
<label><input type="checkbox" name="overrideBuildings" value="true"<%= checked(o.isOverrideBuildings()) %>> Update the building of computers and devices in this segment</label>
<label>Department <select name="departmentID"><%= noneAnd(SpringBridge.beans().getDepartmentHelper().getDepartments(), o.getDepartmentID()) %></select></label>
<label><input type="checkbox" name="overrideDepartments" value="true"<%= checked(o.isOverrideDepartments()) %>> Update the department of computers and devices in this segment</label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
