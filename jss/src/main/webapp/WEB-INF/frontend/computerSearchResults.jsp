<%-- Computers found by a search (request attribute "computerSearchResult", objects/computer/ComputerSearchResult), or,
     without one, the responder's list (saved advanced computer searches, groups, invitations...). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.computer.ComputerSearchResult, com.pelreren.jss.objects.inventory.ReconField" %>
<%
    ComputerSearchResult result = (ComputerSearchResult) request.getAttribute("computerSearchResult");
    if (result == null) {
%><jsp:include page="standardList.jsp"/><%
    } else {
        if (result.getComputers().isEmpty() && !result.getComputerIDs().isEmpty()) {
            result.inflateComputers();
        }
        String resultTitle = result.getTitle();
        List<ReconField> columns = result.getSortedDenormalizedDisplayFields(true);
        List<?> resultRows = result.getComputers();
        boolean reportValues = true;
        String resultUuid = result.getUUID();
        String exportPage = "exportComputerResultsAssistant.html";
        String actionPage = null;
%>
<%@ include file="searchResultTable.jspf" %>
<%
    }
%>
