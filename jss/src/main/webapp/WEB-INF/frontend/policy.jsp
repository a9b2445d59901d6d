<%-- A policy (objects/policy/PolicyHTMLResponse): general options (triggers, frequency, limits), the packages, scripts,
     printers, Dock items, directory bindings and local accounts it runs (each list posted as rows of parallel values; a
     row whose item is left at "None" is dropped, the blank last row adds one), management account, disk encryption,
     restart, maintenance, user interaction, then the scope (scope.jsp) and Self Service (selfServiceFields.jsp). --%>
<%@ page pageEncoding="UTF-8" import="java.util.*, com.pelreren.jss.objects.policy.*, com.pelreren.jss.objects.policy.option.LocalAccount, com.pelreren.jss.objects.packages.PackageHelper, com.pelreren.jss.objects.script.ScriptHelper, com.pelreren.jss.objects.diskencryption.*, com.pelreren.jss.objects.distributionpoint.DistributionPointHelper, com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServerHelper, com.pelreren.jss.objects.netbootserver.NetbootServerHelper" %>
<%@ include file="/WEB-INF/frontend/formHelpers.jspf" %>
<%!
    static String yesNo(String name, boolean value) {
        return "<select name=\"" + name + "\"><option value=\"false\"" + selected(!value) + ">No</option><option value=\"true\"" + selected(value) + ">Yes</option></select>";
    }

    static String choices(String name, String[] values, String current) {
        StringBuilder html = new StringBuilder("<select name=\"" + name + "\">");
        for (String v : values) {
            html.append("<option").append(selected(v.equalsIgnoreCase(current))).append(">").append(enc(v)).append("</option>");
        }
        return html.append("</select>").toString();
    }
%>
<% Policy o = (Policy) request.getAttribute("object");
   List<Policy.PackageDeployment> packages = new ArrayList<Policy.PackageDeployment>(o.getPackages()); packages.add(null);
   List<Policy.ScriptDeployment> scripts = new ArrayList<Policy.ScriptDeployment>(o.getScripts()); scripts.add(null);
   List<Policy.PrinterDeployment> printers = new ArrayList<Policy.PrinterDeployment>(o.getPrinters()); printers.add(null);
   List<Policy.DockItemDeployment> dockItems = new ArrayList<Policy.DockItemDeployment>(o.getDockItems()); dockItems.add(null);
   List<Policy.DirectoryBindingDeployment> bindings = new ArrayList<Policy.DirectoryBindingDeployment>(o.getDirectoryBindings()); bindings.add(null);
   List<LocalAccount> accounts = new ArrayList<LocalAccount>(o.getLocalAccounts()); accounts.add(null); %>
