<%-- A user (objects/users/UserHTMLResponse): the user's details, roster information, extension attributes, and the
     computers, mobile devices and peripherals assigned to the user. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.CRUDObject, com.pelreren.jss.objects.extensionattribute.ExtensionAttribute, com.pelreren.jss.objects.user.Account, com.pelreren.jss.objects.users.User, com.pelreren.jss.objects.users.UserExtensionAttribute, com.pelreren.jss.objects.users.UserHTMLResponse, com.pelreren.jss.objects.users.roster.RosterUser, com.pelreren.jss.utils.HTMLEncoding" %>
<%@ taglib prefix="ui" uri="/WEB-INF/ui.tld" %>
<%
    User shown = (User) request.getAttribute("object");
    RosterUser roster = shown.getRosterUser();
    Account account = (Account) session.getAttribute("user");
%>
<jsp:include page="objectFormStart.jsp"/>
<label>Username <input type="text" name="FIELD_USERNAME" value="${ui:encode(object.username)}" required></label>
<label>Full Name <input type="text" name="FIELD_REAL_NAME" value="${ui:encode(object.realname)}"></label>
<label>Email Address <input type="email" name="FIELD_EMAIL_ADDRESS" value="${ui:encode(object.email)}" required></label>
<label>Phone Number <input type="text" name="FIELD_PHONE" value="${ui:encode(object.phone)}"></label>
<label>Position <input type="text" name="FIELD_POSITION" value="${ui:encode(object.position)}"></label>
<% if (account.isPrivileged("Update Education Settings")) { %>
<label><input type="checkbox" name="FIELD_ENABLE_CUSTOM_PHOTO_URL"<%= shown.isEnableCustomPhotoUrl() ? " checked" : "" %>> Use a custom photo URL</label>
<label>Custom Photo URL <input type="url" name="FIELD_CUSTOM_PHOTO_URL" value="${ui:encode(object.customPhotoUrl)}"></label>
<% } %>
<fieldset>
<legend>Roster</legend>
<label>Name <input type="text" name="FIELD_ROSTER_NAME" value="<%= roster == null ? "" : HTMLEncoding.encodeHTML(roster.getName()) %>"></label>
<label>Managed Apple ID <input type="text" name="FIELD_ROSTER_MANAGED_APPLE_ID" value="<%= roster == null ? "" : HTMLEncoding.encodeHTML(roster.getManagedAppleId()) %>"></label>
<label>Passcode Type
<select name="FIELD_ROSTER_PASSCODE_TYPE">
<% for (InputField.SelectOption option : UserHTMLResponse.getPassCodeTypes().getOptions()) { %>
<option value="<%= option.getValue() %>"<%= roster != null && roster.getPasscodeType() != null && option.getValue().equals(roster.getPasscodeType().toString()) ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(option.getOption()) %></option>
<% } %>
</select>
</label>
</fieldset>
<% if (!shown.getExtensionAttributes().isEmpty()) { %>
<fieldset>
<legend>Extension Attributes</legend>
<%
    for (UserExtensionAttribute ea : shown.getExtensionAttributes()) {
        String value = ea.getValueOnClient() == null ? "" : ea.getValueOnClient();
        if (ea.getType() == ExtensionAttribute.TYPE_POPUP_MENU) {
%><label><%= HTMLEncoding.encodeHTML(ea.getName()) %> <select name="<%= HTMLEncoding.encodeHTML(ea.getIdentifier()) %>"><option value=""></option>
<% for (String choice : ea.getPopupMenuValues()) { %><option<%= choice.equals(value) ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(choice) %></option><% } %>
</select></label><%
        } else if (ea.getType() == ExtensionAttribute.TYPE_TEXT) {
%><label><%= HTMLEncoding.encodeHTML(ea.getName()) %> <input type="text" name="<%= HTMLEncoding.encodeHTML(ea.getIdentifier()) %>" value="<%= HTMLEncoding.encodeHTML(value) %>"></label><%
        } else {
%><p><%= HTMLEncoding.encodeHTML(ea.getName()) %>: <%= HTMLEncoding.encodeHTML(value) %></p><%
        }
    }
%>
</fieldset>
<% } %>
<jsp:include page="objectFormEnd.jsp"/>
<%
    String[] titles = {"Computers", "Mobile Devices", "Peripherals"};
    List<?>[] lists = {shown.getComputers(), shown.getMobileDevices(), shown.getPeripherals()};
    for (int i = 0; i < titles.length; i++) {
        if (lists[i] == null || lists[i].isEmpty()) {
            continue;
        }
%>
<h2><%= titles[i] %></h2>
<ul>
<%
        for (Object o : lists[i]) {
            CRUDObject item = (CRUDObject) o;
            String link = item.getHyperlink();
%><li><% if (link != null) { %><a href="<%= HTMLEncoding.encodeHTML(link) %>"><%= HTMLEncoding.encodeHTML(item.getName()) %></a><% } else { %><%= HTMLEncoding.encodeHTML(item.getName()) %><% } %></li><%
        }
%>
</ul>
<%
    }
%>
