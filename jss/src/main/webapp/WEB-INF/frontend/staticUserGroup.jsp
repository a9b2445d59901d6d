<%-- A static user group (objects/group/usergroup/StaticUserGroupHTMLResponse): its name, site and members. The members
     are posted as one comma-separated list of user IDs (FIELD_STATIC_USER), kept up to date as boxes are ticked. --%>
<%@ page pageEncoding="UTF-8" import="java.util.Set, com.pelreren.jss.objects.group.usergroup.UserGroup, com.pelreren.jss.objects.site.Site, com.pelreren.jss.objects.site.SiteHelper, com.pelreren.jss.objects.users.User, com.pelreren.jss.objects.users.UserHelper, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    UserGroup group = (UserGroup) request.getAttribute("object");
    Set<Integer> members = group.getObjectIDs();
    StringBuilder ids = new StringBuilder();
    for (Integer id : members) {
        ids.append(ids.length() == 0 ? "" : ",").append(id);
    }
%>
<jsp:include page="objectFormStart.jsp"/>
<label>Display Name <input type="text" name="FIELD_STATIC_DISPLAY_NAME" value="${ui:encode(object.name)}" required></label>
<% if (SiteHelper.isSiteAware()) { %>
<label>Site
<select name="FIELD_STATIC_SITE">
<option value="-1">None</option>
<% for (Site site : SiteHelper.getSites()) { %><option value="<%= site.getID() %>"<%= group.getSite() != null && group.getSite().getID() == site.getID() ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(site.getName()) %></option><% } %>
</select>
</label>
<% } %>
<input type="hidden" name="FIELD_STATIC_USER" value="<%= ids %>">
<fieldset>
<legend>Members</legend>
<% for (User member : UserHelper.getAllUsers()) { %>
<label><input type="checkbox" class="member" value="<%= member.getID() %>"<%= members.contains(member.getID()) ? " checked" : "" %>
    onchange="var f = this.form; f.FIELD_STATIC_USER.value = Array.prototype.map.call(f.querySelectorAll('.member:checked'), function (e) { return e.value; }).join(',');">
    <%= HTMLEncoding.encodeHTML(member.getName()) %></label>
<% } %>
</fieldset>
<jsp:include page="objectFormEnd.jsp"/>
