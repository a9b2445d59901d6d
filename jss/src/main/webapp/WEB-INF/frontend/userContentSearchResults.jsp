<%-- VPP content found by a search (request attribute "searchResult", objects/users/UserContentSearchResult); a piece
     of content (userContent.jsp, which objects/users/UserContentHTMLResponse shows through this page); or the
     responder's list (saved advanced user content searches). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.advancedsearch.SearchResult, com.pelreren.jss.objects.inventory.ReconField" %>
<%
    SearchResult<?> result = (SearchResult<?>) request.getAttribute("searchResult");
    if (result == null && request.getAttribute("object") != null) {
%><jsp:include page="userContent.jsp"/><%
    } else if (result == null) {
%><jsp:include page="standardList.jsp"/><%
    } else {
        String resultTitle = result.getTitle();
        List<ReconField> columns = result.getSortedDenormalizedDisplayFields(result.getHeadings(), true);
        List<?> resultRows = result.getResults();
        boolean reportValues = false;
        String resultUuid = result.getUuid();
        String exportPage = "exportUserContentResultsAssistant.html";
        String actionPage = null;
%>
<%@ include file="searchResultTable.jspf" %>
<%
    }
%>
