<%-- The list of a page's objects by category (HTMLResponse.INCLUDE_PAGE_STANDARD_CATEGORIZED_LIST_OBJECTS), also
     included by the pages' own list JSPs: <jsp:include page="/WEB-INF/frontend/standardCategorizedList.jsp"/>. One
     table a category of the responder's categorizedListObjects, with a New link when the account may create one. --%>
<%@ page pageEncoding="UTF-8" import="java.util.LinkedHashMap, java.util.List, java.util.Map, java.util.TreeMap, com.pelreren.jss.frontend.HTMLResponse" %>
<%
    HTMLResponse<?> responder = (HTMLResponse<?>) request.getAttribute(HTMLResponse.RESPONDER);
    // kept in the responder's order when it sorted them, else by category name
    Map<String, List<?>> categories = responder.getCategorizedListObjects() instanceof LinkedHashMap
            ? new LinkedHashMap<String, List<?>>(responder.getCategorizedListObjects())
            : new TreeMap<String, List<?>>(responder.getCategorizedListObjects());
%>
<%@ include file="listNew.jspf" %>
<%
    for (Map.Entry<String, List<?>> category : categories.entrySet()) {
        List<?> rows = category.getValue();
%>
<h2><%= com.pelreren.jss.utils.HTMLEncoding.encodeHTML(category.getKey()) %></h2>
<%@ include file="listTable.jspf" %>
<%
    }
    if (categories.isEmpty()) {
%>
<p>No items</p>
<%
    }
%>
