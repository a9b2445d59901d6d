/*
 * Holds the computer inventory collection settings: on/off flags for what inventory gathers, plus
 * custom application, font and plug-in search paths that are merged with static built-in defaults.
 * Instances are built blank or from a database row, then read and saved through
 * ComputerInventoryCollectionHelper, and getObjectDescription renders them for display. The set_*
 * methods walk a nested list of name/value pairs, set matching flags and rebuild the custom path
 * lists. They return an empty string on success or a short error message. The default path lists
 * are static, shared by every instance, and filled only when a getDefault* method is first called.
 */
package com.pelreren.jss.objects.computermanagementframework.inventorycollection;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computermanagementframework.ComputerManagementFrameworkIncrementer;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Behaves as a single settings record: create and delete refuse, getID is fixed at 0, and the name
 * cannot be read or set.
 */
public class ComputerInventoryCollection extends CRUDObject implements Cloneable, ComputerManagementFrameworkIncrementer {

    private static Logger jamfLog = Logger.getLogger(ComputerInventoryCollection.class);
    /**
     * Each flag starts off except includeSWID, which starts on; the ResultSet constructor
     * overwrites all fourteen flags.
     */
    private boolean monitorApplicationUsage = false;
    private boolean includeFonts = false;
    private boolean includePlugins = false;
    private boolean includePackages = false;
    private boolean includeSWU = false;
    private boolean includeAccounts = false;
    private boolean calculateSizes = false;
    private boolean includeHiddenAccounts = false;
    private boolean includePrinters = false;
    private boolean includeServices = false;
    private boolean collectSycnedMobileDeviceInfo = false;
    private boolean updateLDAPInfoOnComputerInventorySubmissions = false;
    private boolean includeSWID = true;
    private boolean monitorBeacons = false;
    /**
     * Per-instance custom paths; only these are listed by getObjectDescription and rebuilt by
     * set_applications, set_fonts and set_plugins.
     */
    private List<InventoryPath> applicationPaths = new ArrayList<>();
    private List<InventoryPath> fontPaths = new ArrayList<>();
    private List<InventoryPath> pluginPaths = new ArrayList<>();
    /**
     * Static and shared across all instances; empty until the matching getDefault* method fills
     * it, so the merged getters include defaults only after that first call.
     */
    private static List<InventoryPath> defaultApplicationPaths = new ArrayList<>();
    private static List<InventoryPath> defaultFontPaths = new ArrayList<>();
    private static List<InventoryPath> defaultPluginPaths = new ArrayList<>();

