<%-- An advanced computer search (objects/advancedsearch/AdvancedComputerSearchHTMLResponse): its name, site,
     criteria and the columns shown. A new search runs when saved, unless "Save this search" is ticked; a saved one
     shows its results with View. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.advancedsearch.AdvancedSearch, com.pelreren.jss.objects.inventory.ReconField, com.pelreren.jss.objects.inventory.ReconFieldHelper, com.pelreren.jss.objects.site.Site, com.pelreren.jss.objects.site.SiteHelper, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    AdvancedSearch search = (AdvancedSearch) request.getAttribute("object");
    List<ReconField> criteriaChoices = ReconFieldHelper.getReconFieldsForComputerSearches();
    List<ReconField> currentCriteria = search.getCriteria();
    List<ReconField> displayChoices = ReconFieldHelper.getDisplayFieldsForComputerSearches();
    List<ReconField> currentDisplayFields = search.getDisplayFields();
    String displayFieldName = "FIELD_DISPLAY";
%>
<jsp:include page="objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_COMPUTER_DISPLAY_NAME" value="${ui:encode(object.name)}" required></label>
<% if (search.getID() <= 0) { %><label><input type="checkbox" name="FIELD_SAVE_SEARCH"> Save this search</label><% } %>
<% if (SiteHelper.isSiteAware()) { %>
<label>Site
<select name="FIELD_ADVANCED_COMPUTER_SEARCH_SITE">
<option value="-1">None</option>
<% for (Site site : SiteHelper.getSites()) { %><option value="<%= site.getID() %>"<%= search.getSite() != null && search.getSite().getID() == site.getID() ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(site.getName()) %></option><% } %>
</select>
</label>
<% } %>
<%@ include file="criteria.jspf" %>
<%@ include file="displayFields.jspf" %>
<jsp:include page="objectFormEnd.jsp"/>
