<%-- Computer PreStage enrollments (objects/streamlinedenrollment/computer/ComputerPrestageHTMLResponse), both the page's
     list view when DEP is not set up (DEP_PROGRAM_AVAILABLE false) and one PreStage: its DEP instance, site, name and
     options, the Setup Assistant steps to skip (each posted under its SkipSetupItemEnum name), the local administrator
     account (PrestageAdminAccountHTMLResponse; configured with FIELD_CONFIGURE_PRESTAGE_ACCOUNT, removed with
     RemovePrestageAccount), directory bindings and a passcode (the payload fields of payloadFields.jspf; added with
     FIELD_CONFIGURE_DIRECTORY / FIELD_CONFIGURE_PASSCODE, removed with RemoveDirectory and directoryIndex /
     RemovePasscode), then the shared parts (depPrestageCommon.jspf). The responder adds the "Refresh" button. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.streamlinedenrollment.computer.*, com.pelreren.jss.objects.streamlinedenrollment.PrestageAccountSettings, com.pelreren.jss.objects.streamlinedenrollment.SkipSetupItemEnum, com.pelreren.jss.objects.user.Account" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<%@ include file="/WEB-INF/frontend/payloadFields.jspf" %>
<% if (Boolean.FALSE.equals(request.getAttribute(ComputerPrestageHTMLResponse.DEP_PROGRAM_AVAILABLE)) || !(request.getAttribute("object") instanceof ComputerPrestage)) { %>
<p>PreStage enrollments need a Device Enrollment Program instance. Add one in the settings first.</p>
<% } else {
   ComputerPrestage o = (ComputerPrestage) request.getAttribute("object");
   com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage dp = o;
   boolean editing = request.getAttribute("editingEnabled") != null;
   Account user = (Account) session.getAttribute("user");
   PrestageAccountSettings account = o.getAccountSettings(); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<label>DEP Instance <select name="<%= ComputerPrestageHTMLResponse.FIELD_ACCOUNT %>"><%= options(ComputerPrestageHTMLResponse.getDEPInstanceSelectOptions(user, SiteHelper.getSiteByID(user.getCurrentSiteID())), o.getDeviceEnrollmentProgramInstance() == null ? null : o.getDeviceEnrollmentProgramInstance().getID()) %></select></label>
<% if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) { %>
<label>Site <select name="<%= ComputerPrestageHTMLResponse.FIELD_SITE %>"><%= options(ComputerPrestageHTMLResponse.getSiteSelectOptions(user, o), o.getEnrollmentSite() == null ? null : o.getEnrollmentSite().getID()) %></select></label>
<label><input type="checkbox" name="<%= ComputerPrestageHTMLResponse.FIELD_KEEP_EXISTING_SITE_MEMBERSHIP %>" value="true"<%= checked(o.isKeepExistingSiteMembership()) %>> Keep the site devices already have</label>
<% } %>
<label>Display Name <input type="text" name="<%= ComputerPrestageHTMLResponse.FIELD_PROFILE_NAME %>" value="<%= enc(o.getName()) %>" required></label>
<label><input type="checkbox" name="<%= ComputerPrestageHTMLResponse.FIELD_DEFAULT_PRESTAGE %>" value="true"<%= checked(o.isDefaultPrestage()) %>> Make this the default PreStage of its DEP instance</label>
<label><input type="checkbox" name="<%= ComputerPrestageHTMLResponse.FIELD_IS_MANDATORY %>" value="true"<%= checked(o.isMandatory()) %>> Require enrollment (mandatory)</label>
<label><input type="checkbox" name="<%= ComputerPrestageHTMLResponse.FIELD_IS_MDM_REMOVABLE %>" value="true"<%= checked(o.isMdmRemovable()) %>> Allow the MDM profile to be removed</label>
<label><input type="checkbox" name="<%= ComputerPrestageHTMLResponse.FIELD_REQUIRE_AUTH %>" value="true"<%= checked(o.isRequireAuthentication()) %>> Require authentication</label>
<label>Authentication Prompt <textarea name="<%= ComputerPrestageHTMLResponse.FIELD_AUTH_PROMPT %>" rows="3" cols="60"><%= enc(o.getAuthenticationPrompt()) %></textarea></label>
<label>Support Phone Number <input type="text" name="<%= ComputerPrestageHTMLResponse.FIELD_SUPPORT_PHONE_NUMBER %>" value="<%= enc(o.getSupportPhoneNumber()) %>" required></label>
<label>Department <input type="text" name="<%= ComputerPrestageHTMLResponse.FIELD_PRESTAGE_DEPARTMENT %>" value="<%= enc(o.getDepartment()) %>" required></label>
<fieldset><legend>Setup Assistant steps to skip</legend>
<% for (SkipSetupItemEnum item : SkipSetupItemEnum.values()) { %><label><input type="checkbox" name="<%= item.toString() %>" value="true"<%= checked(o.hasSkipItem(item)) %>> <%= item.toString() %></label> <% } %>
</fieldset>
<h2>Local Administrator Account</h2>
<% if (account == null || !account.getPayloadConfigured()) { %>
<p>Not configured. <% if (editing) { %><button type="submit" name="action" value="<%= ComputerPrestageHTMLResponse.FIELD_CONFIGURE_PRESTAGE_ACCOUNT %>">Configure</button><% } %></p>
<% } else { boolean hasPassword = account.getAdminPassword() != null && !account.getAdminPassword().isEmpty(); %>
<label><input type="checkbox" name="<%= PrestageAdminAccountHTMLResponse.FIELD_CREATE_ADMIN_ACCOUNT %>" value="true"<%= checked(account.shouldCreateLocalAdminAccount()) %>> Create a local administrator account</label>
<label>Username <input type="text" name="<%= PrestageAdminAccountHTMLResponse.FIELD_ADMIN_USERNAME %>" value="<%= enc(account.getAdminUsername()) %>"></label>
<label>Password <input type="password" name="<%= PrestageAdminAccountHTMLResponse.FIELD_ADMIN_PASSWORD %>" value="<%= hasPassword ? "********************" : "" %>" autocomplete="new-password"></label>
<label>Verify Password <input type="password" name="<%= PrestageAdminAccountHTMLResponse.FIELD_ADMIN_PASSWORD %>Verify" value="<%= hasPassword ? "********************" : "" %>" autocomplete="new-password"></label>
<label><input type="checkbox" name="<%= PrestageAdminAccountHTMLResponse.FIELD_HIDE_ADMIN_ACCOUNT %>" value="true"<%= checked(account.isHiddenAdminAccount()) %>> Hide the account</label>
<label>Account Type of the User Created in Setup Assistant <select name="<%= PrestageAdminAccountHTMLResponse.FIELD_USER_ACCOUNT_TYPE %>"><%= options(PrestageAccountSettings.UserAccountType.getSelectOptions(), account.getUserAccountType() == null ? null : account.getUserAccountType().getId()) %></select></label>
<% if (editing) { %><button type="submit" name="action" value="RemovePrestageAccount">Remove Account Settings</button><% } %>
<% } %>
<h2>Directory Bindings</h2>
<% for (int i = 0; i < o.getDirectoryBindings().size(); i++) { %>
<fieldset><legend>Directory <%= i + 1 %></legend>
<%= payloadFields(o.getDirectoryBindings().get(i)) %>
<% if (editing) { %><button type="submit" name="action" value="RemoveDirectory" formaction="computerEnrollmentPrestage.html?directoryIndex=<%= i %>">Remove</button><% } %>
</fieldset>
<% } %>
<% if (editing) { %><p><button type="submit" name="action" value="<%= ComputerPrestageHTMLResponse.FIELD_CONFIGURE_DIRECTORY %>">Add Directory Binding</button></p><% } %>
<h2>Passcode</h2>
<% if (o.getPasscode() == null) { %>
<p>Not configured. <% if (editing) { %><button type="submit" name="action" value="<%= ComputerPrestageHTMLResponse.FIELD_CONFIGURE_PASSCODE %>">Configure</button><% } %></p>
<% } else { %>
<%= payloadFields(o.getPasscode()) %>
<% if (editing) { %><button type="submit" name="action" value="RemovePasscode">Remove Passcode</button><% } %>
<% } %>
<%@ include file="/WEB-INF/frontend/depPrestageCommon.jspf" %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="<%= ComputerPrestageHTMLResponse.FIELD_UPLOAD_ANCHOR_CERTS %>"/><jsp:param name="label" value="Anchor certificate"/></jsp:include>
<% if (o.getID() > 0) { %><jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="<%= ComputerPrestageHTMLResponse.FIELD_UPLOAD_ATTACHMENT %>"/><jsp:param name="label" value="Attachment"/></jsp:include><% } %>
<% } %>
