/*
 * Holds one computer's imaging settings and decides which packages, scripts, printers and
 * directory bindings apply to it. The ResultSet constructor copies one database row into the
 * fields, decrypting the two stored passwords. Each membership check tries the item's exception
 * list first, then its addition list, then the selected Configuration and that configuration's
 * parent. The count and list methods run those checks over every item the helper classes return.
 * Create, read, update and delete each go through a new AutoRunDataHelper, and getPackageSource
 * folds the two server IDs into one AutoRunPackageSourceType value.
 */
package com.pelreren.jss.objects.autorun;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.client.imaging.Configuration;
import com.pelreren.jss.objects.client.imaging.ConfigurationHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;
import com.pelreren.jss.objects.directorybinding.DirectoryBindingHelper;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.printer.PrinterHelper;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.script.ScriptHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Read and write rights come from a Computer object set up in init, so anyone allowed to see
 * computers can see this data.
 */
public class AutoRunData extends CRUDObject {

    private String name = "";
    /**
     * Stays -1 until setID, setId or the ResultSet constructor assigns a value.
     */
    private int id = -1;
    
    private int computerID = -1;
    /**
     * The ResultSet constructor never fills this field, so rows read from the database leave it at
     * -1 unless a caller sets it.
     */
    private int preStageID = -1;
    
    private String targetDrive = "Macintosh HD";
    private boolean formatDrive = false;
    private String localUsername = "";
    private String localPassword = "";
    private boolean reboot = true;
    private boolean cachePackages = false;
    private boolean runAutomatically = false;
    private boolean ignoreDelay = false;
    /**
     * Only a value above zero counts as a chosen distribution point in getPackageSource.
     */
    private int distributionPointID = -1;
    /**
     * Only a value above zero counts as a chosen distribution server, and getPackageSource checks
     * it before distributionPointID.
     */
    private int distributionServerID = -1;
    /**
     * Key into ConfigurationHelper's map; if no configuration matches, the has* checks can only
     * succeed through the addition lists.
     */
    private int configurationID = -1;
    /**
     * The ResultSet constructor fills this instance in place through getEthernet, so replacing it
     * with setEthernet before reading would not change that.
     */
    private NetworkSettings ethernet = new NetworkSettings();
    private NetworkSettings airport = new NetworkSettings();
    private String ard1 = "";
    private String ard2 = "";
    private String ard3 = "";
    private String ard4 = "";
    private boolean fixByHostFiles = true;
    /**
     * Not loaded by the ResultSet constructor; callers fill this list and the ones below
     * separately.
     */
    private List<NewUser> newUsers = new ArrayList<NewUser>();
    private List<String> hostsByMac = new ArrayList<String>();
    private boolean updatePrebindings = false;
    private boolean fixPermissions = false;
    private boolean showSetupAssistant = false;
    private boolean setOFPassword = false;
    private String ofMode = "none";
    private String ofPassword = "";
    /**
     * Package IDs listed here are refused even if they also appear in packageAdditions or in the
     * configuration.
     */
    private List<Integer> packageExceptions = new ArrayList<Integer>();
    /**
     * Package IDs listed here are accepted even if the configuration lacks them, unless
     * packageExceptions also lists them.
     */
    private List<Integer> packageAdditions = new ArrayList<Integer>();
    private List<Integer> scriptExceptions = new ArrayList<Integer>();
    private List<Integer> scriptAdditions = new ArrayList<Integer>();
    /**
     * Per-script run settings; getScriptRun looks an entry up by script ID and builds a default
     * when none matches.
     */
    private List<ScriptRun> scriptRuns = new ArrayList<ScriptRun>();
    private List<Integer> printerExceptions = new ArrayList<Integer>();
    private List<Integer> printerAdditions = new ArrayList<Integer>();
    private List<Integer> bindingExceptions = new ArrayList<Integer>();
    private List<Integer> bindingAdditions = new ArrayList<Integer>();
    private String invitation = "";

    public AutoRunData() {
        init();
    }

