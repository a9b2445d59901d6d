<%-- A mobile device app (objects/mobiledeviceapp/MobileDeviceAppHTMLResponse): from the App Store (its URL, free or VPP)
     or in-house (hosted at a URL or an uploaded .ipa, App; a provisioning profile), how it is distributed and managed,
     its App Store sync, managed app configuration and per-app VPN, then the scope (scope.jsp) and Self Service
     (selfServiceFields.jsp). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.mobiledeviceapp.*, com.pelreren.jss.objects.app.App, com.pelreren.jss.objects.iosconfigurationprofile.*, com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper, com.pelreren.jss.frontend.selfservice.ITunesStoreObjectHTMLResponse, com.pelreren.jss.utils.ITunesStoreUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% MobileDeviceApp o = (MobileDeviceApp) request.getAttribute("object");
   boolean store = o.getType() == App.AppType.AppStore;
   int syncTime = o.getITunesSyncTime(); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<% if (store) { %>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME_FOR_APP_STORE" value="<%= enc(o.getName()) %>"></label>
<label>Bundle ID <input type="text" name="FIELD_BUNDLE_ID_FOR_APP_STORE" value="<%= enc(o.getBundleID()) %>"></label>
<label>Version <input type="text" name="FIELD_VERSION_FOR_APP_STORE" value="<%= enc(o.getVersion()) %>"></label>
<label>App Store URL <input type="url" name="appUrl" value="<%= enc(o.getiTunesStoreURL()) %>" size="60"></label>
<label><input type="checkbox" name="isFree"<%= checked(o.isFree()) %>> Free</label>
<label><input type="checkbox" name="FIELD_ASSIGN_DEVICE_LICENSES"<%= checked(o.isAssignVppDeviceBasedLicenses()) %>> Assign VPP content (device-based)</label>
<label>VPP Account <select name="FIELD_VPP_ADMIN_ACCOUNT"><option value="-1">None</option><%= options(ITunesStoreObjectHTMLResponse.getVppAdminAccountsAsSelectOptions(o), o.getVppAdminAccountId()) %></select></label>
<% } else { %>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME_FOR_IN_HOUSE" value="<%= enc(o.getName()) %>"></label>
<label>Bundle ID <input type="text" name="FIELD_BUNDLE_ID_FOR_IN_HOUSE" value="<%= enc(o.getBundleID()) %>"></label>
<label>Version <input type="text" name="FIELD_VERSION_FOR_IN_HOUSE" value="<%= enc(o.getVersion()) %>"></label>
<%-- the responder reads the one of the two names that fits the master distribution point; both carry the choice --%>
<label>Hosted <select name="hostingLocation" onchange="this.form.elements['FIELD_HOSTING_LOCATION_FOR_DIST_POINTS'].value = this.value"><%= options(o.getHostingOptions(), o.getHostingLocation()) %></select></label>
<input type="hidden" name="FIELD_HOSTING_LOCATION_FOR_DIST_POINTS" value="<%= o.getHostingOptions().isEmpty() ? "0" : enc(o.getHostingLocation() == -1 ? o.getHostingOptions().getOptions().get(0).getValue() : String.valueOf(o.getHostingLocation())) %>">
<label>External URL <input type="url" name="externalURL" value="<%= enc(o.getExternalURL()) %>" size="60"></label>
<p>App File: <%= o.getIpaName() == null || o.getIpaName().isEmpty() ? "none" : enc(o.getIpaName()) %></p>
<label>Provisioning Profile <select name="provisioningProfile"><%= noneAnd(ProvisioningProfileHelper.getProvisioningProfiles(), o.getProvisioningProfileID()) %></select></label>
<% } %>
<label>Description <textarea name="description" rows="3" cols="60"><%= enc(o.getDescription()) %></textarea></label>
<label>Distribution Method <select name="deployment"><option value="prompt"<%= selected(!o.isDeployedViaSelfService()) %>>Install Automatically/Prompt Users to Install</option><option value="selfservice"<%= selected(o.isDeployedViaSelfService()) %>>Make Available in Self Service</option></select></label>
<label><input type="checkbox" name="FIELD_SHOW_APP_AFTER_INSTALL" value="true"<%= checked(o.isMakeAvailableAfterInstall()) %>> Keep available in Self Service after installation</label>
<label><input type="checkbox" name="deployAsManaged" value="true"<%= checked(o.isDeployAsManagedApp()) %>> Distribute as a managed app</label>
<label><input type="checkbox" name="removeApp" value="true"<%= checked(o.isRemoveAppWhenMDMProfileIsRemoved()) %>> Remove the app when the MDM profile is removed</label>
<label><input type="checkbox" name="preventBackup" value="true"<%= checked(o.isPreventBackupOfAppData()) %>> Prevent backup of the app data</label>
<label><input type="checkbox" name="FIELD_TAKE_OVER_MANAGEMENT" value="true"<%= checked(o.doTakeOverManagement()) %>> Take over management of the app if user-installed</label>
<h2>App Store Sync</h2>
<label><input type="checkbox" name="FIELD_DESCRIPTION_ICON_SYNC" value="true"<%= checked(o.keepDescriptionAndIconUpToDate()) %>> Keep the description and icon up to date</label>
<label>Store Country <select name="FIELD_ITUNES_DEFAULT_REGION"><%= options(ITunesStoreUtils.getStoreCountries(), o.getITunesRegion()) %></select></label>
<label>Sync Time
    <select name="FIELD_ITUNES_SYNC_TIME_hour"><% for (int h = 1; h <= 12; h++) { %><option<%= selected(h == ((syncTime / 3600) % 12 == 0 ? 12 : (syncTime / 3600) % 12)) %>><%= h %></option><% } %></select> :
    <select name="FIELD_ITUNES_SYNC_TIME_minute"><% for (int m = 0; m < 60; m += 5) { %><option value="<%= m %>"<%= selected(m == (syncTime % 3600) / 60 / 5 * 5) %>><%= m < 10 ? "0" + m : "" + m %></option><% } %></select>
    <select name="FIELD_ITUNES_SYNC_TIME_ampm"><option value="am"<%= selected(syncTime < 43200) %>>AM</option><option value="pm"<%= selected(syncTime >= 43200) %>>PM</option></select>
</label>
<h2>App Configuration</h2>
<label>Preferences (plist) <textarea name="FIELD_CONFIGURATION_PLIST" rows="8" cols="80"><%= o.getManagedAppConfiguration() == null ? "" : enc(o.getManagedAppConfiguration().getConfigurationPlist()) %></textarea></label>
<label>Per-App VPN <select name="FIELD_PER_APP_VPN"><option value="-1_None">None</option>
<% for (PerAppVpnSelectOption vpn : IOSConfigurationProfileHelper.getPerAppVpnOptions()) { %><option value="<%= enc(vpn.VpnUuid + "_" + vpn.payloadName) %>"<%= selected(vpn.VpnUuid.equals(o.getPerAppVpnUUID())) %>><%= enc(vpn.payloadName) %></option><% } %>
</select></label>
<h2>Scope</h2>
<jsp:include page="/WEB-INF/frontend/scope.jsp"/>
<jsp:include page="/WEB-INF/frontend/selfServiceFields.jsp"/>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="App"/><jsp:param name="label" value="App File (.ipa, in-house)"/></jsp:include>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="Spreadsheet"/><jsp:param name="label" value="VPP Codes (spreadsheet)"/></jsp:include>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="Icon"/><jsp:param name="label" value="Icon"/></jsp:include>
