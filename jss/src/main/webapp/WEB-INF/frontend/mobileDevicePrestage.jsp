<%-- Mobile device PreStage enrollments (objects/streamlinedenrollment/mobiledevice/MobileDevicePrestageHTMLResponse),
     both the page's list view when DEP is not set up (DEP_PROGRAM_AVAILABLE false) and one PreStage: its DEP instance,
     site, name and options (supervision, shared iPad and its account count, pairing, mandatory, and "prevent removal":
     the responder sets removable when the box is absent), the Setup Assistant steps to skip (each posted under its
     SkipSetupItemEnum name), device names (default, serial numbers or a list, prefix and suffix), then the shared parts
     (depPrestageCommon.jspf). The responder adds the "Refresh" button. --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.*, com.pelreren.jss.objects.streamlinedenrollment.SkipSetupItemEnum, com.pelreren.jss.objects.user.Account" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% if (Boolean.FALSE.equals(request.getAttribute("DEP_PROGRAM_AVAILABLE")) || !(request.getAttribute("object") instanceof MobileDevicePrestage)) { %>
<p>PreStage enrollments need a Device Enrollment Program instance. Add one in the settings first.</p>
<% } else {
   MobileDevicePrestage o = (MobileDevicePrestage) request.getAttribute("object");
   com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage dp = o;
   boolean editing = request.getAttribute("editingEnabled") != null;
   Account user = (Account) session.getAttribute("user"); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<label>DEP Instance <select name="<%= MobileDevicePrestageHTMLResponse.FIELD_ACCOUNT %>"><%= options(MobileDevicePrestageHTMLResponse.getDEPInstanceSelectOptions(user, SiteHelper.getSiteByID(user.getCurrentSiteID())), o.getDeviceEnrollmentProgramInstance() == null ? null : o.getDeviceEnrollmentProgramInstance().getID()) %></select></label>
<% if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) { %>
<label>Site <select name="<%= MobileDevicePrestageHTMLResponse.FIELD_SITE %>"><%= options(MobileDevicePrestageHTMLResponse.getSiteSelectOptions(user, o), o.getEnrollmentSite() == null ? null : o.getEnrollmentSite().getID()) %></select></label>
<label><input type="checkbox" name="<%= MobileDevicePrestageHTMLResponse.FIELD_KEEP_EXISTING_SITE_MEMBERSHIP %>" value="true"<%= checked(o.isKeepExistingSiteMembership()) %>> Keep the site devices already have</label>
<% } %>
<label>Display Name <input type="text" name="<%= MobileDevicePrestageHTMLResponse.FIELD_PROFILE_NAME %>" value="<%= enc(o.getName()) %>" required></label>
<label><input type="checkbox" name="<%= MobileDevicePrestageHTMLResponse.FIELD_DEFAULT_PRESTAGE %>" value="true"<%= checked(o.isDefaultPrestage()) %>> Make this the default PreStage of its DEP instance</label>
<label><input type="checkbox" name="<%= MobileDevicePrestageHTMLResponse.FIELD_IS_SUPERVISED %>" value="true"<%= checked(o.isSupervised()) %>> Supervise devices</label>
<label><input type="checkbox" name="<%= MobileDevicePrestageHTMLResponse.FIELD_IS_MULTI_USER %>" value="true"<%= checked(o.isMultiUser()) %>> Shared iPad (supervised devices only)</label>
<label>Maximum Shared Accounts <select name="<%= MobileDevicePrestageHTMLResponse.FIELD_IS_MAXIMUM_SHARED_ACCOUNTS %>"><%= options(o.getMaximumSharedAccountsOptions(), o.getMaximumSharedAccounts()) %></select></label>
<label><input type="checkbox" name="<%= MobileDevicePrestageHTMLResponse.FIELD_ALLOW_PAIRING %>" value="true"<%= checked(o.isAllowPairing()) %>> Allow pairing</label>
<label><input type="checkbox" name="<%= MobileDevicePrestageHTMLResponse.FIELD_IS_MANDATORY %>" value="true"<%= checked(o.isMandatory()) %>> Require enrollment (mandatory)</label>
<label><input type="checkbox" name="<%= MobileDevicePrestageHTMLResponse.FIELD_IS_MDM_REMOVABLE %>" value="true"<%= checked(!o.isMdmRemovable()) %>> Prevent removal of the MDM profile (supervised devices only)</label>
<label><input type="checkbox" name="<%= MobileDevicePrestageHTMLResponse.FIELD_REQUIRE_AUTH %>" value="true"<%= checked(o.isRequireAuthentication()) %>> Require authentication</label>
<label>Authentication Prompt <textarea name="<%= MobileDevicePrestageHTMLResponse.FIELD_AUTH_PROMPT %>" rows="3" cols="60"><%= enc(o.getAuthenticationPrompt()) %></textarea></label>
<label>Support Phone Number <input type="text" name="<%= MobileDevicePrestageHTMLResponse.FIELD_SUPPORT_PHONE_NUMBER %>" value="<%= enc(o.getSupportPhoneNumber()) %>" required></label>
<label>Department <input type="text" name="<%= MobileDevicePrestageHTMLResponse.FIELD_PRESTAGE_DEPARTMENT %>" value="<%= enc(o.getDepartment()) %>" required></label>
<fieldset><legend>Setup Assistant steps to skip</legend>
<% for (SkipSetupItemEnum item : SkipSetupItemEnum.values()) { %><label><input type="checkbox" name="<%= item.toString() %>" value="true"<%= checked(o.hasSkipItem(item)) %>> <%= item.toString() %></label> <% } %>
</fieldset>
<h2>Device Names</h2>
<label><input type="checkbox" name="<%= MobileDevicePrestageHTMLResponse.FIELD_MANAGE_NAMES %>" value="true"<%= checked(o.isManageNames()) %>> Assign names to devices</label>
<label>Names From <select name="<%= MobileDevicePrestageHTMLResponse.FIELD_ASSIGN_NAMES_USING %>"><%= options(MobileDevicePrestageHTMLResponse.getAssignNamesUsingChoices(), o.getAssignNamesUsing() == null ? MobileDevicePrestage.ASSIGN_NAMES_USING_DEFAULT : o.getAssignNamesUsing()) %></select></label>
<label>List of Names (one per line) <textarea name="<%= MobileDevicePrestageHTMLResponse.FIELD_DEVICE_NAMES %>" rows="6" cols="40"><%= enc(o.getDeviceNamesForTextArea()) %></textarea></label>
<label>Prefix <input type="text" name="<%= MobileDevicePrestageHTMLResponse.FIELD_PREFIX %>" value="<%= enc(o.getDeviceNamePrefix()) %>"></label>
<label>Suffix <input type="text" name="<%= MobileDevicePrestageHTMLResponse.FIELD_SUFFIX %>" value="<%= enc(o.getDeviceNameSuffix()) %>"></label>
<%@ include file="/WEB-INF/frontend/depPrestageCommon.jspf" %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="<%= MobileDevicePrestageHTMLResponse.FIELD_UPLOAD_ANCHOR_CERTS %>"/><jsp:param name="label" value="Anchor certificate"/></jsp:include>
<% if (o.getID() > 0) { %><jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="<%= MobileDevicePrestageHTMLResponse.FIELD_UPLOAD_ATTACHMENT %>"/><jsp:param name="label" value="Attachment"/></jsp:include><% } %>
<% } %>
