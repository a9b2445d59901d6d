<%-- A computer's inventory record (objects/computer/ComputerHTMLResponse): what the computer reported, and the fields an
     administrator edits (general, user and location, purchasing). FileVault 2 keys are shown to accounts with the
     privilege, one at a time through computers.ajax (AJAX_ACTION_READ_FILE_VAULT_2_KEY). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.computer.*, com.pelreren.jss.objects.inventory.*, com.pelreren.jss.objects.diskencryption.*, com.pelreren.jss.objects.user.Account, com.pelreren.jss.utils.DateUtils" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% Computer o = (Computer) request.getAttribute("object");
   LocationInformation l = o.getLocationInformation();
   PurchasingInformation p = o.getPurchasingInformation(); %>
<table>
    <tr><th>Managed</th><td><%= o.isManaged() ? "Yes" : "No" %></td></tr>
    <tr><th>Serial Number</th><td><%= enc(o.getSerialNumber()) %></td></tr>
    <tr><th>UDID</th><td><%= enc(o.getUdid()) %></td></tr>
    <tr><th>Model</th><td><%= enc(o.getModel()) %></td></tr>
    <tr><th>MAC Address</th><td><%= enc(o.getMacAddress()) %></td></tr>
    <tr><th>IP Address</th><td><%= enc(o.getIpAddress()) %></td></tr>
    <tr><th>Operating System</th><td><%= enc(o.getOperatingSystemName()) %> <%= enc(o.getOperatingSystemVersion()) %> <%= enc(o.getOperatingSystemBuild()) %></td></tr>
    <tr><th>Agent Version</th><td><%= enc(o.getJamfBinaryVersion()) %></td></tr>
    <tr><th>Last Check-in</th><td><%= o.getLastContactTime() == null ? "" : enc(DateUtils.getDisplayDateTime(o.getLastContactTime(), request)) %></td></tr>
    <tr><th>Last Inventory Update</th><td><%= o.getLastReportDate() == null ? "" : enc(DateUtils.getDisplayDateTime(o.getLastReportDate(), request)) %></td></tr>
</table>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<label>Computer Name <input type="text" name="FIELD_NAME" value="<%= enc(o.getName()) %>"></label>
<label>Asset Tag <input type="text" name="FIELD_ASSET_TAG" value="<%= enc(o.getAssetTag()) %>"></label>
<label>Bar Code 1 <input type="text" name="FIELD_BAR_CODE_1" value="<%= enc(o.getBarCode1()) %>"></label>
<label>Bar Code 2 <input type="text" name="FIELD_BAR_CODE_2" value="<%= enc(o.getBarCode2()) %>"></label>
<% if (SiteHelper.isSiteAware()) { %><label>Site <select name="FIELD_SITE"><%= siteOptions(o) %></select></label><% } %>
<% if (l != null) { %>
<h2>User and Location</h2>
<label>Username <input type="text" name="FIELD_USERNAME" value="<%= enc(l.getUsername()) %>"></label>
<label>Full Name <input type="text" name="FIELD_REALNAME" value="<%= enc(l.getRealname()) %>"></label>
<label>Email Address <input type="email" name="FIELD_EMAIL" value="<%= enc(l.getEmail()) %>"></label>
<label>Position <input type="text" name="FIELD_POSITION" value="<%= enc(l.getPosition()) %>"></label>
<label>Phone Number <input type="text" name="FIELD_PHONE" value="<%= enc(l.getPhone()) %>"></label>
<label>Department <select name="FIELD_DEPARTMENT"><%= departmentOptions(l.getDepartment()) %></select></label>
<label>Building <select name="FIELD_BUILDING"><%= buildingOptions(l.getBuilding()) %></select></label>
<label>Room <input type="text" name="FIELD_ROOM" value="<%= enc(l.getRoom()) %>"></label>
<% } %>
<% if (p != null) { %>
<h2>Purchasing</h2>
<label>Purchased or Leased <select name="FIELD_PURCHASED_OR_LEASED"><%= options(PurchasingInformation.getPurchasedLeasedOptions(), p.isLeased() ? "Leased" : "Purchased") %></select></label>
<label>PO Number <input type="text" name="FIELD_PO_NUMBER" value="<%= enc(p.getPoNumber()) %>"></label>
<label>PO Date <input type="date" name="FIELD_PO_DATE" value="<%= date(p.getPoDate()) %>"></label>
<label>Vendor <input type="text" name="FIELD_VENDOR" value="<%= enc(p.getVendor()) %>"></label>
<label>Warranty Expires <input type="date" name="FIELD_WARRANTY_EXPIRES" value="<%= date(p.getWarrantyDate()) %>"></label>
<label>AppleCare ID <input type="text" name="FIELD_APPLE_CARE_ID" value="<%= enc(p.getAppleCareID()) %>"></label>
<label>Lease Expires <input type="date" name="FIELD_LEASE_EXPIRES" value="<%= date(p.getLeaseDate()) %>"></label>
<label>Purchase Price <input type="text" name="FIELD_PURCHASE_PRICE" value="<%= enc(p.getPurchasePrice()) %>"></label>
<label>Life Expectancy <select name="FIELD_LIFE_EXPECTANCY"><%= options(PurchasingInformation.getLifeExpectancyOptions(), p.getLifeExpectancy()) %></select></label>
<label>Purchasing Account <input type="text" name="FIELD_PURCHASING_ACCOUNT" value="<%= enc(p.getPurchasingAccount()) %>"></label>
<label>Purchasing Contact <input type="text" name="FIELD_PURCHASING_CONTACT" value="<%= enc(p.getPurchasingContact()) %>"></label>
<% } %>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<% if (Boolean.TRUE.equals(request.getAttribute("canViewFileVault2Key"))) { %>
<h2>FileVault 2 Recovery Keys</h2>
<% for (FileVault2ComputerKey key : FileVault2ComputerKeyHelper.getFileVault2ComputerKeys(o.getID(), (Account) session.getAttribute("user"))) { %>
<p><%= enc(key.getDisk()) %> <button type="button" onclick="var b = this; pageAjax({ajaxAction: 'AJAX_ACTION_READ_FILE_VAULT_2_KEY', FIELD_FILE_VAULT_2_KEY_ID: '<%= key.getID() %>', o: 'r'}).then(function (t) { b.nextElementSibling.textContent = new DOMParser().parseFromString(t, 'text/xml').getElementsByTagName('individualKey')[0].textContent; });">Show Key</button> <code></code></p>
<% } %>
<% } %>