<jsp:include page="/WEB-INF/frontend/objectFormStart.jsp"/>
<h2>General</h2>
<label>Display Name <input type="text" name="FIELD_NAME" value="<%= enc(o.getName()) %>"></label>
<label><input type="checkbox" name="FIELD_ENABLED"<%= checked(o.isEnabled()) %>> Enabled</label>
<p>Triggers:
<label><input type="checkbox" name="FIELD_TRIGGER_STARTUP"<%= checked(o.isTriggerStartup()) %>> Startup</label>
<label><input type="checkbox" name="FIELD_TRIGGER_LOGIN"<%= checked(o.isTriggerLogin()) %>> Login</label>
<label><input type="checkbox" name="FIELD_TRIGGER_LOGOUT"<%= checked(o.isTriggerLogout()) %>> Logout</label>
<label><input type="checkbox" name="FIELD_TRIGGER_NETWORK_STATE_CHANGE"<%= checked(o.isTriggerNetworkStateChange()) %>> Network state change</label>
<label><input type="checkbox" name="FIELD_TRIGGER_ENROLLMENT_COMPLETE"<%= checked(o.isTriggerEnrollmentComplete()) %>> Enrollment complete</label>
<label><input type="checkbox" name="FIELD_TRIGGER_CHECKIN"<%= checked(o.isTriggerCheckIn()) %>> Recurring check-in</label>
<label>Custom Event <input type="text" name="FIELD_TRIGGER_MANUAL" value="<%= enc(o.getTriggerManual()) %>"></label></p>
<label>Execution Frequency <select name="FIELD_EXECUTION_FREQUENCY"><%= options(PolicyHelper.getExecutionFrequencyOptionsAsSelectOptions(), o.getExecutionFrequency()) %></select></label>
<label><input type="checkbox" name="FIELD_AVAILABLE_OFFLINE"<%= checked(o.isAvailableOffline()) %>> Make available offline</label>
<label><input type="checkbox" name="FIELD_LOCATION_USER_ONLY"<%= checked(o.isOnlyExecuteForInventoryAssignedUser()) %>> Only for the user assigned in inventory</label>
<label>Network Requirements <select name="FIELD_NETWORK_REQUIREMENTS"><%= options(PolicyHelper.getNetworkLimitationsAsSelectOptions(), o.getNetworkRequirements()) %></select></label>
<label>Activation Date <input type="date" name="FIELD_ACTIVATION_DATE" value="<%= date(o.getActivationDate()) %>"></label>
<label>Expiration Date <input type="date" name="FIELD_EXPIRATION_DATE" value="<%= date(o.getExpirationDate()) %>"></label>
<p>Do not run on:
<% String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
   boolean[] off = {o.isDoNotExecuteOnSunday(), o.isDoNotExecuteOnMonday(), o.isDoNotExecuteOnTuesday(), o.isDoNotExecuteOnWednesday(), o.isDoNotExecuteOnThursday(), o.isDoNotExecuteOnFriday(), o.isDoNotExecuteOnSaturday()};
   for (int d = 0; d < days.length; d++) { %><label><input type="checkbox" name="FIELD_NO_EXECUTE_ON" value="<%= days[d] %>"<%= checked(off[d]) %>> <%= days[d] %></label><% } %></p>
<label>Not Between (start) <input type="date" name="FIELD_NO_EXECUTE_START" value="<%= date(o.getDoNotExecuteBetweenStart()) %>"></label>
<label>Not Between (end) <input type="date" name="FIELD_NO_EXECUTE_END" value="<%= date(o.getDoNotExecuteBetweenEnd()) %>"></label>
<label><input type="checkbox" name="FIELD_USE_FOR_SELF_SERVICE"<%= checked(o.isUseForSelfService()) %>> Make available in Self Service</label>

<h2>Packages</h2>
<table><tr><th>Package</th><th>Action</th><th>Fill User Templates</th><th>Fill Existing Users</th></tr>
<% for (Policy.PackageDeployment p : packages) { %>
<tr><td><select name="FIELD_PACKAGE_ID"><option value="">None</option><%= options(PackageHelper.getPackages(), p == null ? null : p.getPackageID()) %></select></td>
    <td><%= p == null ? choices("FIELD_PACKAGE_ACTION", new String[] {"Install", "Cache", "Install Cached"}, "Install") : "<select name=\"FIELD_PACKAGE_ACTION\">" + options(PolicyHelper.getPackageActions(p), p.getAction()) + "</select>" %></td>
    <td><%= yesNo("FIELD_PACKAGE_FUT", p != null && p.isFut()) %></td><td><%= yesNo("FIELD_PACKAGE_FEU", p != null && p.isFeu()) %></td></tr>
<% } %></table>
<label>Distribution Point <select name="FIELD_PACKAGE_SOURCE"><%= options(PolicyHelper.getPackageSourceOptions(), o.getPackageSource()) %></select></label>
<label>File Share Distribution Point <select name="FIELD_DISTRIBUTION_POINT"><%= noneAnd(DistributionPointHelper.getDistributionPoints(), o.getDistributionPointID()) %></select></label>
<label>JDS Instance <select name="FIELD_DISTRIBUTION_SERVER"><option value="-1">None</option><%= options(PolicyHelper.getDistributionServerDistributionPointsAsOptions(), o.getDistributionServerDistributionPointID()) %></select></label>
<h2>Software Updates</h2>
<label><input type="checkbox" name="FIELD_RUN_SWU"<%= checked(o.isRunSWU()) %>> Install software updates</label>
<label>Update Server <select name="FIELD_SWU_SOURCE"><%= options(PolicyHelper.getSoftwareUpdateServerOptions(), o.getSwuSource()) %></select></label>
<label>Software Update Server <select name="FIELD_SOFTWARE_UPDATE_SERVER"><%= noneAnd(SoftwareUpdateServerHelper.getSoftwareUpdateServers(), o.getSoftwareUpdateServerID()) %></select></label>
<label>JDS Instance <select name="FIELD_DISTRIBUTION_SERVER_SWU"><option value="-1">None</option><%= options(PolicyHelper.getDistributionServerSoftwareUpdateServersAsOptions(), o.getDistributionServerSoftwareUpdateID()) %></select></label>

