<%-- A VPP account (objects/volumepurchaseprogram/VPPAdminAccountHTMLResponse): its service token (uploaded as
     VPP_ADMIN_ACCOUNT_FILE_UPLOAD in edit mode; organisation and expiry shown), name, site, store country, contact,
     Apple ID and options, the invitations that register users automatically (AUTO_REGISTER_INVITATIONS), and the
     licenses by content type (licensesMap). The AJAX actions revoke all licenses, update one app's licenses (adamID)
     and reclaim the service context; Add Purchased Content opens vppAdminAccountAssistant.html for the account. --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, java.util.Map, com.pelreren.jss.objects.volumepurchaseprogram.*, com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation, com.pelreren.jss.store.StoreSearchEntity, com.pelreren.jss.utils.ITunesStoreUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% VPPAdminAccount o = (VPPAdminAccount) request.getAttribute("object");
   boolean editing = request.getAttribute("editingEnabled") != null;
   VPPAdminAccountPurchasing purchasing = o.getPurchasingInfo();
   Map<?, ?> licensesMap = (Map<?, ?>) request.getAttribute("licensesMap");
   List<?> autoRegister = (List<?>) request.getAttribute(VPPAdminAccountHTMLResponse.AUTO_REGISTER_INVITATIONS); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>Details</h2>
<p>Service token: <%= o.getServiceToken() == null || o.getServiceToken().isEmpty() ? "Not uploaded" : "Uploaded" %><% if (o.isTokenRevoked()) { %> (revoked)<% } %><br>
Organization: <%= enc(o.getOrgName()) %><br>
Expires: <%= enc(o.getExpirationDateDisplay()) %><% if (o.isExpired()) { %> (expired)<% } %></p>
<label>Display Name <input type="text" name="<%= VPPAdminAccountHTMLResponse.VPP_ADMIN_ACCOUNT_DISPLAY_NAME %>" value="<%= enc(o.getName()) %>" required></label>
<% if (SiteHelper.isSiteAware()) { %><label>Site <select name="<%= VPPAdminAccountHTMLResponse.VPP_ADMIN_ACCOUNT_SITE %>"><%= siteOptions(o) %></select></label><% } %>
<label>Store Country <select name="<%= VPPAdminAccountHTMLResponse.VPP_ADMIN_ACCOUNT_STORE_REGION %>"><%= options(ITunesStoreUtils.getStoreCountries(), o.getItunesStoreRegion()) %></select></label>
<label>Contact <input type="text" name="<%= VPPAdminAccountHTMLResponse.VPP_ADMIN_ACCOUNT_CONTACT %>" value="<%= enc(purchasing == null ? null : purchasing.getContact()) %>"></label>
<label>Apple ID <input type="text" name="<%= VPPAdminAccountHTMLResponse.VPP_ADMIN_ACCOUNT_APPLE_ID %>" value="<%= enc(purchasing == null ? null : purchasing.getOrgAppleID()) %>"></label>
<label><input type="checkbox" name="<%= VPPAdminAccountHTMLResponse.VPP_ADMIN_ACCOUNT_POPULATE_CATALOG %>" value="true"<%= checked(o.isPopulateCatalogFromVppContent()) %>> Populate the app catalogs from the purchased content</label>
<label><input type="checkbox" name="<%= VPPAdminAccountHTMLResponse.VPP_ADMIN_ACCOUNT_NOTIFY_DISASSOCIATION %>" value="true"<%= checked(o.isNotifyDisassociation()) %>> Notify users when they are removed from the program</label>
<% if (Boolean.TRUE.equals(request.getAttribute(VPPAdminAccountHTMLResponse.VPP_SHOULD_DISPLAY_AUTO_REGISTRATION)) || o.isAutoRegisterManagedUsersToVPP()) { %>
<label><input type="checkbox" name="<%= VPPAdminAccountHTMLResponse.VPP_ADMIN_ACCOUNT_AUTO_REGISTER_USERS %>" value="true"<%= checked(o.isAutoRegisterManagedUsersToVPP()) %>> Register managed users automatically</label>
<% } %>
<% if (autoRegister != null && !autoRegister.isEmpty()) { %>
<p>Invitations that register users automatically:</p>
<ul><% for (Object item : autoRegister) { VPPInvitation invitation = (VPPInvitation) item; %><li><a href="volumePurchaseProgramInvitations.html?id=<%= invitation.getID() %>&amp;o=r"><%= enc(invitation.getName()) %></a></li><% } %></ul>
<% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="<%= VPPAdminAccountHTMLResponse.VPP_ADMIN_ACCOUNT_FILE_UPLOAD %>"/><jsp:param name="label" value="Service token (.vpptoken)"/></jsp:include>
<% if (o.getID() > 0 && !editing) { %>
<h2>Licenses</h2>
<p><a href="vppAdminAccountAssistant.html?id=<%= o.getID() %>">Add Purchased Content</a></p>
<% if (licensesMap != null) { for (Map.Entry<?, ?> entry : licensesMap.entrySet()) { StoreSearchEntity entity = (StoreSearchEntity) entry.getKey(); %>
<h3><%= entity == null ? "Other" : enc(entity.getDisplayName()) %></h3>
<table class="list">
<tr><th>Name</th><th>Purchased</th><th>In Use</th><th>Available</th><th></th></tr>
<% for (Object item : (List<?>) entry.getValue()) { VPPProgramLicense license = (VPPProgramLicense) item; %>
<tr><td><%= enc(license.getName()) %></td><td><%= license.getLicenseCount() %></td><td><%= license.getUsedLicenseCount() %></td><td><%= license.getUnusedLicenseCount() %></td>
<td><button type="button" onclick="pageAjax({ajaxAction: '<%= VPPAdminAccountHTMLResponse.AJAX_ACTION_UPDATE_APP_LICENSES %>', adamID: '<%= license.getAdamID() %>'}, true)">Update</button></td></tr>
<% } %>
</table>
<% } } %>
<p><button type="button" onclick="if (confirm('Revoke all licenses of this account?')) pageAjax({ajaxAction: '<%= VPPAdminAccountHTMLResponse.AJAX_ACTION_REVOKE_ALL_LICENSES %>'}).then(function (t) { alert(/<status>true</.test(t) ? 'All licenses are being revoked.' : 'The licenses could not be revoked.'); })">Revoke All Licenses</button>
<button type="button" onclick="pageAjax({ajaxAction: '<%= VPPAdminAccountHTMLResponse.AJAX_ACTION_RECLAIM_CLIENT_CONTEXT %>'}).then(function () { alert('Done.'); })">Use This Server for the Service Token</button></p>
<% } %>
