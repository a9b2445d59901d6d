<%-- The computer inventory columns that the account sees in lists and search results
     (objects/userpreferences/computerinventory/ComputerInventoryPreferencesHTMLResponse, request attribute "preferences"). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.inventory.ReconField, com.pelreren.jss.objects.inventory.ReconFieldHelper, com.pelreren.jss.objects.userpreferences.computerinventory.ComputerInventoryPreferences" %>
<%
    ComputerInventoryPreferences preferences = (ComputerInventoryPreferences) request.getAttribute("preferences");
    List<ReconField> displayChoices = ReconFieldHelper.getDisplayFieldsForComputerSearches();
    List<ReconField> currentDisplayFields = preferences == null ? null : preferences.getDisplayFields();
    String displayFieldName = "FIELD_DISPLAY_FIELD";
%>
<jsp:include page="objectFormStart.jsp"/>
<%@ include file="displayFields.jspf" %>
<jsp:include page="objectFormEnd.jsp"/>
