<%-- The Self Service part of a Self Service object's page (frontend/selfservice/SelfServiceObjectHTMLResponse), inside
     the page's form: site, category, description, install button, display and featured categories (by name) and the
     notification (when Self Service notifications are on). The icon is uploaded after the form (FIELD_ICON). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.frontend.selfservice.SelfServiceObject, com.pelreren.jss.objects.category.*, com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper, com.pelreren.jss.objects.site.SiteHelper, com.pelreren.jss.utils.HTMLEncoding" %>
<%!
    static String enc(Object value) {
        return HTMLEncoding.encodeHTML(value);
    }

    static String checked(boolean flag) {
        return flag ? " checked" : "";
    }
%>
<%
    SelfServiceObject o = (SelfServiceObject) request.getAttribute("object");
%>
<% if (SiteHelper.isSiteAware()) { %>
<label>Site <select name="FIELD_SITE"><option value="-1">None</option>
<% for (com.pelreren.jss.objects.site.Site s : SiteHelper.getSites()) { %><option value="<%= s.getID() %>"<%= o.getSite() != null && o.getSite().getID() == s.getID() ? " selected" : "" %>><%= enc(s.getName()) %></option><% } %>
</select></label>
<% } %>
<label>Category <select name="FIELD_CATEGORY"><option value="-1">None</option>
<% for (Category c : CategoryHelper.getCategories()) { %><option value="<%= c.getID() %>"<%= c.getID() == o.getCategoryID() ? " selected" : "" %>><%= enc(c.getName()) %></option><% } %>
</select></label>
<h2>Self Service</h2>
<label>Description <textarea name="FIELD_SELF_SERVICE_DESCRIPTION" rows="4" cols="60"><%= enc(o.getSelfServiceDescription()) %></textarea></label>
<label>Button Name <input type="text" name="FIELD_INSTALL_BUTTON_TEXT" value="<%= enc(o.getInstallButtonText()) %>"></label>
<label><input type="checkbox" name="FIELD_FORCE_USERS_TO_VIEW_DESCRIPTION"<%= checked(o.isForceUsersToViewDescription()) %>> Make users view the description first</label>
<label><input type="checkbox" name="FIELD_FEATURE_ON_SELF_SERVICE_MAIN_PAGE"<%= checked(o.isFeatureOnMainPage()) %>> Feature on the main page</label>
<table>
<tr><th>Category</th><th>Display In</th><th>Feature In (with an icon)</th></tr>
<% for (Category c : CategoryHelper.getCategories()) { %>
<tr><td><%= enc(c.getName()) %></td>
    <td><input type="checkbox" name="FIELD_SELF_SERVICE_CATEGORIES_DISPLAY" value="<%= enc(c.getName()) %>"<%= checked(o.getCategoryIDs().contains(c.getID())) %>></td>
    <td><input type="checkbox" name="FIELD_SELF_SERVICE_CATEGORIES_FEATURE" value="<%= enc(c.getName()) %>"<%= checked(o.getFeaturedCategoryIDs().contains(c.getID())) %>></td></tr>
<% } %>
</table>
<p>Icon: <%= o.getIcon() == null ? "none" : enc(o.getIconName()) %></p>
<% if (SelfServiceHelper.getSelfService().isNotificationsEnabled()) { %>
<label><input type="checkbox" name="FIELD_SELF_SERVICE_NOTIFICATION"<%= checked(o.getNotification().isEnabled()) %>> Send a notification in Self Service</label>
<label>Subject <input type="text" name="FIELD_SELF_SERVICE_NOTIFICATION_SUBJECT" value="<%= enc(o.getNotification().getSubject()) %>"></label>
<label>Message <textarea name="FIELD_SELF_SERVICE_NOTIFICATION_MESSAGE" rows="3" cols="60"><%= enc(o.getNotification().getMessage()) %></textarea></label>
<% } %>
