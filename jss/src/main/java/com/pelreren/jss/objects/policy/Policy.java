/*
 * Holds every setting of a computer policy and moves it between three forms. The ResultSet
 * constructor reads a row of the policies table, and the CRUD methods hand the whole object to a
 * fresh PolicyHelper. set_policy applies the API's policy element section by section. Packages,
 * scripts, printers, dock items and directory bindings are kept as inner deployment objects that
 * store an id and look the referenced object up again on every call. Each API setter returns "" on
 * success or a short message, and the first message stops set_policy with the sections already
 * applied left in place. The scope target list is static and shared by every policy.
 */
package com.pelreren.jss.objects.policy;

import com.pelreren.communication.beans.PolicyDockItemAction;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotification;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.distributionpoint.DistributionPoint;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.dockitem.DockItem;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.netbootserver.NetbootServer;
import com.pelreren.jss.objects.netbootserver.NetbootServerHelper;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.policy.option.LocalAccount;
import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.script.ScriptHelper;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServer;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A policy: what a managed computer does (install packages, run scripts, map printers, change
 * dock items, manage local and management accounts, bind to directories, encrypt the disk,
 * maintenance and restart) when one of its triggers fires, for the computers in its scope, at the
 * frequency and within the time and network limits it sets. A policy can also be offered in Self
 * Service.
 */
public class Policy extends SelfServiceObject implements Cloneable
{
    private static final Logger jamfLog = Logger.getLogger(Policy.class);

    public static final String DEPLOYMENT_TABLE = "policy_deployment";
    public static final String DEFAULT_ICON_URI = "/ui/images/selfservice2/Policy.png";
    /**
     * The only upload identifier uploadFile accepts; any other identifier records an error on the
     * upload stats and stores nothing.
     */
    public static final String FIELD_ICON = "FIELD_ICON";

    /**
     * isInventoryDanger compares the execution frequency with this text exactly.
     */
    public static final String FREQUENCY_ONGOING = "Ongoing";
    /**
     * Default network requirement; the API setters store it for every value other than "Ethernet"
     * (ignoring case).
     */
    public static final String NETWORK_ANY = "Any";

    /**
     * What the policy does with the password of the computer's management account, stored by its
     * db name in managed_password_action and sent to the agent as that name.
     */
    public enum ManagementAccountAction
    {
        /**
         * Each constant pairs the text stored in managed_password_action with the label that
         * getObjectDescription prints. The four db names differ even when case is ignored, so
         * getFromDbName can match at most one.
         */
        DO_NOT_CHANGE("doNotChange", "Do not change"),
        PASSWORD_SPECIFIED("specified", "Change Account Password"),
        PASSWORD_RANDOM("random", "Randomize Password"),
        FILEVAULT_ENABLE("fileVaultEnable", "Enable for FileVault 2");

        private final String dbName;
        private final String displayName;

        ManagementAccountAction(String dbName, String displayName)
        {
            this.dbName = dbName;
            this.displayName = displayName;
        }

        public String getDbName()
        {
            return dbName;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        /**
         * Matching ignores case; an unknown or null name gives DO_NOT_CHANGE.
         */
        public static ManagementAccountAction getFromDbName(String name)
        {
            // Checks the constants in declaration order; for example "RANDOM" matches "random" and
            // gives PASSWORD_RANDOM.
            for (ManagementAccountAction action : values())
            {
                if (action.dbName.equalsIgnoreCase(name))
                {
                    return action;
                }
            }
            return DO_NOT_CHANGE;
        }
    }

    /**
     * Who made the policy: the web interface or API (JSS), or a desktop client app run on the spot
     * (ClientApp), stored by its value in created_by.
     */
    public enum PolicyCreatedByType
    {
        /**
         * The value is what created_by holds; fromValue matches it ignoring case.
         */
        JSS("jss"),
        ClientApp("casper");

        private final String value;

        PolicyCreatedByType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }

        /**
         * Returns JSS for an unknown or null value.
         */
        public static PolicyCreatedByType fromValue(String value)
        {
            // Declaration order decides the match; a null value matches nothing, because
            // equalsIgnoreCase(null) is false, and so falls through to JSS.
            for (PolicyCreatedByType type : values())
            {
                if (type.value.equalsIgnoreCase(value))
                {
                    return type;
                }
            }
            return JSS;
        }
    }

    /**
     * A package the policy installs, caches or removes (a row of policy_packages).
     */
    public class PackageDeployment
    {
        /**
         * Defaults for an entry built by set_package_configuration: action "Install", every flag
         * off, and package id -1 until an id or name resolves.
         */
        private int packageID = -1;
        private String action = "Install";
        private boolean fut = false;
        private boolean feu = false;
        private boolean updateAutorunData = false;

        public PackageDeployment()
        {
        }

        public PackageDeployment(ResultSet rs) throws SQLException
        {
            // Flag columns are ints, and only 1 counts as true.
            packageID = rs.getInt("package_id");
            action = rs.getString("action");
            fut = rs.getInt("fill_user_template") == 1;
            feu = rs.getInt("fill_existing_users") == 1;
            updateAutorunData = rs.getInt("update_autorun_data") == 1;
        }

        public int getPackageID()
        {
            return packageID;
        }

        public void setPackageID(int packageID)
        {
            this.packageID = packageID;
        }

        public com.pelreren.jss.objects.packages.Package getPackage()
        {
            // Looks the package up on every call, nothing is cached; getName, getPriority and the
            // API setter's null check each do a fresh lookup.
            return PackageHelper.getPackageByID(packageID);
        }

        /**
         * @return The package's name, "" when the package no longer exists.
         */
        public String getName()
        {
            com.pelreren.jss.objects.packages.Package pkg = getPackage();
            return pkg == null ? "" : pkg.getName();
        }

        /**
         * @return The package's install priority, 10 when the package no longer exists.
         */
        public int getPriority()
        {
            com.pelreren.jss.objects.packages.Package pkg = getPackage();
            return pkg == null ? 10 : pkg.getPriority();
        }

        /**
         * @return Install, Uninstall, Cache or Install Cached.
         */
        public String getAction()
        {
            return action;
        }

        public void setAction(String action)
        {
            this.action = action;
        }

        /**
         * @return Whether the package also fills the user template.
         */
        public boolean isFut()
        {
            return fut;
        }

        public void setFut(boolean fut)
        {
            this.fut = fut;
        }

        /**
         * @return Whether the package also fills the existing users' home folders.
         */
        public boolean isFeu()
        {
            return feu;
        }

        public void setFeu(boolean feu)
        {
            this.feu = feu;
        }

        public boolean isUpdateAutorunData()
        {
            return updateAutorunData;
        }

        public void setUpdateAutorunData(boolean updateAutorunData)
        {
            this.updateAutorunData = updateAutorunData;
        }
    }

    /**
     * A script the policy runs, with its priority and the values of its parameters 4 to 11 (a row
     * of policy_scripts).
     */
    public class ScriptDeployment
    {
        /**
         * Defaults for an entry built by set_scripts: priority "After" and every parameter "".
         * parameter1 to parameter8 here hold what the API calls parameter4 to parameter11.
         */
        private int scriptID = -1;
        private String priority = "After";
        private String parameter1 = "";
        private String parameter2 = "";
        private String parameter3 = "";
        private String parameter4 = "";
        private String parameter5 = "";
        private String parameter6 = "";
        private String parameter7 = "";
        private String parameter8 = "";

        public ScriptDeployment()
        {
        }

        public ScriptDeployment(ResultSet rs) throws SQLException
        {
            // The eight parameter columns map one to one onto parameter1 to parameter8.
            scriptID = rs.getInt("script_id");
            priority = rs.getString("priority");
            parameter1 = rs.getString("parameter_1");
            parameter2 = rs.getString("parameter_2");
            parameter3 = rs.getString("parameter_3");
            parameter4 = rs.getString("parameter_4");
            parameter5 = rs.getString("parameter_5");
            parameter6 = rs.getString("parameter_6");
            parameter7 = rs.getString("parameter_7");
            parameter8 = rs.getString("parameter_8");
        }

        public int getScriptID()
        {
            return scriptID;
        }

        public void setScriptID(int scriptID)
        {
            this.scriptID = scriptID;
        }

        public Script getScript()
        {
            // A fresh lookup on every call; set_scripts relies on a null result to reject an
            // unknown id.
            return ScriptHelper.getScriptByID(scriptID);
        }

        /**
         * @return The script's name, "" when the script no longer exists.
         */
        public String getName()
        {
            Script script = getScript();
            return script == null ? "" : script.getName();
        }

        public String getPriority()
        {
            return priority;
        }

        public void setPriority(String priority)
        {
            this.priority = priority;
        }

        public String getParameter1()
        {
            return parameter1;
        }

        public void setParameter1(String parameter1)
        {
            this.parameter1 = parameter1;
        }

        public String getParameter2()
        {
            return parameter2;
        }

        public void setParameter2(String parameter2)
        {
            this.parameter2 = parameter2;
        }

        public String getParameter3()
        {
            return parameter3;
        }

        public void setParameter3(String parameter3)
        {
            this.parameter3 = parameter3;
        }

        public String getParameter4()
        {
            return parameter4;
        }

        public void setParameter4(String parameter4)
        {
            this.parameter4 = parameter4;
        }

        public String getParameter5()
        {
            return parameter5;
        }

        public void setParameter5(String parameter5)
        {
            this.parameter5 = parameter5;
        }

        public String getParameter6()
        {
            return parameter6;
        }

        public void setParameter6(String parameter6)
        {
            this.parameter6 = parameter6;
        }

        public String getParameter7()
        {
            return parameter7;
        }

        public void setParameter7(String parameter7)
        {
            this.parameter7 = parameter7;
        }

        public String getParameter8()
        {
            return parameter8;
        }

        public void setParameter8(String parameter8)
        {
            this.parameter8 = parameter8;
        }
    }

    /**
     * A printer the policy maps or unmaps (a row of policy_printers).
     */
    public class PrinterDeployment
    {
        /**
         * Defaults for an entry built by set_printers: action "install" and not made the default
         * printer.
         */
        private int printerID = -1;
        private boolean makeDefault = false;
        private String action = "install";

        public PrinterDeployment()
        {
        }

        public PrinterDeployment(ResultSet rs) throws SQLException
        {
            printerID = rs.getInt("printer_id");
            makeDefault = rs.getInt("make_default") == 1;
            action = rs.getString("action");
        }

        public int getPrinterID()
        {
            return printerID;
        }

        public void setPrinterID(int printerID)
        {
            this.printerID = printerID;
        }

        public Printer getPrinter()
        {
            // Resolved through the Spring bean printer helper on every call, so a deleted printer
            // gives null here and "" from getName.
            return SpringBridge.beans().getPrinterHelper().getPrinterByID(printerID);
        }

        /**
         * @return The printer's name, "" when the printer no longer exists.
         */
        public String getName()
        {
            Printer printer = getPrinter();
            return printer == null ? "" : printer.getName();
        }

        public boolean isMakeDefault()
        {
            return makeDefault;
        }

        public void setMakeDefault(boolean makeDefault)
        {
            this.makeDefault = makeDefault;
        }

        /**
         * @return install (map) or uninstall (unmap).
         */
        public String getAction()
        {
            return action;
        }

        public void setAction(String action)
        {
            this.action = action;
        }
    }

    /**
     * A dock item the policy adds or removes (a row of policy_dock_items).
     */
    public class DockItemDeployment
    {
        private int dockItemID = -1;
        /**
         * New entries add the item at the end of the dock unless the API sets another action.
         */
        private String action = PolicyDockItemAction.ADD_TO_END.value();

        public DockItemDeployment()
        {
        }

        public DockItemDeployment(ResultSet rs) throws SQLException
        {
            dockItemID = rs.getInt("dock_item_id");
            action = rs.getString("action");
        }

        public int getDockItemID()
        {
            return dockItemID;
        }

        public void setDockItemID(int dockItemID)
        {
            this.dockItemID = dockItemID;
        }

        public DockItem getDockItem()
        {
            // Resolved through the Spring bean dock item helper on every call; set_dock_items uses
            // a null result to reject the entry.
            return SpringBridge.beans().getDockItemHelper().getDockItemByID(dockItemID);
        }

