/*
 * Serves the policies page: it builds the categorized list of policies and, on save, reads every
 * section of the posted form into the policy being edited. readObjectChangesFromRequest drives the
 * reading. The sections that can reject input return a flag, and those flags are ANDed together;
 * each rejection also records an error naming the field, tab and side tab. Row-based sections
 * clear the policy's lists and rebuild them from multi-valued parameters matched by index. Small
 * helpers turn raw parameters into booleans, text, numbers, IDs and dates, with fallbacks for
 * absent or malformed input, and all read methods write into the policy field that castObject
 * sets.
 */
package com.pelreren.jss.objects.policy;

import com.pelreren.jss.frontend.selfservice.SelfServiceObjectHTMLResponse;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.diskencryption.DiskEncryptionHelper;
import com.pelreren.jss.objects.policy.option.LocalAccount;
import com.pelreren.jss.utils.DateUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The policies page: the policies made in the web interface, by category, and each policy's
 * options (general settings, packages, scripts, printers, dock items, accounts, directory
 * bindings, disk encryption, restart, maintenance, files and processes, user interaction), scope
 * and Self Service settings.
 */
public class PolicyHTMLResponse extends SelfServiceObjectHTMLResponse<Policy>
{
    /**
     * Tab and side-tab names passed to addErrorToRequest so each validation error is tied to the
     * part of the form holding the field.
     */
    public static final String TAB_OPTIONS = "Options";
    public static final String SIDE_TAB_GENERAL = "General";
    public static final String SIDE_TAB_DISK_ENCRYPTION = "Disk Encryption";
    public static final String SIDE_TAB_RESTART = "Restart Options";

    /**
     * Request parameter names read by the methods below; FIELD_SCRIPT_PARAMETER is only a prefix,
     * and readScripts appends the numbers 4 to 11 to it.
     */
    public static final String FIELD_NAME = "FIELD_NAME";
    public static final String FIELD_ENABLED = "FIELD_ENABLED";
    public static final String FIELD_TRIGGER_STARTUP = "FIELD_TRIGGER_STARTUP";
    public static final String FIELD_TRIGGER_LOGIN = "FIELD_TRIGGER_LOGIN";
    public static final String FIELD_TRIGGER_LOGOUT = "FIELD_TRIGGER_LOGOUT";
    public static final String FIELD_TRIGGER_NETWORK_STATE_CHANGE = "FIELD_TRIGGER_NETWORK_STATE_CHANGE";
    public static final String FIELD_TRIGGER_ENROLLMENT_COMPLETE = "FIELD_TRIGGER_ENROLLMENT_COMPLETE";
    public static final String FIELD_TRIGGER_CHECKIN = "FIELD_TRIGGER_CHECKIN";
    public static final String FIELD_TRIGGER_MANUAL = "FIELD_TRIGGER_MANUAL";
    public static final String FIELD_EXECUTION_FREQUENCY = "FIELD_EXECUTION_FREQUENCY";
    public static final String FIELD_AVAILABLE_OFFLINE = "FIELD_AVAILABLE_OFFLINE";
    public static final String FIELD_LOCATION_USER_ONLY = "FIELD_LOCATION_USER_ONLY";
    public static final String FIELD_NETWORK_REQUIREMENTS = "FIELD_NETWORK_REQUIREMENTS";
    public static final String FIELD_ACTIVATION_DATE = "FIELD_ACTIVATION_DATE";
    public static final String FIELD_EXPIRATION_DATE = "FIELD_EXPIRATION_DATE";
    public static final String FIELD_NO_EXECUTE_ON = "FIELD_NO_EXECUTE_ON";
    public static final String FIELD_NO_EXECUTE_START = "FIELD_NO_EXECUTE_START";
    public static final String FIELD_NO_EXECUTE_END = "FIELD_NO_EXECUTE_END";
    public static final String FIELD_USE_FOR_SELF_SERVICE = "FIELD_USE_FOR_SELF_SERVICE";

    public static final String FIELD_PACKAGE_ID = "FIELD_PACKAGE_ID";
    public static final String FIELD_PACKAGE_ACTION = "FIELD_PACKAGE_ACTION";
    public static final String FIELD_PACKAGE_FUT = "FIELD_PACKAGE_FUT";
    public static final String FIELD_PACKAGE_FEU = "FIELD_PACKAGE_FEU";
    public static final String FIELD_PACKAGE_SOURCE = "FIELD_PACKAGE_SOURCE";
    public static final String FIELD_DISTRIBUTION_POINT = "FIELD_DISTRIBUTION_POINT";
    public static final String FIELD_DISTRIBUTION_SERVER = "FIELD_DISTRIBUTION_SERVER";
    public static final String FIELD_RUN_SWU = "FIELD_RUN_SWU";
    public static final String FIELD_SWU_SOURCE = "FIELD_SWU_SOURCE";
    public static final String FIELD_SOFTWARE_UPDATE_SERVER = "FIELD_SOFTWARE_UPDATE_SERVER";
    public static final String FIELD_DISTRIBUTION_SERVER_SWU = "FIELD_DISTRIBUTION_SERVER_SWU";

