<%-- A Mac App Store app (objects/macapp/MacAppHTMLResponse): general settings, VPP device assignment, the store sync,
     then the scope (scope.jsp) and Self Service (selfServiceFields.jsp, which posts the site). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.macapp.*, com.pelreren.jss.frontend.selfservice.*, com.pelreren.jss.utils.ITunesStoreUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% MacApp o = (MacApp) request.getAttribute("object");
   int syncTime = o.getITunesSyncTime(); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<label>Bundle ID <input type="text" name="FIELD_BUNDLE_ID_FOR_APP_STORE" value="<%= enc(o.getBundleID()) %>"></label>
<label>Version <input type="text" name="FIELD_VERSION" value="<%= enc(o.getVersion()) %>"></label>
<label>Description <textarea name="description" rows="4" cols="60"><%= enc(o.getDescription()) %></textarea></label>
<label>Mac App Store URL <input type="url" name="appUrl" value="<%= enc(o.getiTunesStoreURL()) %>" size="60"></label>
<label><input type="checkbox" name="isFree"<%= checked(o.isFree()) %>> Free</label>
<label>Distribution Method <select name="FIELD_DEPLOYMENT_METHOD"><%= options(SelfServiceObject.DeploymentOptions.getOptions(), o.getDeploymentMethod() == null ? null : o.getDeploymentMethod().toValue()) %></select></label>
<h2>VPP</h2>
<label><input type="checkbox" name="FIELD_ASSIGN_DEVICE_LICENSES"<%= checked(o.isAssignVppDeviceBasedLicenses()) %>> Assign VPP content (device-based)</label>
<label>VPP Account <select name="FIELD_VPP_ADMIN_ACCOUNT"><option value="-1">None</option><%= options(ITunesStoreObjectHTMLResponse.getVppAdminAccountsAsSelectOptions(o), o.getVppAdminAccountId()) %></select></label>
<h2>App Store Sync</h2>
<label><input type="checkbox" name="FIELD_MAC_APP_ITUNES_SYNC" value="true"<%= checked(o.keepDescriptionAndIconUpToDate()) %>> Keep the description and icon up to date</label>
<label>Store Country <select name="FIELD_ITUNES_DEFAULT_REGION"><%= options(ITunesStoreUtils.getStoreCountries(), o.getITunesRegion()) %></select></label>
<label>Sync Time
    <select name="FIELD_ITUNES_SYNC_TIME_hour"><% for (int h = 1; h <= 12; h++) { %><option<%= selected(h == ((syncTime / 3600) % 12 == 0 ? 12 : (syncTime / 3600) % 12)) %>><%= h %></option><% } %></select> :
    <select name="FIELD_ITUNES_SYNC_TIME_minute"><% for (int m = 0; m < 60; m += 5) { %><option value="<%= m %>"<%= selected(m == (syncTime % 3600) / 60 / 5 * 5) %>><%= m < 10 ? "0" + m : "" + m %></option><% } %></select>
    <select name="FIELD_ITUNES_SYNC_TIME_ampm"><option value="am"<%= selected(syncTime < 43200) %>>AM</option><option value="pm"<%= selected(syncTime >= 43200) %>>PM</option></select>
</label>
<h2>Scope</h2>
<jsp:include page="/WEB-INF/frontend/scope.jsp"/>
<jsp:include page="/WEB-INF/frontend/selfServiceFields.jsp"/>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="FIELD_ICON"/><jsp:param name="label" value="Icon"/></jsp:include>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="FIELD_UPLOAD_VPP_SPREADSHEET"/><jsp:param name="label" value="VPP Codes (spreadsheet)"/></jsp:include>