        /**
         * @return The dock item's name, "" when the dock item no longer exists.
         */
        public String getName()
        {
            DockItem dockItem = getDockItem();
            return dockItem == null ? "" : dockItem.getName();
        }

        /**
         * @return A value of PolicyDockItemAction.
         */
        public String getAction()
        {
            return action;
        }

        public void setAction(String action)
        {
            this.action = action;
        }
    }

    /**
     * A directory the policy binds the computer to (a row of policy_directory_bindings).
     */
    public class DirectoryBindingDeployment
    {
        private int directoryBindingID = -1;

        public DirectoryBindingDeployment()
        {
        }

        public DirectoryBindingDeployment(ResultSet rs) throws SQLException
        {
            // The column is directory_id, although the field and its accessors speak of directory
            // bindings.
            directoryBindingID = rs.getInt("directory_id");
        }

        public int getDirectoryBindingID()
        {
            return directoryBindingID;
        }

        public void setDirectoryBindingID(int directoryBindingID)
        {
            this.directoryBindingID = directoryBindingID;
        }

        public DirectoryBinding getDirectoryBinding()
        {
            // Resolved on every call; set_directory_bindings relies on a null result to reject an
            // unknown id or name.
            return SpringBridge.beans().getDirectoryBindingHelper().getDirectoryBindingByID(directoryBindingID);
        }
    }

    /**
     * New policies start enabled.
     */
    private boolean enabled = true;
    /**
     * Name of the custom event that runs the policy; "" means none, and any non-blank value makes
     * getLegacyTrigger report EVENT.
     */
    private String triggerManual = "";
    private boolean triggerStartup = false;
    private boolean triggerLogin = false;
    private boolean triggerLogout = false;
    private boolean triggerNetworkStateChange = false;
    private boolean triggerEnrollmentComplete = false;
    private boolean triggerCheckIn = false;
    /**
     * Stored as the option value text; the API accepts only values listed in PolicyHelper's
     * execution frequency options, while the plain setter does not check.
     */
    private String executionFrequency = "Once per computer";
    private boolean availableOffline = false;
    private boolean onlyExecuteForInventoryAssignedUser = false;

    // Epoch 0 (at or before DateUtils.IGNORE_DATES_BEFORE) stands for "not set".
    private GregorianCalendar activationDate = DateUtils.getGCFromEpoch(0L);
    private GregorianCalendar expirationDate = DateUtils.getGCFromEpoch(0L);
    private boolean doNotExecuteOnSunday = false;
    private boolean doNotExecuteOnMonday = false;
    private boolean doNotExecuteOnTuesday = false;
    private boolean doNotExecuteOnWednesday = false;
    private boolean doNotExecuteOnThursday = false;
    private boolean doNotExecuteOnFriday = false;
    private boolean doNotExecuteOnSaturday = false;
    /**
     * Both ends of the "do not run between" window start at epoch 0, so isClientSideTimeLimited
     * reports false until both are set.
     */
    private GregorianCalendar doNotExecuteBetweenStart = DateUtils.getGCFromEpoch(0L);
    private GregorianCalendar doNotExecuteBetweenEnd = DateUtils.getGCFromEpoch(0L);
    /**
     * "Any" or "Ethernet" when written by the API setters.
     */
    private String networkRequirements = NETWORK_ANY;

    // Where files come from: -1 each computer's default, -2 (with the JDS id -1) the cloud
    // distribution point.
    private int distributionPointID = -1;
    /**
     * A JDS instance id; any value above 0 makes getPackageSource return 2, unless
     * distributionPointID is -2.
     */
    private int distributionServerDistributionPointID = -1;
    private boolean forceAfpSmb = false;
    /**
     * Drive that packages install to; "/" unless set.
     */
    private String targetDrive = "/";

    // Software updates: -1 each computer's default server, -2 Apple's server.
    private boolean runSWU = false;
    private int softwareUpdateServerID = -1;
    /**
     * A JDS instance id; above 0 it wins over softwareUpdateServerID in getSwuSource.
     */
    private int distributionServerSoftwareUpdateID = -1;
    /**
     * A JDS instance id; above 0 it wins over rebootToNetBootServerID in getNetbootSource.
     */
    private int distributionServerNetbootServerID = -1;

    /**
     * Both the row constructor and the API go through getFromDbName, so unknown stored text
     * becomes DO_NOT_CHANGE.
     */
    private ManagementAccountAction managedPasswordAction = ManagementAccountAction.DO_NOT_CHANGE;
    /**
     * Read from managed_password_encrypted through PasswordService.decrypt; the API stores the
     * text it is given.
     */
    private String managedPassword = "";
    /**
     * Length of a generated password; the API keeps the current value when the given length is not
     * a number.
     */
    private int managedPasswordRandomLength = 8;
    /**
     * The API turns this on for every of_mode other than "none" (ignoring case) and off for
     * "none".
     */
    private boolean setEFIPassword = false;
    /**
     * "command" unless the row or the API gives another mode.
     */
    private String efiMode = "command";
    private String efiPassword = "";

    // Restart options, as the choices of PolicyHelper.getRebootOptionsUserLoggedIn and
    // getRebootOptionsNoUser.
    private int rebootUserLoggedIn = 0;
    /**
     * Both restart choices start at option 0 of their option lists.
     */
    private int rebootNoUserLoggedIn = 0;
    /**
     * Minutes before restart, 5 unless set.
     */
    private int rebootIn = 5;
    // A PolicyHelper.StartupDisk value.
    private String rebootTo = PolicyHelper.StartupDisk.Current.getValue();
    // -1 the current NetBoot server, -2 the default one in the subnet.
    private int rebootToNetBootServerID = -1;
    /**
     * Startup disk path used when the restart target is a specified disk; the API sets it from
     * specify_startup.
     */
    private String rebootToSpecified = "";
    private boolean fileVault2Reboot = false;
    private String messageReboot = "";

    /**
     * Drives both isReconRequired and isInventoryDanger.
     */
    private boolean updateInventory = false;
    private boolean resetComputerName = false;
    /**
     * Set from install_all_cached_packages in the API and install_all_cached in the row.
     */
    private boolean installAllCached = false;
    private boolean selfHealPackages = false;
    private boolean updatePrebindings = false;
    private boolean fixPermissions = false;
    private boolean fixByHostFiles = false;
    private boolean flushSystemCaches = false;
    private boolean flushUserCaches = false;
    private boolean verifyDisk = false;

    /**
     * A non-blank value is enough for isFilesPayloadEnabled; deleteFile and killProcess are not
     * checked there.
     */
    private String searchForFile = "";
    private boolean deleteFile = false;
    private String locateFile = "";
    private boolean updateLocateDatabase = false;
    private String spotlightSearch = "";
    private String searchForProcess = "";
    private boolean killProcess = false;
    private String runCommand = "";

    /**
     * isSelfService returns this flag.
     */
    private boolean useForSelfService = false;
    private String messageStart = "";
    private String messageFinish = "";
    private boolean allowUsersToDefer = false;
    /**
     * Epoch 0 means no deferral limit; the API's blank allow_deferral_until_utc sets it back to
     * that.
     */
    private GregorianCalendar allowDeferralUntil = DateUtils.getGCFromEpoch(0L);

    /**
     * Policies made through the web page or the API keep JSS.
     */
    private PolicyCreatedByType createdBy = PolicyCreatedByType.JSS;

    /**
     * The row constructor falls back to None when the stored number is unknown, so this is not
     * null after a row is read.
     */
    private PolicyHelper.DiskEncryptionAction diskEncryptionAction = PolicyHelper.DiskEncryptionAction.None;
    /**
     * -1 until a disk encryption configuration is chosen.
     */
    private int diskEncryptionID = -1;
    /**
     * Individual recovery key unless the row or the API gives another type.
     */
    private DiskEncryption.EncryptionKeyType diskEncryptionRemediateKeyType = DiskEncryption.EncryptionKeyType.INDIVIDUAL;
    private int diskEncryptionInstitutionalKeyId = -1;
    /**
     * 0 unless set from login_without_filevault_limit or its setter.
     */
    private int loginWithoutFileVaultLimit = 0;
    private boolean allowFileVaultAtLogout = false;
    private boolean authRestart = false;

    /**
     * Each list belongs to this policy; the getters hand out the lists themselves, and getCopy
     * gives the copy new lists holding the same entries.
     */
    private List<PackageDeployment> packages = new ArrayList<PackageDeployment>();
    private List<ScriptDeployment> scripts = new ArrayList<ScriptDeployment>();
    private List<PrinterDeployment> printers = new ArrayList<PrinterDeployment>();
    private List<DockItemDeployment> dockItems = new ArrayList<DockItemDeployment>();
    private List<DirectoryBindingDeployment> directoryBindings = new ArrayList<DirectoryBindingDeployment>();
    private List<LocalAccount> localAccounts = new ArrayList<LocalAccount>();

    /**
     * Shared helper for the parts of the API element common to many objects: scope, category,
     * site, and the Self Service icon and categories.
     */
    private APIScopeSiteUtils dsu = new APIScopeSiteUtils();

    /**
     * Sets the privilege names checked for each CRUD action, marks policies as site-aware and
     * available to the dashboard, and sets the names shown for the type.
     */
    @Override
    protected void init()
    {
        privilegeCreate = "Create Policies";
        privilegeRead = "Read Policies";
        privilegeUpdate = "Update Policies";
        privilegeDelete = "Delete Policies";
        siteAware = true;
        availableToDashboard = true;

        humanReadableName = "Policy";
        humanReadableNamePlural = "Policies";
    }

    public Policy()
    {
        // Field initializers have already run, so only the inherited settings are left to set
        // here.
        init();
    }