    public static final String FIELD_SCRIPT_ID = "FIELD_SCRIPT_ID";
    public static final String FIELD_SCRIPT_PRIORITY = "FIELD_SCRIPT_PRIORITY";
    public static final String FIELD_SCRIPT_PARAMETER = "FIELD_SCRIPT_PARAMETER";
    public static final String FIELD_PRINTER_ID = "FIELD_PRINTER_ID";
    public static final String FIELD_PRINTER_ACTION = "FIELD_PRINTER_ACTION";
    public static final String FIELD_PRINTER_DEFAULT = "FIELD_PRINTER_DEFAULT";
    public static final String FIELD_DOCK_ITEM_ID = "FIELD_DOCK_ITEM_ID";
    public static final String FIELD_DOCK_ITEM_ACTION = "FIELD_DOCK_ITEM_ACTION";
    public static final String FIELD_DIRECTORY_BINDING_ID = "FIELD_DIRECTORY_BINDING_ID";

    public static final String FIELD_ACCOUNT_ACTION = "FIELD_ACCOUNT_ACTION";
    public static final String FIELD_ACCOUNT_USERNAME = "FIELD_ACCOUNT_USERNAME";
    public static final String FIELD_ACCOUNT_FULLNAME = "FIELD_ACCOUNT_FULLNAME";
    public static final String FIELD_ACCOUNT_PASSWORD = "FIELD_ACCOUNT_PASSWORD";
    public static final String FIELD_ACCOUNT_HOME = "FIELD_ACCOUNT_HOME";
    public static final String FIELD_ACCOUNT_ADMIN = "FIELD_ACCOUNT_ADMIN";

    public static final String FIELD_MANAGEMENT_ACCOUNT_ACTION = "FIELD_MANAGEMENT_ACCOUNT_ACTION";
    public static final String FIELD_MANAGEMENT_PASSWORD = "FIELD_MANAGEMENT_PASSWORD";
    public static final String FIELD_MANAGEMENT_PASSWORD_LENGTH = "FIELD_MANAGEMENT_PASSWORD_LENGTH";
    public static final String FIELD_SET_EFI_PASSWORD = "FIELD_SET_EFI_PASSWORD";
    public static final String FIELD_EFI_MODE = "FIELD_EFI_MODE";
    public static final String FIELD_EFI_PASSWORD = "FIELD_EFI_PASSWORD";

    public static final String FIELD_DISK_ENCRYPTION_ACTION = "FIELD_DISK_ENCRYPTION_ACTION";
    public static final String FIELD_DISK_ENCRYPTION_ID = "FIELD_DISK_ENCRYPTION_ID";
    public static final String FIELD_REMEDIATE_KEY_TYPE = "FIELD_REMEDIATE_KEY_TYPE";
    public static final String FIELD_REMEDIATE_INSTITUTIONAL_ID = "FIELD_REMEDIATE_INSTITUTIONAL_ID";
    public static final String FIELD_AUTH_RESTART = "FIELD_AUTH_RESTART";

    public static final String FIELD_REBOOT_MESSAGE = "FIELD_REBOOT_MESSAGE";
    public static final String FIELD_REBOOT_TO = "FIELD_REBOOT_TO";
    public static final String FIELD_REBOOT_TO_SPECIFIED = "FIELD_REBOOT_TO_SPECIFIED";
    public static final String FIELD_REBOOT_TO_NETBOOT_SERVER = "FIELD_REBOOT_TO_NETBOOT_SERVER";
    public static final String FIELD_REBOOT_NO_USER = "FIELD_REBOOT_NO_USER";
    public static final String FIELD_REBOOT_USER = "FIELD_REBOOT_USER";
    public static final String FIELD_REBOOT_IN = "FIELD_REBOOT_IN";
    public static final String FIELD_FILE_VAULT_2_REBOOT = "FIELD_FILE_VAULT_2_REBOOT";

    public static final String FIELD_UPDATE_INVENTORY = "FIELD_UPDATE_INVENTORY";
    public static final String FIELD_RESET_NAME = "FIELD_RESET_NAME";
    public static final String FIELD_INSTALL_ALL_CACHED = "FIELD_INSTALL_ALL_CACHED";
    public static final String FIELD_HEAL = "FIELD_HEAL";
    public static final String FIELD_PREBINDINGS = "FIELD_PREBINDINGS";
    public static final String FIELD_PERMISSIONS = "FIELD_PERMISSIONS";
    public static final String FIELD_BYHOST = "FIELD_BYHOST";
    public static final String FIELD_SYSTEM_CACHE = "FIELD_SYSTEM_CACHE";
    public static final String FIELD_USER_CACHE = "FIELD_USER_CACHE";
    public static final String FIELD_VERIFY = "FIELD_VERIFY";

