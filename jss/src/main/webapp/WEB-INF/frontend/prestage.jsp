<%-- An imaging PreStage (objects/autorun/PreStageHTMLResponse, prestage.html): general options, computer names,
     purchasing information, what is installed (AutoRunDataHTMLResponse) and the scope. The package, script, printer
     and binding additions and exceptions and the local accounts are kept as they are (hidden fields). --%>
<%@ page pageEncoding="UTF-8" import="com.pelreren.jss.objects.autorun.*, com.pelreren.jss.objects.inventory.PurchasingInformation, com.pelreren.jss.objects.networksegment.*" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<% PreStage o = (PreStage) request.getAttribute("object");
   AutoRunData a = o.getAutorunData();
   PurchasingInformation p = o.getPurchasingInformation(); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<label>Display Name <input type="text" name="FIELD_NAME" value="<%= enc(o.getName()) %>"></label>
<% if (SiteHelper.isSiteAware()) { %>
<label>Site <select name="FIELD_SITE"><%= siteOptions(o) %></select></label>
<label><input type="checkbox" name="FIELD_KEEP_EXISTING_SITE_MEMBERSHIP"<%= checked(o.isKeepExistingSiteMembership()) %>> Keep existing site membership</label>
<% } %>
<label><input type="checkbox" name="FIELD_ENABLED"<%= checked(o.isEnabled()) %>> Enabled</label>
<label>Active After <input type="date" name="FIELD_ACTIVE_AFTER" value="<%= date(o.getActivationDate()) %>"></label>
<label>Disable After <input type="date" name="FIELD_DISABLE_AFTER" value="<%= date(o.getExpirationDate()) %>"></label>
<label><input type="checkbox" name="FIELD_RUN_AUTOMATICALLY_INITIAL_IMAGING"<%= checked(o.isRunAutomaticallyDurningInitialImaging()) %>> Run automatically during initial imaging</label>
<label>Department <select name="FIELD_DEPARTMENT"><%= departmentOptions(o.getDepartment()) %></select></label>
<label>Building <select name="FIELD_BUILDING"><%= buildingOptions(o.getBuilding()) %></select></label>
<h2>Computer Names</h2>
<label>Assign Names Using <select name="FIELD_ASSIGN_NAMES_USING"><%= options(PreStageHTMLResponse.getAssignNamesUsingChoices(), o.getAssignNamesUsing()) %></select></label>
<label>List of Names (one a line) <textarea name="FIELD_COMPUTER_NAMES" rows="4" cols="40"><%= enc(o.getComputerNamesForTextArea()) %></textarea></label>
<label>Prefix <input type="text" name="FIELD_PREFIX" value="<%= enc(o.getComputerNamePrefix()) %>"></label>
<label>Suffix <input type="text" name="FIELD_SUFFIX" value="<%= enc(o.getComputerNameSuffix()) %>"></label>
<label>Limit To <input type="number" name="FIELD_LIMIT_TO" value="<%= o.getLimitToCount() %>"></label>
<h2>Purchasing Information</h2>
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
<h2>Install</h2>
<label><input type="checkbox" name="FIELD_STORE_AUTORUN_DATA"<%= checked(o.isStoreAutorunData()) %>> Store the settings as the computers' Autorun data</label>
<label>Configuration ID <input type="number" name="configurationID" value="<%= a.getConfigurationID() %>"></label>
<label>Target Drive <input type="text" name="targetDrive" value="<%= enc(a.getTargetDrive()) %>"></label>
<label><input type="checkbox" name="formatDrive"<%= checked(a.isFormatDrive()) %>> Erase the target drive</label>
<label>Package Source <select name="packageSource">
    <option value="-1">Default</option>
    <option value="<%= AutoRunData.AutoRunPackageSourceType.DistributionPoint.getValue() %>"<%= selected(a.getDistributionPointID() != -1) %>>Distribution point</option>
    <option value="<%= AutoRunData.AutoRunPackageSourceType.DistributionServer.getValue() %>"<%= selected(a.getDistributionServerID() != -1) %>>Distribution server</option>
