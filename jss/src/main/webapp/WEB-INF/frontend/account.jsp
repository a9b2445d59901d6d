<%-- An account of the web interface (objects/user/AccountHTMLResponse): its details, password, access level, site,
     groups and privileges. A directory (LDAP) account has no password here. --%>
<%@ page pageEncoding="UTF-8" import="java.util.HashSet, java.util.List, java.util.Set, com.pelreren.jss.objects.privilege.Privilege, com.pelreren.jss.objects.site.Site, com.pelreren.jss.objects.site.SiteHelper, com.pelreren.jss.objects.user.Account, com.pelreren.jss.objects.user.AccountGroup, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    Account account = (Account) request.getAttribute("object");
    Set<String> heldPrivileges = new HashSet<String>();
    for (Privilege p : account.getPrivileges()) {
        heldPrivileges.add(p.getPrivilege());
    }
    int privilegeLevel = account.getPrivilegeLevel() == null ? Account.ADMINISTRATOR.getCode() : account.getPrivilegeLevel().getCode();
    int accessLevel = account.getAccessLevel() == null ? Account.FULL_ACCESS.getCode() : account.getAccessLevel().getCode();
%>
<jsp:include page="objectFormStart.jsp"/>
<label>Username <input type="text" name="FIELD_USERNAME" value="${ui:encode(object.name)}" required></label>
<label>Full Name <input type="text" name="FIELD_REALNAME" value="${ui:encode(object.realname)}"></label>
<label>Email Address <input type="email" name="FIELD_EMAIL" value="${ui:encode(object.email)}"></label>
<label>Phone Number <input type="text" name="FIELD_PHONE" value="${ui:encode(object.phone)}"></label>
<% if (!account.isDirectoryUser()) { %>
<label>Password <input type="password" name="FIELD_PASSWORD" value="<%= account.getID() == -1 ? "" : "********************" %>"></label>
<label>Verify Password <input type="password" name="FIELD_PASSWORDVerify" value="<%= account.getID() == -1 ? "" : "********************" %>"></label>
<label><input type="checkbox" name="FIELD_CHANGE_PASSWORD_AT_NEXT_LOGIN"<%= account.isChangePasswordAtNextLogin() ? " checked" : "" %>> Force password change at next login</label>
<% } %>
<label>Account Status
<select name="FIELD_ACCOUNT_STATUS">
<% for (Account.AccountStatus status : Account.AccountStatus.values()) { %>
<option value="<%= status.getCode() %>"<%= status == account.getAccountStatus() ? " selected" : "" %>><%= status %></option>
<% } %>
</select>
</label>
<label>Access Level
<select name="FIELD_ACCESS_LEVEL">
<option value="<%= Account.FULL_ACCESS.getCode() %>"<%= accessLevel == Account.FULL_ACCESS.getCode() ? " selected" : "" %>>Full Access</option>
<option value="<%= Account.SITE_ACCESS.getCode() %>"<%= accessLevel == Account.SITE_ACCESS.getCode() ? " selected" : "" %>>Site Access</option>
<option value="<%= Account.GROUP_BASED_ACCESS.getCode() %>"<%= accessLevel == Account.GROUP_BASED_ACCESS.getCode() ? " selected" : "" %>>Group Access</option>
</select>
</label>
<label>Site (Site Access)
<select name="FIELD_SITE">
<option value="-1">None</option>
<% for (Site site : SiteHelper.getSites()) { %>
<option value="<%= site.getID() %>"<%= site.getID() == account.getCurrentSiteID() ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(site.getName()) %></option>
<% } %>
</select>
</label>
<fieldset>
<legend>Groups (Group Access)</legend>
<%
    List<?> groups = (List<?>) request.getAttribute("groups");
    if (groups != null) {
        for (Object g : groups) {
            AccountGroup group = (AccountGroup) g;
%><label><input type="checkbox" name="FIELD_GROUP_ID_<%= group.getID() %>"<%= account.getGroupMembershipIDs().contains(group.getID()) ? " checked" : "" %>> <%= HTMLEncoding.encodeHTML(group.getName()) %></label><%
        }
    }
%>
</fieldset>
<%@ include file="privileges.jspf" %>
<jsp:include page="objectFormEnd.jsp"/>