    public static final String FIELD_SEARCH_FOR_FILE = "FIELD_SEARCH_FOR_FILE";
    public static final String FIELD_DELETE_FILE = "FIELD_DELETE_FILE";
    public static final String FIELD_LOCATE_FILE = "FIELD_LOCATE_FILE";
    public static final String FIELD_UPDATE_LOCATE_DATABASE = "FIELD_UPDATE_LOCATE_DATABASE";
    public static final String FIELD_SPOTLIGHT_SEARCH = "FIELD_SPOTLIGHT_SEARCH";
    public static final String FIELD_SEARCH_FOR_PROCESS = "FIELD_SEARCH_FOR_PROCESS";
    public static final String FIELD_KILL_PROCESS = "FIELD_KILL_PROCESS";
    public static final String FIELD_RUN_COMMAND = "FIELD_RUN_COMMAND";

    public static final String FIELD_MESSAGE_START = "FIELD_MESSAGE_START";
    public static final String FIELD_MESSAGE_FINISH = "FIELD_MESSAGE_FINISH";
    public static final String FIELD_ALLOW_DEFER = "FIELD_ALLOW_DEFER";
    public static final String FIELD_ALLOW_DEFERRAL_UNTIL = "FIELD_ALLOW_DEFERRAL_UNTIL";

    /**
     * The target object seen as a Policy, assigned in castObject; every read method mutates this
     * instance directly.
     */
    private Policy policy;

    public PolicyHTMLResponse()
    {
        // The URIs and JSP includes this response serves, and a fresh Policy as the initial target
        // object.
        respondToURI = "policies.html";
        redirectParentURI = "policies.html";
        includePageListObjects = "policies.jsp";
        includePageCRUDForObject = "policy.jsp";
        includePageObjectLogs = "policyLogs.jsp";
        targetObject = new Policy();
        parentTabURI = "computers.html";
    }

    @Override
    protected void castObject()
    {
        // Unchecked cast: it assumes targetObject holds a Policy, as the constructor sets it; read
        // methods used before this runs would see a null policy.
        policy = (Policy) targetObject;
    }

    @Override
    public Policy getDeployableObject()
    {
        return policy;
    }

    @Override
    public boolean isWaitingOnUserMigration()
    {
        return false;
    }