</select></label>
<label>Distribution Point ID <input type="number" name="distributionPointID" value="<%= a.getDistributionPointID() %>"></label>
<label>Distribution Server ID <input type="number" name="distributionServerID" value="<%= a.getDistributionServerID() %>"></label>
<label><input type="checkbox" name="reboot"<%= checked(a.isReboot()) %>> Reboot</label>
<label><input type="checkbox" name="cachePackages"<%= checked(a.isCachePackages()) %>> Cache packages</label>
<label><input type="checkbox" name="ignoreDelay"<%= checked(a.isIgnoreDelay()) %>> Ignore delay</label>
<label><input type="checkbox" name="fixByHostFiles"<%= checked(a.isFixByHostFiles()) %>> Fix ByHost files</label>
<label><input type="checkbox" name="updatePrebindings"<%= checked(a.isUpdatePrebindings()) %>> Update prebindings</label>
<label><input type="checkbox" name="fixPermissions"<%= checked(a.isFixPermissions()) %>> Fix permissions</label>
<label><input type="checkbox" name="showSetupAssistant"<%= checked(a.isShowSetupAssistant()) %>> Show Setup Assistant</label>
<label><input type="checkbox" name="setOFPassword"<%= checked(a.isSetOFPassword()) %>> Set the Open Firmware/EFI password</label>
<label>Mode <select name="ofMode"><option value="command"<%= selected("command".equals(a.getOfMode())) %>>command</option><option value="full"<%= selected("full".equals(a.getOfMode())) %>>full</option><option value="none"<%= selected("none".equals(a.getOfMode())) %>>none</option></select></label>
<label>Password <input type="password" name="ofPassword" value="<%= enc(a.getOfPassword()) %>"></label>
<% for (Integer id : a.getPackageAdditions()) { %><input type="hidden" name="packageAddition" value="<%= id %>"><% } %>
<% for (Integer id : a.getPackageExceptions()) { %><input type="hidden" name="packageException" value="<%= id %>"><% } %>
<% for (Integer id : a.getScriptAdditions()) { %><input type="hidden" name="scriptAddition" value="<%= id %>"><% } %>
<% for (Integer id : a.getScriptExceptions()) { %><input type="hidden" name="scriptException" value="<%= id %>"><% } %>
<% for (Integer id : a.getPrinterAdditions()) { %><input type="hidden" name="printerAddition" value="<%= id %>"><% } %>
<% for (Integer id : a.getPrinterExceptions()) { %><input type="hidden" name="printerException" value="<%= id %>"><% } %>
<% for (Integer id : a.getBindingAdditions()) { %><input type="hidden" name="bindingAddition" value="<%= id %>"><% } %>
<% for (Integer id : a.getBindingExceptions()) { %><input type="hidden" name="bindingException" value="<%= id %>"><% } %>
<% for (NewUser u : a.getNewUsers()) { %>
<input type="hidden" name="newUserUsername" value="<%= enc(u.getUsername()) %>"><input type="hidden" name="newUserRealname" value="<%= enc(u.getRealname()) %>"><input type="hidden" name="newUserPassword" value="<%= enc(u.getPassword()) %>"><input type="hidden" name="newUserHome" value="<%= enc(u.getHome()) %>"><input type="hidden" name="newUserHint" value="<%= enc(u.getHint()) %>"><input type="hidden" name="newUserPicture" value="<%= enc(u.getPicture()) %>"><input type="hidden" name="newUserAdmin" value="<%= u.isAdmin() %>">
<% } %>
<h2>Scope</h2>
<label>Manage Scope Using <select name="FIELD_MANAGE_SCOPE_USING"><%= options(PreStageHTMLResponse.getScopeUsingChoices(), o.getManageScopeUsing()) %></select></label>
<p>Network Segments</p>
<% for (NetworkSegment ns : NetworkSegmentHelper.getNetworkSegments()) { %>
<label><input type="checkbox" name="segment<%= ns.getID() %>"<%= checked(o.getNetworkSegments().contains(ns)) %>> <%= enc(ns.getName()) %></label>
<% } %>
<label>MAC Addresses (one a line) <textarea name="FIELD_MAC_ADDRESSES" rows="4" cols="40"><%= "MAC Addresses".equals(o.getManageScopeUsing()) ? enc(o.getMacAddressesSerialNumbersTextArea()) : "" %></textarea></label>
<label>Serial Numbers (one a line) <textarea name="FIELD_SERIAL_NUMBERS" rows="4" cols="40"><%= "Serial Numbers".equals(o.getManageScopeUsing()) ? enc(o.getMacAddressesSerialNumbersTextArea()) : "" %></textarea></label>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
