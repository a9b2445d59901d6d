/*
 * Stores policies and their child rows in the database, keeps every policy in static caches, and
 * decides which cached policies a given computer should run. Writes go through create, update and
 * delete, which work on the policies row plus seven child tables keyed by policy_id. refresh
 * reloads everything and then swaps in new lookup maps by ID, lowercase name, event trigger and
 * manual trigger. The static getters read those maps, so refresh must have run once before any of
 * them is used. filterPolicies takes a candidate list through scope calculation, then through
 * per-policy checks on enablement, date and time windows, network, execution history and assigned
 * user. The remaining methods build select options for the editing form, comparators for package
 * and script order, dependency lookups and usage counts.
 */
package com.pelreren.jss.objects.policy;

import com.pelreren.VersionUtils;
import com.pelreren.communication.beans.PolicyDockItemAction;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableCalculator;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.netbootserver.NetbootServerHelper;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.policy.history.PolicyHistoryHelper;
import com.pelreren.jss.objects.policy.option.LocalAccount;
import com.pelreren.jss.objects.selfservice.SelfServiceObjectHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServer;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServerHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectUtils;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The DependsOn annotation names LDAPServerHelper and SelfServiceNotificationHelper as classes
 * this helper depends on; read and refresh ask SelfServiceNotificationHelper for each policy's
 * notification, and update and delete keep the database and that notification in step.
 */
@DependsOn({LDAPServerHelper.class, SelfServiceNotificationHelper.class})
public class PolicyHelper extends SelfServiceObjectHelper<Policy>
{
    private static Logger jamfLog = Logger.getLogger(PolicyHelper.class);

    // Day of the week as reported by the client, consumed by matchesClientSideDateLimitation;
    // Unknown stands for any text that does not parse, and it matches no do-not-run flag, so it
    // never blocks a policy.
    public enum Days
    {
        Sun,
        Mon,
        Tue,
        Wed,
        Thu,
        Fri,
        Sat,
        Unknown;

        /**
         * Matches case-insensitively against the three-letter constant names, so "mon", "MON" and
         * "Mon" all give Mon, while a full name such as "Monday" falls through every branch to
         * Unknown.
         */
        public static Days dayFromString(String s)
        {
            // StringUtils.isEmpty is true for both null and "", so neither value reaches
            // equalsIgnoreCase.
            if (StringUtils.isEmpty(s))
            {
                return Unknown;
            }

            if (s.equalsIgnoreCase(Sun.toString()))
            {
                return Sun;
            }
            else if (s.equalsIgnoreCase(Mon.toString()))
            {
                return Mon;
            }
            else if (s.equalsIgnoreCase(Tue.toString()))
            {
                return Tue;
            }
            else if (s.equalsIgnoreCase(Wed.toString()))
            {
                return Wed;
            }
            else if (s.equalsIgnoreCase(Thu.toString()))
            {
                return Thu;
            }
            else if (s.equalsIgnoreCase(Fri.toString()))
            {
                return Fri;
            }
            else if (s.equalsIgnoreCase(Sat.toString()))
            {
                return Sat;
            }

            return Unknown;
        }
    }

    // Choices for the startup disk after a policy; each constant pairs a short value, used as the
    // option value by getStartupDiskOptions, with the label shown to the user, and two maps give
    // reverse lookup from either string.
    public enum StartupDisk
    {
        Current("current", "Current Startup Disk"),
        CurrentNoBless("currentNoBless", "Currently Selected Startup Disk (No Bless)"),
        NetBoot("netboot", "NetBoot"),
        InPlaceOSUpgrade("inPlaceOSUpgradeDirectory", "OS X Installer"),
        Specify("specify", "Specify Local Startup Disk");

        /**
         * These static fields are initialised after every constant has been constructed, which is
         * why EnumSet.allOf inside the two builders already sees all five constants.
         */
        private static final Map<String, StartupDisk> lookup = getLookupMap();
        private static final Map<String, StartupDisk> lookupDisplay = getDisplayNameMap();
        private String value;
        private String display;

        /**
         * Keys are the short values; if two constants ever shared a value, only the later one
         * would remain reachable through fromValue.
         */
        private static Map<String, StartupDisk> getLookupMap()
        {
            Map<String, StartupDisk> tempLookup = new HashMap<String, StartupDisk>();
            for (StartupDisk enumVal : EnumSet.allOf(StartupDisk.class))
            {
                tempLookup.put(enumVal.getValue(), enumVal);
            }

            return tempLookup;
        }

        /**
         * Same construction as getLookupMap but keyed by the display label, so labels must also
         * stay unique across constants.
         */
        private static Map<String, StartupDisk> getDisplayNameMap()
        {
            Map<String, StartupDisk> tempLookup = new HashMap<String, StartupDisk>();
            for (StartupDisk enumVal : EnumSet.allOf(StartupDisk.class))
            {
                tempLookup.put(enumVal.getDisplayValue(), enumVal);
            }

            return tempLookup;
        }

        StartupDisk(String c, String display)
        {
            value = c;
            this.display = display;
        }

        /**
         * Returns the map's own key view rather than a copy; removing an entry from it would also
         * remove the lookup used by fromValue.
         */
        public static Set<String> getValues()
        {
            return lookup.keySet();
        }

        /**
         * Iteration follows HashMap order, not declaration order; values() gives declaration order
         * when that matters.
         */
        public static Collection<StartupDisk> getTypes()
        {
            return lookup.values();
        }

        public String getValue()
        {
            return value;
        }

        public String getDisplayValue()
        {
            return display;
        }

        /**
         * Exact, case-sensitive lookup: any string other than the five values, for example
         * "currentnobless", gives null rather than a default.
         */
        public static StartupDisk fromValue(String value)
        {
            return lookup.get(value);
        }

        /**
         * Same contract as fromValue but against the display labels; an unknown label gives null.
         */
        public static StartupDisk fromDisplay(String displayName)
        {
            return lookupDisplay.get(displayName);
        }

        public static Set<String> getDisplayValues()
        {
            return lookupDisplay.keySet();
        }
    }

    // Cached policies in name order, filled by refresh; null until the first refresh, so every
    // static reader below assumes refresh has already run.
    private static List<Policy> policies = null;
    // Policy ID to cached policy; getPolicyById and the Site branch of getDependsOn read it
    // directly.
    private static Map<Integer, Policy> byId;
    // Keys are names lowercased, so lookups ignore case; two policies whose names differ only in
    // case share one key, and the one later in name order wins.
    private static Map<String, Policy> byName;
    // Lowercased manual trigger to every policy carrying that trigger; several policies may share
    // one trigger and therefore one list.
    private static Map<String, List<Policy>> byManualTrigger;
    // Six fixed lowercased event keys, each mapping to a list that exists even when no policy uses
    // that event.
    private static Map<String, List<Policy>> byEvent;

    // byId and byName start null along with policies; byManualTrigger and byEvent are also null
    // until refresh assigns them.
    static
    {
        byId = null;
        byName = null;
    }

    // Passes a blank Policy to the superclass; getFrequencyDistributionMetric later labels its
    // metrics with the simple class name of the parent object.
    public PolicyHelper()
    {
        super(new Policy());
    }

    @Override
    protected boolean create(Policy object)
    {
        boolean success = true;
        {
            PreparedStatement ps = null;
            try
            {
                String STATEMENT_INSERT = "INSERT INTO policies () VALUES ()";
                ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
                // The ID must be on the object before super.create and update run, because update
                // binds it in every statement it issues.
                object.setID(DataSource.executeInsertAndReturnAutoID(ps));
                super.create(object);
                success = update(object);
            }
            catch (Exception e)
            {
                jamfLog.error(e, e);
                success = false;
            }
            finally
            {
                // The reserving statement is closed whether or not update succeeded; update
                // manages its own statements.
                DataSource.closeStatement(ps);
            }
        }

        if (!success)
        {
            // delete also clears the child tables, the dashboard defaults and whatever the
            // superclass removes for this ID.
            delete(object);
        }

        return success;
    }

    // Returns null when no row has this ID or the query throws; only a found policy gets its icon,
    // child collections and notification loaded, in that order.
    @Override
    protected Policy read(int id)
    {
        Policy policy = null;
        int iconId = -1;
        {
            PreparedStatement ps = null;
            ResultSet rs = null;
            try
            {
                String STATEMENT_SELECT_BY_ID = "SELECT * FROM policies WHERE policy_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
                ps.setInt(1, id);
                rs = DataSource.executeQuery(ps);
                if (rs.next())
                {
                    policy = new Policy(rs);
                    // The icon ID is taken while the row is still current, because the result set
                    // is closed before the icon is read.
                    iconId = rs.getInt("self_service_icon_id");
                }
            }
            catch (Exception e)
            {
                jamfLog.error("Error reading policy: ", e);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }
        }

        if (policy != null)
        {
            // A stored icon ID of -1 means no icon and leaves the policy's icon null; any other ID
            // is read through IconHelper.
            policy.setIcon((iconId == -1) ? null : new IconHelper().read(iconId, null));
            // Uses the single-policy lookupDetails, which issues one query per child table for
            // this ID.
            lookupDetails(policy);

            policy.setNotification(SelfServiceNotificationHelper.getNotificationForObject(policy));
        }

        return policy;
    }

    // The seven child tables keyed by policy_id; update empties them before re-inserting and
    // delete empties them before removing the policies row, so a new child table has to be listed
    // here to be rewritten and cleaned up.
    private List<String> getRelatedTables()
    {
        List<String> tables = new ArrayList<String>();
        tables.add("policy_accounts");
        tables.add("policy_directory_bindings");
        tables.add("policy_dock_items");
        tables.add("policy_self_service_categories");
        tables.add("policy_packages");
        tables.add("policy_printers");
        tables.add("policy_scripts");
        return tables;
    }