    /**
     * The policies made in the web interface or API, of the current site, by category; those made
     * on the spot by a desktop client app are not listed.
     */
    @Override
    protected int prepareListView()
    {
        // Heading order must match the order of display values added below: Name, then frequency,
        // then trigger.
        listHeadings.add("Name");
        listHeadings.add("Frequency");
        listHeadings.add("Trigger");
        List<Policy> policies = new ArrayList<Policy>();
        for (Policy p : PolicyHelper.getJSSPolicies())
        {
            // A null currentSite means no site filter, so every policy from getJSSPolicies is
            // listed.
            if (currentSite == null || currentSite.containsObject(p))
            {
                p.setDisplayFieldEnabled(p.isEnabled());
                // Cleared before adding so each listed policy carries exactly the two values for
                // the Frequency and Trigger columns, even if the object held values from an
                // earlier listing.
                p.getDisplayFieldValues().clear();
                p.getDisplayFieldValues().add(p.getExecutionFrequency());
                p.getDisplayFieldValues().add(p.getLegacyTrigger());
                policies.add(p);
            }
        }
        // The filtered policies are grouped and sorted by category; the returned constant selects
        // the standard categorized list include.
        categorizedListObjects = new PolicyHelper().getSortedCategorizedObjects(policies);
        return INCLUDE_PAGE_STANDARD_CATEGORIZED_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView()
    {
        // Both flags are set as request attributes before the base class prepares the rest of the
        // object view.
        request.setAttribute("inventoryDanger", policy.isInventoryDanger());
        request.setAttribute("patchScopeDanger", policy.isPatchScopeDanger());
        return super.prepareObjectView();
    }

    /**
     * Reads every section of the form. The lists (packages, scripts, printers, dock items,
     * accounts, bindings) are replaced by the rows the form holds, each row posted as parallel
     * values.
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        // Uses &= rather than && so every section is still read and every error recorded after an
        // earlier one fails. Sections called without &= return nothing and cannot reject input.
        boolean ok = super.readObjectChangesFromRequest();
        ok &= readGeneral();
        readPackages();
        readScripts();
        readPrinters();
        readDockItems();
        readAccounts();
        ok &= readManagementAccount();
        ok &= readDiskEncryption();
        ok &= readRestart();
        readMaintenance();
        readUserInteraction();
        return ok;
    }

    /**
     * An unchecked checkbox posts nothing, so presence alone means true; any posted value, even an
     * empty one, counts as checked.
     */
    private boolean checked(String field)
    {
        return request.getParameter(field) != null;
    }

    private String text(String field)
    {
        // An absent parameter becomes the empty string, so the setters fed by this never receive
        // null.
        return StringUtils.defaultString(request.getParameter(field));
    }

    /**
     * Returns defaultValue for absent, blank or non-integer input, for example " 5 " gives 5 while
     * "abc" or a missing field gives defaultValue.
     */
    private int number(String field, int defaultValue)
    {
        try
        {
            // For a missing parameter trim returns null and parseInt(null) throws
            // NumberFormatException, so absence lands in the same catch as bad text.
            return Integer.parseInt(StringUtils.trim(request.getParameter(field)));
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * Reads row index of a multi-valued parameter; a missing parameter or a shorter array yields
     * "", so 3 IDs with only 2 posted actions gives row 2 an empty action and the caller's
     * default.
     */
    private String valueAt(String field, int index)
    {
        String[] values = request.getParameterValues(field);
        return values != null && index < values.length ? values[index] : "";
    }

    private boolean readGeneral()
    {
        boolean ok = true;
        // The name is trimmed and stored on the policy before validation, so a rejected name still
        // stays on the object.
        String name = StringUtils.trimToEmpty(request.getParameter(FIELD_NAME));
        policy.setName(name);
        if (name.isEmpty())
        {
            ok = false;
            addErrorToRequest(FIELD_NAME, "", TAB_OPTIONS, SIDE_TAB_GENERAL, null, null);
        }
        else
        {
            // Comparing IDs lets a policy keep its own name: if the lookup returns this same
            // policy there is no error, but another policy with that name gives Duplicate.
            Policy existing = PolicyHelper.getPolicyByName(name);
            if (existing != null && existing.getID() != policy.getID())
            {
                ok = false;
                addErrorToRequest(FIELD_NAME, "Duplicate", TAB_OPTIONS, SIDE_TAB_GENERAL, null, null);
            }
        }
        policy.setEnabled(checked(FIELD_ENABLED));
        policy.setTriggerStartup(checked(FIELD_TRIGGER_STARTUP));
        policy.setTriggerLogin(checked(FIELD_TRIGGER_LOGIN));
        policy.setTriggerLogout(checked(FIELD_TRIGGER_LOGOUT));
        policy.setTriggerNetworkStateChange(checked(FIELD_TRIGGER_NETWORK_STATE_CHANGE));
        policy.setTriggerEnrollmentComplete(checked(FIELD_TRIGGER_ENROLLMENT_COMPLETE));
        policy.setTriggerCheckIn(checked(FIELD_TRIGGER_CHECKIN));
        // The manual trigger is free text, trimmed, with absence stored as "".
        policy.setTriggerManual(StringUtils.trimToEmpty(request.getParameter(FIELD_TRIGGER_MANUAL)));
        // Frequency is replaced only when posted, so a form without the field keeps the current
        // value.
        if (request.getParameter(FIELD_EXECUTION_FREQUENCY) != null)
        {
            policy.setExecutionFrequency(request.getParameter(FIELD_EXECUTION_FREQUENCY));
        }
        policy.setAvailableOffline(checked(FIELD_AVAILABLE_OFFLINE));
        policy.setOnlyExecuteForInventoryAssignedUser(checked(FIELD_LOCATION_USER_ONLY));
        // Only the exact value "Ethernet" is kept; anything else, including absence, becomes
        // NETWORK_ANY.
        policy.setNetworkRequirements("Ethernet".equals(request.getParameter(FIELD_NETWORK_REQUIREMENTS)) ? "Ethernet" : Policy.NETWORK_ANY);
        policy.setUseForSelfService(checked(FIELD_USE_FOR_SELF_SERVICE));

        // Blank dates clear the limitation (epoch 0).
        policy.setActivationDate(dateOrUnset(FIELD_ACTIVATION_DATE));
        // The expiration date follows the same blank-or-unparseable fallback as the activation
        // date.
        policy.setExpirationDate(dateOrUnset(FIELD_EXPIRATION_DATE));
        // Each checked day is mapped with dayFromString, and the seven flags below are set by
        // membership, so every day not posted is set to false.
        String[] days = request.getParameterValues(FIELD_NO_EXECUTE_ON);
        List<PolicyHelper.Days> noExecuteOn = new ArrayList<PolicyHelper.Days>();
        if (days != null)
        {
            for (String day : days)
            {
                noExecuteOn.add(PolicyHelper.Days.dayFromString(day));
            }
        }
        policy.setDoNotExecuteOnSunday(noExecuteOn.contains(PolicyHelper.Days.Sun));
        policy.setDoNotExecuteOnMonday(noExecuteOn.contains(PolicyHelper.Days.Mon));
        policy.setDoNotExecuteOnTuesday(noExecuteOn.contains(PolicyHelper.Days.Tue));
        policy.setDoNotExecuteOnWednesday(noExecuteOn.contains(PolicyHelper.Days.Wed));
        policy.setDoNotExecuteOnThursday(noExecuteOn.contains(PolicyHelper.Days.Thu));
        policy.setDoNotExecuteOnFriday(noExecuteOn.contains(PolicyHelper.Days.Fri));
        policy.setDoNotExecuteOnSaturday(noExecuteOn.contains(PolicyHelper.Days.Sat));
        // The do-not-execute window bounds use the same fallback to epoch 0 as the other dates.
        policy.setDoNotExecuteBetweenStart(dateOrUnset(FIELD_NO_EXECUTE_START));
        policy.setDoNotExecuteBetweenEnd(dateOrUnset(FIELD_NO_EXECUTE_END));
        return ok;
    }

    private GregorianCalendar dateOrUnset(String field)
    {
        // Blank input and a value that getGCFromRequest cannot turn into a date both give epoch 0,
        // so a malformed date clears the setting instead of raising an error.
        if (StringUtils.isBlank(request.getParameter(field)))
        {
            return DateUtils.getGCFromEpoch(0L);
        }
        GregorianCalendar date = DateUtils.getGCFromRequest(request, field);
        return date == null ? DateUtils.getGCFromEpoch(0L) : date;
    }

    /**
     * Packages and where they come from: the choices of PolicyHelper.getPackageSourceOptions.
     */
    private void readPackages()
    {
        // The list is cleared first, so rows removed in the form disappear and the posted rows
        // fully replace the old ones.
        policy.getPackages().clear();
        String[] ids = request.getParameterValues(FIELD_PACKAGE_ID);
        if (ids != null)
        {
            for (int i = 0; i < ids.length; i++)
            {
                Policy.PackageDeployment pd = policy.new PackageDeployment();
                pd.setPackageID(parse(ids[i]));
                // A blank or missing action defaults to "Install".
                pd.setAction(StringUtils.defaultIfBlank(valueAt(FIELD_PACKAGE_ACTION, i), "Install"));
                // Only the literal "true" sets either flag; any other value or a missing one gives
                // false.
                pd.setFut("true".equals(valueAt(FIELD_PACKAGE_FUT, i)));
                pd.setFeu("true".equals(valueAt(FIELD_PACKAGE_FEU, i)));
                // A row is kept only when getPackage returns non-null; IDs that do not parse reach
                // setPackageID as -1 via parse.
                if (pd.getPackage() != null)
                {
                    policy.addPackage(pd);
                }
            }
        }
        // Source choice: 2 sets only the distribution server ID, 3 sets only the distribution
        // point ID, 4 sets the point to -2, and 1, missing or any other value sets both to -1. For
        // example, source 3 with point "12" gives point 12 and server -1.
        switch (number(FIELD_PACKAGE_SOURCE, 1))
        {
            case 2:
                // Each branch sets both IDs, so the one not chosen is reset to -1 rather than kept
                // from before.
                policy.setDistributionPointID(-1);
                policy.setDistributionServerDistributionPointID(number(FIELD_DISTRIBUTION_SERVER, -1));
                break;
            case 3:
                policy.setDistributionPointID(number(FIELD_DISTRIBUTION_POINT, -1));
                policy.setDistributionServerDistributionPointID(-1);
                break;
            case 4:
                policy.setDistributionPointID(-2);
                policy.setDistributionServerDistributionPointID(-1);
                break;
            default:
                policy.setDistributionPointID(-1);
                policy.setDistributionServerDistributionPointID(-1);
                break;
        }
        policy.setRunSWU(checked(FIELD_RUN_SWU));
        // Same scheme as the package source: 2 sets only the distribution server ID, 3 sets only
        // the update server ID, 4 sets the server to -2, and anything else sets both to -1.
        switch (number(FIELD_SWU_SOURCE, 1))
        {
            case 2:
                policy.setSoftwareUpdateServerID(-1);
                policy.setDistributionServerSoftwareUpdateID(number(FIELD_DISTRIBUTION_SERVER_SWU, -1));
                break;
            case 3:
                policy.setSoftwareUpdateServerID(number(FIELD_SOFTWARE_UPDATE_SERVER, -1));
                policy.setDistributionServerSoftwareUpdateID(-1);
                break;
            case 4:
                policy.setSoftwareUpdateServerID(-2);
                policy.setDistributionServerSoftwareUpdateID(-1);
                break;
            default:
                policy.setSoftwareUpdateServerID(-1);
                policy.setDistributionServerSoftwareUpdateID(-1);
                break;
        }
    }

    /**
     * Each script row posts its ID, priority and its eight parameters as
     * FIELD_SCRIPT_PARAMETER4..11.
     */
    private void readScripts()
    {
        // Cleared before the early return, so a form posting no script rows leaves the policy with
        // no scripts.
        policy.getScripts().clear();
        String[] ids = request.getParameterValues(FIELD_SCRIPT_ID);
        if (ids == null)
        {
            return;
        }
        for (int i = 0; i < ids.length; i++)
        {
            Policy.ScriptDeployment sd = policy.new ScriptDeployment();
            sd.setScriptID(parse(ids[i]));
            // A blank or missing priority defaults to "After".
            sd.setPriority(StringUtils.defaultIfBlank(valueAt(FIELD_SCRIPT_PRIORITY, i), "After"));
            // Suffix = parameter number + 3: FIELD_SCRIPT_PARAMETER4 fills parameter 1 and
            // FIELD_SCRIPT_PARAMETER11 fills parameter 8; the int is joined to the prefix by
            // string concatenation.
            sd.setParameter1(valueAt(FIELD_SCRIPT_PARAMETER + 4, i));
            sd.setParameter2(valueAt(FIELD_SCRIPT_PARAMETER + 5, i));
            sd.setParameter3(valueAt(FIELD_SCRIPT_PARAMETER + 6, i));
            sd.setParameter4(valueAt(FIELD_SCRIPT_PARAMETER + 7, i));
            sd.setParameter5(valueAt(FIELD_SCRIPT_PARAMETER + 8, i));
            sd.setParameter6(valueAt(FIELD_SCRIPT_PARAMETER + 9, i));
            sd.setParameter7(valueAt(FIELD_SCRIPT_PARAMETER + 10, i));
            sd.setParameter8(valueAt(FIELD_SCRIPT_PARAMETER + 11, i));
            // Rows whose script does not resolve are dropped, but their parameters were read by
            // index, so later rows still line up.
            if (sd.getScript() != null)
            {
                policy.getScripts().add(sd);
            }
        }
    }

    private void readPrinters()
    {
        policy.getPrinters().clear();
        String[] ids = request.getParameterValues(FIELD_PRINTER_ID);
        if (ids == null)
        {
            return;
        }
        for (int i = 0; i < ids.length; i++)
        {
            Policy.PrinterDeployment pd = policy.new PrinterDeployment();
            pd.setPrinterID(parse(ids[i]));
            // The default action here is lowercase "install", unlike the packages default
            // "Install".
            pd.setAction(StringUtils.defaultIfBlank(valueAt(FIELD_PRINTER_ACTION, i), "install"));
            // Only the literal "true" makes the printer the default.
            pd.setMakeDefault("true".equals(valueAt(FIELD_PRINTER_DEFAULT, i)));
            if (pd.getPrinter() != null)
            {
                policy.getPrinters().add(pd);
            }
        }
    }

    private void readDockItems()
    {
        policy.getDockItems().clear();
        String[] ids = request.getParameterValues(FIELD_DOCK_ITEM_ID);
        if (ids != null)
        {
            for (int i = 0; i < ids.length; i++)
            {
                Policy.DockItemDeployment did = policy.new DockItemDeployment();
                did.setDockItemID(parse(ids[i]));
                // The action is set only when non-blank; otherwise the deployment keeps whatever
                // action it starts with.
                if (StringUtils.isNotBlank(valueAt(FIELD_DOCK_ITEM_ACTION, i)))
                {
                    did.setAction(valueAt(FIELD_DOCK_ITEM_ACTION, i));
                }
                if (did.getDockItem() != null)
                {
                    policy.getDockItems().add(did);
                }
            }
        }
        // Directory bindings are also rebuilt here, one ID per row with no parallel fields;
        // unresolved IDs are skipped.
        policy.getDirectoryBindings().clear();
        String[] bindings = request.getParameterValues(FIELD_DIRECTORY_BINDING_ID);
        if (bindings != null)
        {
            for (String binding : bindings)
            {
                Policy.DirectoryBindingDeployment dbd = policy.new DirectoryBindingDeployment();
                dbd.setDirectoryBindingID(parse(binding));
                if (dbd.getDirectoryBinding() != null)
                {
                    policy.getDirectoryBindings().add(dbd);
                }
            }
        }
    }

    private void readAccounts()
    {
        policy.getLocalAccounts().clear();
        // Rows are keyed by username; if no usernames are posted, the accounts list stays empty
        // after the clear.
        String[] usernames = request.getParameterValues(FIELD_ACCOUNT_USERNAME);
        if (usernames == null)
        {
            return;
        }
        for (int i = 0; i < usernames.length; i++)
        {
            // A blank username skips the row, but i still advances, so the other fields of later
            // rows stay aligned by index.
            if (StringUtils.isBlank(usernames[i]))
            {
                continue;
            }
            LocalAccount account = new LocalAccount();
            // Only the username is trimmed; the full name, password and home directory are stored
            // as posted.
            account.setUsername(usernames[i].trim());
            // The posted action text is mapped through getFromDbName.
            account.setAction(LocalAccount.LocalAccountAction.getFromDbName(valueAt(FIELD_ACCOUNT_ACTION, i)));
            account.setFullname(valueAt(FIELD_ACCOUNT_FULLNAME, i));
            account.setPassword(valueAt(FIELD_ACCOUNT_PASSWORD, i));
            account.setHomeDirectory(valueAt(FIELD_ACCOUNT_HOME, i));
            account.setAdmin("true".equals(valueAt(FIELD_ACCOUNT_ADMIN, i)));
            policy.getLocalAccounts().add(account);
        }
    }

    /**
     * A specified password must not be blank; the EFI password is needed in command mode.
     */
    private boolean readManagementAccount()
    {
        boolean ok = true;
        // The action is taken from its database name; later checks compare against the enum
        // constants.
        policy.setManagedPasswordAction(Policy.ManagementAccountAction.getFromDbName(request.getParameter(FIELD_MANAGEMENT_ACCOUNT_ACTION)));
        if (policy.getManagedPasswordAction() == Policy.ManagementAccountAction.PASSWORD_SPECIFIED
            || policy.getManagedPasswordAction() == Policy.ManagementAccountAction.FILEVAULT_ENABLE)
        {
            // For these two actions, a blank password keeps the stored one, and an error arises
            // only when none is stored. For example, editing a policy that already has a password
            // with the field left blank gives no error.
            String password = text(FIELD_MANAGEMENT_PASSWORD);
            if (!password.isEmpty())
            {
                policy.setManagedPassword(password);
            }
            else if (StringUtils.isEmpty(policy.getManagedPassword()))
            {
                ok = false;
                addErrorToRequest(FIELD_MANAGEMENT_PASSWORD, "", TAB_OPTIONS, null, null, null);
            }
        }
        // Missing or non-integer input gives a random password length of 8.
        policy.setManagedPasswordRandomLength(number(FIELD_MANAGEMENT_PASSWORD_LENGTH, 8));

        policy.setSetEFIPassword(checked(FIELD_SET_EFI_PASSWORD));
        if (policy.isSetEFIPassword())
        {
            // A blank or missing EFI mode defaults to "command".
            policy.setEfiMode(StringUtils.defaultIfBlank(request.getParameter(FIELD_EFI_MODE), "command"));
            String password = text(FIELD_EFI_PASSWORD);
            // A blank EFI password keeps the stored one; an error is raised only in command mode
            // when no password is stored at all.
            if (!password.isEmpty())
            {
                policy.setEfiPassword(password);
            }
            else if ("command".equals(policy.getEfiMode()) && StringUtils.isEmpty(policy.getEfiPassword()))
            {
                ok = false;
                addErrorToRequest(FIELD_EFI_PASSWORD, "", TAB_OPTIONS, null, null, null);
            }
        }
        return ok;
    }

    /**
     * Applying a configuration needs one; a new institutional or both-keys recovery key needs an
     * institutional configuration.
     */
    private boolean readDiskEncryption()
    {
        boolean ok = true;
        // A missing or non-integer action becomes -1 before fromValue; a null result is stored as
        // None, so the checks below never see null.
        PolicyHelper.DiskEncryptionAction action = PolicyHelper.DiskEncryptionAction.fromValue(number(FIELD_DISK_ENCRYPTION_ACTION, -1));
        policy.setDiskEncryptionAction(action == null ? PolicyHelper.DiskEncryptionAction.None : action);
        // The authenticated-restart flag is read whatever the action is.
        policy.setAuthRestart(checked(FIELD_AUTH_RESTART));
        if (policy.getDiskEncryptionAction() == PolicyHelper.DiskEncryptionAction.ApplyDiskEncryption)
        {
            // A missing or malformed ID becomes -1, and the configuration lookup must return
            // non-null, otherwise the ID field is marked.
            policy.setDiskEncryptionID(number(FIELD_DISK_ENCRYPTION_ID, -1));
            if (DiskEncryptionHelper.getDiskEncryptionByID(policy.getDiskEncryptionID()) == null)
            {
                ok = false;
                addErrorToRequest(FIELD_DISK_ENCRYPTION_ID, "", TAB_OPTIONS, SIDE_TAB_DISK_ENCRYPTION, null, null);
            }
        }
        else if (policy.getDiskEncryptionAction() == PolicyHelper.DiskEncryptionAction.RemediateRecoveryKey)
        {
            // The key type is read from the posted number, with 0 when it is missing or malformed.
            policy.setDiskEncryptionRemediateKeyType(DiskEncryption.EncryptionKeyType.fromValue(number(FIELD_REMEDIATE_KEY_TYPE, 0)));
            policy.setDiskEncryptionInstitutionalKeyId(number(FIELD_REMEDIATE_INSTITUTIONAL_ID, -1));
            // The institutional ID must resolve to a configuration for every key type except
            // INDIVIDUAL.
            if (policy.getDiskEncryptionRemediateKeyType() != DiskEncryption.EncryptionKeyType.INDIVIDUAL
                && DiskEncryptionHelper.getDiskEncryptionByID(policy.getDiskEncryptionInstitutionalKeyId()) == null)
            {
                ok = false;
                addErrorToRequest(FIELD_REMEDIATE_INSTITUTIONAL_ID, "", TAB_OPTIONS, SIDE_TAB_DISK_ENCRYPTION, null, null);
            }
        }
        return ok;
    }

    /**
     * The minutes before restart must be a whole number.
     */
    private boolean readRestart()
    {
        boolean ok = true;
        // An absent message becomes "".
        policy.setMessageReboot(text(FIELD_REBOOT_MESSAGE));
        // The reboot target is replaced only when posted, keeping the current value otherwise.
        if (request.getParameter(FIELD_REBOOT_TO) != null)
        {
            policy.setRebootTo(request.getParameter(FIELD_REBOOT_TO));
        }
        policy.setRebootToSpecified(text(FIELD_REBOOT_TO_SPECIFIED));
        // The NetBoot server ID falls back to -1, and the two reboot choices below fall back to 0,
        // on missing or malformed input.
        policy.setRebootToNetBootServerID(number(FIELD_REBOOT_TO_NETBOOT_SERVER, -1));
        policy.setRebootNoUserLoggedIn(number(FIELD_REBOOT_NO_USER, 0));
        policy.setRebootUserLoggedIn(number(FIELD_REBOOT_USER, 0));
        // Unlike number(), bad input here is rejected rather than replaced by a default: "5"
        // stores 5, "5.5" records an error, and blank leaves the current value untouched.
        String rebootIn = StringUtils.trimToEmpty(request.getParameter(FIELD_REBOOT_IN));
        if (!rebootIn.isEmpty())
        {
            try
            {
                policy.setRebootIn(Integer.parseInt(rebootIn));
            }
            catch (NumberFormatException e)
            {
                ok = false;
                addErrorToRequest(FIELD_REBOOT_IN, "", TAB_OPTIONS, SIDE_TAB_RESTART, null, null);
            }
        }
        policy.setFileVault2Reboot(checked(FIELD_FILE_VAULT_2_REBOOT));
        return ok;
    }

    private void readMaintenance()
    {
        // Every maintenance checkbox is rewritten on each save, so any box not posted turns its
        // setting off.
        policy.setUpdateInventory(checked(FIELD_UPDATE_INVENTORY));
        policy.setResetComputerName(checked(FIELD_RESET_NAME));
        policy.setInstallAllCached(checked(FIELD_INSTALL_ALL_CACHED));
        policy.setSelfHealPackages(checked(FIELD_HEAL));
        policy.setUpdatePrebindings(checked(FIELD_PREBINDINGS));
        policy.setFixPermissions(checked(FIELD_PERMISSIONS));
        policy.setFixByHostFiles(checked(FIELD_BYHOST));
        policy.setFlushSystemCaches(checked(FIELD_SYSTEM_CACHE));
        policy.setFlushUserCaches(checked(FIELD_USER_CACHE));
        policy.setVerifyDisk(checked(FIELD_VERIFY));

        // Text fields are stored as posted with absence as ""; the delete and kill flags are read
        // independently of their search text.
        policy.setSearchForFile(text(FIELD_SEARCH_FOR_FILE));
        policy.setDeleteFile(checked(FIELD_DELETE_FILE));
        policy.setLocateFile(text(FIELD_LOCATE_FILE));
        policy.setUpdateLocateDatabase(checked(FIELD_UPDATE_LOCATE_DATABASE));
        policy.setSpotlightSearch(text(FIELD_SPOTLIGHT_SEARCH));
        policy.setSearchForProcess(text(FIELD_SEARCH_FOR_PROCESS));
        policy.setKillProcess(checked(FIELD_KILL_PROCESS));
        policy.setRunCommand(text(FIELD_RUN_COMMAND));
    }

    private void readUserInteraction()
    {
        // Absent start and finish messages are stored as "".
        policy.setMessageStart(text(FIELD_MESSAGE_START));
        policy.setMessageFinish(text(FIELD_MESSAGE_FINISH));
        policy.setAllowUsersToDefer(checked(FIELD_ALLOW_DEFER));
        // The deferral date uses the same fallback to epoch 0 when blank or unparseable.
        policy.setAllowDeferralUntil(dateOrUnset(FIELD_ALLOW_DEFERRAL_UNTIL));
    }

    /**
     * Trims the value and returns -1 for null, blank or non-integer input, for example " 42 "
     * gives 42 and "x" gives -1; trim(null) is null and parseInt(null) throws
     * NumberFormatException, which is caught.
     */
    private static int parse(String id)
    {
        try
        {
            return Integer.parseInt(StringUtils.trim(id));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
