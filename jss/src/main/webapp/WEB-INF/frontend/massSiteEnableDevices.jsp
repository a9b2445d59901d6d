<%-- Mobile device search action: the site the mobile devices are moved to. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.site.Site, com.pelreren.jss.objects.site.SiteHelper, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<input type="hidden" name="uuid" value="${ui:encode(param.uuid)}">
<label>Site
<select name="FIELD_MASS_EDIT_SITE_ENABLE_MOBILE_DEVICES_SITE">
<option value="-1">None</option>
<% for (Site site : SiteHelper.getSites()) { %><option value="<%= site.getID() %>"><%= HTMLEncoding.encodeHTML(site.getName()) %></option><% } %>
</select>
</label>