    /**
     * init runs first so privilege inheritance and display names are in place before any column is
     * read; name, preStageID, the lists and invitation are left at their defaults.
     */
    public AutoRunData(ResultSet rs) throws SQLException {
        init();
        setID(rs.getInt("autorun_id"));
        setComputerID(rs.getInt("computer_id"));
        setTargetDrive(rs.getString("target_drive"));
        // Integer columns become booleans only when they equal 1, so a stored 2 or 0 both give
        // false.
        setFormatDrive(rs.getInt("format_drive") == 1);
        setLocalUsername(rs.getString("local_username"));
        // The column holds the encrypted form; PasswordService turns it back into plain text
        // before it is kept in the field.
        setLocalPassword(PasswordService.decrypt(rs.getString("local_password_encrypted")));
        setReboot(rs.getInt("reboot") == 1);
        setCachePackages(rs.getInt("cache_packages") == 1);
        setRunAutomatically(rs.getInt("autorun") == 1);
        setIgnoreDelay(rs.getInt("ignore_delay") == 1);
        setDistributionPointID(rs.getInt("server_id"));
        setDistributionServerID(rs.getInt("distribution_server_id"));
        setConfigurationID(rs.getInt("configuration_id"));
        // The getters return the existing NetworkSettings objects, so these calls change them in
        // place rather than creating new ones.
        getAirport().setConfigure(rs.getString("airport_type"));
        getAirport().setDhcpClientID(rs.getString("airport_id"));
        getAirport().setDns(rs.getString("airport_dns"));
        getAirport().setIp(rs.getString("airport_ip"));
        getAirport().setRouter(rs.getString("airport_router"));
        getAirport().setSearchDomains(rs.getString("airport_search"));
        getAirport().setSubnet(rs.getString("airport_subnet"));
        getEthernet().setConfigure(rs.getString("ethernet_type"));
        getEthernet().setDhcpClientID(rs.getString("ethernet_id"));
        getEthernet().setDns(rs.getString("ethernet_dns"));
        getEthernet().setIp(rs.getString("ethernet_ip"));
        getEthernet().setRouter(rs.getString("ethernet_router"));
        getEthernet().setSearchDomains(rs.getString("ethernet_search"));
        getEthernet().setSubnet(rs.getString("ethernet_subnet"));
        setSetOFPassword(rs.getInt("set_efi_password") == 1);
        setOfMode(rs.getString("efi_mode"));
        // Decrypted the same way as the local password above.
        setOfPassword(PasswordService.decrypt(rs.getString("efi_password_encrypted")));
        setArd1(rs.getString("ard1"));
        setArd2(rs.getString("ard2"));
        setArd3(rs.getString("ard3"));
        setArd4(rs.getString("ard4"));
        setUpdatePrebindings(rs.getInt("update_prebindings") == 1);
        setFixPermissions(rs.getInt("fix_permissions") == 1);
        setShowSetupAssistant(rs.getInt("show_setup_assistant") == 1);
        setFixByHostFiles(rs.getInt("fix_byhost_files") == 1);
    }

