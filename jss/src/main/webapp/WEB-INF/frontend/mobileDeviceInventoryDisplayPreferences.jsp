<%-- The mobile device inventory columns that the account sees in lists and search results
     (objects/userpreferences/mobiledeviceinventory/MobileDeviceInventoryPreferencesHTMLResponse, request attribute "preferences"). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.inventory.ReconField, com.pelreren.jss.objects.inventory.ReconFieldHelper, com.pelreren.jss.objects.userpreferences.mobiledeviceinventory.MobileDeviceInventoryPreferences" %>
<%
    MobileDeviceInventoryPreferences preferences = (MobileDeviceInventoryPreferences) request.getAttribute("preferences");
    List<ReconField> displayChoices = ReconFieldHelper.getDisplayFieldsForMobileDeviceSearches();
    List<ReconField> currentDisplayFields = preferences == null ? null : preferences.getDisplayFields();
    String displayFieldName = "FIELD_DISPLAY_FIELD";
%>
<jsp:include page="objectFormStart.jsp"/>
<%@ include file="displayFields.jspf" %>
<jsp:include page="objectFormEnd.jsp"/>