    // Writes the whole policy: the icon first, then every column of the policies row, then each
    // child table by deleting all its rows for this ID and batch-inserting the current
    // collections. The first exception is logged and makes the method return false, and the
    // notification step is then skipped.
    @Override
    protected boolean update(Policy policy)
    {
        //Insert icon if there is one
        IconHelper iconHelper = new IconHelper();
        // An icon failure returns before any policy row is touched.
        boolean success = iconHelper.insertIcon(policy.getIcon());
        if (!success)
        {
            return false;
        }

        PreparedStatement ps = null;
        try
        {
            //update policies table
            {
                // i tracks the next placeholder, so each set call must stay in the same order as
                // the columns listed in the statement, with policy_id last for the WHERE clause.
                int i = 1;
                String STATEMENT_UPDATE = "UPDATE policies SET name=?, category_id=?, enabled=?, " +
                                          "trigger_manual=?, trigger_event_startup=?, trigger_event_login=?, " +
                                          "trigger_event_logout=?, trigger_event_network_state_change=?, " +
                                          "trigger_event_enrollment_complete=?, trigger_event_checkin=?, " +
                                          "execution_frequency=?, available_offline=?, begin_active_period_epoch=?, " +
                                          "end_active_period_epoch=?, no_sunday=?, no_monday=?, no_tuesday=?, " +
                                          "no_wednesday=?, no_thursday=?, no_friday=?, no_saturday=?, " +
                                          "no_execute_start_epoch=?, no_execute_end_epoch=?, network_requirements=?, " +
                                          "run_swu=?, software_update_server_id=?, " +
                                          "managed_password_action=?, managed_password_encrypted=?, managed_password_random_length=?, " +
                                          "set_of_password=?, of_mode=?, of_password_encrypted=?, " +
                                          "restart_option_with_user=?, restart_option_no_user=?, reboot_in=?, " +
                                          "reboot_to=?, reboot_to_netboot_server_id=?, reboot_to_specified=?, " +
                                          "file_vault_2_reboot=?, update_inventory=?, reset_computer_name=?, " +
                                          "heal=?, update_prebindings=?, fix_permissions=?, fix_by_host_files=?, " +
                                          "flush_system_caches=?, flush_user_caches=?, verify_startup_disk=?, " +
                                          "search_for_file=?, locate_file=?, spotlight_search=?, " +
                                          "search_for_process=?, run_command=?, delete_file=?, update_locate_database=?, " +
                                          "kill_process=?, disk_encryption_id=?, use_for_self_service=?, " +
                                          "force_users_to_view_description=?, self_service_description=?, install_button_text=?, " +
                                          "featured=?, distribution_point_id=?, force_afp_smb=?, target_drive=?, " +
                                          "install_all_cached=?, location_user_only=?, reboot_message=?, " +
                                          "distribution_server_distribution_point_id=?, distribution_server_swu_id=?, " +
                                          "distribution_server_netboot_id=?, start_message=?, allow_user_to_defer=?, " +
                                          "allow_deferral_until_epoch=?, finish_message=?, self_service_icon_id=?, " +
                                          "created_by=?, disk_encryption_remediate_recovery_key_type=?, " +
                                          "disk_encryption_institutional_key_id=?, disk_encryption_action=?, " +
                                          "login_without_filevault_limit=?, allow_filevault_at_logout=?, " +
                                          "auth_restart=? WHERE policy_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setString(i++, policy.getName());
                ps.setInt(i++, policy.getCategoryID());
                // Booleans are stored as 1 or 0 throughout this statement and the child inserts.
                ps.setInt(i++, policy.isEnabled() ? 1 : 0);
                ps.setString(i++, policy.getTriggerManual());
                ps.setInt(i++, policy.isTriggerStartup() ? 1 : 0);
                ps.setInt(i++, policy.isTriggerLogin() ? 1 : 0);
                ps.setInt(i++, policy.isTriggerLogout() ? 1 : 0);
                ps.setInt(i++, policy.isTriggerNetworkStateChange() ? 1 : 0);
                ps.setInt(i++, policy.isTriggerEnrollmentComplete() ? 1 : 0);
                ps.setInt(i++, policy.isTriggerCheckIn() ? 1 : 0);
                ps.setString(i++, policy.getExecutionFrequency());
                ps.setInt(i++, policy.isAvailableOffline() ? 1 : 0);
                // Calendars are stored as epoch milliseconds through getTime().getTime(), so the
                // activation, expiration, do-not-execute and deferral calendars must all be
                // non-null.
                ps.setLong(i++, policy.getActivationDate().getTime().getTime());
                ps.setLong(i++, policy.getExpirationDate().getTime().getTime());
                ps.setInt(i++, policy.isDoNotExecuteOnSunday() ? 1 : 0);
                ps.setInt(i++, policy.isDoNotExecuteOnMonday() ? 1 : 0);
                ps.setInt(i++, policy.isDoNotExecuteOnTuesday() ? 1 : 0);
                ps.setInt(i++, policy.isDoNotExecuteOnWednesday() ? 1 : 0);
                ps.setInt(i++, policy.isDoNotExecuteOnThursday() ? 1 : 0);
                ps.setInt(i++, policy.isDoNotExecuteOnFriday() ? 1 : 0);
                ps.setInt(i++, policy.isDoNotExecuteOnSaturday() ? 1 : 0);
                ps.setLong(i++, policy.getDoNotExecuteBetweenStart().getTime().getTime());
                ps.setLong(i++, policy.getDoNotExecuteBetweenEnd().getTime().getTime());
                ps.setString(i++, policy.getNetworkRequirements());
                ps.setInt(i++, policy.isRunSWU() ? 1 : 0);
                ps.setInt(i++, policy.getSoftwareUpdateServerID());
                // The enum is stored through its getDbName form rather than its constant name.
                ps.setString(i++, policy.getManagedPasswordAction().getDbName());
                // The managed password and, below, the EFI password are passed through
                // PasswordService.encrypt before they reach the database.
                ps.setString(i++, PasswordService.encrypt(policy.getManagedPassword()));
                ps.setInt(i++, policy.getManagedPasswordRandomLength());
                ps.setInt(i++, policy.isSetEFIPassword() ? 1 : 0);
                ps.setString(i++, policy.getEfiMode());
                ps.setString(i++, PasswordService.encrypt(policy.getEfiPassword()));
                ps.setInt(i++, policy.getRebootUserLoggedIn());
                ps.setInt(i++, policy.getRebootNoUserLoggedIn());
                ps.setInt(i++, policy.getRebootIn());
                ps.setString(i++, policy.getRebootTo());
                ps.setInt(i++, policy.getRebootToNetBootServerID());
                ps.setString(i++, policy.getRebootToSpecified());
                ps.setInt(i++, policy.isFileVault2Reboot() ? 1 : 0);
                ps.setInt(i++, policy.isUpdateInventory() ? 1 : 0);
                ps.setInt(i++, policy.isResetComputerName() ? 1 : 0);
                ps.setInt(i++, policy.isSelfHealPackages() ? 1 : 0);
                ps.setInt(i++, policy.isUpdatePrebindings() ? 1 : 0);
                ps.setInt(i++, policy.isFixPermissions() ? 1 : 0);
                ps.setInt(i++, policy.isFixByHostFiles() ? 1 : 0);
                ps.setInt(i++, policy.isFlushSystemCaches() ? 1 : 0);
                ps.setInt(i++, policy.isFlushUserCaches() ? 1 : 0);
                ps.setInt(i++, policy.isVerifyDisk() ? 1 : 0);
                ps.setString(i++, policy.getSearchForFile());
                ps.setString(i++, policy.getLocateFile());
                ps.setString(i++, policy.getSpotlightSearch());
                ps.setString(i++, policy.getSearchForProcess());
                ps.setString(i++, policy.getRunCommand());
                ps.setInt(i++, policy.isDeleteFile() ? 1 : 0);
                ps.setInt(i++, policy.isUpdateLocateDatabase() ? 1 : 0);
                ps.setInt(i++, policy.isKillProcess() ? 1 : 0);
                ps.setInt(i++, policy.getDiskEncryptionID());
                ps.setInt(i++, policy.isUseForSelfService() ? 1 : 0);
                ps.setInt(i++, policy.isForceUsersToViewDescription() ? 1 : 0);
                ps.setString(i++, policy.getSelfServiceDescription());
                ps.setString(i++, policy.getInstallButtonText());
                ps.setInt(i++, policy.isFeatureOnMainPage() ? 1 : 0);
                ps.setInt(i++, policy.getDistributionPointID());
                ps.setInt(i++, policy.isForceAfpSmb() ? 1 : 0);
                ps.setString(i++, policy.getTargetDrive());
                ps.setInt(i++, policy.isInstallAllCached() ? 1 : 0);
                ps.setInt(i++, policy.isOnlyExecuteForInventoryAssignedUser() ? 1 : 0);
                ps.setString(i++, policy.getMessageReboot());
                ps.setInt(i++, policy.getDistributionServerDistributionPointID());
                ps.setInt(i++, policy.getDistributionServerSoftwareUpdateID());
                ps.setInt(i++, policy.getDistributionServerNetbootServerID());
                ps.setString(i++, policy.getMessageStart());
                ps.setInt(i++, policy.isAllowUsersToDefer() ? 1 : 0);
                ps.setLong(i++, policy.getAllowDeferralUntil().getTime().getTime());
                ps.setString(i++, policy.getMessageFinish());
                // -1 records that the policy has no icon, matching the -1 check in read and
                // refresh.
                ps.setInt(i++, policy.getIcon() != null ? policy.getIcon().getID() : -1);
                // Enum-valued fields from here on are stored through their getValue forms, which
                // for the disk encryption action are -1, 0 or 1.
                ps.setString(i++, policy.getCreatedBy().getValue());
                ps.setInt(i++, policy.getDiskEncryptionRemediateKeyType().getValue());
                ps.setInt(i++, policy.getDiskEncryptionInstitutionalKeyId());
                ps.setInt(i++, policy.getDiskEncryptionAction().getValue());
                ps.setInt(i++, policy.getLoginWithoutFileVaultLimit());
                ps.setInt(i++, policy.isAllowFileVaultAtLogout() ? 1 : 0);
                ps.setInt(i++, policy.isAuthRestart() ? 1 : 0);
                // The final index is used without incrementing because the WHERE parameter is the
                // last placeholder.
                ps.setInt(i, policy.getID());

                DataSource.execute(ps);
            }

            //delete related objects
            for (String table : getRelatedTables())
            {
                String DELETE_STATEMENT = "DELETE FROM " + table + " WHERE policy_id=?";
                ps = DataSource.prepareStatementForExecute(DELETE_STATEMENT);
                ps.setInt(1, policy.getID());
                DataSource.execute(ps);
            }

            //insert packages assigned to policy
            {
                String INSERT_STATEMENT = "INSERT INTO policy_packages (policy_id, package_id, action, " +
                                          "fill_user_template, fill_existing_users, update_autorun_data) " +
                                          "VALUES (?, ?, ?, ?, ?, ?)";
                ps = DataSource.prepareStatementForExecute(INSERT_STATEMENT);
                // policy_id is bound once before the loop; JDBC keeps set parameters across
                // addBatch until they are cleared, so every batched row carries it.
                ps.setInt(1, policy.getID());
                for (Policy.PackageDeployment pd : policy.getPackages())
                {
                    // Only the per-row columns are rebound on each pass; they overwrite the
                    // previous row's values before addBatch.
                    ps.setInt(2, pd.getPackageID());
                    ps.setString(3, pd.getAction());
                    ps.setInt(4, pd.isFut() ? 1 : 0);
                    ps.setInt(5, pd.isFeu() ? 1 : 0);
                    ps.setInt(6, pd.isUpdateAutorunData() ? 1 : 0);
                    ps.addBatch();
                }

                DataSource.executeBatch(ps);
            }

            //insert scripts assigned to policy
            {
                String INSERT_STATEMENT = "INSERT INTO policy_scripts (policy_id, script_id, priority, " +
                                          "parameter_1, parameter_2, parameter_3, parameter_4, parameter_5, " +
                                          "parameter_6, parameter_7, parameter_8) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                ps = DataSource.prepareStatementForExecute(INSERT_STATEMENT);
                ps.setInt(1, policy.getID());
                // All eight script parameters are written on every row, whatever values the
                // deployment holds for them.
                for (Policy.ScriptDeployment sd : policy.getScripts())
                {
                    ps.setInt(2, sd.getScriptID());
                    ps.setString(3, sd.getPriority());
                    ps.setString(4, sd.getParameter1());
                    ps.setString(5, sd.getParameter2());
                    ps.setString(6, sd.getParameter3());
                    ps.setString(7, sd.getParameter4());
                    ps.setString(8, sd.getParameter5());
                    ps.setString(9, sd.getParameter6());
                    ps.setString(10, sd.getParameter7());
                    ps.setString(11, sd.getParameter8());
                    ps.addBatch();
                }

                DataSource.executeBatch(ps);
            }

            //insert printers assigned to policy
            {
                String INSERT_STATEMENT = "INSERT INTO policy_printers (policy_id, printer_id, make_default, action) VALUES (?, ?, ?, ?)";
                ps = DataSource.prepareStatementForExecute(INSERT_STATEMENT);
                ps.setInt(1, policy.getID());
                for (Policy.PrinterDeployment pd : policy.getPrinters())
                {
                    ps.setInt(2, pd.getPrinterID());
                    ps.setInt(3, pd.isMakeDefault() ? 1 : 0);
                    ps.setString(4, pd.getAction());
                    ps.addBatch();
                }

                DataSource.executeBatch(ps);
            }

            //insert dock items assigned to policy
            {
                String INSERT_STATEMENT = "INSERT INTO policy_dock_items (policy_id, dock_item_id, action) VALUES (?, ?, ?)";
                ps = DataSource.prepareStatementForExecute(INSERT_STATEMENT);
                ps.setInt(1, policy.getID());
                for (Policy.DockItemDeployment d : policy.getDockItems())
                {
                    ps.setInt(2, d.getDockItemID());
                    ps.setString(3, d.getAction());
                    ps.addBatch();
                }

                DataSource.executeBatch(ps);
            }

            //insert accounts assigned to policy
            {
                String INSERT_STATEMENT = "INSERT INTO policy_accounts " +
                                          "(policy_id, username, action, realname, home, hint, picture, " +
                                          "backup_home_directory_to, delete_home_directory, admin, " +
                                          "password_encrypted, hidden, file_vault_enabled)" +
                                          "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                ps = DataSource.prepareStatementForExecute(INSERT_STATEMENT);
                ps.setInt(1, policy.getID());
                // Each account's password is encrypted the same way as the policy's own passwords.
                for (LocalAccount l : policy.getLocalAccounts())
                {
                    ps.setString(2, l.getUsername());
                    // The account action is stored through its getDbName form.
                    ps.setString(3, l.getAction().getDbName());
                    ps.setString(4, l.getFullname());
                    ps.setString(5, l.getHomeDirectory());
                    ps.setString(6, l.getHint());
                    ps.setString(7, l.getPicture());
                    ps.setString(8, l.getBackupHomeDirectoryTo());
                    ps.setInt(9, l.isDeleteHomeDirectory() ? 1 : 0);
                    ps.setInt(10, l.isAdmin() ? 1 : 0);
                    ps.setString(11, PasswordService.encrypt(l.getPassword()));
                    ps.setInt(12, l.isHidden() ? 1 : 0);
                    ps.setInt(13, l.isFileVaultEnabled() ? 1 : 0);
                    ps.addBatch();
                }

                DataSource.executeBatch(ps);
            }

            //insert directory bindings assigned to policy
            {
                String INSERT_STATEMENT = "INSERT INTO policy_directory_bindings (policy_id, directory_id) VALUES (?, ?)";
                ps = DataSource.prepareStatementForExecute(INSERT_STATEMENT);
                ps.setInt(1, policy.getID());
                for (Policy.DirectoryBindingDeployment d : policy.getDirectoryBindings())
                {
                    ps.setInt(2, d.getDirectoryBindingID());
                    ps.addBatch();
                }

                DataSource.executeBatch(ps);
            }

            //insert categories assigned to policy
            {
                String INSERT_STATEMENT = "INSERT INTO policy_self_service_categories (policy_id, category_id, featured) VALUES (?, ?, ?)";
                ps = DataSource.prepareStatementForExecute(INSERT_STATEMENT);
                ps.setInt(1, policy.getID());
                // A category is written as featured only if it also appears in getCategoryIDs;
                // featured IDs with no matching category ID are never stored.
                for (Integer catId : policy.getCategoryIDs())
                {
                    ps.setInt(2, catId);
                    ps.setInt(3, policy.getFeaturedCategoryIDs().contains(catId) ? 1 : 0);
                    ps.addBatch();
                }

                DataSource.executeBatch(ps);
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        // Reached only after every table write succeeded, so a failed update leaves the
        // notification untouched.
        SelfServiceNotificationHelper.createNotificationForObject(policy);
        return true;
    }

    // Removes child rows before the policies row, then the icon in one case, then the dashboard
    // defaults and whatever the superclass removes. A database error returns false before the
    // defaults and superclass steps run.
    @Override
    protected boolean delete(Policy policy)
    {
        PreparedStatement ps = null;

        try
        {
            for (String table : getRelatedTables())
            {
                String DELETE_STATEMENT = "DELETE FROM " + table + " WHERE policy_id=?";
                ps = DataSource.prepareStatementForExecute(DELETE_STATEMENT);
                ps.setInt(1, policy.getID());
                DataSource.execute(ps);
            }

            String DELETE_STATEMENT = "DELETE FROM policies WHERE policy_id=?";
            ps = DataSource.prepareStatementForExecute(DELETE_STATEMENT);
            ps.setInt(1, policy.getID());
            DataSource.execute(ps);

            //delete this policy's icon only if it has no ID
            if (policy.getIcon() != null
                && policy.getIcon().getID() == -1)
            {
                new IconHelper().delete(policy.getIcon(), null);
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        //delete defaults
        DefaultsCommand.defaultsDelete("dashboard", policy.getUID());

        super.delete(policy);

        return true;
    }

    // Rebuilds every cache from the database into temporary collections and assigns the static
    // fields only at the end, so lookups keep using the previous maps until the rebuild is
    // complete. A failed main query is logged, and the caches are still replaced, then with empty
    // collections.
    @Override
    public void refresh()
    {
        List<Policy> policiesTmp = new ArrayList<Policy>();
        Map<Integer, Policy> byIdTmp = new HashMap<Integer, Policy>();
        Map<String, Policy> byNameTmp = new HashMap<String, Policy>();
        Map<String, List<Policy>> byManualTriggerTmp = new HashMap<String, List<Policy>>();
        Map<String, List<Policy>> byEventTmp = new HashMap<String, List<Policy>>();

        // Icon IDs are kept aside per policy because the result set is closed before any icon is
        // read.
        Map<Policy, Integer> iconIds = new HashMap<Policy, Integer>();
        //get basic policies
        {
            PreparedStatement ps = null;
            ResultSet rs = null;

            try
            {
                // ORDER BY name gives the policies list its name order, which also decides which
                // policy wins a byName collision.
                String STATEMENT_SELECT_ALL = "SELECT * FROM policies ORDER BY name ";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    Policy policy = new Policy(rs);
                    policiesTmp.add(policy);
                    iconIds.put(policy, rs.getInt("self_service_icon_id"));
                }
            }
            catch (Exception e)
            {
                jamfLog.error(e, e);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }
        }

        for (Policy policy : policiesTmp)
        {
            // -1 means no icon, as in read; such policies keep a null icon.
            if (iconIds.containsKey(policy) && iconIds.get(policy) != -1)
            {
                policy.setIcon(new IconHelper().read(iconIds.get(policy), null));
            }

            policy.setNotification(SelfServiceNotificationHelper.getNotificationForObject(policy));
        }

        // Pre-creating the six event lists lets the loop below call get(...).add without null
        // checks, and an event with no policies still maps to an empty list.
        populateEventMapLists(byEventTmp);

        // Scope and child details are loaded in bulk for every policy at once, rather than per
        // policy as read does.
        DeployableObject.lookupScope(policiesTmp);
        lookupDetails(policiesTmp);

        for (Policy policy : policiesTmp)
        {
            byIdTmp.put(policy.getID(), policy);
            byNameTmp.put(policy.getName().toLowerCase(), policy);

            if (policy.isTriggerStartup())
            {
                // Keys are lowercased to match getPoliciesByTrigger, so "enrollmentComplete" is
                // stored as "enrollmentcomplete" and "CLIENT_CHECKIN" as "client_checkin".
                byEventTmp.get("startup".toLowerCase()).add(policy);
            }
            if (policy.isTriggerLogin())
            {
                byEventTmp.get("login".toLowerCase()).add(policy);
            }
            if (policy.isTriggerLogout())
            {
                byEventTmp.get("logout".toLowerCase()).add(policy);
            }
            if (policy.isTriggerEnrollmentComplete())
            {
                byEventTmp.get("enrollmentComplete".toLowerCase()).add(policy);
            }
            if (policy.isTriggerNetworkStateChange())
            {
                byEventTmp.get("networkStateChange".toLowerCase()).add(policy);
            }
            if (policy.isTriggerCheckIn())
            {
                byEventTmp.get("CLIENT_CHECKIN".toLowerCase()).add(policy);
            }

            // Null or empty manual triggers are skipped; others are lowercased so "Install" and
            // "install" land in the same list.
            if (policy.getTriggerManual() != null
                && !policy.getTriggerManual().isEmpty())
            {
                if (!byManualTriggerTmp.containsKey(policy.getTriggerManual().toLowerCase()))
                {
                    byManualTriggerTmp.put(policy.getTriggerManual().toLowerCase(), new ArrayList<Policy>());
                }

                byManualTriggerTmp.get(policy.getTriggerManual().toLowerCase()).add(policy);
            }
        }

        // Each static field is replaced only after all temporary maps are complete, and
        // super.refresh runs last, once the new caches are assigned.
        policies = policiesTmp;
        byId = byIdTmp;
        byName = byNameTmp;
        byManualTrigger = byManualTriggerTmp;
        byEvent = byEventTmp;
        super.refresh();
    }

    // Must create the same lowercased keys that the refresh loop adds to; a key missing here would
    // make that loop's get return null.
    private void populateEventMapLists(Map<String, List<Policy>> byEventTmp)
    {
        byEventTmp.put("startup".toLowerCase(), new ArrayList<Policy>());
        byEventTmp.put("login".toLowerCase(), new ArrayList<Policy>());
        byEventTmp.put("logout".toLowerCase(), new ArrayList<Policy>());
        byEventTmp.put("enrollmentComplete".toLowerCase(), new ArrayList<Policy>());
        byEventTmp.put("networkStateChange".toLowerCase(), new ArrayList<Policy>());
        byEventTmp.put("CLIENT_CHECKIN".toLowerCase(), new ArrayList<Policy>());
    }

    // Returns the cached list itself, not a copy; changing it changes the cache until the next
    // refresh.
    public static List<Policy> getPolicies()
    {
        return policies;
    }

    // Filters the cache to policies whose creator is PolicyCreatedByType.JSS; the == comparison
    // works because enum constants are single instances.
    public static List<Policy> getJSSPolicies()
    {
        List<Policy> pReturn = new ArrayList<Policy>();
        for (Policy policy : policies)
        {
            if (policy.getCreatedBy() == Policy.PolicyCreatedByType.JSS)
            {
                pReturn.add(policy);
            }
        }

        return pReturn;
    }

    // Event names take precedence: a trigger matching one of the six event keys returns those
    // policies and never consults manual triggers, so a policy whose manual trigger is "login" is
    // not returned for "login". An empty string matches no event key and is skipped, giving an
    // empty list. The result is always a new list, so callers may change it freely.
    public static List<Policy> getPoliciesByTrigger(String trigger)
    {
        List<Policy> policies = new ArrayList<Policy>();

        // trigger must not be null, since it is lowercased before any check.
        if (byEvent.containsKey(trigger.toLowerCase()))
        {
            policies.addAll(byEvent.get(trigger.toLowerCase()));
        }
        else if (!trigger.equals(""))
        {
            List<Policy> p = byManualTrigger.get(trigger.toLowerCase());
            if (p != null)
            {
                policies.addAll(p);
            }
        }

        return policies;
    }

    public static Policy getPolicyById(int id)
    {
        // Returns null for an ID that is not in the cache.
        return byId.get(id);
    }

    // Parses the text and delegates to the same byId map as getPolicyById.
    public static Policy getPolicyByID(String StringID)
    {
        int id = -1;
        try
        {
            id = Integer.parseInt(StringID);
        }
        catch (NumberFormatException e)
        {
            //an unparsable ID falls back to -1
        }
        return byId.get(id);
    }

    // Case-insensitive because byName keys are lowercased; name must not be null.
    public static Policy getPolicyByName(String name)
    {
        return byName.get(name.toLowerCase());
    }

    // Loads the seven child collections of one policy with one query each. Results are appended to
    // the policy's existing collections; only the category sets are cleared first, so the other
    // collections are expected to be empty on entry.
    private static void lookupDetails(Policy policy)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            //get local accounts
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_accounts WHERE policy_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                ps.setInt(1, policy.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    policy.getLocalAccounts().add(new LocalAccount(rs));
                }
                // Each section closes its own result set before the next query reuses the same
                // variables.
                DataSource.closeResultSet(ps, rs);
            }

            //get directory bindings
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_directory_bindings WHERE policy_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                ps.setInt(1, policy.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    policy.getDirectoryBindings().add(policy.new DirectoryBindingDeployment(rs));
                }
                DataSource.closeResultSet(ps, rs);
            }

            //get dock items
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_dock_items WHERE policy_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                ps.setInt(1, policy.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    policy.getDockItems().add(policy.new DockItemDeployment(rs));
                }
                DataSource.closeResultSet(ps, rs);
            }

