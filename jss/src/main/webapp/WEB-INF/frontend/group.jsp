<%-- An account group (objects/user/AccountGroupHTMLResponse): its name, access level, site, members and privileges.
     A directory (LDAP) group takes its members from the directory. --%>
<%@ page pageEncoding="UTF-8" import="java.util.HashSet, java.util.Set, com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.privilege.Privilege, com.pelreren.jss.objects.site.Site, com.pelreren.jss.objects.site.SiteHelper, com.pelreren.jss.objects.user.Account, com.pelreren.jss.objects.user.AccountGroup, com.pelreren.jss.objects.user.AccountGroupHTMLResponse, com.pelreren.jss.objects.user.AccountHelper, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    AccountGroup group = (AccountGroup) request.getAttribute("object");
    Set<String> heldPrivileges = new HashSet<String>();
    for (Privilege p : group.getPrivileges()) {
        heldPrivileges.add(p.getPrivilege());
    }
    int privilegeLevel = group.getPrivilegeLevel() == null ? Account.ADMINISTRATOR.getCode() : group.getPrivilegeLevel().getCode();
    String accessLevel = group.getAccessLevel() == null ? "" : String.valueOf(group.getAccessLevel().getCode());
%>
<jsp:include page="objectFormStart.jsp"/>
<label>Group Name <input type="text" name="FIELD_GROUP_NAME" value="${ui:encode(object.name)}" required></label>
<label>Access Level
<select name="FIELD_ACCESS_LEVEL">
<% for (InputField.SelectOption option : AccountGroupHTMLResponse.getAccountTypeSelectOptions().getOptions()) { %>
<option value="<%= option.getValue() %>"<%= option.getValue().equals(accessLevel) ? " selected" : "" %>><%= option.getOption() %></option>
<% } %>
</select>
</label>
<label>Site (Site Access)
<select name="FIELD_SITE">
<option value="-1">None</option>
<% for (Site site : SiteHelper.getSites()) { %>
<option value="<%= site.getID() %>"<%= site.getID() == group.getSiteID() ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(site.getName()) %></option>
<% } %>
</select>
</label>
<% if (!group.isDirectoryGroup()) { %>
<fieldset>
<legend>Members</legend>
<% for (Account member : AccountHelper.getUsers()) { %>
<label><input type="checkbox" name="FIELD_USER_ID_<%= member.getID() %>"<%= group.getMemberUserIDs().contains(member.getID()) ? " checked" : "" %>> <%= HTMLEncoding.encodeHTML(member.getName()) %></label>
<% } %>
</fieldset>
<% } %>
<%@ include file="privileges.jspf" %>
<jsp:include page="objectFormEnd.jsp"/>