<h2>Scripts</h2>
<table><tr><th>Script</th><th>Priority</th><% for (int n = 4; n <= 11; n++) { %><th>Parameter <%= n %></th><% } %></tr>
<% for (Policy.ScriptDeployment s : scripts) {
       String[] values = s == null ? new String[8] : new String[] {s.getParameter1(), s.getParameter2(), s.getParameter3(), s.getParameter4(), s.getParameter5(), s.getParameter6(), s.getParameter7(), s.getParameter8()}; %>
<tr><td><select name="FIELD_SCRIPT_ID"><option value="">None</option><%= options(ScriptHelper.getScripts(), s == null ? null : s.getScriptID()) %></select></td>
    <td><%= choices("FIELD_SCRIPT_PRIORITY", new String[] {"Before", "After"}, s == null ? "After" : s.getPriority()) %></td>
<%     for (int n = 0; n < 8; n++) { %><td><input type="text" name="FIELD_SCRIPT_PARAMETER<%= n + 4 %>" value="<%= enc(values[n]) %>" size="8"></td><% } %></tr>
<% } %></table>

<h2>Printers</h2>
<table><tr><th>Printer</th><th>Action</th><th>Default</th></tr>
<% for (Policy.PrinterDeployment p : printers) { %>
<tr><td><select name="FIELD_PRINTER_ID"><option value="">None</option><%= options(SpringBridge.beans().getPrinterHelper().getPrinters(), p == null ? null : p.getPrinterID()) %></select></td>
    <td><select name="FIELD_PRINTER_ACTION"><%= options(PolicyHelper.getPrinterActions(), p == null ? "install" : p.getAction()) %></select></td>
    <td><%= yesNo("FIELD_PRINTER_DEFAULT", p != null && p.isMakeDefault()) %></td></tr>
<% } %></table>

<h2>Dock Items</h2>
<table><tr><th>Dock Item</th><th>Action</th></tr>
<% for (Policy.DockItemDeployment d : dockItems) { %>
<tr><td><select name="FIELD_DOCK_ITEM_ID"><option value="">None</option><%= options(SpringBridge.beans().getDockItemHelper().getDockItems(), d == null ? null : d.getDockItemID()) %></select></td>
    <td><select name="FIELD_DOCK_ITEM_ACTION"><%= options(PolicyHelper.getDockItemActions(), d == null ? null : d.getAction()) %></select></td></tr>
<% } %></table>

<h2>Directory Bindings</h2>
<% for (Policy.DirectoryBindingDeployment b : bindings) { %>
<select name="FIELD_DIRECTORY_BINDING_ID"><option value="">None</option><%= options(SpringBridge.beans().getDirectoryBindingHelper().getDirectoryBindings(), b == null ? null : b.getDirectoryBindingID()) %></select>
<% } %>

<h2>Local Accounts</h2>
<table><tr><th>Action</th><th>Username</th><th>Full Name</th><th>Password</th><th>Home Directory</th><th>Administrator</th></tr>
<% for (LocalAccount a : accounts) { %>
<tr><td><select name="FIELD_ACCOUNT_ACTION"><%= options(PolicyHelper.getLocalAccountActions(), a == null || a.getAction() == null ? null : a.getAction().getDbName()) %></select></td>
    <td><input type="text" name="FIELD_ACCOUNT_USERNAME" value="<%= a == null ? "" : enc(a.getUsername()) %>" size="10"></td>
    <td><input type="text" name="FIELD_ACCOUNT_FULLNAME" value="<%= a == null ? "" : enc(a.getFullname()) %>" size="12"></td>
    <td><input type="password" name="FIELD_ACCOUNT_PASSWORD" value="<%= a == null ? "" : enc(a.getPassword()) %>" size="10"></td>
    <td><input type="text" name="FIELD_ACCOUNT_HOME" value="<%= a == null ? "" : enc(a.getHomeDirectory()) %>" size="12"></td>
    <td><%= yesNo("FIELD_ACCOUNT_ADMIN", a != null && a.isAdmin()) %></td></tr>
<% } %></table>