            //get packages assigned to policy
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_packages WHERE policy_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                ps.setInt(1, policy.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    // Packages go through addPackage instead of a direct add on the collection.
                    policy.addPackage(policy.new PackageDeployment(rs));
                }
                DataSource.closeResultSet(ps, rs);
            }

            //get printers assigned to policy
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_printers WHERE policy_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                ps.setInt(1, policy.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    policy.getPrinters().add(policy.new PrinterDeployment(rs));
                }
                DataSource.closeResultSet(ps, rs);
            }

            //get scripts assigned to policy
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_scripts WHERE policy_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                ps.setInt(1, policy.getID());
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    policy.getScripts().add(policy.new ScriptDeployment(rs));
                }
                DataSource.closeResultSet(ps, rs);
            }

            //get policy categories
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_self_service_categories WHERE policy_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                ps.setInt(1, policy.getID());
                rs = DataSource.executeQuery(ps);

                // Categories are cleared even if the query returns no rows, so a policy with no
                // category rows ends with empty sets.
                policy.getCategoryIDs().clear();
                policy.getFeaturedCategoryIDs().clear();

                while (rs.next())
                {
                    int catId = rs.getInt("category_id");
                    policy.getCategoryIDs().add(catId);
                    if (rs.getInt("featured") == 1)
                    {
                        policy.getFeaturedCategoryIDs().add(catId);
                    }

                }
                DataSource.closeResultSet(ps, rs);
            }
        }
        catch (Exception e)
        {
            // An exception stops the remaining sections, leaving the policy with whatever was
            // attached before the failure.
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    // Bulk form used by refresh: one unfiltered query per child table, with each row routed to its
    // policy through a map by ID, so the number of queries stays fixed however many policies are
    // passed. Each row's policy lookup is handed to ObjectUtils.ifNotNull with a callback that
    // adds the child object; rows of policies absent from the list yield a null lookup.
    public static void lookupDetails(List<Policy> policies)
    {
        // If two list entries share an ID, the later one is the only one that receives rows for
        // that ID.
        final Map<Integer, Policy> policyMap = new HashMap<Integer, Policy>();
        for (Policy policy : policies)
        {
            policyMap.put(policy.getID(), policy);
        }

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            //get local accounts
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_accounts";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    // The anonymous callback may only capture a final local, so the current result
                    // set is copied into frs; the callback reads whatever row rs is positioned on
                    // at that moment.
                    final ResultSet frs = rs;
                    ObjectUtils.ifNotNull(policyMap.get(rs.getInt("policy_id")),
                            new ObjectUtils.ObjectCallback<Policy>()
                            {
                                @Override
                                public void callback(Policy policy) throws Exception
                                {
                                    policy.getLocalAccounts().add(new LocalAccount(frs));
                                }
                            });
                }
                DataSource.closeResultSet(ps, rs);
            }

            //get directory bindings
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_directory_bindings";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    final ResultSet frs = rs;
                    ObjectUtils.ifNotNull(policyMap.get(rs.getInt("policy_id")),
                            new ObjectUtils.ObjectCallback<Policy>()
                            {
                                @Override
                                public void callback(Policy policy) throws Exception
                                {
                                    policy.getDirectoryBindings().add(policy.new DirectoryBindingDeployment(frs));
                                }
                            });
                }
                DataSource.closeResultSet(ps, rs);
            }

            //get dock items
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_dock_items";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    final ResultSet frs = rs;
                    ObjectUtils.ifNotNull(policyMap.get(rs.getInt("policy_id")),
                            new ObjectUtils.ObjectCallback<Policy>()
                            {
                                @Override
                                public void callback(Policy policy) throws Exception
                                {
                                    policy.getDockItems().add(policy.new DockItemDeployment(frs));
                                }
                            });
                }
                DataSource.closeResultSet(ps, rs);
            }

            //get packages assigned to policy
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_packages";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    final ResultSet frs = rs;
                    ObjectUtils.ifNotNull(policyMap.get(rs.getInt("policy_id")),
                            new ObjectUtils.ObjectCallback<Policy>()
                            {
                                @Override
                                public void callback(Policy policy) throws Exception
                                {
                                    // Packages again go through addPackage, as in the
                                    // single-policy version.
                                    policy.addPackage(policy.new PackageDeployment(frs));
                                }
                            });
                }
                DataSource.closeResultSet(ps, rs);
            }

            //get printers assigned to policy
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_printers";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    final ResultSet frs = rs;
                    ObjectUtils.ifNotNull(policyMap.get(rs.getInt("policy_id")),
                            new ObjectUtils.ObjectCallback<Policy>()
                            {
                                @Override
                                public void callback(Policy policy) throws Exception
                                {
                                    policy.getPrinters().add(policy.new PrinterDeployment(frs));
                                }
                            });

                }
                DataSource.closeResultSet(ps, rs);
            }

            //get scripts assigned to policy
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_scripts";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    final ResultSet frs = rs;
                    ObjectUtils.ifNotNull(policyMap.get(rs.getInt("policy_id")),
                            new ObjectUtils.ObjectCallback<Policy>()
                            {
                                @Override
                                public void callback(Policy policy) throws Exception
                                {
                                    policy.getScripts().add(policy.new ScriptDeployment(frs));
                                }
                            });
                }
                DataSource.closeResultSet(ps, rs);
            }

            //clear category values before populating
            for (Policy policy : policies)
            {
                policy.getCategoryIDs().clear();
                policy.getFeaturedCategoryIDs().clear();
            }

            //get policy categories
            {
                String STATEMENT_SELECT_ALL = "SELECT * FROM policy_self_service_categories";
                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    final ResultSet frs = rs;
                    ObjectUtils.ifNotNull(policyMap.get(rs.getInt("policy_id")),
                            new ObjectUtils.ObjectCallback<Policy>()
                            {
                                @Override
                                public void callback(Policy policy) throws Exception
                                {
                                    int catId = frs.getInt("category_id");
                                    policy.getCategoryIDs().add(catId);
                                    // A category row counts as featured only when its featured
                                    // column is exactly 1.
                                    if (frs.getInt("featured") == 1)
                                    {
                                        policy.getFeaturedCategoryIDs().add(catId);
                                    }

                                }
                            });
                }
                DataSource.closeResultSet(ps, rs);
            }
        }
        catch (Exception e)
        {
            // On error the remaining tables are skipped and each policy keeps what was attached
            // before the failure.
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    // These exact strings are also compared in matchesExecutionFrequency; adding or renaming one
    // here needs the same change there.
    public static InputField.SelectOptions getExecutionFrequencyOptionsAsSelectOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption("Once per computer");
        options.addOption("Once per user per computer");
        options.addOption("Once per user");
        options.addOption("Once every day");
        options.addOption("Once every week");
        options.addOption("Once every month");
        options.addOption("Ongoing");

        return options;
    }

    // matchesNetworkRequirement lets "Any" through unconditionally and otherwise compares the
    // requirement with the client's network info exactly.
    public static InputField.SelectOptions getNetworkLimitationsAsSelectOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption("Any");
        options.addOption("Ethernet");

        return options;
    }

    // Returns an empty option list when PackageHelper does not know the package ID; "Uninstall"
    // appears only for packages whose isUninstall is true.
    public static InputField.SelectOptions getPackageActions(Policy.PackageDeployment pack)
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        com.pelreren.jss.objects.packages.Package actualPack = PackageHelper.getPackageByID(pack.getPackageID());
        if (actualPack != null)
        {
            options.addOption("Install");
            if (actualPack.isUninstall())
            {
                options.addOption("Uninstall");
            }

            options.addOption("Cache");
            options.addOption("Install Cached");
        }

        return options;
    }

    // A category ID of -1 selects the uncategorised bucket: every policy whose category ID belongs
    // to no current category. For example, with categories 3 and 7 existing, policies with
    // category IDs 3, 9 and -1 give the last two, since 9 matches no current category; any other
    // ID is an exact match.
    public static List<Policy> getPoliciesForCategory(List<Policy> policies, Category category)
    {
        List<Policy> matches = new ArrayList<Policy>();

        if (category.getID() == -1)
        {
            Set<Integer> categoryIds = new HashSet<Integer>();
            for (Category cat : CategoryHelper.getCategories())
            {
                categoryIds.add(cat.getID());
            }

            for (Policy p : policies)
            {
                if (!categoryIds.contains(p.getCategoryID()))
                {
                    matches.add(p);
                }
            }
        }
        else
        {
            for (Policy p : policies)
            {
                if (p.getCategoryID() == category.getID())
                {
                    matches.add(p);
                }
            }
        }

        return matches;
    }

    public static InputField.SelectOptions getManagementAccountOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        // DO_NOT_CHANGE is left out, so the form only offers actions that change the account.
        for (Policy.ManagementAccountAction action : Policy.ManagementAccountAction.values())
        {
            if (action != Policy.ManagementAccountAction.DO_NOT_CHANGE)
            {
                options.addOption(action.getDbName(), action.getDisplayName());
            }
        }

        return options;
    }

    public static InputField.SelectOptions getEFIModes()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("none", "None");
        options.addOption("command", "Command");

        return options;
    }

    public static InputField.SelectOptions getPrinterActions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption("install", "Map");
        options.addOption("uninstall", "Unmap");

        return options;
    }

    public static InputField.SelectOptions getDockItemActions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(PolicyDockItemAction.ADD_TO_BEGINNING.value(), "Add to Beginning of Dock");
        options.addOption(PolicyDockItemAction.ADD_TO_END.value(), "Add to End of Dock");
        options.addOption(PolicyDockItemAction.REMOVE.value(), "Remove from Dock");
        return options;
    }

    public static InputField.SelectOptions getLocalAccountActions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        // UNKOWN is left out, so only real account actions are offered.
        for (LocalAccount.LocalAccountAction action : LocalAccount.LocalAccountAction.values())
        {
            if (action != LocalAccount.LocalAccountAction.UNKOWN)
            {
                options.addOption(action.getDbName(), action.getDisplayName());
            }
        }

        return options;
    }

    // Disk encryption step for a policy; the integer value is what update writes to
    // disk_encryption_action, and actionName is the short text key that fromAction searches.
    public enum DiskEncryptionAction
    {
        None(-1, "none", "NONE"),
        ApplyDiskEncryption(0, "apply", "Apply Disk Encryption Configuration"),
        RemediateRecoveryKey(1, "remediate", "Issue New Recovery Key");

        /**
         * Keyed by the integer values -1, 0 and 1, so fromValue maps stored numbers back to
         * constants.
         */
        private static final Map<Integer, DiskEncryptionAction> lookup = getLookupMap();
        private Integer value;
        private String displayName;
        private String actionName;

        private static Map<Integer, DiskEncryptionAction> getLookupMap()
        {
            Map<Integer, DiskEncryptionAction> tempLookup = new HashMap<Integer, DiskEncryptionAction>();
            for (DiskEncryptionAction enumVal : EnumSet.allOf(DiskEncryptionAction.class))
            {
                tempLookup.put(enumVal.getValue(), enumVal);
            }

            return tempLookup;
        }

        DiskEncryptionAction(Integer value, String actionName, String displayName)
        {
            this.value = value;
            this.actionName = actionName;
            this.displayName = displayName;
        }

        public String getActionName()
        {
            return actionName;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public Integer getValue()
        {
            return value;
        }

        public static Set<Integer> getValues()
        {
            return lookup.keySet();
        }

        public static Collection<DiskEncryptionAction> getTypes()
        {
            return lookup.values();
        }

        /**
         * Returns null for any integer other than -1, 0 and 1.
         */
        public static DiskEncryptionAction fromValue(Integer value)
        {
            return lookup.get(value);
        }

        /**
         * Unlike fromValue, an unmatched or null name gives None, since equals(null) is false for
         * every constant.
         */
        public static DiskEncryptionAction fromAction(String actionValue)
        {
            for (DiskEncryptionAction action : DiskEncryptionAction.values())
            {
                if (action.getActionName().equals(actionValue))
                {
                    return action;
                }
            }

            return None;
        }
    }

    // None is excluded, so the form offers only the values 0 and 1.
    public static InputField.SelectOptions getDiskEncryptionActions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (DiskEncryptionAction action : DiskEncryptionAction.values())
        {
            if (action != DiskEncryptionAction.None)
            {
                options.addOption(action.getValue(), action.getDisplayName());
            }
        }

        return options;
    }

    // Option codes are fixed numbers; codes 2 to 4 are added only when the matching source exists,
    // so gaps occur, for example 1 and 3 without 2, and a stored code keeps its meaning whichever
    // options are shown.
    public static InputField.SelectOptions getPackageSourceOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption(1, "Each computer's default distribution point");

        if (DistributionServerHelper.haveDistributionPoints())
        {
            options.addOption(2, "Specific JDS instance");
        }

        if (!DistributionPointHelper.getDistributionPoints().isEmpty())
        {
            options.addOption(3, "Specific file share distribution point");
        }

        if (CloudDistributionPointHelper.isCloudDistributionPointEnabled())
        {
            options.addOption(4, "Cloud distribution point");
        }

        return options;
    }

    // Codes 1 and 4 are always offered; 2 and 3 depend on configured servers, following the same
    // numbering rule as the package sources.
    public static InputField.SelectOptions getSoftwareUpdateServerOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption(1, "Each computer's default software update server");

        if (DistributionServerHelper.haveSoftwareUpdateServers())
        {
            options.addOption(2, "Specific JDS instance");
        }

        if (!SoftwareUpdateServerHelper.getSoftwareUpdateServers().isEmpty())
        {
            options.addOption(3, "Specific software update server");
        }

        options.addOption(4, "Apple's Software Update server");

        return options;
    }

    // Same numbering scheme: 1 and 4 always, 2 and 3 only when matching servers exist.
    public static InputField.SelectOptions getNetbootServerOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption(1, "Each computer's default NetBoot server");

        if (DistributionServerHelper.haveNetBootServers())
        {
            options.addOption(2, "Specific JDS instance");
        }

        if (!NetbootServerHelper.getNetbootServers().isEmpty())
        {
            options.addOption(3, "Specific NetBoot server");
        }

        options.addOption(4, "Default NetBoot server in subnet");

        return options;
    }

    // The numeric codes mean different things in the two reboot lists: with a user logged in 1 is
    // Restart and 3 is Restart immediately, while with no user 1 is Restart immediately, so a
    // stored code must be read with the list it came from.
    public static InputField.SelectOptions getRebootOptionsUserLoggedIn()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption(0, "Do not restart");
        options.addOption(1, "Restart");
        options.addOption(2, "Restart if a package or update requires it");
        options.addOption(3, "Restart immediately");

        return options;
    }

    public static InputField.SelectOptions getRebootOptionsNoUser()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption(0, "Do not restart");
        options.addOption(1, "Restart immediately");
        options.addOption(2, "Restart if a package or update requires it");

        return options;
    }

    // Built from StartupDisk so values and labels stay in step with fromValue and fromDisplay.
    public static InputField.SelectOptions getStartupDiskOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        options.addOption(StartupDisk.Current.getValue(), StartupDisk.Current.getDisplayValue());
        options.addOption(StartupDisk.CurrentNoBless.getValue(), StartupDisk.CurrentNoBless.getDisplayValue());
        options.addOption(StartupDisk.NetBoot.getValue(), StartupDisk.NetBoot.getDisplayValue());
        options.addOption(StartupDisk.InPlaceOSUpgrade.getValue(), StartupDisk.InPlaceOSUpgrade.getDisplayValue());
        options.addOption(StartupDisk.Specify.getValue(), StartupDisk.Specify.getDisplayValue());

        return options;
    }

    public static InputField.SelectOptions getDistributionServerDistributionPointsAsOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        // Each distribution server is added as a whole object, so InputField.SelectOptions decides
        // the value and label it shows.
        for (DistributionServer ds : DistributionServerHelper.getDistributionPoints())
        {
            options.addOption(ds);
        }
        return options;
    }

    public static InputField.SelectOptions getDistributionServerSoftwareUpdateServersAsOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        for (DistributionServer ds : DistributionServerHelper.getSoftwareUpdateServers())
        {
            options.addOption(ds);
        }

        return options;
    }

    public static InputField.SelectOptions getDistributionServerNetBootServersAsOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        for (DistributionServer ds : DistributionServerHelper.getNetBootServers())
        {
            options.addOption(ds);
        }

        return options;
    }

    // Orders by ascending priority, taking the sign of the difference of the two priorities.
    public static Comparator<Policy.PackageDeployment> ComparePackagePriority = new Comparator<Policy.PackageDeployment>()
    {
        @Override
        public int compare(Policy.PackageDeployment element1,
                           Policy.PackageDeployment element2)
        {
            return element1.getPriority() - element2.getPriority();
        }
    };

    // Orders by name ignoring case, so "alpha" and "Alpha" compare equal.
    public static Comparator<Policy.PackageDeployment> ComparePackageName = new Comparator<Policy.PackageDeployment>()
    {
        @Override
        public int compare(Policy.PackageDeployment element1,
                           Policy.PackageDeployment element2)
        {
            return element1.getName().compareToIgnoreCase(element2.getName());
        }
    };

    // Collections.sort is stable, so sorting by name first and priority second gives priority
    // order with ties broken by name. For example (10, b), (10, a), (5, c) becomes c, a, b. The
    // list is sorted in place and the same list is returned.
    public static List<Policy.PackageDeployment> sortPackages(List<Policy.PackageDeployment> a)
    {
        Collections.sort(a, ComparePackageName);
        Collections.sort(a, ComparePackagePriority);
        return a;
    }

    /**
     * Get the policies that pass through the filters and are applicable for the computer in question.
     *
     * @param policies      The list of policies to filter through. This list is not modified.
     * @param cs            The computer to filter policies against.
     * @param username      The name of the user who is logged in to the computer.
     * @param loggingInUser The Self Service username, if any.
     * @param d             The day of the week at the remote computer.
     * @param clientHour    The hour in the remote computer's timezone.
     * @param clientMinute  The minute in the remote computer's timezone.
     * @param networkInfo   Information about the network at the remote computer's location.
     * @param selfService   True if the computer is running casper remote or JSS SelfService.
     * @return The list of policies that apply to the remote computer.
     */
    public static List<Policy> filterPolicies(List<Policy> policies, ComputerShell cs,
                                              String username, String loggingInUser, Days d, int clientHour, int clientMinute,
                                              String networkInfo, boolean selfService) throws NamingException
    {

        // Scope is decided first, and the per-policy checks run only on policies that survived it.
        List<Policy> filteredPolicies = new ArrayList<Policy>();

        // choose the scope calculation based on the client's OS version
        if (VersionUtils.isVersionLessThan("10.7.0", cs.getOperatingSystemVersion()))
        {
            // The legacy path ignores loggingInUser and selfService during scoping; those still
            // choose realUser below.
            filteredPolicies = filterPoliciesLegacy(policies, cs, username);
        }
        else
        {
            filteredPolicies = filterPoliciesContemporary(policies, cs, username, loggingInUser, selfService);
        }

        // The policies are scoped, but we still need to check the user.
        String realUser;
        // In Self Service the user typed into the client decides the user checks, not the console
        // user; a blank loggingInUser makes policies limited to the assigned user, or run once per
        // user, fail.
        if (selfService)
        {
            realUser = loggingInUser;
        }
        else
        {
            realUser = username;
        }

        Iterator<Policy> it = filteredPolicies.iterator();
        while (it.hasNext())
        {
            Policy p = it.next();
            // A disabled policy is dropped without any other check; the restriction checks, which
            // may consult execution history, run before the assigned-user check.
            if (!p.isEnabled()
                || !policyMatchesRestrictions(p, cs, realUser, d, clientHour, clientMinute, networkInfo)
                || !policyMatchesAssignedUserRestriction(p, cs, realUser))
            {
                // Removing through the iterator is what allows dropping entries while looping over
                // the same list.
                it.remove();
            }
        }

        return filteredPolicies;
    }

    /**
     * Filters policies with the legacy scope calculation.
     *
     * @param allPolicies The list of policies to filter
     * @param cs          The ComputerShell of the client
     * @param username    The username at the computer
     * @return The filtered list of policies
     */
    private static List<Policy> filterPoliciesLegacy(List<Policy> allPolicies, ComputerShell cs, String username)
            throws NamingException
    {
        List<Policy> filteredPolicies = new ArrayList<Policy>();
        filteredPolicies = getInScopePolicies(allPolicies, cs, username);
        return filteredPolicies;
    }

    /**
     * Filters policies by scope. For Self Service or Casper Remote the scope is calculated for the computer and
     * the optional Self Service user; otherwise the in-scope policies for the computer and username are used.
     *
     * @param allPolicies             The list of policies to filter
     * @param cs                      The ComputerShell representing the client
     * @param username                The username at the client
     * @param selfServiceUser         The (optional) SS username entered into the client
     * @param selfServiceOrCaspRemote True if the actor is logging in to SelfService or the
     *                                clientCommunications system.
     * @return The filtered list of policies
     */
    private static List<Policy> filterPoliciesContemporary(List<Policy> allPolicies, ComputerShell cs,
                                                           String username, String selfServiceUser, boolean selfServiceOrCaspRemote) throws NamingException
    {
        List<Policy> filteredPolicies = new ArrayList<Policy>();

        if (selfServiceOrCaspRemote)
        {

            // A blank Self Service user scopes against the computer alone; otherwise the user is
            // resolved by local or LDAP username and added to the target.
            if (StringUtils.isBlank(selfServiceUser))
            {
                filteredPolicies.addAll(DeployableObject.getInScope(
                        new DeployableTarget().setComputer(cs),
                        allPolicies, true));
            }
            else
            {
                filteredPolicies.addAll(DeployableObject.getInScope(
                        new DeployableTarget().setComputer(cs).setUser(UserHelper.getUserByLocalOrLDAPUsername(selfServiceUser)),
                        allPolicies, true));
            }

        }
        else
        {
            // Outside Self Service this is the same calculation as the legacy path.
            filteredPolicies = getInScopePolicies(allPolicies, cs, username);
        }

        return filteredPolicies;
    }

    // Scopes in two passes with one DeployableCalculator. The first pass applies targets and JSS
    // exclusions with the computer's inventory user; the second applies LDAP exclusions and
    // limitations to the survivors, after swapping in the user actually at the computer when that
    // differs. Example: with inventory user alice and username bob, targeting uses alice while
    // LDAP exclusions and limitations use bob.
    private static List<Policy> getInScopePolicies(List<Policy> allPolicies, ComputerShell computer, String username) throws NamingException
    {
        // Computers without a report ID (-1) or not managed get an empty list and no scoping at
        // all.
        if (computer.getReportID() != -1 && computer.isManaged())
        {
            DeployableCalculator<Policy> dc = new DeployableCalculator<Policy>();
            DeployableTarget dt = new DeployableTarget().setComputer(computer).setUser(computer.getUser());
            List<Policy> policies = dc.getScoped(dt, allPolicies, true,
                    DeployableObject.ScopeTargets.ScopeType.Target,
                    DeployableObject.ScopeTargets.ScopeType.ExclusionJSS);

            // The user is replaced when inventory has none but a username was given, or when the
            // two names differ under exact, case-sensitive comparison.
            if ((dt.getUser() == null && !StringUtils.isBlank(username))
                || (dt.getUser() != null && !dt.getUser().getUsername().equals(username)))
            {
                User validateUser = UserHelper.getUserByUsername(username);
                // An unknown username falls back to a bare User carrying the requested username.
                // That User has no directory data beyond the name.
                if (validateUser == null)
                {
                    validateUser = new User();
                    validateUser.setUsername(username);
                }
                dt.setUser(validateUser);
            }
            // The second pass runs on the first pass's result, not on allPolicies, so a policy
            // must pass all four scope types.
            policies = dc.getScoped(dt, policies, true,
                    DeployableObject.ScopeTargets.ScopeType.ExclusionLDAP,
                    DeployableObject.ScopeTargets.ScopeType.Limitation);
            return policies;
        }
        else
        {
            jamfLog.debug("No objectsInScope for " + computer.getName());
            return new ArrayList<Policy>(); // Valid results, but empty. Return nothing.
        }
    }

    // Only policies flagged for the inventory-assigned user are restricted: both names must be
    // non-empty and equal under case-sensitive comparison, so "Alice" at a computer assigned to
    // "alice" fails, and a missing name on either side fails too. Unflagged policies always pass.
    private static boolean policyMatchesAssignedUserRestriction(Policy p, ComputerShell cs, String localUsername)
    {
        if (p.isOnlyExecuteForInventoryAssignedUser())
        {
            String computerUser = cs.getLocationInformation().getUsername();
            if (computerUser != null && !computerUser.isEmpty() && localUsername != null && !localUsername.isEmpty())
            {
                return computerUser.equals(localUsername);
            }
            return false;
        }
        return true;
    }

    /**
     * Tests a policy to see if it has any restrictions that would prevent it from being run at this time. This checks all the following
     * restrictions:
     * <ol>
     * <li>The validity date range (begin active period epoch and end active period epoch), if set</li>
     * <li>The policy's "do not run on" dates (do not run on monday, tuesday, etc), if set</li>
     * <li>The policy's "do not run between" time range (do not execute between start and end), if set</li>
     * <li>The policy's network requirements</li>
     * <li>The policy's execution frequency (once per computer, once per user, etc)</li>
     * </ol>
     *
     * @param policy         The individual policy to test.
     * @param cs             The remote computer the policy is being tested against.
     * @param username       The name of the user at the remote computer.
     * @param systemTimeDate The day of the week at the remote computer.
     * @param clientHour     The constraining clientHour in the remote computer's timezone that should apply.
     * @param clientMinute   The constraining clientMinute in the remote computer's timezone that should apply.
     * @param networkInfo    Network environment of the remote computer.
     * @return True if the policy should be executed; false otherwise.
     */
    private static boolean policyMatchesRestrictions(Policy policy, ComputerShell cs, String username,
                                                     Days systemTimeDate, int clientHour, int clientMinute,
                                                     String networkInfo
    )
    {
        // Each check runs only while result is still true, so matchesExecutionFrequency, which
        // calls into PolicyHistoryHelper, is reached only after every other check has passed.
        boolean result = true;

        // Check the basic validity range constraints.
        if (result)
        {
            result &= matchesServerSideDateLimitation(policy);
        }

        if (result)
        {
            result &= matchesClientSideDateLimitation(policy, systemTimeDate);
        }

        if (result)
        {
            result &= matchesClientSideTimeLimitation(policy, clientHour, clientMinute);
        }

        if (result)
        {
            result &= matchesNetworkRequirement(policy, networkInfo);
        }

        // Checks whether a policy has executed before (history restriction)
        if (result)
        {
            result &= matchesExecutionFrequency(policy, cs, username);
        }

        return result;
    }

    /**
     * Tests to see that a policy conforms to the regular execution window.
     *
     * @param policy The policy in view.
     * @return True if the current date and time are within the execution window for this policy.
     */
    private static boolean matchesServerSideDateLimitation(Policy policy)
    {

        long now = DateUtils.now();
        long activate = policy.getActivationDate().getTimeInMillis();
        long expire = policy.getExpirationDate().getTimeInMillis();
        long ignore = DateUtils.IGNORE_DATES_BEFORE.getTimeInMillis();

        // A date at or before DateUtils.IGNORE_DATES_BEFORE counts as unset. Activation is
        // inclusive and expiration exclusive, so a policy whose expiration equals now no longer
        // matches.
        boolean result = activate <= ignore || now >= activate;
        result &= expire <= ignore || now < expire;

        return result;
    }

    private static boolean matchesClientSideDateLimitation(Policy policy, Days d)
    {
        boolean result = true;

        // The day flags are consulted only when the policy reports itself as client-side date
        // limited.
        if (!policy.isClientSideDateLimited())
        {
            return true;
        }

        // Unknown matches none of these branches, so an unparsed day never blocks a policy.
        if (d == Days.Sun && policy.isDoNotExecuteOnSunday())
        {
            result = false;
        }

        if (d == Days.Mon && policy.isDoNotExecuteOnMonday())
        {
            result = false;
        }

        if (d == Days.Tue && policy.isDoNotExecuteOnTuesday())
        {
            result = false;
        }

        if (d == Days.Wed && policy.isDoNotExecuteOnWednesday())
        {
            result = false;
        }

        if (d == Days.Thu && policy.isDoNotExecuteOnThursday())
        {
            result = false;
        }

        if (d == Days.Fri && policy.isDoNotExecuteOnFriday())
        {
            result = false;
        }

        if (d == Days.Sat && policy.isDoNotExecuteOnSaturday())
        {
            result = false;
        }

        return result;
    }

    private static boolean matchesClientSideTimeLimitation(Policy policy, int clientHour, int clientMinute)
    {
        boolean result = true;

        // Without a client-side time limit the window calendars are never read.
        if (!policy.isClientSideTimeLimited())
        {
            return true;
        }

        // Times become minutes since midnight, for example 14:30 is 870.
        int totalMinutes = (clientHour * 60) + clientMinute;
        GregorianCalendar startDate = policy.getDoNotExecuteBetweenStart();
        GregorianCalendar endDate = policy.getDoNotExecuteBetweenEnd();

        int startTotalMinute = (startDate.get(GregorianCalendar.HOUR_OF_DAY) * 60) + startDate.get(
                GregorianCalendar.MINUTE);
        int endTotalMinute = (endDate.get(GregorianCalendar.HOUR_OF_DAY) * 60) + endDate.get(GregorianCalendar.MINUTE);

        // Same-day window, both ends inclusive: with start 09:00 (540) and end 17:00 (1020), 12:30
        // (750) is blocked, and so is exactly 17:00.
        if (startTotalMinute < endTotalMinute)
        {
            //this policy has a "do not run between" during the same day
            if (totalMinutes >= startTotalMinute && totalMinutes <= endTotalMinute)
            {
                result = false;
            }
        }
        else
        {
            //this policy has a "do not run between" that goes into the next day
            //ie. start is 5pm, end is 7am next day
            result = false;
            // Overnight window: only minutes strictly between end and start are allowed. With
            // start 17:00 (1020) and end 07:00 (420), 07:00 is blocked and 07:01 (421) is allowed.
            if (totalMinutes < startTotalMinute && totalMinutes > endTotalMinute)
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Checks the policy's network requirement against the network of the remote computer.
     */
    private static boolean matchesNetworkRequirement(Policy policy, String networkInfo)
    {
        boolean result = false;

        // "Any" passes even when networkInfo is blank; any other requirement needs a non-blank
        // networkInfo equal to it exactly, so "Ethernet" does not match "ethernet".
        if (policy.getNetworkRequirements().equals("Any"))
        {
            result = true;
        }
        else if (StringUtils.isNotBlank(networkInfo) && policy.getNetworkRequirements().equals(networkInfo))
        {
            result = true;
        }

        return result;

    }

    private static boolean matchesExecutionFrequency(Policy policy, ComputerShell cs, String username)
    {
        boolean result = true;
        String pExec = policy.getExecutionFrequency();
        // "Ongoing" and any frequency string not listed below leave result true, so an
        // unrecognised value never blocks a policy.
        if (!pExec.equals("Ongoing"))
        {
            if (pExec.equals("Once per computer"))
            {
                result = !PolicyHistoryHelper.policyHasBeenRunByComputer(policy.getID(), cs.getID());
            }
            else if (pExec.equals("Once per user per computer"))
            {
                // Keyed by policy, computer and username together, so the same user on another
                // computer is counted separately.
                result = !PolicyHistoryHelper.policyHasBeenRunByUserForComputer(policy.getID(), cs.getID(), username);
            }
            else if (pExec.equals("Once per user"))
            {
                // Without a username a once-per-user policy is never offered, since there is no
                // user whose history could be checked.
                if (username != null && !username.isEmpty())
                {
                    result = !PolicyHistoryHelper.policyHasBeenRunByUser(policy.getID(), username);
                }
                else
                {
                    result = false;
                }
            }
            else if (pExec.equals("Once every day"))
            {
                // The day, week and month checks look only at this computer's history, not at the
                // user's.
                result = !PolicyHistoryHelper.policyHasBeenRunByComputerToday(policy.getID(), cs.getID());
            }
            else if (pExec.equals("Once every week"))
            {
                result = !PolicyHistoryHelper.policyHasBeenRunByComputerThisWeek(policy.getID(), cs.getID());
            }
            else if (pExec.equals("Once every month"))
            {
                result = !PolicyHistoryHelper.policyHasBeenRunByComputerThisMonth(policy.getID(), cs.getID());
            }
        }
        return result;
    }

    public static List<Policy> getSelfServicePolicies()
    {
        // Reads the cache, so refresh must have run before this is called.
        List<Policy> allPolicies = getPolicies();
        List<Policy> ssPolicies = new ArrayList<Policy>();
        for (Policy p : allPolicies)
        {
            if (p.isUseForSelfService())
            {
                ssPolicies.add(p);
            }
        }

        return ssPolicies;
    }

    // Wraps getPolicyById in a list holding zero or one policy, never null.
    public static List<Policy> getPolicies(int id)
    {
        Policy p = getPolicyById(id);
        List<Policy> list = new ArrayList<Policy>();
        if (p != null)
        {
            list.add(p);
        }

        return list;
    }

    public static List<Policy> getPolicies(String trigger)
    {
        List<Policy> ret = getPoliciesByTrigger(trigger);
        return ret;
    }

    // Compares priority strings alphabetically ignoring case, so "After" sorts before "Before".
    public static Comparator<Policy.ScriptDeployment> CompareScriptPriority = new Comparator<Policy.ScriptDeployment>()
    {
        @Override
        public int compare(Policy.ScriptDeployment element1,
                           Policy.ScriptDeployment element2)
        {
            return element1.getPriority().compareToIgnoreCase(element2.getPriority());
        }
    };

    public static Comparator<Policy.ScriptDeployment> CompareScriptName = new Comparator<Policy.ScriptDeployment>()
    {
        @Override
        public int compare(Policy.ScriptDeployment element1,
                           Policy.ScriptDeployment element2)
        {
            return element1.getName().compareToIgnoreCase(element2.getName());
        }
    };

    // Stable sorting means the later sort decides: scripts end up ordered by name, with priority
    // only breaking ties between equal names.
    public static List<Policy.ScriptDeployment> sortScripts(List<Policy.ScriptDeployment> a)
    {
        Collections.sort(a, CompareScriptPriority);
        Collections.sort(a, CompareScriptName);
        return a;
    }

    // LDAP servers are matched through the scope table, sites through the IDs the site records for
    // policies, and software update servers and disk encryption configurations through a column on
    // the policies row; any other dependency type gives an empty list.
    @Override
    public List<Policy> getDependsOn(CRUDObject dependency)
    {
        List<Policy> policies = new ArrayList<Policy>();
        if (dependency instanceof LDAPServer)
        {
            // Policies from this helper are built fresh from the database with only the row's
            // fields and icon set here; they are not the cached instances and no child collections
            // are loaded for them.
            policies.addAll(getPoliciesByLDAPServer(dependency.getID()));
        }
        else if (dependency instanceof Site)
        {
            Site site = (Site) dependency;
            for (Integer policyID : site.getIDsForType(ObjectConstants.TYPE_POLICY))
            {
                // Site IDs resolve against the cache, so these are the cached instances rather
                // than fresh reads.
                policies.add(PolicyHelper.getPolicyById(policyID));
            }
        }
        else if (dependency instanceof SoftwareUpdateServer
                || dependency instanceof DiskEncryption)
        {
            policies.addAll(getPoliciesByDependency(dependency.getObjectID(), dependency.getID()));
        }

        return policies;
    }


    // Chooses the column, and for scripts a join table, from fixed literals by object type; an
    // unhandled type returns an empty list without running a query.
    private static List<Policy> getPoliciesByDependency(int objectTypeID, int serverID)
    {
        List<Policy> policies = new ArrayList<Policy>();
        Map<Policy, Integer> iconIds = new HashMap<Policy, Integer>();

        String column = "";
        String table = "";

        switch (objectTypeID)
        {
            case ObjectConstants.TYPE_SOFTWARE_UPDATE_SERVER:
                column = "software_update_server_id";
                break;
            case ObjectConstants.TYPE_DISK_ENCRYPTION:
                column = "disk_encryption_id";
                break;
            case ObjectConstants.TYPE_SCRIPT:
                table = "policy_scripts";
                column = "b.script_id";
                break;
            default:
                return policies;
        }

        // For disk encryption the statement becomes SELECT * FROM policies WHERE
        // disk_encryption_id = ?; for scripts it joins policy_scripts as b on policy_id and
        // filters on b.script_id.
        String sql = "SELECT * FROM policies "
                     + (("".equals(table)) ? "" : "a "
                                                  + " JOIN " + table + " b on a.policy_id = b.policy_id ")
                     + " WHERE " + column + " = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, serverID);

            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                Policy policy = new Policy(rs);
                policies.add(policy);
                iconIds.put(policy, rs.getInt("self_service_icon_id"));
            }

        }
        catch (SQLException e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // Icons are read after the result set is closed, from the IDs saved per policy; -1 again
        // means no icon.
        IconHelper iconHelper = new IconHelper();
        for (Policy policy : policies)
        {
            if (iconIds.containsKey(policy) && iconIds.get(policy) != -1)
            {
                policy.setIcon(iconHelper.read(iconIds.get(policy), null));
            }
        }
        return policies;
    }

    // Finds policies whose scope table has a row targeting this LDAP server; the table name comes
    // from a throwaway Policy's getDeploymentTable, and selecting a.* keeps only the policies
    // columns in each row.
    private static List<Policy> getPoliciesByLDAPServer(int serverID)
    {
        List<Policy> policies = new ArrayList<Policy>();
        Map<Policy, Integer> iconIds = new HashMap<Policy, Integer>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String sql =
                    "SELECT a.* FROM policies a "
                    + " JOIN " + (new Policy()).getDeploymentTable() + " b on a.policy_id = b.policy_id "
                    + " WHERE b.target_ldap_server_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, serverID);

            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                Policy policy = new Policy(rs);
                policies.add(policy);
                iconIds.put(policy, rs.getInt("self_service_icon_id"));
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        for (Policy policy : policies)
        {
            if (iconIds.containsKey(policy) && iconIds.get(policy) != -1)
            {
                policy.setIcon(new IconHelper().read(iconIds.get(policy), null));
            }
        }

        return policies;
    }

    // Counts child items across policies created by JSS only, while "All" counts every cached
    // policy and is added only when the cache is loaded. Every metric is labelled with the simple
    // class name of getParentObject(). For example, two JSS policies holding 3 and 1 packages give
    // Packages = 4.
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        List<FreqWrapper> metrics = null;
        List<Policy> jssPolicies = getJSSPolicies();

        int db = 0;
        int di = 0;
        int la = 0;
        int pkg = 0;
        int prt = 0;
        int s = 0;

        metrics = new ArrayList<FreqWrapper>();

        for (Policy p : jssPolicies)
        {
            db = db + p.getDirectoryBindings().size();
            di = di + p.getDockItems().size();
            la = la + p.getLocalAccounts().size();
            pkg = pkg + p.getPackages().size();
            prt = prt + p.getPrinters().size();
            s = s + p.getScripts().size();
        }

        // The "All" metric is skipped rather than reported as zero when the cache is null.
        if (policies != null)
        {
            metrics.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "All", policies.size()));
        }

        metrics.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "JSS", jssPolicies.size()));
        metrics.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "DirectoryBindings", db));
        metrics.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "DockItems", di));
        metrics.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "LocalAccounts", la));
        metrics.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "Packages", pkg));
        metrics.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "Printers", prt));
        metrics.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "Scripts", s));

        return metrics;
    }
}
