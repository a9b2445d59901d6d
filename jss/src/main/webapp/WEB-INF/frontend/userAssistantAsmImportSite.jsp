<%-- User import from Apple School Manager: the site the imported users are added to. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.site.Site, com.pelreren.jss.objects.site.SiteHelper, com.pelreren.jss.utils.HTMLEncoding" %>
<label>Site
<select name="FIELD_SITE">
<option value="-1">None</option>
<% for (Site site : SiteHelper.getSites()) { %><option value="<%= site.getID() %>"><%= HTMLEncoding.encodeHTML(site.getName()) %></option><% } %>
</select>
</label>