    /**
     * Sets the privilege names for reading and updating and the display names; the singular and
     * plural display names are identical.
     */
    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "Read Computer Inventory Collection";
        privilegeUpdate = "Update Computer Inventory Collection";
        privilegeDelete = "";
        humanReadableName = "Computer Inventory Collection";
        humanReadableNamePlural = "Computer Inventory Collection";
    }

    public ComputerInventoryCollection() {
        init();
    }

    /**
     * Maps each integer column to a flag: only the value 1 gives true, so 0, 2 or any other number
     * gives false. Custom path lists are not loaded here and stay empty.
     */
    public ComputerInventoryCollection(ResultSet rs) throws SQLException {
        init();
        monitorApplicationUsage = rs.getInt("monitor_usage") == 1;
        includeFonts = rs.getInt("include_fonts") == 1;
        includePlugins = rs.getInt("include_plugins") == 1;
        includePackages = rs.getInt("include_packages") == 1;
        includeSWU = rs.getInt("include_swu") == 1;
        includeAccounts = rs.getInt("include_accounts") == 1;
        calculateSizes = rs.getInt("calculate_sizes") == 1;
        includeHiddenAccounts = rs.getInt("include_hidden_accounts") == 1;
        includePrinters = rs.getInt("include_printers") == 1;
        includeServices = rs.getInt("include_services") == 1;
        collectSycnedMobileDeviceInfo = rs.getInt("collect_synced_mobile_device_info") == 1;
        updateLDAPInfoOnComputerInventorySubmissions = rs.getInt("update_ldap_info_on_computer_inventory_submissions") == 1;
        includeSWID = rs.getInt("include_swid") == 1;
        monitorBeacons = rs.getInt("monitor_beacons") == 1;
    }

    /**
     * Creation is refused; the record is only read and updated.
     */
    @Override
    public boolean create(Account user) {
        return false;
    }

    /**
     * Always asks the helper for record 0, the same id getID reports, whatever this object's own
     * state is.
     */
    @Override
    public CRUDObject read(Account user) {
        return new ComputerInventoryCollectionHelper().read(0, user);
    }

    /**
     * Hands this object to the helper, which performs the save; the result is the helper's return
     * value.
     */
    @Override
    public boolean update(Account user) {
        return new ComputerInventoryCollectionHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return false;
    }

    @Override
    public int getID() {
        return 0;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_COMPUTER_INVENTORY_COLLECTION;
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * Ignored, since the id is fixed at 0.
     */
    @Override
    public void setID(int id) {
    }

    /**
     * Ignored; the record has no name and getName returns null.
     */
    @Override
    public void setName(String name) {
    }

    public boolean isMonitorApplicationUsage() {
        return monitorApplicationUsage;
    }

    public void setMonitorApplicationUsage(boolean enableAppCollection) {
        this.monitorApplicationUsage = enableAppCollection;
    }

    public boolean isIncludeFonts() {
        return includeFonts;
    }

    public void setIncludeFonts(boolean includeFonts) {
        this.includeFonts = includeFonts;
    }

    public boolean isIncludePlugins() {
        return includePlugins;
    }

    public void setIncludePlugins(boolean includePlugins) {
        this.includePlugins = includePlugins;
    }

    public boolean isIncludePackages() {
        return includePackages;
    }

    public void setIncludePackages(boolean includePackages) {
        this.includePackages = includePackages;
    }

    public boolean isIncludeSWU() {
        return includeSWU;
    }

    public void setIncludeSWU(boolean includeSWU) {
        this.includeSWU = includeSWU;
    }

    public boolean isIncludeAccounts() {
        return includeAccounts;
    }

    public void setIncludeAccounts(boolean includeAccounts) {
        this.includeAccounts = includeAccounts;
    }

    public boolean isCalculateSizes() {
        return calculateSizes;
    }

    public void setCalculateSizes(boolean calculateSizes) {
        this.calculateSizes = calculateSizes;
    }

    public boolean isIncludeHiddenAccounts() {
        return includeHiddenAccounts;
    }

    public void setIncludeHiddenAccounts(boolean includeHiddenAccounts) {
        this.includeHiddenAccounts = includeHiddenAccounts;
    }

    public boolean isIncludePrinters() {
        return includePrinters;
    }

    public void setIncludePrinters(boolean includePrinters) {
        this.includePrinters = includePrinters;
    }

    public boolean isIncludeServices() {
        return includeServices;
    }

    public void setIncludeServices(boolean includeServices) {
        this.includeServices = includeServices;
    }

    public boolean isCollectSycnedMobileDeviceInfo() {
        return collectSycnedMobileDeviceInfo;
    }

    public void setCollectSycnedMobileDeviceInfo(boolean collectSycnedMobileDeviceInfo) {
        this.collectSycnedMobileDeviceInfo = collectSycnedMobileDeviceInfo;
    }

    public boolean isUpdateLDAPInfoOnComputerInventorySubmissions() {
        return updateLDAPInfoOnComputerInventorySubmissions;
    }

    public void setUpdateLDAPInfoOnComputerInventorySubmissions(boolean updateLDAPInfoOnComputerInventorySubmissions) {
        this.updateLDAPInfoOnComputerInventorySubmissions = updateLDAPInfoOnComputerInventorySubmissions;
    }

    /**
     * Builds a new list with custom paths first, then defaults, so callers can change the result
     * without touching either source list. It reads the static field directly, so defaults appear
     * only once getDefaultApplicationPaths has filled it. Example: one custom path plus the two
     * built-in entries gives three items.
     */
    public List<InventoryPath> getApplicationPaths() {
        List<InventoryPath> paths = new ArrayList<>();
        paths.addAll(applicationPaths);
        paths.addAll(defaultApplicationPaths);
        return paths;
    }

    /**
     * Same merge as getApplicationPaths: custom font paths first, then the static defaults if
     * already filled.
     */
    public List<InventoryPath> getFontPaths() {
        List<InventoryPath> paths = new ArrayList<>();
        paths.addAll(fontPaths);
        paths.addAll(defaultFontPaths);
        return paths;
    }

    /**
     * Same merge for plug-in paths: custom entries first, then the static default if already
     * filled.
     */
    public List<InventoryPath> getPluginPaths() {
        List<InventoryPath> paths = new ArrayList<>();
        paths.addAll(pluginPaths);
        paths.addAll(defaultPluginPaths);
        return paths;
    }

    /**
     * Returns the live list, not a copy, so adding to the result changes this object directly.
     */
    public List<InventoryPath> getCustomApplicationPaths() {
        return applicationPaths;
    }

    /**
     * Replaces the list reference; later clear and add calls act on the caller's list.
     */
    public void setCustomApplicationPaths(List<InventoryPath> applicationPaths) {
        this.applicationPaths = applicationPaths;
    }

    public void clearCustomApplicationPaths() {
        applicationPaths.clear();
    }

    public void addCustomApplicationPath(InventoryPath path) {
        applicationPaths.add(path);
    }

    public List<InventoryPath> getCustomFontPaths() {
        return fontPaths;
    }

    public void setCustomFontPaths(List<InventoryPath> fontPaths) {
        this.fontPaths = fontPaths;
    }

    public void clearCustomFontPaths() {
        fontPaths.clear();
    }

    public void addCustomFontPath(InventoryPath path) {
        fontPaths.add(path);
    }

    public List<InventoryPath> getCustomPluginPaths() {
        return pluginPaths;
    }

    public void setCustomPluginPaths(List<InventoryPath> pluginPaths) {
        this.pluginPaths = pluginPaths;
    }

    public void clearCustomPluginPaths() {
        pluginPaths.clear();
    }

    public void addCustomPluginPath(InventoryPath path) {
        pluginPaths.add(path);
    }

    /**
     * Fills the shared static list on first use with one macOS and one Windows folder, then
     * returns that same list object, so changes made through it affect every instance. The isEmpty
     * check means a list that was emptied is refilled on the next call.
     */
    public List<InventoryPath> getDefaultApplicationPaths() {
        if (defaultApplicationPaths.isEmpty()) {
            defaultApplicationPaths.add(new InventoryPath("/Applications/", ComputerPlatform.MAC));
            defaultApplicationPaths.add(new InventoryPath("C:\\Program Files\\", ComputerPlatform.WINDOWS));
        }
        return defaultApplicationPaths;
    }

    /**
     * Fills the shared list on first use with four macOS folders and one Windows folder, then
     * returns the live static list.
     */
    public List<InventoryPath> getDefaultFontPaths() {
        if (defaultFontPaths.isEmpty()) {
            defaultFontPaths.add(new InventoryPath("/Library/Fonts/", ComputerPlatform.MAC));
            defaultFontPaths.add(new InventoryPath("/System/Library/Fonts/", ComputerPlatform.MAC));
            defaultFontPaths.add(new InventoryPath("/Library/Application Support/Adobe/Fonts/", ComputerPlatform.MAC));
            defaultFontPaths.add(new InventoryPath("~/Library/Fonts/", ComputerPlatform.MAC));
            defaultFontPaths.add(new InventoryPath("C:\\Windows\\Fonts\\", ComputerPlatform.WINDOWS));
        }
        return defaultFontPaths;
    }

    /**
     * Fills the shared list on first use with a single macOS folder; there is no Windows default
     * for plug-ins.
     */
    public List<InventoryPath> getDefaultPluginPaths() {
        if (defaultPluginPaths.isEmpty()) {
            defaultPluginPaths.add(new InventoryPath("/Library/Internet Plug-Ins/", ComputerPlatform.MAC));
        }
        return defaultPluginPaths;
    }

    /**
     * Lists the flags in a fixed order, then one line per custom application, font and plug-in
     * path; default paths are not listed.
     */
    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Collect Application Usage", monitorApplicationUsage);
        description.addAttribute("Collect SWID", includeSWID);
        description.addAttribute("Monitor iBeacons", monitorBeacons);
        description.addAttribute("Collect Fonts", includeFonts);
        description.addAttribute("Collect Plug-ins", includePlugins);
        description.addAttribute("Collect Package Receipts", includePackages);
        description.addAttribute("Collect Software Updates", includeSWU);
        description.addAttribute("Collect Accounts", includeAccounts);
        description.addAttribute("Collect Home Directory Sizes", calculateSizes);
        description.addAttribute("Collect Hidden Accounts", includeHiddenAccounts);
        description.addAttribute("Collect Printers", includePrinters);
        description.addAttribute("Collect Services", includeServices);
        description.addAttribute("Collect Synced Mobile Devices", collectSycnedMobileDeviceInfo);
        description.addAttribute("Update Location from LDAP ", updateLDAPInfoOnComputerInventorySubmissions);
        for (InventoryPath path : applicationPaths) {
            description.addAttribute("Additional Application Search Path ", path.getPath(), false);
        }
        for (InventoryPath path : fontPaths) {
            description.addAttribute("Additional Font Search Path ", path.getPath(), false);
        }
        for (InventoryPath path : pluginPaths) {
            description.addAttribute("Additional Plug-in Search Path ", path.getPath(), false);
        }
        return description.toString();
    }

    public boolean isIncludeSWID() {
        return includeSWID;
    }

    public void setIncludeSWID(boolean includeSWID) {
        this.includeSWID = includeSWID;
    }

    public boolean isMonitorBeacons() {
        return monitorBeacons;
    }

    public void setMonitorBeacons(boolean monitorBeacons) {
        this.monitorBeacons = monitorBeacons;
    }

    /**
     * Object.clone gives a shallow copy: the flags are copied, but the copy shares the same custom
     * path list objects, so editing a path list through one affects the other. Returns null only
     * if cloning fails, after logging.
     */
    @Override
    public ComputerInventoryCollection getCopy() {
        ComputerInventoryCollection o = null;
        try {
            o = (ComputerInventoryCollection) this.clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("ComputerInventoryCollection CloneNotSupportedException " + cnse, cnse);
        }
        return o;
    }

    /**
     * Walks the top-level fields in order and dispatches by name; id and unknown names are
     * ignored. Flags are set only when the value equals the string "true" exactly, so "TRUE",
     * "yes" or a Boolean object all switch the flag off. Returns an empty string on success,
     * otherwise the first nested error message.
     */
    public String set_computer_inventory_collection(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    // just ignore
                } else if ("local_user_accounts".equals(fieldName)) {
                    // Incoming names differ from the setters: for example include_applications
                    // drives monitorApplicationUsage and computer_location_information drives the
                    // LDAP update flag.
                    setIncludeAccounts("true".equals(fieldValue));
                } else if ("home_directory_sizes".equals(fieldName)) {
                    setCalculateSizes("true".equals(fieldValue));
                } else if ("hidden_accounts".equals(fieldName)) {
                    setIncludeHiddenAccounts("true".equals(fieldValue));
                } else if ("printers".equals(fieldName)) {
                    setIncludePrinters("true".equals(fieldValue));
                } else if ("active_services".equals(fieldName)) {
                    setIncludeServices("true".equals(fieldValue));
                } else if ("mobile_device_app_purchasing_info".equals(fieldName)) {
                    setCollectSycnedMobileDeviceInfo("true".equals(fieldValue));
                } else if ("computer_location_information".equals(fieldName)) {
                    setUpdateLDAPInfoOnComputerInventorySubmissions("true".equals(fieldValue));
                } else if ("package_receipts".equals(fieldName)) {
                    setIncludePackages("true".equals(fieldValue));
                } else if ("available_software_updates".equals(fieldName)) {
                    setIncludeSWU("true".equals(fieldValue));
                } else if ("include_applications".equals(fieldName)) {
                    setMonitorApplicationUsage("true".equals(fieldValue));
                } else if ("applications".equals(fieldName)) {
                    // The unchecked cast expects a nested list of pairs; any other value throws
                    // ClassCastException, which the catch turns into the general error message.
                    worked = set_applications((List<XMLObjectPair>) fieldValue);
                } else if ("include_fonts".equals(fieldName)) {
                    setIncludeFonts("true".equals(fieldValue));
                } else if ("fonts".equals(fieldName)) {
                    worked = set_fonts((List<XMLObjectPair>) fieldValue);
                } else if ("include_plugins".equals(fieldName)) {
                    setIncludePlugins("true".equals(fieldValue));
                } else if ("plugins".equals(fieldName)) {
                    worked = set_plugins((List<XMLObjectPair>) fieldValue);
                }
            } catch (Exception e) {
                // After logging, continue skips the break check below, so the remaining fields are
                // still processed.
                jamfLog.error(e, e);
                worked = "Problem with computer_inventory_collection";
                continue;
            }
            // Stops at the first nested error, so fields after a bad applications, fonts or
            // plugins block are not applied.
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Clears the existing custom application paths first, so the incoming list fully replaces them
     * and an empty list leaves none. Each application entry goes through set_application, and the
     * loop stops at the first error while keeping the entries already added.
     */
    public String set_applications(List<XMLObjectPair> fields) {
        String worked = "";
        clearCustomApplicationPaths();
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("application".equals(fieldName)) {
                    worked = set_application((List<XMLObjectPair>) fieldValue);
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with applications";
                continue;
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Collects path and platform from one entry; a later duplicate field replaces an earlier one.
     * Both must be non-blank, otherwise nothing is added and an error is returned. A path equal to
     * a built-in default is skipped and still counts as success.
     */
    public String set_application(List<XMLObjectPair> fields) {
        String worked = "";
        String path = "";
        String platform = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("path".equals(fieldName)) {
                    // A non-String value throws ClassCastException here; the error is recorded,
                    // but the loop keeps reading the remaining fields.
                    path = (String) fieldValue;
                } else if ("platform".equals(fieldName)) {
                    platform = (String) fieldValue;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                // If path and platform both end up non-blank, the path is still added and this
                // message is returned; otherwise it is replaced by the invalid message below.
                worked = "Problem with application";
            }
        }
        if (StringUtils.isNotBlank(path) && StringUtils.isNotBlank(platform)) {
            InventoryPath ip = new InventoryPath(path, ComputerPlatform.fromString(platform));
            // Calling getDefaultApplicationPaths here also fills the static defaults if they were
            // still empty; contains relies on InventoryPath's equality.
            if (!getDefaultApplicationPaths().contains(ip)) {
                addCustomApplicationPath(ip);
            }
        } else {
            worked = "Invalid application path or platform";
        }
        return worked;
    }

    /**
     * Same flow as set_applications, but there is no continue after an exception, so an exception
     * also ends the loop.
     */
    public String set_fonts(List<XMLObjectPair> fields) {
        String worked = "";
        clearCustomFontPaths();
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("font".equals(fieldName)) {
                    worked = set_font((List<XMLObjectPair>) fieldValue);
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with fonts";
            }
            if (StringUtils.isNotBlank(worked)) {
                // Overwrites the specific message from set_font, such as Invalid font path or
                // platform, or from an exception, with the generic one.
                worked = "Problem with fonts";
                break;
            }
        }
        return worked;
    }

    /**
     * Same rules as set_application, checked against the five default font paths.
     */
    public String set_font(List<XMLObjectPair> fields) {
        String worked = "";
        String path = "";
        String platform = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("path".equals(fieldName)) {
                    path = (String) fieldValue;
                } else if ("platform".equals(fieldName)) {
                    platform = (String) fieldValue;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with font";
            }
        }
        if (StringUtils.isNotBlank(path) && StringUtils.isNotBlank(platform)) {
            InventoryPath ip = new InventoryPath(path, ComputerPlatform.fromString(platform));
            if (!getDefaultFontPaths().contains(ip)) {
                addCustomFontPath(ip);
            }
        } else {
            worked = "Invalid font path or platform";
        }
        return worked;
    }

    /**
     * Same flow as set_applications for plug-ins: clears the custom list, adds each plugin entry,
     * and stops at the first error.
     */
    public String set_plugins(List<XMLObjectPair> fields) {
        String worked = "";
        clearCustomPluginPaths();
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("plugin".equals(fieldName)) {
                    worked = set_plugin((List<XMLObjectPair>) fieldValue);
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with plugins";
                continue;
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Same rules as set_application; only the single macOS default plug-in path is excluded.
     */
    public String set_plugin(List<XMLObjectPair> fields) {
        String worked = "";
        String path = "";
        String platform = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("path".equals(fieldName)) {
                    path = (String) fieldValue;
                } else if ("platform".equals(fieldName)) {
                    platform = (String) fieldValue;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with plugin";
            }
        }
        if (StringUtils.isNotBlank(path) && StringUtils.isNotBlank(platform)) {
            InventoryPath ip = new InventoryPath(path, ComputerPlatform.fromString(platform));
            if (!getDefaultPluginPaths().contains(ip)) {
                addCustomPluginPath(ip);
            }
        } else {
            worked = "Invalid plugin path or platform";
        }
        return worked;
    }
}
