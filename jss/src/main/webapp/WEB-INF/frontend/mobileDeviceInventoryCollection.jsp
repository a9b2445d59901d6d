<%-- Mobile device inventory collection (objects/mobiledeviceinventorycollection/MobileDeviceInventoryCollectionHTMLResponse):
     how often devices report, and what they report. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollection" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% MobileDeviceInventoryCollection o = (MobileDeviceInventoryCollection) request.getAttribute("object"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<label>Collection Frequency <select name="FIELD_COLLECTION_FREQUENCY"><% for (String f : new String[] {MobileDeviceInventoryCollection.FREQUENCY_ONCE_PER_DAY, MobileDeviceInventoryCollection.FREQUENCY_ONCE_PER_WEEK, MobileDeviceInventoryCollection.FREQUENCY_ONCE_PER_MONTH}) { %><option<%= selected(f.equals(o.getFrequency())) %>><%= enc(f) %></option><% } %></select></label>
<label><input type="checkbox" name="FIELD_COLLECTION_UNMANAGED_APPS"<%= checked(o.isCollectUnmanagedApps()) %>> Collect unmanaged apps</label>
<label><input type="checkbox" name="FIELD_UPDATE_LDAP_INFO"<%= checked(o.isUpdateLDAPInfoOnMobileDeviceInventorySubmissions()) %>> Update user and location from LDAP on inventory submissions</label>
<label><input type="checkbox" name="FIELD_MONITOR_BEACONS"<%= checked(o.isMonitorBeacons()) %>> Monitor iBeacon regions</label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