<h2>Management Account</h2>
<label>Action <select name="FIELD_MANAGEMENT_ACCOUNT_ACTION"><option value="<%= enc(Policy.ManagementAccountAction.DO_NOT_CHANGE.getDbName()) %>">Do not change</option><%= options(PolicyHelper.getManagementAccountOptions(), o.getManagedPasswordAction() == null ? null : o.getManagedPasswordAction().getDbName()) %></select></label>
<label>Password (blank keeps the current one) <input type="password" name="FIELD_MANAGEMENT_PASSWORD"></label>
<label>Random Password Length <input type="number" name="FIELD_MANAGEMENT_PASSWORD_LENGTH" value="<%= o.getManagedPasswordRandomLength() %>"></label>
<label><input type="checkbox" name="FIELD_SET_EFI_PASSWORD"<%= checked(o.isSetEFIPassword()) %>> Set the EFI password</label>
<label>EFI Mode <select name="FIELD_EFI_MODE"><%= options(PolicyHelper.getEFIModes(), o.getEfiMode()) %></select></label>
<label>EFI Password (blank keeps the current one) <input type="password" name="FIELD_EFI_PASSWORD"></label>

<h2>Disk Encryption</h2>
<label>Action <select name="FIELD_DISK_ENCRYPTION_ACTION"><option value="-1">None</option><%= options(PolicyHelper.getDiskEncryptionActions(), o.getDiskEncryptionAction() == null ? null : o.getDiskEncryptionAction().getValue()) %></select></label>
<label>Disk Encryption Configuration <select name="FIELD_DISK_ENCRYPTION_ID"><%= noneAnd(DiskEncryptionHelper.getDiskEncryptions(), o.getDiskEncryptionID()) %></select></label>
<label>New Recovery Key Type <select name="FIELD_REMEDIATE_KEY_TYPE"><% for (DiskEncryption.EncryptionKeyType type : DiskEncryption.EncryptionKeyType.values()) { %><option value="<%= type.getValue() %>"<%= selected(o.getDiskEncryptionRemediateKeyType() == type) %>><%= enc(type) %></option><% } %></select></label>
<label>Institutional Key From <select name="FIELD_REMEDIATE_INSTITUTIONAL_ID"><%= noneAnd(DiskEncryptionHelper.getDiskEncryptions(), o.getDiskEncryptionInstitutionalKeyId()) %></select></label>
<label><input type="checkbox" name="FIELD_AUTH_RESTART"<%= checked(o.isAuthRestart()) %>> Authenticated restart</label>

<h2>Restart</h2>
<label>Message <textarea name="FIELD_REBOOT_MESSAGE" rows="2" cols="60"><%= enc(o.getMessageReboot()) %></textarea></label>
<label>Startup Disk <select name="FIELD_REBOOT_TO"><%= options(PolicyHelper.getStartupDiskOptions(), o.getRebootTo()) %></select></label>
<label>Specified Startup Disk <input type="text" name="FIELD_REBOOT_TO_SPECIFIED" value="<%= enc(o.getRebootToSpecified()) %>"></label>
<label>NetBoot Server <select name="FIELD_REBOOT_TO_NETBOOT_SERVER"><%= options(NetbootServerHelper.getNetbootServersAsSelectOptions(true), o.getRebootToNetBootServerID()) %></select></label>
<label>No User Logged In <select name="FIELD_REBOOT_NO_USER"><%= options(PolicyHelper.getRebootOptionsNoUser(), o.getRebootNoUserLoggedIn()) %></select></label>
<label>User Logged In <select name="FIELD_REBOOT_USER"><%= options(PolicyHelper.getRebootOptionsUserLoggedIn(), o.getRebootUserLoggedIn()) %></select></label>
<label>Delay (minutes) <input type="number" name="FIELD_REBOOT_IN" value="<%= o.getRebootIn() %>"></label>
<label><input type="checkbox" name="FIELD_FILE_VAULT_2_REBOOT"<%= checked(o.isFileVault2Reboot()) %>> Perform an authenticated restart on FileVault 2 computers</label>

