<%-- An advanced user content search (objects/advancedsearch/AdvancedUserContentSearchHTMLResponse): its name, site,
     criteria and the columns shown. Save stores it; Search runs it without saving; a saved one shows its results
     with View. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.advancedsearch.AdvancedSearch, com.pelreren.jss.objects.inventory.ReconField, com.pelreren.jss.objects.inventory.ReconFieldHelper, com.pelreren.jss.objects.site.Site, com.pelreren.jss.objects.site.SiteHelper, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    AdvancedSearch search = (AdvancedSearch) request.getAttribute("object");
    List<ReconField> criteriaChoices = ReconFieldHelper.getReconFieldsForUserContentSearches();
    List<ReconField> currentCriteria = search.getCriteria();
    List<ReconField> displayChoices = ReconFieldHelper.getDisplayFieldsForUserContentSearches();
    List<ReconField> currentDisplayFields = search.getDisplayFields();
    String displayFieldName = "FIELD_DISPLAY";
%>
<jsp:include page="objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="${ui:encode(object.name)}" required></label>
<% if (SiteHelper.isSiteAware()) { %>
<label>Site
<select name="FIELD_ADVANCED_SEARCH_SITE">
<option value="-1">None</option>
<% for (Site site : SiteHelper.getSites()) { %><option value="<%= site.getID() %>"<%= search.getSite() != null && search.getSite().getID() == site.getID() ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(site.getName()) %></option><% } %>
</select>
</label>
<% } %>
<%@ include file="criteria.jspf" %>
<%@ include file="displayFields.jspf" %>
<% if (request.getAttribute("editingEnabled") != null) { %><p><button type="submit" name="action" value="Search">Search</button></p><% } %>
<jsp:include page="objectFormEnd.jsp"/>
