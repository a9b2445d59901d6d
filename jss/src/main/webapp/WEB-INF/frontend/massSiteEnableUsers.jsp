<%-- User search action: the site the users are added to. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.site.Site, com.pelreren.jss.objects.site.SiteHelper, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<label>Site
<select name="FIELD_MASS_EDIT_SITE_ENABLE_USERS_SITE">
<% for (Site site : SiteHelper.getSites()) { %><option value="<%= site.getID() %>"><%= HTMLEncoding.encodeHTML(site.getName()) %></option><% } %>
</select>
</label>
