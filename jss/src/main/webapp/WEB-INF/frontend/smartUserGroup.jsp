<%-- A smart user group (objects/group/usergroup/SmartUserGroupHTMLResponse): its name, site, whether changes are
     notified, and its criteria (criteria.jspf). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.group.usergroup.UserGroup, com.pelreren.jss.objects.inventory.ReconField, com.pelreren.jss.objects.inventory.ReconFieldHelper, com.pelreren.jss.objects.site.Site, com.pelreren.jss.objects.site.SiteHelper, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    UserGroup group = (UserGroup) request.getAttribute("object");
    List<ReconField> criteriaChoices = ReconFieldHelper.getReconFieldsForUserSmartGroups();
    List<ReconField> currentCriteria = group.getCriteria();
%>
<jsp:include page="objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_SMART_DISPLAY_NAME" value="${ui:encode(object.name)}" required></label>
<label><input type="checkbox" name="FIELD_SMART_NOTIFY"<%= group.isNotifyOnChange() ? " checked" : "" %>> Send email notification on membership change</label>
<% if (SiteHelper.isSiteAware()) { %>
<label>Site
<select name="FIELD_SMART_SITE">
<option value="-1">None</option>
<% for (Site site : SiteHelper.getSites()) { %><option value="<%= site.getID() %>"<%= group.getSite() != null && group.getSite().getID() == site.getID() ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(site.getName()) %></option><% } %>
</select>
</label>
<% } %>
<%@ include file="criteria.jspf" %>
<jsp:include page="objectFormEnd.jsp"/>
