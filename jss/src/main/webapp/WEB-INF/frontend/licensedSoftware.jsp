<%-- Licensed software (objects/licensedsoftware/LicensedSoftwareHTMLResponse; also licensedSoftwareTemplates.html, which
     opens a template as a new record). The page edits either the record (userIsEditing=object: general settings, the
     software definitions, changed at once through licensedSoftware.ajax, and the list of licenses) or one license
     (userIsEditing=license, arrayIndex; editLicense and addLicense open it, deleteLicense removes it). --%>
<%@ page pageEncoding="UTF-8" import="java.util.List, com.pelreren.jss.objects.licensedsoftware.*, com.pelreren.jss.objects.licensedsoftware.swid.*, com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedSoftwareDefinition, com.pelreren.jss.objects.inventory.PurchasingInformation" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% boolean editing = request.getAttribute("editingEnabled") != null;
   if ("license".equals(request.getAttribute("userIsEditing"))) {
       LicensedSoftwareLicense l = (LicensedSoftwareLicense) request.getAttribute("license");
       PurchasingInformation p = l.getPurchasingInformation(); %>
<%-- the license's form posts the record's id and operation, not the license's --%>
<form method="post" action="licensedSoftware.html" autocomplete="off">
<input type="hidden" name="id" value="${ui:encode(param.id)}">
<input type="hidden" name="o" value="${ui:encode(param.o)}">
<input type="hidden" name="session-token" value="${ui:encode(sessionScope.user.sessionToken)}">
<input type="hidden" name="userIsEditing" value="license">
<input type="hidden" name="arrayIndex" value="<%= request.getAttribute("arrayIndex") %>">
<h2>License</h2>
<label>Serial Number 1 <input type="text" name="FIELD_SERIAL_NUMBER_1" value="<%= enc(l.getSerialNumber1()) %>"></label>
<label>Serial Number 2 <input type="text" name="FIELD_SERIAL_NUMBER_2" value="<%= enc(l.getSerialNumber2()) %>"></label>
<label>Organization Name <input type="text" name="FIELD_ORGANIZATION_NAME" value="<%= enc(l.getOrganizationName()) %>"></label>
<label>Registered To <input type="text" name="FIELD_REGISTERED_TO" value="<%= enc(l.getRegisteredTo()) %>"></label>
<label>License Type <select name="FIELD_LICENSE_TYPE"><% for (String t : new String[] {"Standard", "Volume", "Site"}) { %><option<%= selected(t.equals(l.getLicenseType())) %>><%= t %></option><% } %></select></label>
<label>License Count <input type="number" name="FIELD_LICENSED_COUNT" value="<%= l.getLicenseCount() %>"></label>
<label>Notes <textarea name="FIELD_NOTES" rows="3" cols="60"><%= enc(l.getNotes()) %></textarea></label>
<h2>Purchasing</h2>
<label>License <select name="FIELD_PERPETUAL_OR_ANNUAL_LICENSE"><option<%= selected(p.isPurchased()) %>>Perpetual License</option><option<%= selected(!p.isPurchased()) %>>Annual License</option></select></label>
<label>PO Number <input type="text" name="FIELD_PO_NUMBER" value="<%= enc(p.getPoNumber()) %>"></label>
<label>PO Date <input type="date" name="FIELD_PO_DATE" value="<%= date(p.getPoDate()) %>"></label>
<label>Vendor <input type="text" name="FIELD_VENDOR" value="<%= enc(p.getVendor()) %>"></label>
<label>License Expires <input type="date" name="FIELD_LICENSE_EXPIRES" value="<%= date(p.getWarrantyDate()) %>"></label>
<label>Purchase Price <input type="text" name="FIELD_PURCHASE_PRICE" value="<%= enc(p.getPurchasePrice()) %>"></label>
<label>Life Expectancy <select name="FIELD_LIFE_EXPECTANCY"><%= options(PurchasingInformation.getLifeExpectancyOptions(), p.getLifeExpectancy()) %></select></label>
<label>Purchasing Account <input type="text" name="FIELD_PURCHASING_ACCOUNT" value="<%= enc(p.getPurchasingAccount()) %>"></label>
<label>Purchasing Contact <input type="text" name="FIELD_PURCHASING_CONTACT" value="<%= enc(p.getPurchasingContact()) %>"></label>
<p><button type="submit" name="action" value="Save">Done with the license</button> (then save the record)</p>
</form>
<% } else { %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<%
       LicensedSoftware o = (LicensedSoftware) request.getAttribute("object");
       String is = LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS.toString();
       String like = LicensedSoftwareDefinition.LicensedSoftwareCompareType.LIKE.toString(); %>
<input type="hidden" name="userIsEditing" value="object">
<h2>General</h2>
<label>Display Name <input type="text" name="FIELD_DISPLAY_NAME" value="<%= enc(o.getName()) %>"></label>
<% if (SiteHelper.isSiteAware()) { %><label>Site <select name="FIELD_SITE"><%= siteOptions(o) %></select></label><% } %>
<label>Publisher <input type="text" name="FIELD_PUBLISHER" value="<%= enc(o.getPublisher()) %>"></label>
<label>Platform <select name="FIELD_PLATFORM"><% for (String p : new String[] {"Mac", "Windows"}) { %><option<%= selected(p.equals(o.getPlatform())) %>><%= p %></option><% } %></select></label>
<label><input type="checkbox" name="FIELD_SEND_NOTIFICATION_ON_VIOLATION"<%= checked(o.isSendNotification()) %>> Send email notification on violation</label>
<label><input type="checkbox" name="FIELD_REMOVE_TITLES_FROM_INVENTORY_REPORTS"<%= checked(o.isRemoveTitlesFromReports()) %>> Remove titles from inventory reports</label>
<label><input type="checkbox" name="FIELD_EXCLUDE_MAC_APP_STORE_APPS"<%= checked(o.isExcludeMacAppStoreApps()) %>> Exclude Mac App Store apps</label>
<label>Notes <textarea name="FIELD_NOTES" rows="3" cols="60"><%= enc(o.getNotes()) %></textarea></label>
<h2>Software Definitions</h2>
<label>Identify By <select name="FIELD_IDENTIFICATION_METHOD"><option value="0"<%= selected(o.getIdentificationMethod() == 0) %>>Name and version</option><option value="1"<%= selected(o.getIdentificationMethod() == 1) %>>Software ID tags</option></select></label>
<table>
<tr><th>Type</th><th>Name</th><th>Version</th><th></th></tr>
<% String[][] kinds = {{"app", "Application"}, {"font", "Font"}, {"plugin", "Plug-in"}};
   List<?>[] lists = {o.getApplications(), o.getFonts(), o.getPlugins()};
   for (int k = 0; k < kinds.length; k++) {
       for (int i = 0; i < lists[k].size(); i++) {
           LicensedSoftwareDefinition d = (LicensedSoftwareDefinition) lists[k].get(i); %>
<tr><td><%= kinds[k][1] %></td><td><%= enc(d.getName()) %></td><td><%= enc(d.getCompareType()) %> <%= enc(d.getVersion()) %></td>
    <td><% if (editing) { %><button type="button" onclick="pageAjax({ajaxAction: 'AJAX_ACTION_DELETE_FILE_SYSTEM_OBJECT', fsoType: '<%= kinds[k][0] %>', fsoIndex: '<%= i %>'}, true)">Delete</button><% } %></td></tr>
<%     }
   } %>
</table>
<% if (editing) { %>
<p><select id="fsoType"><option value="app">Application</option><option value="font">Font</option><option value="plugin">Plug-in</option></select>
   <input type="text" id="fsoName" placeholder="Name"> <select id="fsoCompare"><option value="<%= enc(like) %>">like</option><option value="<%= enc(is) %>">is</option></select>
   <input type="text" id="fsoVersion" placeholder="Version">
   <button type="button" onclick="pageAjax({ajaxAction: 'AJAX_ACTION_EDIT_FILE_SYSTEM_OBJECT', fsoType: document.getElementById('fsoType').value, fsoName: document.getElementById('fsoName').value, fsoCompare: document.getElementById('fsoCompare').value, fsoVersion: document.getElementById('fsoVersion').value, fsoIndex: '-1'}, true)">Add Definition</button></p>
<% } %>
<label>Software ID Tag Creator (regid) <input type="text" name="FIELD_SWID_CREATOR_REG_ID" value="<%= enc(o.getSwidCreatorRegID()) %>"></label>
<p>Activation statuses counted:</p>
<% for (SWIDActivationStatus s : SWIDActivationStatusHelper.getActivationStatues()) { %>
<label><input type="checkbox" name="<%= enc(s.getDisplayName()) %>"<%= checked(o.getSwidActivationStatuses().contains(s)) %>> <%= enc(s.getDisplayName()) %></label>
<% } %>
<h2>Licenses</h2>
<table>
<tr><th>Serial Number</th><th>Type</th><th>Count</th><th></th></tr>
<% for (int i = 0; i < o.getSoftwareLicenses().size(); i++) {
       LicensedSoftwareLicense l = o.getSoftwareLicenses().get(i); %>
<tr><td><%= enc(l.getSerialNumber1()) %></td><td><%= enc(l.getLicenseType()) %></td><td><%= l.getLicenseCount() %></td>
    <td><% if (editing) { %><button type="submit" name="action" value="editLicense" formaction="licensedSoftware.html?arrayIndex=<%= i %>">Edit</button>
        <button type="submit" name="action" value="deleteLicense" formaction="licensedSoftware.html?arrayIndex=<%= i %>">Delete</button><% } %></td></tr>
<% } %>
</table>
<% if (editing) { %><p><button type="submit" name="action" value="addLicense">Add License</button></p><% } %>
<% if (request.getAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON") != null) { %></fieldset><p><input type="submit" name="action" value="View Matches">
   <% if (request.getAttribute("ACTION_ALTERNATIVE_ACTION_SECOND_BUTTON") != null) { %><input type="submit" name="action" value="View Logs"><% } %></p><fieldset disabled><% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<% } %>