    @Override
    protected void init() {
        setInheritPrivilegesFromObject(new Computer());
        humanReadableName = "Autorun Data";
        humanReadableNamePlural = "Autorun Data";
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_AUTORUNDATA;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean create(Account user) {
        // Each call uses a new helper, so no helper state carries from one operation to the next.
        return new AutoRunDataHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        // Looks the record up again by the current id and returns what the helper gives back; this
        // object's fields are not changed.
        return new AutoRunDataHelper().read(id, user);
    }

    @Override
    public boolean update(Account user) {
        return new AutoRunDataHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new AutoRunDataHelper().delete(this, user);
    }

    @Override
    public boolean isViewableInSites() {
        return true;
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter writer = new ObjectDescriptionWriter(false);
        writer.addAttribute("ID", getID());
        return writer.toString();
    }

    /**
     * Starts from every account subscribed to COMPUTER_ADDED_FROM_PRESTAGE and keeps those with a
     * non-blank email who hold read privilege for this object; a subscriber whose email is only
     * spaces is skipped.
     */
    public List<Account> getNotifiableAdmins() {
        List<Account> users = new LinkedList<Account>();

        for (Account user : AccountHelper.getUsersForNotificationEvent(UserNotifications.UserNotificationEvent.COMPUTER_ADDED_FROM_PRESTAGE)) {
            if (StringUtils.isNotBlank(user.getEmail()) && user.isPrivileged(getPrivilegeRead())) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Same filtering as getNotifiableAdmins, but starts from the subscribers to IMAGING_ERROR.
     */
    public List<Account> getNotifiableAdminsError() {
        List<Account> users = new LinkedList<Account>();

        for (Account user : AccountHelper.getUsersForNotificationEvent(UserNotifications.UserNotificationEvent.IMAGING_ERROR)) {
            if (StringUtils.isNotBlank(user.getEmail()) && user.isPrivileged(getPrivilegeRead())) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Writes the same field as setID.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getComputerID() {
        return computerID;
    }

    public void setComputerID(int computerID) {
        this.computerID = computerID;
    }

    public int getPreStageID() {
        return preStageID;
    }

    public void setPreStageID(int preStageID) {
        this.preStageID = preStageID;
    }

    public String getTargetDrive() {
        return targetDrive;
    }

    public void setTargetDrive(String targetDrive) {
        this.targetDrive = targetDrive;
    }

    public boolean isFormatDrive() {
        return formatDrive;
    }

    public void setFormatDrive(boolean formatDrive) {
        this.formatDrive = formatDrive;
    }

    public String getLocalUsername() {
        return localUsername;
    }

    public void setLocalUsername(String localUsername) {
        this.localUsername = localUsername;
    }

    public String getLocalPassword() {
        return localPassword;
    }

    public void setLocalPassword(String localPassword) {
        this.localPassword = localPassword;
    }

    public boolean isReboot() {
        return reboot;
    }

    public void setReboot(boolean reboot) {
        this.reboot = reboot;
    }

    public boolean isCachePackages() {
        return cachePackages;
    }

    public void setCachePackages(boolean cachePackages) {
        this.cachePackages = cachePackages;
    }

    public boolean isRunAutomatically() {
        return runAutomatically;
    }

    public void setRunAutomatically(boolean runAutomatically) {
        this.runAutomatically = runAutomatically;
    }

    public boolean isIgnoreDelay() {
        return ignoreDelay;
    }

    public void setIgnoreDelay(boolean ignoreDelay) {
        this.ignoreDelay = ignoreDelay;
    }

    public int getDistributionPointID() {
        return distributionPointID;
    }

    public void setDistributionPointID(int distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public int getConfigurationID() {
        return configurationID;
    }

    public int getDistributionServerID() {
        return distributionServerID;
    }

    public void setDistributionServerID(int distributionServerID) {
        this.distributionServerID = distributionServerID;
    }

    public void setConfigurationID(int configurationID) {
        this.configurationID = configurationID;
    }

    public NetworkSettings getEthernet() {
        return ethernet;
    }

    public void setEthernet(NetworkSettings ethernet) {
        this.ethernet = ethernet;
    }

    public NetworkSettings getAirport() {
        return airport;
    }

    public void setAirport(NetworkSettings airport) {
        this.airport = airport;
    }

    public String getArd1() {
        return ard1;
    }

    public void setArd1(String ard1) {
        this.ard1 = ard1;
    }

    public String getArd2() {
        return ard2;
    }

    public void setArd2(String ard2) {
        this.ard2 = ard2;
    }

    public String getArd3() {
        return ard3;
    }

    public void setArd3(String ard3) {
        this.ard3 = ard3;
    }

    public String getArd4() {
        return ard4;
    }

    public void setArd4(String ard4) {
        this.ard4 = ard4;
    }

    public boolean isFixByHostFiles() {
        return fixByHostFiles;
    }

    public void setFixByHostFiles(boolean fixByHostFiles) {
        this.fixByHostFiles = fixByHostFiles;
    }

    public List<NewUser> getNewUsers() {
        return newUsers;
    }

    public void setNewUsers(List<NewUser> newUsers) {
        this.newUsers = newUsers;
    }

    public boolean isUpdatePrebindings() {
        return updatePrebindings;
    }

    public void setUpdatePrebindings(boolean updatePrebindings) {
        this.updatePrebindings = updatePrebindings;
    }

    public boolean isFixPermissions() {
        return fixPermissions;
    }

    public void setFixPermissions(boolean fixPermissions) {
        this.fixPermissions = fixPermissions;
    }

    public boolean isShowSetupAssistant() {
        return showSetupAssistant;
    }

    public void setShowSetupAssistant(boolean showSetupAssistant) {
        this.showSetupAssistant = showSetupAssistant;
    }

    public boolean isSetOFPassword() {
        return setOFPassword;
    }

    public void setSetOFPassword(boolean setOFPassword) {
        this.setOFPassword = setOFPassword;
    }

    public String getOfMode() {
        return ofMode;
    }

    public void setOfMode(String ofMode) {
        this.ofMode = ofMode;
    }

    public String getOfPassword() {
        return ofPassword;
    }

    public void setOfPassword(String ofPassword) {
        this.ofPassword = ofPassword;
    }

    public List<Integer> getPackageExceptions() {
        return packageExceptions;
    }

    public void setPackageExceptions(List<Integer> packageExceptions) {
        this.packageExceptions = packageExceptions;
    }

    public List<Integer> getPackageAdditions() {
        return packageAdditions;
    }

    public void setPackageAdditions(List<Integer> packageAdditions) {
        this.packageAdditions = packageAdditions;
    }

    public List<Integer> getScriptExceptions() {
        return scriptExceptions;
    }

    public void setScriptExceptions(List<Integer> scriptExceptions) {
        this.scriptExceptions = scriptExceptions;
    }

    public List<Integer> getScriptAdditions() {
        return scriptAdditions;
    }

    public void setScriptAdditions(List<Integer> scriptAdditions) {
        this.scriptAdditions = scriptAdditions;
    }

    public List<ScriptRun> getScriptRuns() {
        return scriptRuns;
    }

    public void setScriptRuns(List<ScriptRun> scriptRuns) {
        this.scriptRuns = scriptRuns;
    }

    /**
     * Returns the first entry whose ID matches; if none does, a new ScriptRun is returned without
     * being added to scriptRuns, so changes to it are not kept.
     */
    public ScriptRun getScriptRun(int scriptID) {
        for (ScriptRun sr : scriptRuns) {
            if (sr.getId() == scriptID) {
                return sr;
            }
        }
        return new ScriptRun();
    }

    /**
     * Like getScriptRun(int), except the default built when nothing matches takes the script's own
     * priority rather than ScriptRun's default.
     */
    public ScriptRun getScriptRun(Script script) {
        for (ScriptRun sr : scriptRuns) {
            if (sr.getId() == script.getID()) {
                return sr;
            }
        }

        ScriptRun sr = new ScriptRun();          // Otherwise use default values
        sr.setPriority(script.getPriority());
        return sr;
    }

    public List<Integer> getPrinterExceptions() {
        return printerExceptions;
    }

    public void setPrinterExceptions(List<Integer> printerExceptions) {
        this.printerExceptions = printerExceptions;
    }

    public List<Integer> getPrinterAdditions() {
        return printerAdditions;
    }

    public void setPrinterAdditions(List<Integer> printerAdditions) {
        this.printerAdditions = printerAdditions;
    }

    public List<Integer> getBindingExceptions() {
        return bindingExceptions;
    }

    public void setBindingExceptions(List<Integer> bindingExceptions) {
        this.bindingExceptions = bindingExceptions;
    }

    public List<Integer> getBindingAdditions() {
        return bindingAdditions;
    }

    public void setBindingAdditions(List<Integer> bindingAdditions) {
        this.bindingAdditions = bindingAdditions;
    }

    public String getInvitation() {
        return invitation;
    }

    public void setInvitation(String invitation) {
        this.invitation = invitation;
    }

    /**
     * Order decides the result: with package 7 listed in both packageExceptions and
     * packageAdditions, the first loop returns false before additions are checked. If 7 is in
     * neither list, the answer comes from configuration configurationID or its parent, and is
     * false when no configuration has that ID.
     */
    public boolean hasPackage(com.pelreren.jss.objects.packages.Package pkg) {
        for (int i : packageExceptions) {
            if(i == pkg.getID()) {
                return false;
            }
        }

        for (int i : packageAdditions) {
            if(i == pkg.getID()) {
                return true;
            }
        }

        // Fetches the configurations map on each call; the count and list methods below call this
        // once per package, so each of them repeats the lookup.
        Configuration config = ConfigurationHelper.getConfigurationsMap().get(configurationID);

        if (config != null && (config.hasPackage(pkg.getID()) || config.parentHasPackage(pkg.getID()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same exception, addition, configuration order as hasPackage, applied to script IDs.
     */
    public boolean hasScript(Script script) {
        for (int i : scriptExceptions) {
            if(i == script.getID()) {
                return false;
            }
        }

        for (int i : scriptAdditions) {
            if(i == script.getID()) {
                return true;
            }
        }

        Configuration config = ConfigurationHelper.getConfigurationsMap().get(configurationID);

        if (config != null && (config.hasScript(script.getID()) || config.parentHasScript(script.getID()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same exception, addition, configuration order as hasPackage, applied to printer IDs.
     */
    public boolean hasPrinter(Printer printer) {
        for (int i : printerExceptions) {
            if(i == printer.getID()) {
                return false;
            }
        }

        for (int i : printerAdditions) {
            if(i == printer.getID()) {
                return true;
            }
        }

        Configuration config = ConfigurationHelper.getConfigurationsMap().get(configurationID);

        if (config != null && (config.hasPrinter(printer.getID()) || config.parentHasPrinter(printer.getID()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same exception, addition, configuration order as hasPackage, applied to directory binding
     * IDs.
     */
    public boolean hasDirectoryBinding(DirectoryBinding binding) {
        for (int i : bindingExceptions) {
            if(i == binding.getID()) {
                return false;
            }
        }

        for (int i : bindingAdditions) {
            if(i == binding.getID()) {
                return true;
            }
        }

        Configuration config = ConfigurationHelper.getConfigurationsMap().get(configurationID);

        if (config != null && (config.hasDirectoryBinding(binding.getID()) || config.parentHasDirectoryBinding(binding.getID()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts the scripts from ScriptHelper for which hasScript is true, so a script ID in
     * scriptAdditions that ScriptHelper does not return is not counted.
     */
    public int getScriptCount() {
        int i = 0;
        for (Script script : ScriptHelper.getScripts()) {
            if (hasScript(script)) {
                i++;
            }

        }
        return i;
    }

    /**
     * Counts the packages from PackageHelper for which hasPackage is true, with the same rule as
     * getScriptCount.
     */
    public int getPackageCount() {
        int i = 0;
        for (com.pelreren.jss.objects.packages.Package pkg : PackageHelper.getPackages()) {
            if (hasPackage(pkg)) {
                i++;
            }
        }
        return i;
    }

     public int getPrinterCount() {
        int i = 0;
        // The printer helper comes from the Spring context through SpringBridge, unlike the static
        // helpers used for scripts and packages.
        PrinterHelper printerHelper = SpringBridge.beans().getPrinterHelper();
        for (Printer printer : printerHelper.getPrinters()) {
            if (hasPrinter(printer)) {
                i++;
            }
        }
        return i;
    }

     public int getBindingCount() {
        int i = 0;
        // Fetched from the Spring context like the printer helper above.
        DirectoryBindingHelper directoryBindingHelper = SpringBridge.beans().getDirectoryBindingHelper();
        for (DirectoryBinding binding : directoryBindingHelper.getDirectoryBindings()) {
            if (hasDirectoryBinding(binding)) {
                i++;
            }
        }
        return i;
    }

    /**
     * Keeps ScriptHelper's order and holds exactly the scripts getScriptCount counts.
     */
    public List<Script> getAllScripts() {
        List<Script> scripts = new ArrayList<Script>();
        for (Script script : ScriptHelper.getScripts()) {
            if (hasScript(script)) {
                scripts.add(script);
            }
        }
        return scripts;
    }

    /**
     * The complement of getAllScripts: together the two lists cover every script ScriptHelper
     * returns, with none in both.
     */
    public List<Script> getAllUnusedScripts() {
        List<Script> scripts = new ArrayList<Script>();
        for (Script script : ScriptHelper.getScripts()) {
            if (!hasScript(script)) {
                scripts.add(script);
            }
        }
        return scripts;
    }

    public List<String> getHostsByMac() {
        return hostsByMac;
    }

    public void setHostsByMac(List<String> hostsByMac) {
        this.hostsByMac = hostsByMac;
    }

    /**
     * Empties all eight exception and addition lists in place, so any caller holding one of these
     * lists sees it emptied; scriptRuns, newUsers and hostsByMac are left as they are.
     */
    public void clearAdditionsAndExpcetions() {
        packageExceptions.clear();
        packageAdditions.clear();
        scriptExceptions.clear();
        scriptAdditions.clear();
        printerExceptions.clear();        
        printerAdditions.clear();
        bindingExceptions.clear();
        bindingAdditions.clear();
    }

    // Gives a uniform "packageSource" value based on the distribution server and distribution point IDs
    public int getPackageSource() {
        // A server wins over a point: with server ID 3 and point ID 5 the result is
        // DistributionServer's value 1, with server 0 and point 5 it is 2, and with neither above
        // zero it is None's value -1. CloudDistributionPoint is never returned here.
        if(distributionServerID > 0)
            return AutoRunPackageSourceType.DistributionServer.getValue();
        else if(distributionPointID > 0)
            return AutoRunPackageSourceType.DistributionPoint.getValue();
        else
            return AutoRunPackageSourceType.None.getValue();
    }

    /* Used to indicate package source type */
    public enum AutoRunPackageSourceType {
        /**
         * Each constant carries the integer that getValue returns and fromValue maps back.
         */
        None(-1),
        DistributionServer(1),
        DistributionPoint(2),
        CloudDistributionPoint(3);

        /**
         * Built when the enum class initializes, after every constant exists, so EnumSet.allOf in
         * getLookupMap sees all four values.
         */
        private static final Map<Integer, AutoRunPackageSourceType> lookup = getLookupMap();

        /**
         * Maps each constant's value to that constant; two constants with the same value would
         * leave only the last one in the map.
         */
        private static Map<Integer, AutoRunPackageSourceType> getLookupMap() {
            Map<Integer, AutoRunPackageSourceType> tempLookup = new HashMap<Integer, AutoRunPackageSourceType>();

            for(AutoRunPackageSourceType enumVal : EnumSet.allOf(AutoRunPackageSourceType.class))
                tempLookup.put(enumVal.getValue(), enumVal);

            return tempLookup;
        }

        private Integer value;

        private AutoRunPackageSourceType(Integer c) {
            value = c;
        }

        /**
         * Returns the map's own key set view, backed by a HashMap, so its order is not fixed.
         */
        public static Set<Integer> getValues() {
            return lookup.keySet();
        }

        /**
         * Returns the map's value view, with the same unfixed order as getValues.
         */
        public static Collection<AutoRunPackageSourceType> getTypes() {
            return lookup.values();
        }

        public Integer getValue() {
            return value;
        }

        /**
         * Returns null for any integer no constant carries, such as 0, and for a null argument.
         */
        public static AutoRunPackageSourceType fromValue(final Integer value) {
            return lookup.get(value);
        }

        @Override
        public String toString() {
            return this.name();
        }
    }
}
