<%-- Users found by a search (request attribute "userSearchResult", objects/users/UserSearchResult), or, without one,
     the responder's list (saved advanced user searches, user groups). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.advancedsearch.SearchResult, com.pelreren.jss.objects.inventory.ReconField" %>
<%
    SearchResult<?> result = (SearchResult<?>) request.getAttribute("userSearchResult");
    if (result == null) {
%><jsp:include page="standardList.jsp"/><%
    } else {
        String resultTitle = result.getTitle();
        List<ReconField> columns = result.getSortedDenormalizedDisplayFields(result.getHeadings(), true);
        List<?> resultRows = result.getResults();
        boolean reportValues = false;
        String resultUuid = result.getUuid();
        String exportPage = "exportUserResultsAssistant.html";
        String actionPage = "userSearchActionAssistant.html";
%>
<%@ include file="searchResultTable.jspf" %>
<%
    }
%>
