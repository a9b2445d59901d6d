<%-- Mobile devices found by a search (request attribute "mobileDeviceSearchResult",
     objects/mobiledevice/MobileDeviceSearchResult), or, without one, the responder's list (saved advanced mobile device
     searches, groups, enrollment profiles...). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.mobiledevice.MobileDeviceSearchResult, com.pelreren.jss.objects.inventory.ReconField" %>
<%
    MobileDeviceSearchResult result = (MobileDeviceSearchResult) request.getAttribute("mobileDeviceSearchResult");
    if (result == null) {
%><jsp:include page="standardList.jsp"/><%
    } else {
        if (result.getMobileDevices().isEmpty() && !result.getMobileDeviceIDs().isEmpty()) {
            result.inflateMobileDevices();
        }
        String resultTitle = result.getTitle();
        List<ReconField> columns = result.getSortedDenormalizedDisplayFields(true);
        List<?> resultRows = result.getMobileDevices();
        boolean reportValues = true;
        String resultUuid = result.getUUID();
        String exportPage = "exportMobileDeviceResultsAssistant.html";
        String actionPage = "mobileDeviceSearchActionAssistant.html";
%>
<%@ include file="searchResultTable.jspf" %>
<%
    }
%>