<h2>Maintenance</h2>
<label><input type="checkbox" name="FIELD_UPDATE_INVENTORY"<%= checked(o.isUpdateInventory()) %>> Update inventory</label>
<label><input type="checkbox" name="FIELD_RESET_NAME"<%= checked(o.isResetComputerName()) %>> Reset computer names</label>
<label><input type="checkbox" name="FIELD_INSTALL_ALL_CACHED"<%= checked(o.isInstallAllCached()) %>> Install cached packages</label>
<label><input type="checkbox" name="FIELD_HEAL"<%= checked(o.isSelfHealPackages()) %>> Heal</label>
<label><input type="checkbox" name="FIELD_PREBINDINGS"<%= checked(o.isUpdatePrebindings()) %>> Update prebindings</label>
<label><input type="checkbox" name="FIELD_PERMISSIONS"<%= checked(o.isFixPermissions()) %>> Fix disk permissions</label>
<label><input type="checkbox" name="FIELD_BYHOST"<%= checked(o.isFixByHostFiles()) %>> Fix ByHost files</label>
<label><input type="checkbox" name="FIELD_SYSTEM_CACHE"<%= checked(o.isFlushSystemCaches()) %>> Flush system caches</label>
<label><input type="checkbox" name="FIELD_USER_CACHE"<%= checked(o.isFlushUserCaches()) %>> Flush user caches</label>
<label><input type="checkbox" name="FIELD_VERIFY"<%= checked(o.isVerifyDisk()) %>> Verify startup disk</label>
<h2>Files and Processes</h2>
<label>Search for File <input type="text" name="FIELD_SEARCH_FOR_FILE" value="<%= enc(o.getSearchForFile()) %>"></label>
<label><input type="checkbox" name="FIELD_DELETE_FILE"<%= checked(o.isDeleteFile()) %>> Delete the file if found</label>
<label>Locate File <input type="text" name="FIELD_LOCATE_FILE" value="<%= enc(o.getLocateFile()) %>"></label>
<label><input type="checkbox" name="FIELD_UPDATE_LOCATE_DATABASE"<%= checked(o.isUpdateLocateDatabase()) %>> Update the locate database</label>
<label>Spotlight Search <input type="text" name="FIELD_SPOTLIGHT_SEARCH" value="<%= enc(o.getSpotlightSearch()) %>"></label>
<label>Search for Process <input type="text" name="FIELD_SEARCH_FOR_PROCESS" value="<%= enc(o.getSearchForProcess()) %>"></label>
<label><input type="checkbox" name="FIELD_KILL_PROCESS"<%= checked(o.isKillProcess()) %>> Kill the process if found</label>
<label>Execute Command <input type="text" name="FIELD_RUN_COMMAND" value="<%= enc(o.getRunCommand()) %>" size="60"></label>
<h2>User Interaction</h2>
<label>Start Message <textarea name="FIELD_MESSAGE_START" rows="2" cols="60"><%= enc(o.getMessageStart()) %></textarea></label>
<label>Complete Message <textarea name="FIELD_MESSAGE_FINISH" rows="2" cols="60"><%= enc(o.getMessageFinish()) %></textarea></label>
<label><input type="checkbox" name="FIELD_ALLOW_DEFER"<%= checked(o.isAllowUsersToDefer()) %>> Allow users to defer</label>
<label>Deferral Until <input type="date" name="FIELD_ALLOW_DEFERRAL_UNTIL" value="<%= date(o.getAllowDeferralUntil()) %>"></label>
<h2>Scope</h2>
<jsp:include page="/WEB-INF/frontend/scope.jsp"/>
<jsp:include page="/WEB-INF/frontend/selfServiceFields.jsp"/>
<jsp:include page="/WEB-INF/frontend/objectFormEnd.jsp"/>
<jsp:include page="/WEB-INF/frontend/fileUpload.jsp"><jsp:param name="fileIdentifier" value="FIELD_ICON"/><jsp:param name="label" value="Self Service Icon"/></jsp:include>