    /**
     * Reads a row of policies. Its packages, scripts and other child rows, its icon, notification
     * and scope are loaded by PolicyHelper.
     */
    public Policy(ResultSet rs) throws SQLException
    {
        // Runs init first, so the inherited settings are in place before the row's values are
        // copied in.
        this();
        setID(rs.getInt("policy_id"));
        setName(rs.getString("name"));
        setCategoryID(rs.getInt("category_id"));
        enabled = rs.getInt("enabled") == 1;
        triggerManual = rs.getString("trigger_manual");
        triggerStartup = rs.getInt("trigger_event_startup") == 1;
        triggerLogin = rs.getInt("trigger_event_login") == 1;
        triggerLogout = rs.getInt("trigger_event_logout") == 1;
        triggerNetworkStateChange = rs.getInt("trigger_event_network_state_change") == 1;
        triggerEnrollmentComplete = rs.getInt("trigger_event_enrollment_complete") == 1;
        triggerCheckIn = rs.getInt("trigger_event_checkin") == 1;
        executionFrequency = rs.getString("execution_frequency");
        availableOffline = rs.getInt("available_offline") == 1;
        activationDate = DateUtils.getGCFromEpoch(rs.getLong("begin_active_period_epoch"));
        expirationDate = DateUtils.getGCFromEpoch(rs.getLong("end_active_period_epoch"));
        doNotExecuteOnSunday = rs.getInt("no_sunday") == 1;
        doNotExecuteOnMonday = rs.getInt("no_monday") == 1;
        doNotExecuteOnTuesday = rs.getInt("no_tuesday") == 1;
        doNotExecuteOnWednesday = rs.getInt("no_wednesday") == 1;
        doNotExecuteOnThursday = rs.getInt("no_thursday") == 1;
        doNotExecuteOnFriday = rs.getInt("no_friday") == 1;
        doNotExecuteOnSaturday = rs.getInt("no_saturday") == 1;
        doNotExecuteBetweenStart = DateUtils.getGCFromEpoch(rs.getLong("no_execute_start_epoch"));
        doNotExecuteBetweenEnd = DateUtils.getGCFromEpoch(rs.getLong("no_execute_end_epoch"));
        networkRequirements = rs.getString("network_requirements");
        runSWU = rs.getInt("run_swu") == 1;
        softwareUpdateServerID = rs.getInt("software_update_server_id");
        // Unknown or null stored text gives DO_NOT_CHANGE.
        managedPasswordAction = ManagementAccountAction.getFromDbName(rs.getString("managed_password_action"));
        // Both stored passwords go through PasswordService.decrypt, so the fields hold what
        // decrypt returns for the stored text.
        managedPassword = PasswordService.decrypt(rs.getString("managed_password_encrypted"));
        managedPasswordRandomLength = rs.getInt("managed_password_random_length");
        setEFIPassword = rs.getInt("set_of_password") == 1;
        efiMode = rs.getString("of_mode");
        efiPassword = PasswordService.decrypt(rs.getString("of_password_encrypted"));
        rebootUserLoggedIn = rs.getInt("restart_option_with_user");
        rebootNoUserLoggedIn = rs.getInt("restart_option_no_user");
        rebootIn = rs.getInt("reboot_in");
        rebootTo = rs.getString("reboot_to");
        rebootToNetBootServerID = rs.getInt("reboot_to_netboot_server_id");
        rebootToSpecified = rs.getString("reboot_to_specified");
        fileVault2Reboot = rs.getInt("file_vault_2_reboot") == 1;
        updateInventory = rs.getInt("update_inventory") == 1;
        resetComputerName = rs.getInt("reset_computer_name") == 1;
        selfHealPackages = rs.getInt("heal") == 1;
        updatePrebindings = rs.getInt("update_prebindings") == 1;
        fixPermissions = rs.getInt("fix_permissions") == 1;
        fixByHostFiles = rs.getInt("fix_by_host_files") == 1;
        flushSystemCaches = rs.getInt("flush_system_caches") == 1;
        flushUserCaches = rs.getInt("flush_user_caches") == 1;
        verifyDisk = rs.getInt("verify_startup_disk") == 1;
        searchForFile = rs.getString("search_for_file");
        locateFile = rs.getString("locate_file");
        spotlightSearch = rs.getString("spotlight_search");
        searchForProcess = rs.getString("search_for_process");
        runCommand = rs.getString("run_command");
        deleteFile = rs.getInt("delete_file") == 1;
        updateLocateDatabase = rs.getInt("update_locate_database") == 1;
        killProcess = rs.getInt("kill_process") == 1;
        diskEncryptionID = rs.getInt("disk_encryption_id");
        useForSelfService = rs.getInt("use_for_self_service") == 1;
        // The superclass reads its own Self Service columns from the same row.
        readSelfServiceFieldsFromResultSet(rs);
        // Together with distribution_server_distribution_point_id below, this decides the
        // getPackageSource choice.
        distributionPointID = rs.getInt("distribution_point_id");
        forceAfpSmb = rs.getInt("force_afp_smb") == 1;
        targetDrive = rs.getString("target_drive");
        installAllCached = rs.getInt("install_all_cached") == 1;
        onlyExecuteForInventoryAssignedUser = rs.getInt("location_user_only") == 1;
        messageReboot = rs.getString("reboot_message");
        distributionServerDistributionPointID = rs.getInt("distribution_server_distribution_point_id");
        distributionServerSoftwareUpdateID = rs.getInt("distribution_server_swu_id");
        distributionServerNetbootServerID = rs.getInt("distribution_server_netboot_id");
        messageStart = rs.getString("start_message");
        allowUsersToDefer = rs.getInt("allow_user_to_defer") == 1;
        allowDeferralUntil = DateUtils.getGCFromEpoch(rs.getLong("allow_deferral_until_epoch"));
        messageFinish = rs.getString("finish_message");
        // An unknown created_by value reads as JSS.
        createdBy = PolicyCreatedByType.fromValue(rs.getString("created_by"));
        diskEncryptionRemediateKeyType = DiskEncryption.EncryptionKeyType.fromValue(rs.getInt("disk_encryption_remediate_recovery_key_type"));
        diskEncryptionInstitutionalKeyId = rs.getInt("disk_encryption_institutional_key_id");
        // fromValue can return null for an unknown number; the fallback to None keeps the field
        // usable by getObjectDescription, which calls getDisplayName on it.
        PolicyHelper.DiskEncryptionAction action = PolicyHelper.DiskEncryptionAction.fromValue(rs.getInt("disk_encryption_action"));
        diskEncryptionAction = action == null ? PolicyHelper.DiskEncryptionAction.None : action;
        loginWithoutFileVaultLimit = rs.getInt("login_without_filevault_limit");
        allowFileVaultAtLogout = rs.getInt("allow_filevault_at_logout") == 1;
        authRestart = rs.getInt("auth_restart") == 1;
    }

    /**
     * Each CRUD call builds a new PolicyHelper and passes this object and the acting account.
     */
    @Override
    public boolean create(Account user)
    {
        return new PolicyHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Returns the policy as stored under this id, as a new object; this object is left
        // unchanged.
        return new PolicyHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new PolicyHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new PolicyHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_POLICY;
    }

    @Override
    public String getDeploymentTable()
    {
        return DEPLOYMENT_TABLE;
    }

    @Override
    public SelfServiceObject.EntityType getEntityType()
    {
        return SelfServiceObject.EntityType.POLICY;
    }

    /**
     * Policies never wait on user migration, whatever its state.
     */
    @Override
    public boolean isDependentOnUserMigration()
    {
        return false;
    }

    @Override
    public String getDefaultIconURI()
    {
        return DEFAULT_ICON_URI;
    }

    /**
     * Self Service updates inventory after running a policy that updates inventory itself.
     */
    @Override
    public boolean isReconRequired()
    {
        return isUpdateInventory();
    }

    @Override
    public boolean isSelfService()
    {
        return isUseForSelfService();
    }

    /**
     * What a policy can be scoped to; built once and shared, like the other computer objects.
     */
    private static List<DeployableObject.ScopeTargets> targets;

    /**
     * Runs once when the class loads, so the list reflects the migration state at that moment
     * until refreshTargets is called.
     */
    static
    {
        refreshTargetsStatic();
    }

    @Override
    public List<DeployableObject.ScopeTargets> getTargets()
    {
        return targets;
    }

    /**
     * Rebuilds the static list, so the change is seen through every Policy, not just this one.
     */
    @Override
    public void refreshTargets()
    {
        refreshTargetsStatic();
    }

    private static void refreshTargetsStatic()
    {
        // Built in a local list and assigned to the shared field only when complete.
        List<DeployableObject.ScopeTargets> tmpList = new ArrayList<DeployableObject.ScopeTargets>();
        tmpList.add(DeployableObject.ScopeTargets.Computers);
        tmpList.add(DeployableObject.ScopeTargets.Buildings);
        tmpList.add(DeployableObject.ScopeTargets.Departments);
        tmpList.add(DeployableObject.ScopeTargets.ComputerGroups);
        tmpList.add(DeployableObject.ScopeTargets.LDAPUsernames);
        tmpList.add(DeployableObject.ScopeTargets.LDAPUserGroups);
        tmpList.add(DeployableObject.ScopeTargets.NetworkSegments);
        tmpList.add(DeployableObject.ScopeTargets.Ibeacons);
        // Users become a scope target only once user migration has run.
        if (UserMigrationHelper.hasUserMigrationOccurred())
        {
            // Users come last, after the eight fixed targets, so the list has 8 or 9 entries.
            tmpList.add(DeployableObject.ScopeTargets.Users);
        }
        // Read-only, so code holding the list from getTargets cannot change the targets of every
        // policy.
        targets = Collections.unmodifiableList(tmpList);
    }

    /**
     * @return EVENT when the policy runs on an event or a custom trigger, else USER_INITIATED (it
     * runs only when started by hand or from Self Service).
     */
    public String getLegacyTrigger()
    {
        // A custom trigger of only spaces does not count; a policy with just check-in set gives
        // EVENT, and one with no trigger at all gives USER_INITIATED.
        if (triggerStartup || triggerLogin || triggerLogout || triggerNetworkStateChange || triggerEnrollmentComplete
            || triggerCheckIn || StringUtils.isNotBlank(triggerManual))
        {
            return "EVENT";
        }
        return "USER_INITIATED";
    }

    /**
     * @return Whether the policy is kept from running on some day of the week.
     */
    public boolean isClientSideDateLimited()
    {
        // True as soon as any one of the seven days is blocked.
        return doNotExecuteOnSunday || doNotExecuteOnMonday || doNotExecuteOnTuesday || doNotExecuteOnWednesday
               || doNotExecuteOnThursday || doNotExecuteOnFriday || doNotExecuteOnSaturday;
    }

    /**
     * @return Whether the policy has a "do not run between" time window; a time at epoch 0 or
     * before counts as not set.
     */
    public boolean isClientSideTimeLimited()
    {
        // Both ends must be set and after epoch 0; a window with only a start time counts as not
        // limited.
        return doNotExecuteBetweenStart != null && doNotExecuteBetweenEnd != null
               && doNotExecuteBetweenStart.getTimeInMillis() > 0 && doNotExecuteBetweenEnd.getTimeInMillis() > 0;
    }

    /**
     * @return Whether the policy searches for, deletes or locates files, searches for or kills
     * processes, or runs a command.
     */
    public boolean isFilesPayloadEnabled()
    {
        // Checks only the search, locate and command text fields plus updateLocateDatabase; a
        // delete-file or kill-process flag on its own does not make this true.
        return StringUtils.isNotBlank(searchForFile) || StringUtils.isNotBlank(locateFile)
               || StringUtils.isNotBlank(spotlightSearch) || StringUtils.isNotBlank(searchForProcess)
               || StringUtils.isNotBlank(runCommand) || updateLocateDatabase;
    }

    /**
     * @return Where software updates come from, as the choices of
     * PolicyHelper.getSoftwareUpdateServerOptions: 1 each computer's default server, 2 a JDS
     * instance, 3 a specific software update server, 4 Apple's server.
     */
    public int getSwuSource()
    {
        // Checked in order, so a JDS id wins. JDS id 3 with server id -2 gives 2; JDS -1 with
        // server -2 gives 4; JDS -1 with server 7 gives 3; both -1 gives 1.
        if (distributionServerSoftwareUpdateID > 0)
        {
            return 2;
        }
        if (softwareUpdateServerID == -2)
        {
            return 4;
        }
        if (softwareUpdateServerID > 0)
        {
            return 3;
        }
        return 1;
    }

    /**
     * @return Where packages come from, as the choices of PolicyHelper.getPackageSourceOptions: 1
     * each computer's default distribution point, 2 a JDS instance, 3 a file share distribution
     * point, 4 the cloud distribution point.
     */
    public int getPackageSource()
    {
        // The cloud choice is checked first, so distributionPointID -2 gives 4 even when a JDS id
        // is set. JDS -1 with point 5 gives 3; both -1 gives 1.
        if (distributionPointID == -2)
        {
            return 4;
        }
        if (distributionServerDistributionPointID > 0)
        {
            return 2;
        }
        if (distributionPointID > 0)
        {
            return 3;
        }
        return 1;
    }

    /**
     * @return Where the computer NetBoots from, as the choices of
     * PolicyHelper.getNetbootServerOptions: 1 its default server, 2 a JDS instance, 3 a specific
     * NetBoot server, 4 the default server in its subnet.
     */
    public int getNetbootSource()
    {
        // JDS id 4 gives 2 whatever the server id; otherwise server -2 gives 4, server 9 gives 3,
        // and -1 gives 1.
        if (distributionServerNetbootServerID > 0)
        {
            return 2;
        }
        if (rebootToNetBootServerID == -2)
        {
            return 4;
        }
        if (rebootToNetBootServerID > 0)
        {
            return 3;
        }
        return 1;
    }

    /**
     * A policy that updates inventory on all computers at every recurring check-in would have
     * every computer submit inventory each time it checks in.
     */
    public boolean isInventoryDanger()
    {
        // All four conditions must hold; the same policy with the "Once per computer" frequency is
        // not flagged.
        return isUpdateInventory() && isAllComputers() && isTriggerCheckIn() && FREQUENCY_ONGOING.equals(getExecutionFrequency());
    }

    /**
     * A policy scoped to a smart group that selects computers on the latest version of a patch
     * reporting title would drop each computer from its scope as soon as the patch is applied.
     */
    public boolean isPatchScopeDanger()
    {
        // Null entries and static groups are skipped; the first smart group with a matching
        // criterion returns true, and no match in any group returns false.
        for (ComputerGroup group : getComputerGroups())
        {
            if (group == null || !group.isSmart())
            {
                continue;
            }
            for (ReconField criterion : group.getCriteria())
            {
                // The criterion name must start with the patch prefix and its value must equal the
                // latest-version text exactly; a null name is skipped.
                if (criterion.getName() != null && criterion.getName().startsWith(ReconFieldHelper.PATCH_PREPEND_SPECIAL_WORD)
                    && ReconFieldHelper.PATCH_LATEST_VERSION_STRING.equals(criterion.getCriteria()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends without checking for a package already in the list.
     */
    public void addPackage(PackageDeployment packageDeployment)
    {
        packages.add(packageDeployment);
    }

    /**
     * Receives the Self Service icon uploaded on the policy page.
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters)
    {
        // The upload is handed to the inherited icon upload only for FIELD_ICON.
        if (FIELD_ICON.equals(fileIdentifier))
        {
            uploadIcon(fileIdentifier, fileItem, fileUploadInformation);
        }
        else
        {
            fileUploadInformation.setErrorMessage("Unknown identifier for this file/object");
        }
    }

    /**
     * A copy whose lists and scope sets are its own, so editing the copy leaves this policy as it
     * is.
     */
    @Override
    public Policy getCopy()
    {
        // A null copy from the superclass is passed on as null.
        Policy copy = (Policy) super.getCopy();
        if (copy == null)
        {
            return null;
        }
        // New lists hold the same entry objects, so adding or removing entries on the copy leaves
        // this policy's lists alone.
        copy.packages = new ArrayList<PackageDeployment>(packages);
        copy.scripts = new ArrayList<ScriptDeployment>(scripts);
        copy.printers = new ArrayList<PrinterDeployment>(printers);
        copy.dockItems = new ArrayList<DockItemDeployment>(dockItems);
        copy.directoryBindings = new ArrayList<DirectoryBindingDeployment>(directoryBindings);
        copy.localAccounts = new ArrayList<LocalAccount>(localAccounts);
        // The scope sets are copied through their getters and setters so the copy's scope can
        // change without changing this one.
        copy.setComputerIDs(new HashSet<Integer>(getComputerIDs()));
        copy.setExcludedComputerIDs(new HashSet<Integer>(getExcludedComputerIDs()));
        copy.setComputerGroupIDs(new HashSet<Integer>(getComputerGroupIDs()));
        copy.setExcludedComputerGroupIDs(new HashSet<Integer>(getExcludedComputerGroupIDs()));
        copy.setBuildingIDs(new HashSet<Integer>(getBuildingIDs()));
        copy.setExcludedBuildingIDs(new HashSet<Integer>(getExcludedBuildingIDs()));
        copy.setDepartmentIDs(new HashSet<Integer>(getDepartmentIDs()));
        copy.setExcludedDepartmentIDs(new HashSet<Integer>(getExcludedDepartmentIDs()));
        copy.setNetworkSegmentIDs(new HashSet<Integer>(getNetworkSegmentIDs()));
        copy.setExcludedNetworkSegmentIDs(new HashSet<Integer>(getExcludedNetworkSegmentIDs()));
        copy.setUsernames(new HashSet<DeployableObject.Username>(getUsernames()));
        copy.setExcludedUsernames(new HashSet<DeployableObject.Username>(getExcludedUsernames()));
        return copy;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // Describes the policy in three sections: identity and triggers, counts of its lists with
        // the account and encryption choices, and the Self Service flag.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", getID());
        description.addAttribute("Name", getName(), false);
        description.addAttribute("Enabled", isEnabled());
        description.addAttribute("Site", getSite());
        // The category is looked up by id each time a description is built.
        description.addAttribute("Category", com.pelreren.jss.objects.category.CategoryHelper.getCategoryByID(getCategoryID()));
        // Reports the EVENT or USER_INITIATED summary from getLegacyTrigger, not the individual
        // triggers.
        description.addAttribute("Trigger", getLegacyTrigger(), false);
        description.addAttribute("Custom Trigger", getTriggerManual(), true);
        description.addAttribute("Execution Frequency", getExecutionFrequency(), false);
        description.addAttribute("Network Requirements", getNetworkRequirements(), false);
        description.addSectionBreak();
        description.addAttribute("Packages", packages.size());
        description.addAttribute("Scripts", scripts.size());
        description.addAttribute("Printers", printers.size());
        description.addAttribute("Dock Items", dockItems.size());
        description.addAttribute("Local Accounts", localAccounts.size());
        description.addAttribute("Directory Bindings", directoryBindings.size());
        description.addAttribute("Management Account", managedPasswordAction.getDisplayName(), false);
        description.addAttribute("Disk Encryption", diskEncryptionAction.getDisplayName(), false);
        description.addAttribute("Update Inventory", isUpdateInventory());
        description.addSectionBreak();
        description.addAttribute("Use for Self Service", isUseForSelfService());
        return description.toString();
    }

    // GETTERS AND SETTERS

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getTriggerManual()
    {
        return triggerManual;
    }

    /**
     * Blank text means no custom trigger; getLegacyTrigger checks it with isNotBlank.
     */
    public void setTriggerManual(String triggerManual)
    {
        this.triggerManual = triggerManual;
    }

    public boolean isTriggerStartup()
    {
        return triggerStartup;
    }

    public void setTriggerStartup(boolean triggerStartup)
    {
        this.triggerStartup = triggerStartup;
    }

    public boolean isTriggerLogin()
    {
        return triggerLogin;
    }

    public void setTriggerLogin(boolean triggerLogin)
    {
        this.triggerLogin = triggerLogin;
    }

    public boolean isTriggerLogout()
    {
        return triggerLogout;
    }

    public void setTriggerLogout(boolean triggerLogout)
    {
        this.triggerLogout = triggerLogout;
    }

    public boolean isTriggerNetworkStateChange()
    {
        return triggerNetworkStateChange;
    }

    public void setTriggerNetworkStateChange(boolean triggerNetworkStateChange)
    {
        this.triggerNetworkStateChange = triggerNetworkStateChange;
    }

    public boolean isTriggerEnrollmentComplete()
    {
        return triggerEnrollmentComplete;
    }

    public void setTriggerEnrollmentComplete(boolean triggerEnrollmentComplete)
    {
        this.triggerEnrollmentComplete = triggerEnrollmentComplete;
    }

    public boolean isTriggerCheckIn()
    {
        return triggerCheckIn;
    }

    public void setTriggerCheckIn(boolean triggerCheckIn)
    {
        this.triggerCheckIn = triggerCheckIn;
    }

    public String getExecutionFrequency()
    {
        return executionFrequency;
    }

    /**
     * Not checked here; only the API path in set_general checks the value against the frequency
     * options.
     */
    public void setExecutionFrequency(String executionFrequency)
    {
        this.executionFrequency = executionFrequency;
    }

    public boolean isAvailableOffline()
    {
        return availableOffline;
    }

    public void setAvailableOffline(boolean availableOffline)
    {
        this.availableOffline = availableOffline;
    }

    public boolean isOnlyExecuteForInventoryAssignedUser()
    {
        return onlyExecuteForInventoryAssignedUser;
    }

    public void setOnlyExecuteForInventoryAssignedUser(boolean onlyExecuteForInventoryAssignedUser)
    {
        this.onlyExecuteForInventoryAssignedUser = onlyExecuteForInventoryAssignedUser;
    }

    public GregorianCalendar getActivationDate()
    {
        return activationDate;
    }

    /**
     * A calendar at epoch 0 means no activation date.
     */
    public void setActivationDate(GregorianCalendar activationDate)
    {
        this.activationDate = activationDate;
    }

    public GregorianCalendar getExpirationDate()
    {
        return expirationDate;
    }

    /**
     * A calendar at epoch 0 means no expiration date.
     */
    public void setExpirationDate(GregorianCalendar expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public boolean isDoNotExecuteOnSunday()
    {
        return doNotExecuteOnSunday;
    }

    public void setDoNotExecuteOnSunday(boolean doNotExecuteOnSunday)
    {
        this.doNotExecuteOnSunday = doNotExecuteOnSunday;
    }

    public boolean isDoNotExecuteOnMonday()
    {
        return doNotExecuteOnMonday;
    }

    public void setDoNotExecuteOnMonday(boolean doNotExecuteOnMonday)
    {
        this.doNotExecuteOnMonday = doNotExecuteOnMonday;
    }

    public boolean isDoNotExecuteOnTuesday()
    {
        return doNotExecuteOnTuesday;
    }

    public void setDoNotExecuteOnTuesday(boolean doNotExecuteOnTuesday)
    {
        this.doNotExecuteOnTuesday = doNotExecuteOnTuesday;
    }

    public boolean isDoNotExecuteOnWednesday()
    {
        return doNotExecuteOnWednesday;
    }

    public void setDoNotExecuteOnWednesday(boolean doNotExecuteOnWednesday)
    {
        this.doNotExecuteOnWednesday = doNotExecuteOnWednesday;
    }

    public boolean isDoNotExecuteOnThursday()
    {
        return doNotExecuteOnThursday;
    }

    public void setDoNotExecuteOnThursday(boolean doNotExecuteOnThursday)
    {
        this.doNotExecuteOnThursday = doNotExecuteOnThursday;
    }

    public boolean isDoNotExecuteOnFriday()
    {
        return doNotExecuteOnFriday;
    }

    public void setDoNotExecuteOnFriday(boolean doNotExecuteOnFriday)
    {
        this.doNotExecuteOnFriday = doNotExecuteOnFriday;
    }

    public boolean isDoNotExecuteOnSaturday()
    {
        return doNotExecuteOnSaturday;
    }

    public void setDoNotExecuteOnSaturday(boolean doNotExecuteOnSaturday)
    {
        this.doNotExecuteOnSaturday = doNotExecuteOnSaturday;
    }

    public GregorianCalendar getDoNotExecuteBetweenStart()
    {
        return doNotExecuteBetweenStart;
    }

    /**
     * The window counts only when both ends are after epoch 0, as isClientSideTimeLimited shows.
     */
    public void setDoNotExecuteBetweenStart(GregorianCalendar doNotExecuteBetweenStart)
    {
        this.doNotExecuteBetweenStart = doNotExecuteBetweenStart;
    }

    public GregorianCalendar getDoNotExecuteBetweenEnd()
    {
        return doNotExecuteBetweenEnd;
    }

    public void setDoNotExecuteBetweenEnd(GregorianCalendar doNotExecuteBetweenEnd)
    {
        this.doNotExecuteBetweenEnd = doNotExecuteBetweenEnd;
    }

    public String getNetworkRequirements()
    {
        return networkRequirements;
    }

    public void setNetworkRequirements(String networkRequirements)
    {
        this.networkRequirements = networkRequirements;
    }

    public int getDistributionPointID()
    {
        return distributionPointID;
    }

    /**
     * -1 is each computer's default and -2 the cloud distribution point; getPackageSource reads it
     * with that meaning.
     */
    public void setDistributionPointID(int distributionPointID)
    {
        this.distributionPointID = distributionPointID;
    }

    public int getDistributionServerDistributionPointID()
    {
        return distributionServerDistributionPointID;
    }

    public void setDistributionServerDistributionPointID(int distributionServerDistributionPointID)
    {
        this.distributionServerDistributionPointID = distributionServerDistributionPointID;
    }

    public boolean isForceAfpSmb()
    {
        return forceAfpSmb;
    }

    public void setForceAfpSmb(boolean forceAfpSmb)
    {
        this.forceAfpSmb = forceAfpSmb;
    }

    public String getTargetDrive()
    {
        return targetDrive;
    }

    public void setTargetDrive(String targetDrive)
    {
        this.targetDrive = targetDrive;
    }

    public boolean isRunSWU()
    {
        return runSWU;
    }

    public void setRunSWU(boolean runSWU)
    {
        this.runSWU = runSWU;
    }

    public int getSoftwareUpdateServerID()
    {
        return softwareUpdateServerID;
    }

    /**
     * -1 is each computer's default server and -2 Apple's server; a positive id is a specific
     * server.
     */
    public void setSoftwareUpdateServerID(int softwareUpdateServerID)
    {
        this.softwareUpdateServerID = softwareUpdateServerID;
    }

    public int getDistributionServerSoftwareUpdateID()
    {
        return distributionServerSoftwareUpdateID;
    }

    public void setDistributionServerSoftwareUpdateID(int distributionServerSoftwareUpdateID)
    {
        this.distributionServerSoftwareUpdateID = distributionServerSoftwareUpdateID;
    }

    public int getDistributionServerNetbootServerID()
    {
        return distributionServerNetbootServerID;
    }

    public void setDistributionServerNetbootServerID(int distributionServerNetbootServerID)
    {
        this.distributionServerNetbootServerID = distributionServerNetbootServerID;
    }

    public ManagementAccountAction getManagedPasswordAction()
    {
        return managedPasswordAction;
    }

    /**
     * The row and the API both store one of the four constants; the plain setter takes whatever it
     * is given.
     */
    public void setManagedPasswordAction(ManagementAccountAction managedPasswordAction)
    {
        this.managedPasswordAction = managedPasswordAction;
    }

    public String getManagedPassword()
    {
        return managedPassword;
    }

    public void setManagedPassword(String managedPassword)
    {
        this.managedPassword = managedPassword;
    }

    public int getManagedPasswordRandomLength()
    {
        return managedPasswordRandomLength;
    }

    public void setManagedPasswordRandomLength(int managedPasswordRandomLength)
    {
        this.managedPasswordRandomLength = managedPasswordRandomLength;
    }

    public boolean isSetEFIPassword()
    {
        return setEFIPassword;
    }

    public void setSetEFIPassword(boolean setEFIPassword)
    {
        this.setEFIPassword = setEFIPassword;
    }

    public String getEfiMode()
    {
        return efiMode;
    }

    public void setEfiMode(String efiMode)
    {
        this.efiMode = efiMode;
    }

    public String getEfiPassword()
    {
        return efiPassword;
    }

    public void setEfiPassword(String efiPassword)
    {
        this.efiPassword = efiPassword;
    }

    public int getRebootUserLoggedIn()
    {
        return rebootUserLoggedIn;
    }

    public void setRebootUserLoggedIn(int rebootUserLoggedIn)
    {
        this.rebootUserLoggedIn = rebootUserLoggedIn;
    }

    public int getRebootNoUserLoggedIn()
    {
        return rebootNoUserLoggedIn;
    }

    public void setRebootNoUserLoggedIn(int rebootNoUserLoggedIn)
    {
        this.rebootNoUserLoggedIn = rebootNoUserLoggedIn;
    }

    public int getRebootIn()
    {
        return rebootIn;
    }

    public void setRebootIn(int rebootIn)
    {
        this.rebootIn = rebootIn;
    }

    public String getRebootTo()
    {
        return rebootTo;
    }

    public void setRebootTo(String rebootTo)
    {
        this.rebootTo = rebootTo;
    }

    public int getRebootToNetBootServerID()
    {
        return rebootToNetBootServerID;
    }

    /**
     * -1 is the current NetBoot server and -2 the default one in the subnet; getNetbootSource maps
     * these to choices 1 and 4.
     */
    public void setRebootToNetBootServerID(int rebootToNetBootServerID)
    {
        this.rebootToNetBootServerID = rebootToNetBootServerID;
    }

    public String getRebootToSpecified()
    {
        return rebootToSpecified;
    }

    public void setRebootToSpecified(String rebootToSpecified)
    {
        this.rebootToSpecified = rebootToSpecified;
    }

    public boolean isFileVault2Reboot()
    {
        return fileVault2Reboot;
    }

    public void setFileVault2Reboot(boolean fileVault2Reboot)
    {
        this.fileVault2Reboot = fileVault2Reboot;
    }

    public String getMessageReboot()
    {
        return messageReboot;
    }

    public void setMessageReboot(String messageReboot)
    {
        this.messageReboot = messageReboot;
    }

    public boolean isUpdateInventory()
    {
        return updateInventory;
    }

    public void setUpdateInventory(boolean updateInventory)
    {
        this.updateInventory = updateInventory;
    }

    public boolean isResetComputerName()
    {
        return resetComputerName;
    }

    public void setResetComputerName(boolean resetComputerName)
    {
        this.resetComputerName = resetComputerName;
    }

    public boolean isInstallAllCached()
    {
        return installAllCached;
    }

    public void setInstallAllCached(boolean installAllCached)
    {
        this.installAllCached = installAllCached;
    }

    public boolean isSelfHealPackages()
    {
        return selfHealPackages;
    }

    public void setSelfHealPackages(boolean selfHealPackages)
    {
        this.selfHealPackages = selfHealPackages;
    }

    public boolean isUpdatePrebindings()
    {
        return updatePrebindings;
    }

    public void setUpdatePrebindings(boolean updatePrebindings)
    {
        this.updatePrebindings = updatePrebindings;
    }

    public boolean isFixPermissions()
    {
        return fixPermissions;
    }

    public void setFixPermissions(boolean fixPermissions)
    {
        this.fixPermissions = fixPermissions;
    }

    public boolean isFixByHostFiles()
    {
        return fixByHostFiles;
    }

    public void setFixByHostFiles(boolean fixByHostFiles)
    {
        this.fixByHostFiles = fixByHostFiles;
    }

    public boolean isFlushSystemCaches()
    {
        return flushSystemCaches;
    }

    public void setFlushSystemCaches(boolean flushSystemCaches)
    {
        this.flushSystemCaches = flushSystemCaches;
    }

    public boolean isFlushUserCaches()
    {
        return flushUserCaches;
    }

    public void setFlushUserCaches(boolean flushUserCaches)
    {
        this.flushUserCaches = flushUserCaches;
    }

    public boolean isVerifyDisk()
    {
        return verifyDisk;
    }

    public void setVerifyDisk(boolean verifyDisk)
    {
        this.verifyDisk = verifyDisk;
    }

    public String getSearchForFile()
    {
        return searchForFile;
    }

    public void setSearchForFile(String searchForFile)
    {
        this.searchForFile = searchForFile;
    }

    public boolean isDeleteFile()
    {
        return deleteFile;
    }

    public void setDeleteFile(boolean deleteFile)
    {
        this.deleteFile = deleteFile;
    }

    public String getLocateFile()
    {
        return locateFile;
    }

    public void setLocateFile(String locateFile)
    {
        this.locateFile = locateFile;
    }

    public boolean isUpdateLocateDatabase()
    {
        return updateLocateDatabase;
    }

    public void setUpdateLocateDatabase(boolean updateLocateDatabase)
    {
        this.updateLocateDatabase = updateLocateDatabase;
    }

    public String getSpotlightSearch()
    {
        return spotlightSearch;
    }

    public void setSpotlightSearch(String spotlightSearch)
    {
        this.spotlightSearch = spotlightSearch;
    }

    public String getSearchForProcess()
    {
        return searchForProcess;
    }

    public void setSearchForProcess(String searchForProcess)
    {
        this.searchForProcess = searchForProcess;
    }

    public boolean isKillProcess()
    {
        return killProcess;
    }

    public void setKillProcess(boolean killProcess)
    {
        this.killProcess = killProcess;
    }

    public String getRunCommand()
    {
        return runCommand;
    }

    public void setRunCommand(String runCommand)
    {
        this.runCommand = runCommand;
    }

    public boolean isUseForSelfService()
    {
        return useForSelfService;
    }

    public void setUseForSelfService(boolean useForSelfService)
    {
        this.useForSelfService = useForSelfService;
    }

    public String getMessageStart()
    {
        return messageStart;
    }

    public void setMessageStart(String messageStart)
    {
        this.messageStart = messageStart;
    }

    public String getMessageFinish()
    {
        return messageFinish;
    }

    public void setMessageFinish(String messageFinish)
    {
        this.messageFinish = messageFinish;
    }

    public boolean isAllowUsersToDefer()
    {
        return allowUsersToDefer;
    }

    public void setAllowUsersToDefer(boolean allowUsersToDefer)
    {
        this.allowUsersToDefer = allowUsersToDefer;
    }

    public GregorianCalendar getAllowDeferralUntil()
    {
        return allowDeferralUntil;
    }

    public void setAllowDeferralUntil(GregorianCalendar allowDeferralUntil)
    {
        this.allowDeferralUntil = allowDeferralUntil;
    }

    public PolicyCreatedByType getCreatedBy()
    {
        return createdBy;
    }

    public void setCreatedBy(PolicyCreatedByType createdBy)
    {
        this.createdBy = createdBy;
    }

    public PolicyHelper.DiskEncryptionAction getDiskEncryptionAction()
    {
        return diskEncryptionAction;
    }

    /**
     * The row constructor never leaves this null; this setter and set_disk_encryption store what
     * they are given.
     */
    public void setDiskEncryptionAction(PolicyHelper.DiskEncryptionAction diskEncryptionAction)
    {
        this.diskEncryptionAction = diskEncryptionAction;
    }

    public int getDiskEncryptionID()
    {
        return diskEncryptionID;
    }

    public void setDiskEncryptionID(int diskEncryptionID)
    {
        this.diskEncryptionID = diskEncryptionID;
    }

    public DiskEncryption.EncryptionKeyType getDiskEncryptionRemediateKeyType()
    {
        return diskEncryptionRemediateKeyType;
    }

    public void setDiskEncryptionRemediateKeyType(DiskEncryption.EncryptionKeyType diskEncryptionRemediateKeyType)
    {
        this.diskEncryptionRemediateKeyType = diskEncryptionRemediateKeyType;
    }

    public int getDiskEncryptionInstitutionalKeyId()
    {
        return diskEncryptionInstitutionalKeyId;
    }

    public void setDiskEncryptionInstitutionalKeyId(int diskEncryptionInstitutionalKeyId)
    {
        this.diskEncryptionInstitutionalKeyId = diskEncryptionInstitutionalKeyId;
    }

    public int getLoginWithoutFileVaultLimit()
    {
        return loginWithoutFileVaultLimit;
    }

    public void setLoginWithoutFileVaultLimit(int loginWithoutFileVaultLimit)
    {
        this.loginWithoutFileVaultLimit = loginWithoutFileVaultLimit;
    }

    public boolean isAllowFileVaultAtLogout()
    {
        return allowFileVaultAtLogout;
    }

    public void setAllowFileVaultAtLogout(boolean allowFileVaultAtLogout)
    {
        this.allowFileVaultAtLogout = allowFileVaultAtLogout;
    }

    public boolean isAuthRestart()
    {
        return authRestart;
    }

    public void setAuthRestart(boolean authRestart)
    {
        this.authRestart = authRestart;
    }

    /**
     * The live list, so callers add to it directly.
     */
    public List<PackageDeployment> getPackages()
    {
        return packages;
    }

    /**
     * The live list, so callers add to it directly.
     */
    public List<ScriptDeployment> getScripts()
    {
        return scripts;
    }

    /**
     * The live list, so callers add to it directly.
     */
    public List<PrinterDeployment> getPrinters()
    {
        return printers;
    }

    /**
     * The live list, so callers add to it directly.
     */
    public List<DockItemDeployment> getDockItems()
    {
        return dockItems;
    }

    /**
     * The live list, so callers add to it directly.
     */
    public List<DirectoryBindingDeployment> getDirectoryBindings()
    {
        return directoryBindings;
    }

    /**
     * The live list, so callers add to it directly.
     */
    public List<LocalAccount> getLocalAccounts()
    {
        return localAccounts;
    }

    /**
     * Takes the minutes before restart as text; text that is not a number leaves them as they are.
     */
    public void setRebootIn(String rebootIn)
    {
        try
        {
            // Trimmed first, so " 15 " gives 15; a null value makes parseInt throw, which is
            // ignored like any other non-number.
            this.rebootIn = Integer.parseInt(StringUtils.trim(rebootIn));
        }
        catch (NumberFormatException e)
        {
            jamfLog.debug("Ignoring reboot delay that is not a number: " + rebootIn);
        }
    }

    /**
     * Takes the NetBoot server to restart to as text: a server id, or anything else for the
     * current server (-1).
     */
    public void setRebootToNetBootServerID(String rebootToNetBootServerID)
    {
        try
        {
            // "7" gives server 7 and "-2" the subnet default, while "current", "" or null fall
            // back to -1.
            this.rebootToNetBootServerID = Integer.parseInt(StringUtils.trim(rebootToNetBootServerID));
        }
        catch (NumberFormatException e)
        {
            this.rebootToNetBootServerID = -1;
        }
    }

    /**
     * Applies the sections of the API's policy element. Sections are applied in order and the
     * first one that fails stops the rest.
     *
     * @return "" on success, else what was wrong.
     */
    public String set_policy(List<XMLObjectPair> fields)
    {
        // Stays "" while every section succeeds; sections with unknown names leave it as it is.
        String worked = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("general".equals(fieldName))
                {
                    worked = set_general((List<XMLObjectPair>) fieldValue);
                }
                else if ("scope".equals(fieldName))
                {
                    // Scope is applied by the shared helper, which reports its own error text.
                    worked = dsu.set_scope(this, (List<XMLObjectPair>) fieldValue);
                }
                else if ("self_service".equals(fieldName))
                {
                    worked = set_self_service((List<XMLObjectPair>) fieldValue);
                }
                else if ("package_configuration".equals(fieldName))
                {
                    worked = set_package_configuration((List<XMLObjectPair>) fieldValue);
                }
                else if ("scripts".equals(fieldName))
                {
                    worked = set_scripts((List<XMLObjectPair>) fieldValue);
                }
                else if ("printers".equals(fieldName))
                {
                    worked = set_printers((List<XMLObjectPair>) fieldValue);
                }
                else if ("dock_items".equals(fieldName))
                {
                    worked = set_dock_items((List<XMLObjectPair>) fieldValue);
                }
                else if ("account_maintenance".equals(fieldName))
                {
                    worked = set_account_maintenance((List<XMLObjectPair>) fieldValue);
                }
                else if ("reboot".equals(fieldName))
                {
                    worked = set_reboot((List<XMLObjectPair>) fieldValue);
                }
                else if ("maintenance".equals(fieldName))
                {
                    worked = set_maintenance((List<XMLObjectPair>) fieldValue);
                }
                else if ("files_processes".equals(fieldName))
                {
                    worked = set_files_processes((List<XMLObjectPair>) fieldValue);
                }
                else if ("user_interaction".equals(fieldName))
                {
                    worked = set_user_interaction((List<XMLObjectPair>) fieldValue);
                }
                else if ("disk_encryption".equals(fieldName))
                {
                    worked = set_disk_encryption((List<XMLObjectPair>) fieldValue);
                }
                // The first section that reports a problem stops the loop, and sections before it
                // stay applied.
                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                // Any exception from a section, such as a cast failing when an element holds text
                // where a list is expected or a date that will not parse, is logged and reported
                // as a problem with that section.
                jamfLog.error(e, e);
                worked = "Problem with " + fieldName;
                break;
            }
        }
        return worked;
    }

    /**
     * Only "true" in any case is true; "1", "yes" and null are false. A value that is not a String
     * throws, and set_policy reports that section.
     */
    private static boolean isTrue(Object value)
    {
        return "true".equalsIgnoreCase((String) value);
    }

    /**
     * " 12 " gives 12; "abc" or null gives the default, since trim keeps null and parseInt throws
     * NumberFormatException on it.
     */
    private static int toInt(Object value, int defaultValue)
    {
        try
        {
            return Integer.parseInt(StringUtils.trim((String) value));
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * Elements are applied in order, so a repeated element overwrites the earlier one, and the
     * first element that reports a problem stops the rest.
     */
    public String set_general(List<XMLObjectPair> fields) throws Exception
    {
        String worked = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("name".equals(fieldName))
            {
                // The name is trimmed; other text fields in this section are stored as given.
                setName(StringUtils.trim((String) fieldValue));
            }
            else if ("enabled".equals(fieldName))
            {
                setEnabled(isTrue(fieldValue));
            }
            else if ("trigger_checkin".equals(fieldName))
            {
                setTriggerCheckIn(isTrue(fieldValue));
            }
            else if ("trigger_enrollment_complete".equals(fieldName))
            {
                setTriggerEnrollmentComplete(isTrue(fieldValue));
            }
            else if ("trigger_login".equals(fieldName))
            {
                setTriggerLogin(isTrue(fieldValue));
            }
            else if ("trigger_logout".equals(fieldName))
            {
                setTriggerLogout(isTrue(fieldValue));
            }
            else if ("trigger_network_state_changed".equals(fieldName))
            {
                setTriggerNetworkStateChange(isTrue(fieldValue));
            }
            else if ("trigger_startup".equals(fieldName))
            {
                setTriggerStartup(isTrue(fieldValue));
            }
            else if ("trigger_other".equals(fieldName))
            {
                setTriggerManual((String) fieldValue);
            }
            else if ("frequency".equals(fieldName))
            {
                String frequency = (String) fieldValue;
                // optionText matches option values exactly, so a frequency differing only in case
                // is rejected and the old frequency is kept.
                if (optionText(PolicyHelper.getExecutionFrequencyOptionsAsSelectOptions(), frequency) == null)
                {
                    worked = "Invalid frequency";
                }
                else
                {
                    setExecutionFrequency(frequency);
                }
            }
            else if ("location_user_only".equals(fieldName))
            {
                setOnlyExecuteForInventoryAssignedUser(isTrue(fieldValue));
            }
            else if ("target_drive".equals(fieldName))
            {
                setTargetDrive((String) fieldValue);
            }
            else if ("offline".equals(fieldName))
            {
                setAvailableOffline(isTrue(fieldValue));
            }
            else if ("category".equals(fieldName))
            {
                // Category may come as plain text or as a nested element; the shared helper
                // handles each form.
                if (fieldValue instanceof String)
                {
                    worked = dsu.set_general_category(this, (String) fieldValue);
                }
                else
                {
                    worked = dsu.set_general_category(this, (List<XMLObjectPair>) fieldValue);
                }
            }
            else if ("date_time_limitations".equals(fieldName))
            {
                worked = set_date_time_limitations((List<XMLObjectPair>) fieldValue);
            }
            else if ("network_limitations".equals(fieldName) && fieldValue instanceof List)
            {
                // Only minimum_network_connection is read from the nested element; other
                // limitations in it are ignored.
                for (XMLObjectPair limitation : (List<XMLObjectPair>) fieldValue)
                {
                    if ("minimum_network_connection".equals(limitation.getFirst()))
                    {
                        // "ethernet" gives "Ethernet"; any other value, such as "Wi-Fi", gives
                        // "Any".
                        setNetworkRequirements("Ethernet".equalsIgnoreCase((String) limitation.getSecond()) ? "Ethernet" : NETWORK_ANY);
                    }
                }
            }
            else if ("network_requirements".equals(fieldName))
            {
                // The flat form of the same setting, with the same mapping as the nested one.
                setNetworkRequirements("Ethernet".equalsIgnoreCase((String) fieldValue) ? "Ethernet" : NETWORK_ANY);
            }
            else if ("override_default_settings".equals(fieldName) && fieldValue instanceof List)
            {
                // Applied only when the element has children; an empty one is skipped.
                worked = set_override_default_settings((List<XMLObjectPair>) fieldValue);
            }
            else if ("site".equals(fieldName))
            {
                worked = dsu.set_site(this, (List<XMLObjectPair>) fieldValue);
            }
            if (StringUtils.isNotBlank(worked))
            {
                break;
            }
        }
        return worked;
    }

    /**
     * Dates are taken from the epoch element, else the UTC element, else the plain one
     * ("yyyy-MM-dd HH:mm:ss"); a blank value clears the date. The "do not run between" times are
     * "h:mm aa".
     */
    private String set_date_time_limitations(List<XMLObjectPair> fields) throws Exception
    {
        // Element order does not matter here; a repeated element keeps its last value.
        Map<String, Object> values = new java.util.HashMap<String, Object>();
        for (XMLObjectPair field : fields)
        {
            values.put(field.getFirst(), field.getSecond());
        }
        // A date is changed only when one of its three elements is present; see
        // parseLimitationDate.
        GregorianCalendar activation = parseLimitationDate(values, "activation_date");
        if (activation != null)
        {
            setActivationDate(activation);
        }
        GregorianCalendar expiration = parseLimitationDate(values, "expiration_date");
        if (expiration != null)
        {
            setExpirationDate(expiration);
        }
        // The days are cleared before the listed ones are set, so the list replaces the old days;
        // when the element is absent the days stay as they were.
        Object days = values.get("no_execute_on");
        if (days instanceof List)
        {
            setDoNotExecuteOnSunday(false);
            setDoNotExecuteOnMonday(false);
            setDoNotExecuteOnTuesday(false);
            setDoNotExecuteOnWednesday(false);
            setDoNotExecuteOnThursday(false);
            setDoNotExecuteOnFriday(false);
            setDoNotExecuteOnSaturday(false);
            for (XMLObjectPair day : (List<XMLObjectPair>) days)
            {
                // Each listed day must name a weekday; any other day value returns an error, after
                // the days have already been cleared.
                switch (PolicyHelper.Days.dayFromString((String) day.getSecond()))
                {
                    case Sun: setDoNotExecuteOnSunday(true); break;
                    case Mon: setDoNotExecuteOnMonday(true); break;
                    case Tue: setDoNotExecuteOnTuesday(true); break;
                    case Wed: setDoNotExecuteOnWednesday(true); break;
                    case Thu: setDoNotExecuteOnThursday(true); break;
                    case Fri: setDoNotExecuteOnFriday(true); break;
                    case Sat: setDoNotExecuteOnSaturday(true); break;
                    default: return "Invalid day in no_execute_on";
                }
            }
        }
        // The start and end times follow parseLimitationTime's rules: absent keeps, blank clears.
        GregorianCalendar start = parseLimitationTime(values.get("no_execute_start"));
        if (start != null)
        {
            setDoNotExecuteBetweenStart(start);
        }
        GregorianCalendar end = parseLimitationTime(values.get("no_execute_end"));
        if (end != null)
        {
            setDoNotExecuteBetweenEnd(end);
        }
        return "";
    }

    /**
     * The _epoch element wins over _utc, which wins over the plain element; the epoch text is
     * parsed as a long and passed on as is, like the _epoch columns in the row constructor.
     */
    private static GregorianCalendar parseLimitationDate(Map<String, Object> values, String name) throws Exception
    {
        String epoch = (String) values.get(name + "_epoch");
        String utc = (String) values.get(name + "_utc");
        String plain = (String) values.get(name);
        if (StringUtils.isNotBlank(epoch))
        {
            return DateUtils.getGCFromEpoch(Long.parseLong(epoch.trim()));
        }
        if (StringUtils.isNotBlank(utc))
        {
            return DateUtils.getGCFromEpoch(APIUtils.getUTCDateTime(utc.trim()).getTime());
        }
        if (StringUtils.isNotBlank(plain))
        {
            return DateUtils.getGCFromEpoch(APIUtils.getStandardDateTime(plain.trim()).getTime());
        }
        // An element that is present but blank clears the date to epoch 0, while a date with no
        // elements at all returns null and is left unchanged.
        if (epoch != null || utc != null || plain != null)
        {
            return DateUtils.getGCFromEpoch(0L);
        }
        return null;
    }

    /**
     * null leaves the time unchanged, blank clears it to epoch 0, and text such as "5:30 PM" is
     * parsed; text that does not parse throws, and set_policy reports the general section.
     */
    private static GregorianCalendar parseLimitationTime(Object value) throws Exception
    {
        if (value == null)
        {
            return null;
        }
        if (StringUtils.isBlank((String) value))
        {
            return DateUtils.getGCFromEpoch(0L);
        }
        GregorianCalendar time = new GregorianCalendar();
        time.setTime(new SimpleDateFormat("h:mm aa").parse(((String) value).trim()));
        return time;
    }

    /**
     * The file share distribution point and the software update and NetBoot servers, each by
     * name; "default" (and for the update server "apple.com", for NetBoot "current") stand for
     * the choices that have no server.
     */
    private String set_override_default_settings(List<XMLObjectPair> fields)
    {
        // The first name that does not resolve returns its error at once, leaving the fields
        // before it already set.
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            String value = StringUtils.trimToEmpty((String) field.getSecond());
            // This key sets the file share distribution point id, not the target drive field.
            if ("target_drive".equals(fieldName))
            {
                // "" or "default" (any case) selects each computer's default point, -1; any other
                // text must be the name of a distribution point.
                if (value.isEmpty() || "default".equalsIgnoreCase(value))
                {
                    setDistributionPointID(-1);
                }
                else
                {
                    DistributionPoint dp = DistributionPointHelper.getDistributionPointByName(value);
                    if (dp == null)
                    {
                        return "Invalid distribution point";
                    }
                    setDistributionPointID(dp.getID());
                }
            }
            else if ("distribution_point".equals(fieldName) && !value.isEmpty())
            {
                // Resolves a JDS instance by name; an empty value is skipped and the id stays as
                // it was.
                DistributionServer ds = DistributionServerHelper.getDistributionServerByName(value);
                if (ds == null)
                {
                    return "Invalid distribution point";
                }
                setDistributionServerDistributionPointID(ds.getID());
            }
            else if ("force_afp_smb".equals(fieldName))
            {
                // "TRUE" turns it on; anything else, including "", turns it off.
                setForceAfpSmb("true".equalsIgnoreCase(value));
            }
            else if ("sus".equals(fieldName))
            {
                // "" or "default" gives -1, "apple.com" gives -2, and any other text must name a
                // software update server.
                if (value.isEmpty() || "default".equalsIgnoreCase(value))
                {
                    setSoftwareUpdateServerID(-1);
                }
                else if ("apple.com".equalsIgnoreCase(value))
                {
                    setSoftwareUpdateServerID(-2);
                }
                else
                {
                    SoftwareUpdateServer sus = SoftwareUpdateServerHelper.getSoftwareUpdateServerByName(value);
                    if (sus == null)
                    {
                        return "Invalid software update server";
                    }
                    setSoftwareUpdateServerID(sus.getID());
                }
            }
            else if ("netboot_server".equals(fieldName))
            {
                // "" or "current" gives -1, "default" gives -2, and any other text must name a
                // NetBoot server.
                if (value.isEmpty() || "current".equalsIgnoreCase(value))
                {
                    setRebootToNetBootServerID(-1);
                }
                else if ("default".equalsIgnoreCase(value))
                {
                    setRebootToNetBootServerID(-2);
                }
                else
                {
                    NetbootServer server = NetbootServerHelper.getNetbootServerByName(value);
                    if (server == null)
                    {
                        return "Invalid netboot server";
                    }
                    setRebootToNetBootServerID(server.getID());
                }
            }
        }
        return "";
    }

    public String set_self_service(List<XMLObjectPair> fields)
    {
        String worked = "";
        // The notification values are only collected during the loop and applied after it, so
        // their order among the elements does not matter.
        String notification = "";
        String notificationSubject = "";
        String notificationMessage = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("use_for_self_service".equals(fieldName))
            {
                setUseForSelfService(isTrue(fieldValue));
            }
            else if ("install_button_text".equals(fieldName))
            {
                setInstallButtonText((String) fieldValue);
            }
            else if ("self_service_description".equals(fieldName))
            {
                setSelfServiceDescription((String) fieldValue);
            }
            else if ("force_users_to_view_description".equals(fieldName))
            {
                setForceUsersToViewDescription(isTrue(fieldValue));
            }
            else if ("self_service_icon".equals(fieldName))
            {
                // The icon and the categories are applied by the shared helper; either one's error
                // text stops the loop.
                worked = dsu.set_self_service_icon(this, (List<XMLObjectPair>) fieldValue);
            }
            else if ("feature_on_main_page".equals(fieldName))
            {
                setFeatureOnMainPage(isTrue(fieldValue));
            }
            else if ("self_service_categories".equals(fieldName))
            {
                worked = dsu.set_self_service_categories(this, (List<XMLObjectPair>) fieldValue);
            }
            else if ("notification".equals(fieldName))
            {
                notification = (String) fieldValue;
            }
            else if ("notification_subject".equals(fieldName))
            {
                notificationSubject = (String) fieldValue;
            }
            else if ("notification_message".equals(fieldName))
            {
                notificationMessage = (String) fieldValue;
            }
            if (StringUtils.isNotBlank(worked))
            {
                break;
            }
        }
        // Blank notification values leave the current notification as it is.
        SelfServiceNotification ssn = getNotification();
        // Any non-blank value other than "true" (any case), such as "no", turns the notification
        // off.
        if (StringUtils.isNotBlank(notification))
        {
            ssn.setEnabled("true".equalsIgnoreCase(notification));
        }
        if (StringUtils.isNotBlank(notificationSubject))
        {
            ssn.setSubject(notificationSubject);
        }
        if (StringUtils.isNotBlank(notificationMessage))
        {
            ssn.setMessage(notificationMessage);
        }
        return worked;
    }

    /**
     * Each listed package (by id, else by name) replaces the policy's packages.
     */
    private String set_package_configuration(List<XMLObjectPair> fields)
    {
        // The packages are cleared only when a packages element with children is present, so a
        // section without one keeps the current packages.
        for (XMLObjectPair field : fields)
        {
            if (!"packages".equals(field.getFirst()) || !(field.getSecond() instanceof List))
            {
                continue;
            }
            // The listed packages replace the old ones; a later failing entry returns with the
            // entries before it already added.
            packages.clear();
            for (XMLObjectPair item : (List<XMLObjectPair>) field.getSecond())
            {
                if (!"package".equals(item.getFirst()))
                {
                    continue;
                }
                // Each entry starts with the PackageDeployment defaults, so "Install" applies when
                // no action is given.
                PackageDeployment pd = new PackageDeployment();
                String name = null;
                for (XMLObjectPair value : (List<XMLObjectPair>) item.getSecond())
                {
                    String key = value.getFirst();
                    if ("id".equals(key))
                    {
                        pd.setPackageID(toInt(value.getSecond(), -1));
                    }
                    else if ("name".equals(key))
                    {
                        name = (String) value.getSecond();
                    }
                    else if ("action".equals(key))
                    {
                        pd.setAction((String) value.getSecond());
                    }
                    else if ("fut".equals(key))
                    {
                        pd.setFut(isTrue(value.getSecond()));
                    }
                    else if ("feu".equals(key))
                    {
                        pd.setFeu(isTrue(value.getSecond()));
                    }
                    else if ("update_autorun".equals(key))
                    {
                        pd.setUpdateAutorunData(isTrue(value.getSecond()));
                    }
                }
                // The id is tried first; the name is used only when the id is missing or matches
                // no package.
                if (pd.getPackage() == null && StringUtils.isNotBlank(name))
                {
                    com.pelreren.jss.objects.packages.Package pkg = PackageHelper.getPackageByName(name);
                    if (pkg != null)
                    {
                        pd.setPackageID(pkg.getID());
                    }
                }
                // An entry that resolves by neither id nor name stops the section.
                if (pd.getPackage() == null)
                {
                    return "Problem with package";
                }
                addPackage(pd);
            }
        }
        return "";
    }

    /**
     * Each listed script (by id, else by name) replaces the policy's scripts; parameter4 to
     * parameter11 are the script's parameters 1 to 8.
     */
    private String set_scripts(List<XMLObjectPair> fields)
    {
        // Cleared before the loop, so a scripts element with no script children removes every
        // script.
        scripts.clear();
        for (XMLObjectPair item : fields)
        {
            if (!"script".equals(item.getFirst()) || !(item.getSecond() instanceof List))
            {
                continue;
            }
            ScriptDeployment sd = new ScriptDeployment();
            String name = null;
            for (XMLObjectPair value : (List<XMLObjectPair>) item.getSecond())
            {
                String key = value.getFirst();
                // Every value is cast to text; a nested element under a script throws, and
                // set_policy reports the scripts section.
                String text = (String) value.getSecond();
                if ("id".equals(key))
                {
                    sd.setScriptID(toInt(text, -1));
                }
                else if ("name".equals(key))
                {
                    name = text;
                }
                else if ("priority".equals(key))
                {
                    sd.setPriority(text);
                }
                else if ("parameter4".equals(key))
                {
                    // The API's parameter numbers are shifted down by three: parameter4 is stored
                    // as parameter1 and parameter11 as parameter8.
                    sd.setParameter1(text);
                }
                else if ("parameter5".equals(key))
                {
                    sd.setParameter2(text);
                }
                else if ("parameter6".equals(key))
                {
                    sd.setParameter3(text);
                }
                else if ("parameter7".equals(key))
                {
                    sd.setParameter4(text);
                }
                else if ("parameter8".equals(key))
                {
                    sd.setParameter5(text);
                }
                else if ("parameter9".equals(key))
                {
                    sd.setParameter6(text);
                }
                else if ("parameter10".equals(key))
                {
                    sd.setParameter7(text);
                }
                else if ("parameter11".equals(key))
                {
                    sd.setParameter8(text);
                }
            }
            // The id is tried first; the name is looked up only when the id is missing or unknown.
            if (sd.getScript() == null && StringUtils.isNotBlank(name))
            {
                Script script = ScriptHelper.getScriptByName(name);
                if (script != null)
                {
                    sd.setScriptID(script.getID());
                }
            }
            if (sd.getScript() == null)
            {
                return "Problem with script";
            }
            scripts.add(sd);
        }
        return "";
    }

    /**
     * Each listed printer (by id, else by name) replaces the policy's printers.
     */
    private String set_printers(List<XMLObjectPair> fields)
    {
        // Cleared first, so the listed printers replace the old ones, and an empty element removes
        // them all.
        printers.clear();
        for (XMLObjectPair item : fields)
        {
            if (!"printer".equals(item.getFirst()) || !(item.getSecond() instanceof List))
            {
                continue;
            }
            PrinterDeployment pd = new PrinterDeployment();
            String name = null;
            for (XMLObjectPair value : (List<XMLObjectPair>) item.getSecond())
            {
                String key = value.getFirst();
                if ("id".equals(key))
                {
                    pd.setPrinterID(toInt(value.getSecond(), -1));
                }
                else if ("name".equals(key))
                {
                    name = (String) value.getSecond();
                }
                else if ("action".equals(key))
                {
                    pd.setAction((String) value.getSecond());
                }
                else if ("make_default".equals(key))
                {
                    pd.setMakeDefault(isTrue(value.getSecond()));
                }
            }
            // The name is tried only when the id gives no printer; a match takes the found
            // printer's id.
            if (pd.getPrinter() == null && StringUtils.isNotBlank(name))
            {
                Printer printer = SpringBridge.beans().getPrinterHelper().getPrinterByName(name);
                if (printer != null)
                {
                    pd.setPrinterID(printer.getID());
                }
            }
            if (pd.getPrinter() == null)
            {
                return "Problem with printer";
            }
            printers.add(pd);
        }
        return "";
    }

    /**
     * Each listed dock item (by id, else by name) replaces the policy's dock items.
     */
    private String set_dock_items(List<XMLObjectPair> fields)
    {
        // Cleared first, so the listed dock items replace the old ones.
        dockItems.clear();
        for (XMLObjectPair item : fields)
        {
            if (!"dock_item".equals(item.getFirst()) || !(item.getSecond() instanceof List))
            {
                continue;
            }
            DockItemDeployment did = new DockItemDeployment();
            String name = null;
            for (XMLObjectPair value : (List<XMLObjectPair>) item.getSecond())
            {
                String key = value.getFirst();
                if ("id".equals(key))
                {
                    did.setDockItemID(toInt(value.getSecond(), -1));
                }
                else if ("name".equals(key))
                {
                    name = (String) value.getSecond();
                }
                else if ("action".equals(key))
                {
                    did.setAction((String) value.getSecond());
                }
            }
            // As with printers, the name is only a fallback for a missing or unknown id.
            if (did.getDockItem() == null && StringUtils.isNotBlank(name))
            {
                DockItem dockItem = SpringBridge.beans().getDockItemHelper().getDockItemByName(name);
                if (dockItem != null)
                {
                    did.setDockItemID(dockItem.getID());
                }
            }
            if (did.getDockItem() == null)
            {
                return "Problem with dock item";
            }
            dockItems.add(did);
        }
        return "";
    }

    private String set_account_maintenance(List<XMLObjectPair> fields)
    {
        // Children that are plain text rather than nested elements are skipped; the first
        // sub-section that reports a problem stops the rest.
        String worked = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            if (!(field.getSecond() instanceof List))
            {
                continue;
            }
            List<XMLObjectPair> values = (List<XMLObjectPair>) field.getSecond();
            if ("accounts".equals(fieldName))
            {
                worked = set_accounts(values);
            }
            else if ("directory_bindings".equals(fieldName))
            {
                worked = set_directory_bindings(values);
            }
            else if ("management_account".equals(fieldName))
            {
                worked = set_management_account(values);
            }
            else if ("open_firmware_efi_password".equals(fieldName))
            {
                // of_mode sets both the mode and the on/off flag; of_password only stores the
                // password.
                for (XMLObjectPair value : values)
                {
                    if ("of_mode".equals(value.getFirst()))
                    {
                        setEfiMode((String) value.getSecond());
                        // "none" in any case turns the EFI password off; any other mode turns it
                        // on.
                        setSetEFIPassword(!"none".equalsIgnoreCase((String) value.getSecond()));
                    }
                    else if ("of_password".equals(value.getFirst()))
                    {
                        setEfiPassword((String) value.getSecond());
                    }
                }
            }
            if (StringUtils.isNotBlank(worked))
            {
                break;
            }
        }
        return worked;
    }

    /**
     * Each listed account replaces the policy's local accounts. archive_home_directory is the
     * opposite of deleting the home directory.
     */
    private String set_accounts(List<XMLObjectPair> fields)
    {
        // Cleared first, so the listed accounts replace the policy's local accounts.
        localAccounts.clear();
        for (XMLObjectPair item : fields)
        {
            if (!"account".equals(item.getFirst()) || !(item.getSecond() instanceof List))
            {
                continue;
            }
            LocalAccount account = new LocalAccount();
            for (XMLObjectPair value : (List<XMLObjectPair>) item.getSecond())
            {
                String key = value.getFirst();
                String text = (String) value.getSecond();
                if ("action".equals(key))
                {
                    // The action text is mapped by LocalAccount's own db-name lookup.
                    account.setAction(LocalAccount.LocalAccountAction.getFromDbName(text));
                }
                else if ("username".equals(key))
                {
                    account.setUsername(text);
                }
                else if ("realname".equals(key))
                {
                    account.setFullname(text);
                }
                else if ("password".equals(key))
                {
                    account.setPassword(text);
                }
                else if ("home".equals(key))
                {
                    account.setHomeDirectory(text);
                }
                else if ("hint".equals(key))
                {
                    account.setHint(text);
                }
                else if ("picture".equals(key))
                {
                    account.setPicture(text);
                }
                else if ("admin".equals(key))
                {
                    account.setAdmin(isTrue(text));
                }
                else if ("filevault_enabled".equals(key))
                {
                    account.setFileVaultEnabled(isTrue(text));
                }
                else if ("archive_home_directory".equals(key))
                {
                    // "true" stores false for deleting the home directory, and any other value
                    // stores true.
                    account.setDeleteHomeDirectory(!isTrue(text));
                }
                else if ("archive_home_directory_to".equals(key))
                {
                    account.setBackupHomeDirectoryTo(text);
                }
            }
            // An account with a blank username stops the section after the accounts before it were
            // added.
            if (StringUtils.isBlank(account.getUsername()))
            {
                return "Problem with account";
            }
            localAccounts.add(account);
        }
        return "";
    }

    private String set_directory_bindings(List<XMLObjectPair> fields)
    {
        // Cleared first, so the listed bindings replace the old ones.
        directoryBindings.clear();
        for (XMLObjectPair item : fields)
        {
            if (!"binding".equals(item.getFirst()) || !(item.getSecond() instanceof List))
            {
                continue;
            }
            DirectoryBindingDeployment dbd = new DirectoryBindingDeployment();
            String name = null;
            for (XMLObjectPair value : (List<XMLObjectPair>) item.getSecond())
            {
                if ("id".equals(value.getFirst()))
                {
                    dbd.setDirectoryBindingID(toInt(value.getSecond(), -1));
                }
                else if ("name".equals(value.getFirst()))
                {
                    name = (String) value.getSecond();
                }
            }
            // The name is looked up only when the id gives no binding.
            if (dbd.getDirectoryBinding() == null && StringUtils.isNotBlank(name))
            {
                DirectoryBinding binding = SpringBridge.beans().getDirectoryBindingHelper().getDirectoryBindingByName(name);
                if (binding != null)
                {
                    dbd.setDirectoryBindingID(binding.getID());
                }
            }
            if (dbd.getDirectoryBinding() == null)
            {
                return "Problem with directory binding";
            }
            directoryBindings.add(dbd);
        }
        return "";
    }

    /**
     * Never reports a problem; unknown keys are ignored.
     */
    private String set_management_account(List<XMLObjectPair> fields)
    {
        for (XMLObjectPair value : fields)
        {
            String key = value.getFirst();
            String text = (String) value.getSecond();
            if ("action".equals(key))
            {
                setManagedPasswordAction(ManagementAccountAction.getFromDbName(text));
            }
            else if ("managed_password".equals(key))
            {
                setManagedPassword(text);
            }
            else if ("managed_password_length".equals(key))
            {
                // A length that is not a number keeps the current length, 8 on a new policy.
                setManagedPasswordRandomLength(toInt(text, getManagedPasswordRandomLength()));
            }
        }
        return "";
    }

    /**
     * Takes the restart options by their display text, as written by the API.
     */
    private String set_reboot(List<XMLObjectPair> fields)
    {
        for (XMLObjectPair field : fields)
        {
            String key = field.getFirst();
            // Values are trimmed, and a null value becomes "".
            String text = StringUtils.trimToEmpty((String) field.getSecond());
            if ("message".equals(key))
            {
                setMessageReboot(text);
            }
            else if ("startup_disk".equals(key))
            {
                // Display text is tried first, then the stored value; text matching neither is
                // taken as a NetBoot server name.
                PolicyHelper.StartupDisk disk = PolicyHelper.StartupDisk.fromDisplay(text);
                if (disk == null)
                {
                    disk = PolicyHelper.StartupDisk.fromValue(text);
                }
                if (disk != null)
                {
                    setRebootTo(disk.getValue());
                }
                else if (!text.isEmpty())
                {
                    NetbootServer server = NetbootServerHelper.getNetbootServerByName(text);
                    if (server == null)
                    {
                        return "Invalid startup_disk";
                    }
                    // A server name sets the restart target to NetBoot and stores that server's id
                    // together.
                    setRebootTo(PolicyHelper.StartupDisk.NetBoot.getValue());
                    setRebootToNetBootServerID(server.getID());
                }
            }
            else if ("specify_startup".equals(key))
            {
                setRebootToSpecified(text);
            }
            else if ("no_user_logged_in".equals(key))
            {
                // The option is matched by display text ignoring case; text matching no option
                // returns an error.
                Integer option = optionValue(PolicyHelper.getRebootOptionsNoUser(), text);
                if (option == null)
                {
                    return "Invalid no_user_logged_in";
                }
                setRebootNoUserLoggedIn(option);
            }
            else if ("user_logged_in".equals(key))
            {
                Integer option = optionValue(PolicyHelper.getRebootOptionsUserLoggedIn(), text);
                if (option == null)
                {
                    return "Invalid user_logged_in";
                }
                setRebootUserLoggedIn(option);
            }
            else if ("minutes_until_reboot".equals(key))
            {
                // Uses the text setter, so text that is not a number leaves the minutes unchanged.
                setRebootIn(text);
            }
            else if ("file_vault_2_reboot".equals(key))
            {
                setFileVault2Reboot(isTrue(text));
            }
        }
        return "";
    }

    /**
     * @return The numeric value of the option whose display text is the given text (ignoring
     * case), or null.
     */
    private static Integer optionValue(InputField.SelectOptions options, String displayText)
    {
        // The first option whose display text matches wins, and its value is parsed as a number.
        for (InputField.SelectOption option : options.getOptions())
        {
            if (option.getOption().equalsIgnoreCase(displayText))
            {
                return Integer.valueOf(option.getValue());
            }
        }
        return null;
    }

    /**
     * @return The option whose value is the given value, or null.
     */
    private static String optionText(InputField.SelectOptions options, String value)
    {
        // Value matching is exact and case-sensitive, unlike optionValue.
        for (InputField.SelectOption option : options.getOptions())
        {
            if (option.getValue().equals(value))
            {
                return option.getOption();
            }
        }
        return null;
    }

    /**
     * Each known key is set from isTrue, so any value other than "true" turns that task off;
     * absent keys stay unchanged.
     */
    private String set_maintenance(List<XMLObjectPair> fields)
    {
        for (XMLObjectPair field : fields)
        {
            String key = field.getFirst();
            boolean on = isTrue(field.getSecond());
            if ("recon".equals(key))
            {
                setUpdateInventory(on);
            }
            else if ("reset_name".equals(key))
            {
                setResetComputerName(on);
            }
            else if ("install_all_cached_packages".equals(key))
            {
                setInstallAllCached(on);
            }
            else if ("heal".equals(key))
            {
                setSelfHealPackages(on);
            }
            else if ("prebindings".equals(key))
            {
                setUpdatePrebindings(on);
            }
            else if ("permissions".equals(key))
            {
                setFixPermissions(on);
            }
            else if ("byhost".equals(key))
            {
                setFixByHostFiles(on);
            }
            else if ("system_cache".equals(key))
            {
                setFlushSystemCaches(on);
            }
            else if ("user_cache".equals(key))
            {
                setFlushUserCaches(on);
            }
            else if ("verify".equals(key))
            {
                setVerifyDisk(on);
            }
        }
        return "";
    }

    /**
     * Text values are stored as given; the delete-file, locate-database and kill-process flags go
     * through isTrue.
     */
    private String set_files_processes(List<XMLObjectPair> fields)
    {
        for (XMLObjectPair field : fields)
        {
            String key = field.getFirst();
            String text = (String) field.getSecond();
            if ("search_by_path".equals(key))
            {
                setSearchForFile(text);
            }
            else if ("delete_file".equals(key))
            {
                setDeleteFile(isTrue(text));
            }
            else if ("locate_file".equals(key))
            {
                setLocateFile(text);
            }
            else if ("update_locate_database".equals(key))
            {
                setUpdateLocateDatabase(isTrue(text));
            }
            else if ("spotlight_search".equals(key))
            {
                setSpotlightSearch(text);
            }
            else if ("search_for_process".equals(key))
            {
                setSearchForProcess(text);
            }
            else if ("kill_process".equals(key))
            {
                setKillProcess(isTrue(text));
            }
            else if ("run_command".equals(key))
            {
                setRunCommand(text);
            }
        }
        return "";
    }

    private String set_user_interaction(List<XMLObjectPair> fields) throws Exception
    {
        for (XMLObjectPair field : fields)
        {
            String key = field.getFirst();
            String text = (String) field.getSecond();
            if ("message_start".equals(key))
            {
                setMessageStart(text);
            }
            else if ("allow_users_to_defer".equals(key))
            {
                setAllowUsersToDefer(isTrue(text));
            }
            else if ("allow_deferral_until_utc".equals(key))
            {
                // A blank value clears the deferral limit to epoch 0; otherwise the UTC text is
                // parsed, and a parse failure throws up to set_policy.
                setAllowDeferralUntil(StringUtils.isBlank(text) ? DateUtils.getGCFromEpoch(0L)
                                      : DateUtils.getGCFromEpoch(APIUtils.getUTCDateTime(text.trim()).getTime()));
            }
            else if ("message_finish".equals(key))
            {
                setMessageFinish(text);
            }
        }
        return "";
    }

    private String set_disk_encryption(List<XMLObjectPair> fields)
    {
        for (XMLObjectPair field : fields)
        {
            String key = field.getFirst();
            // Values are trimmed, and null becomes "" before it is matched.
            String text = StringUtils.trimToEmpty((String) field.getSecond());
            if ("action".equals(key))
            {
                // Stored as fromAction returns it, with no check here.
                setDiskEncryptionAction(PolicyHelper.DiskEncryptionAction.fromAction(text));
            }
            else if ("disk_encryption_configuration_id".equals(key))
            {
                // A value that is not a number stores -1.
                setDiskEncryptionID(toInt(text, -1));
            }
            else if ("auth_restart".equals(key))
            {
                setAuthRestart(isTrue(text));
            }
            else if ("remediate_key_type".equals(key))
            {
                // An unknown key type is the only value this section rejects.
                DiskEncryption.EncryptionKeyType type = DiskEncryption.EncryptionKeyType.fromString(text);
                if (type == null)
                {
                    return "Invalid remediate_key_type";
                }
                setDiskEncryptionRemediateKeyType(type);
            }
            else if ("remediate_disk_encryption_configuration_id".equals(key))
            {
                setDiskEncryptionInstitutionalKeyId(toInt(text, -1));
            }
        }
        return "";
    }
}
