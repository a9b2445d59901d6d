/*
 * Models a Mac App Store application as a site-aware record with per-action privilege names. It is
 * loaded from a database row, filled from parsed API name/value pairs or uploaded files, and
 * handed to MacAppHelper for create, read, update and delete. Volume purchase codes live both in
 * the inherited list from getVppCodes and in vppCodesMap keyed by code string; addVPPCode and
 * mergeUploadedCodes keep the two in step, and uploaded spreadsheets feed codes in through
 * setUploadedVPPCodes. The set_ methods walk pair lists, apply the names they recognise and return
 * a non-blank message on the first failure. Scope targets are one static list shared by every
 * instance.
 */
package com.pelreren.jss.objects.macapp;

import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.exceptions.UnsupportedImageExtension;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotification;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.FileUploadHolder;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconDownloadServlet;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyInventoryFile;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCodeHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

public class MacApp extends App implements Cloneable, DeployableFile {

    private static final Logger jamfLog = Logger
            .getLogger(MacApp.class);

    private static final String DEPLOYMENT_TABLE = "mac_app_deployment";

    /**
     * Returned by getDefaultIconURI; getIconURL does not fall back to it and returns an empty
     * string when there is no stored icon.
     */
    public static final String DEFAULT_ICON_URI =  "/ui/images/selfservice2/MacApp.png";

    private String description = "", version = "";
    private PurchaseMethod purchaseMethod = PurchaseMethod.VPPCode;
    private String ipaName = "";
    /**
     * Starts at -1 for a new object; the ResultSet constructor overwrites it, and JDBC's getInt
     * yields 0 for a SQL NULL column.
     */
    private int provisioningProfileID = -1;

    /**
     * Keeps the provisioning profile ID exactly as read from the database;
     * setProvisioningProfileID does not touch it, so after an edit the two fields can differ,
     * while a new object holds -1 in both.
     */
    private int lastProvisionginProfileID = -1;
    private String externalURL = "";
    private String bundleID = "";

    private String seller  = "";

    private boolean free = false;
    /**
     * The SELFSERVICE default makes isSelfService true for a newly built object.
     */
    private SelfServiceObject.DeploymentOptions deploymentMethod = SelfServiceObject.DeploymentOptions.SELFSERVICE;


    /**
     * addVPPCode sets this to true whenever an unredeemed code arrives; within this class only the
     * setter can turn it back to false.
     */
    private boolean haveAvailableRedemptionCodes = false;
    /**
     * Keyed by VolumePurchaseCode.getCode(), so a second code with the same string replaces the
     * first; the counting methods read the list from getVppCodes rather than this map, and
     * setVppCodesMap swaps the map without touching that list.
     */
    private Map<String, VolumePurchaseCode> vppCodesMap = new HashMap<>();


    /**
     * Codes from the most recent spreadsheet upload; assigning them through setUploadedVPPCodes
     * merges them into the stored codes at once.
     */
    private List<VolumePurchaseCode> uploadedVPPCodes = new ArrayList<>();


    /**
     * This flag and perAppStatusChanged are only stored and read through their accessors within
     * this class.
     */
    private boolean vppCodesWereCleared = false;


    private boolean perAppStatusChanged = false;



    /**
     * Sets the privilege names checked for each CRUD action, marks the type site-aware and sets
     * its display names; both constructors call it first so these values exist before any row data
     * is applied.
     */
    @Override
    protected void init() {
        privilegeCreate = "Create Mac Applications";
        privilegeRead = "Read Mac Applications";
        privilegeUpdate = "Update Mac Applications";
        privilegeDelete = "Delete Mac Applications";
        siteAware = true;
        humanReadableName = "Mac Application";
        humanReadableNamePlural = "Mac Applications";
    }


    public MacApp() {
        init();
    }

    /**
     * Reads the current row of rs by column name, so the caller must already have moved the cursor
     * onto a row. Integer flag columns count as true only when equal to 1, so 0, 2 or a NULL (read
     * as 0) all give false. The inherited Self Service fields are read last.
     */
    public MacApp(ResultSet rs) throws SQLException {
        init();


        setID(rs.getInt("mac_app_id"));
        setName(rs.getString("app_name"));
        setDescription(rs.getString("description"));
        setVersion(rs.getString("current_version"));
        setProvisioningProfileID(rs.getInt("provisioning_profile_id"));
        // Set directly rather than through a setter so it records the stored value that later
        // edits to provisioningProfileID leave alone.
        lastProvisionginProfileID = rs.getInt("provisioning_profile_id");
        setiTunesStoreURL(rs.getString("itunes_store_url"));
        setBundleID(rs.getString("bundle_id"));
        setExternalURL(rs.getString("external_url"));
        // The stored integer is mapped to an enum constant through DeploymentOptions.getById.
        setDeploymentMethod(SelfServiceObject.DeploymentOptions.getById(rs.getInt("deployment_method")));
        setFree(rs.getInt("is_free") == 1);
        setiTunesID(rs.getString("itunes_id"));

        setPurchaseMethod(PurchaseMethod.fromValue(rs.getInt("purchase_method")));
        setKeepDescriptionAndIconUpToDate(rs.getInt("keep_description_and_icon_up_to_date") == 1);
        setITunesRegion(rs.getString("itunes_default_region"));
        setITunesSyncTime(rs.getInt("itunes_sync_time"));
        setVppAdminAccountId(rs.getInt("vpp_admin_account_id"));
        setAssignVppDeviceBasedLicenses(rs.getInt("assign_vpp_device_based_licenses") == 1);

        readSelfServiceFieldsFromResultSet(rs);
    }


    /**
     * Depends only on name: two apps both named Pages hash alike whatever their IDs, and a null
     * name gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }


    /**
     * Each CRUD method builds a fresh MacAppHelper and passes the acting account; whatever is
     * returned comes from the helper.
     */
    @Override
    public boolean create(Account user) {
        return new MacAppHelper().create(this, user);
    }


    @Override
    public CRUDObject read(Account user) {
        // Looks the app up by getID() and returns the helper's object rather than refilling this
        // one.
        return new MacAppHelper().read(getID(), user);
    }


    @Override
    public boolean update(Account user) {
        return new MacAppHelper().update(this, user);
    }


    @Override
    public boolean delete(Account user) {
        return new MacAppHelper().delete(this, user);
    }


    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_MAC_APP;
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String s) {
        name = s;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public int getProvisioningProfileID() {
        return provisioningProfileID;
    }

    public int getLastProvisionginProfileID() {
        return lastProvisionginProfileID;
    }


    public String getExternalURL() {
        return externalURL;
    }


    /**
     * An icon whose ID is -1 counts as changed; getIconURL treats the same case as having no URL.
     */
    @Override
    public boolean isIconChanged() {
        return getIcon() != null && getIcon().getID() == -1;
    }


    /**
     * Returns null when no icon is attached, otherwise the icon's own byte contents.
     */
    public byte[] getIconContents() {
        byte[] contents = null;
        if (getIcon() != null) {
            contents = getIcon().getContents();
        }
        return contents;
    }


    @Override
    public String getSeller() {
        return seller;
    }


    @Override
    public void setSeller(String seller) {
        this.seller = seller;
    }


    public String getIpaName() {
        return ipaName;
    }


    public String getBundleID() {
        return bundleID;
    }


    public boolean isFree() {
        return free;
    }


    public SelfServiceObject.DeploymentOptions getDeploymentMethod() {
        return deploymentMethod;
    }


    public boolean isHaveAvailableRedemptionCodes() {
        return haveAvailableRedemptionCodes;
    }


    public Map<String, VolumePurchaseCode> getVppCodesMap() {
        return vppCodesMap;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public void setVersion(String version) {
        this.version = version;
    }


    public void setProvisioningProfileID(int provisioningProfileID) {
        this.provisioningProfileID = provisioningProfileID;
    }


    public void setExternalURL(String externalURL) {
        this.externalURL = externalURL;
    }


    public void setIpaName(String ipaName) {
        this.ipaName = ipaName;
    }


    public void setBundleID(String bundleID) {
        this.bundleID = bundleID;
    }


    public void setFree(boolean free) {
        this.free = free;
    }


    /**
     * Marks the app free when the price parses to zero. Text containing a dot is parsed as a
     * double ("0.00" is free, "1.99" is not), anything else as an int ("0" is free, "3" is not).
     * Any failure, including a null price or text such as "true", is caught and leaves the app
     * marked free.
     */
    public void setFree(String price) {
        try {
            if (price.contains(".")) {
                Double d = Double.parseDouble(price);
                free = d.doubleValue() == 0.00;
            } else {
                int i = Integer.parseInt(price);
                free = i == 0;
            }
        } catch (Exception e) {
            free = true;
        }
    }

    public void setDeploymentMethod(SelfServiceObject.DeploymentOptions deploymentMethod) {
        this.deploymentMethod = deploymentMethod;
    }


    public void setHaveAvailableRedemptionCodes(boolean haveAvailableRedemptionCodes) {
        this.haveAvailableRedemptionCodes = haveAvailableRedemptionCodes;
    }


    public void setVppCodesMap(Map<String, VolumePurchaseCode> vppCodesMap) {
        this.vppCodesMap = vppCodesMap;
    }


    /**
     * Counts over the list from getVppCodes, not the map: five codes with two redeemed give 3.
     */
    public int getAvailableCodeCount() {
        int available = 0;
        for (VolumePurchaseCode m : getVppCodes()) {
            if (!m.isRedeemed()) {
                available++;
            }
        }
        return available;
    }


    /**
     * The complement of getAvailableCodeCount over the same list, so the two always add up to the
     * list size.
     */
    public int getRedeemedCodeCount() {
        int used = 0;
        for (VolumePurchaseCode m : getVppCodes()) {
            if (m.isRedeemed()) {
                used++;
            }
        }
        return used;
    }


    /**
     * When the code string is already in the map, every list entry with that string is replaced by
     * m so list and map refer to the same object; otherwise m is appended. The map entry is set in
     * both cases, and adding a redeemed code never clears haveAvailableRedemptionCodes.
     */
    public void addVPPCode(VolumePurchaseCode m) {
        if (vppCodesMap.containsKey(m.getCode())) {
            // Does not stop at the first match, so any duplicate entries of the same code in the
            // list are all replaced.
            for (int i = 0; i < getVppCodes().size(); i++) {
                if (getVppCodes().get(i).getCode().equals(m.getCode())) {
                    getVppCodes().set(i, m);
                }
            }
        } else {
            getVppCodes().add(m);
        }
        vppCodesMap.put(m.getCode(), m);
        if (!m.isRedeemed()) {
            haveAvailableRedemptionCodes = true;
        }
    }


    public List<VolumePurchaseCode> getUploadedVPPCodes() {
        return uploadedVPPCodes;
    }

    /**
     * Merging happens inside the setter, so the list must not be null: mergeUploadedCodes calls
     * isEmpty on it straight away.
     */
    public void setUploadedVPPCodes(List<VolumePurchaseCode> uploadedVPPCodes) {
        this.uploadedVPPCodes = uploadedVPPCodes;
        mergeUploadedCodes();
    }


    public boolean isVppCodesWereCleared() {
        return vppCodesWereCleared;
    }

    public void setVppCodesWereCleared(boolean vppCodesWereCleared) {
        this.vppCodesWereCleared = vppCodesWereCleared;
    }


    /**
     * For an uploaded code already in the map, only its redeemed flag is copied onto the existing
     * object, keeping that object's other data; unknown codes go through addVPPCode. Example:
     * stored ABC unredeemed, uploaded ABC redeemed plus XYZ, so ABC becomes redeemed and XYZ is
     * added. Stored codes absent from the upload are left as they are.
     */
    public void mergeUploadedCodes() {
        if (uploadedVPPCodes.isEmpty()) {
            jamfLog.debug("No uploaded codes to merge.");
        } else {
            jamfLog.debug("Merging uploaded codes...");
            for (VolumePurchaseCode uploadedCode : uploadedVPPCodes) {
                String code = uploadedCode.getCode();
                if (vppCodesMap.containsKey(code)) {
                    jamfLog.debug("Merging " + code);
                    vppCodesMap.get(code).setRedeemed(uploadedCode.isRedeemed());
                } else {
                    jamfLog.debug("Adding " + code);
                    addVPPCode(uploadedCode);
                }
            }
        }
    }


    /**
     * Builds a name/value summary of the app; html is passed to ObjectDescriptionWriter to choose
     * its output form, and Type is always the literal App Store.
     */
    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Site", getSite());
        description.addAttribute("Version", version, false);
        description.addAttribute("IPA Name", ipaName, true);
        description.addAttribute("Bundle ID", bundleID, true);
        description.addAttribute("Type", "App Store", false);
        description.addAttribute("iTunes Store URL", getiTunesStoreURL(), true);
        description.addAttribute("iTunes ID", getiTunesID(), true);
        description.addAttribute("Free", free);
        description.addSectionBreak();
        description.addAttribute("Deploy via Self Service", getDeploymentMethod().toString(), true);

        return description.toString();
    }


    /**
     * Dispatches on the form field identifier: FIELD_ICON stores the bytes as a new Icon, and the
     * two spreadsheet identifiers read VPP codes from an .xls file. Problems are reported through
     * fileUploadInformation's error message instead of being thrown. The extension test is exact
     * and case-sensitive, so both report.XLS and report.xlsx are rejected.
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
        if (fileIdentifier.equals("FIELD_ICON")) {
            jamfLog.debug("Received upload request for " + fileIdentifier + ":" + fileItem.getName());
            try {
                // If the image type is rejected, the exception is caught before setIcon runs, so
                // the previous icon stays in place.
                setIcon(new Icon(fileItem.getName(), fileItem.get()));
            } catch (UnsupportedImageExtension e) {
                fileUploadInformation.setErrorMessage("File format not supported");
            }

        } else if (fileIdentifier.equals("UPLOAD_VPP_CODES_FOR_ASSISTANT")) {
            fileUploadInformation.setDisplayProcess("Reading Spreadsheet...");
            if (fileItem.getName().endsWith(".xls")) {
                try {

                    // This object is passed to getAppFromSpreadsheet before the codes are read and
                    // merged; any exception from either step ends in the same generic spreadsheet
                    // error, and the store-search status is shown only when both succeed.
                    VolumePurchaseCodeHelper.getAppFromSpreadsheet(fileItem, this);
                    this.setUploadedVPPCodes(VolumePurchaseCodeHelper.readCodesFromSpreadsheet(fileItem));
                    // The guard skips the whole logging loop when debug output is off.
                    if (jamfLog.isDebugEnabled()) {
                        for (VolumePurchaseCode code : this.getUploadedVPPCodes()) {
                            jamfLog.debug("Found VPP code: " + code.getCode());
                        }
                    }
                    fileUploadInformation.setDisplayProcess("Searching for app in App Store...");
                } catch (Exception e) {
                    fileUploadInformation.setErrorMessage("There was an error processing the spreadsheet");
                }
            } else {
                fileUploadInformation.setErrorMessage("The file must use .xls format");
            }
        } else if (fileIdentifier.equals("FIELD_UPLOAD_VPP_SPREADSHEET")) {
            fileUploadInformation.setDisplayProcess("Reading Spreadsheet...");
            if (fileItem.getName().endsWith(".xls")) {
                try {
                    this.setUploadedVPPCodes(VolumePurchaseCodeHelper.readCodesFromSpreadsheet(fileItem));
                } catch (Exception e) {
                    fileUploadInformation.setErrorMessage("There was an error processing the spreadsheet");
                }
            } else {
                fileUploadInformation.setErrorMessage("The file must use .xls format");
            }
            // Runs after every outcome of this branch, including both error cases, so the form is
            // always resubmitted.
            fileUploadInformation.setRunJavaScriptWhenDone("submitFormAsIs");
        } else {
            fileUploadInformation.setErrorMessage("Unknown identifier for this file/object");
        }
    }


    /**
     * Orders apps by name ignoring case, so apple sorts before Banana; a null name on either side
     * throws NullPointerException. It is an instance field, so every MacApp carries its own
     * comparator.
     */
    public Comparator<MacApp> CompareDisplayName = new Comparator<MacApp>() {
        @Override
        public int compare(MacApp s1, MacApp s2) {
            return s1.getName().compareToIgnoreCase(s2.getName());
        }
    };


    /**
     * Sorts the given list in place and returns that same list; Collections.sort is stable, so
     * names that match ignoring case keep their previous order.
     */
    public List<MacApp> sortByDisplayName(List<MacApp> apps) {
        Collections.sort(apps, CompareDisplayName);
        return apps;

    }


    /**
     * Yields an empty string both when there is no icon and when the icon has not been stored yet
     * (ID -1); otherwise it appends the Self Service web clip scaling value to the icon's download
     * URL.
     */
    public String getIconURL() {
        if (getIcon() == null || getIcon().getID() == -1) {
            return "";
        } else {
            return Icon.getDownloadURL(getIcon().getID()) + "&scale=" + IconDownloadServlet.ScalingSize.IOSSELFSERIVCEWEBCLIP.getValue();
        }
    }

    /**
     * Returns null, after logging the error, if clone throws CloneNotSupportedException.
     */
    @Override
    public MacApp getCopy() {
        MacApp o = null;
        try {
            o = (MacApp) clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("MacApp CloneNotSupportedException " + cnse);
        }
        return o;
    }


    /**
     * Per-instance helper that the set_ methods use for scope, site, categories and icons.
     */
    APIScopeSiteUtils dsu = new APIScopeSiteUtils();
    boolean iconAdded = false;

    /**
     * Static, so every MacApp shares one list; it is built when the class loads and rebuilt by
     * refreshTargets.
     */
    private static List<DeployableObject.ScopeTargets> targets;


    static {
        // Runs once at class load and asks UserMigrationHelper about migration state then, so
        // Users appears only if migration had already occurred, until refreshTargets is called.
        refreshTargetsStatic();
    }

    // Setters that apply the fields of an API mac_app component to this object.

    public String set_mac_app(List<XMLObjectPair> fields) {
        // Processes top-level sections in order and stops at the first one that returns a
        // non-blank message; unrecognised section names are ignored. If a section value is not a
        // List the cast throws, and the exception is logged and turned into the returned message.
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("general".equals(fieldName)) {
                    worked = set_general((List<XMLObjectPair>) fieldValue);
                } else if ("scope".equals(fieldName)) {
                    worked = dsu.set_scope(this, (List<XMLObjectPair>) fieldValue);
                } else if ("self_service".equals(fieldName)) {
                    worked = set_self_service((List<XMLObjectPair>) fieldValue);
                } else if ("vpp".equals(fieldName)) {
                    worked = set_vpp((List<XMLObjectPair>) fieldValue);
                }

                // A blank result means the section was applied; any text is an error that ends the
                // loop.
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with policy";
            }
        }
        return worked;
    }

    /**
     * The id entry is ignored here, and unrecognised names fall through without effect. Category
     * accepts either a plain name string or a nested pair list. Any exception from a cast or
     * setter becomes "Problem with general" for that field.
     */
    public String set_general(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if (!"id".equals(fieldName)) {
                    if ("name".equals(fieldName)) {
                        setName((String) fieldValue);
                    } else if ("version".equals(fieldName)) {
                        setVersion((String) fieldValue);
                    } else if ("bundle_id".equals(fieldName)) {
                        setBundleID((String) fieldValue);
                    } else if ("url".equals(fieldName)) {
                        setiTunesStoreURL((String) fieldValue);
                    } else if ("is_free".equals(fieldName)) {
                        // "false" in any case marks the app not free; every other value goes
                        // through the price parser, so "0" and "0.0" are free, "4.99" is not, and
                        // "true" fails to parse and is therefore free.
                        if ("false".equalsIgnoreCase((String) fieldValue)) {
                            setFree(false);
                        } else {
                            setFree((String) fieldValue);
                        }
                    } else if ("icon".equals(fieldName)) {
                        dsu.set_self_service_icon(this, (List<XMLObjectPair>) fieldValue);
                    } else if ("category".equals(fieldName)) {
                        // An exact class test: only a String value takes the name path, and
                        // anything else is cast as a pair list.
                        if (fieldValue.getClass().equals(String.class)) {
                            worked = dsu.set_general_category(this, (String) fieldValue);
                        } else {
                            worked = dsu.set_general_category(this, (List<XMLObjectPair>) fieldValue);
                        }
                    } else if ("site".equals(fieldName)) {
                        worked = dsu.set_site(this, (List<XMLObjectPair>) fieldValue);
                    }
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with general";
            }
        }
        return worked;
    }

    /**
     * The three notification values are collected during the loop and applied only afterwards, and
     * only when non-blank, so an omitted or empty field leaves the stored setting unchanged. The
     * notification flag is enabled only for "true" in any case; any other non-blank value, such as
     * "yes", disables it.
     */
    public String set_self_service(List<XMLObjectPair> fields) {
        String worked = "";
        String notification = "";
        String notificationSubject = "";
        String notificationMessage = "";


        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("install_button_text".equals(fieldName)) {
                    setInstallButtonText((String) fieldValue);
                } else if ("self_service_description".equals(fieldName)) {
                    setSelfServiceDescription((String) fieldValue);
                } else if ("self_service_icon".equals(fieldName)) {
                    dsu.set_self_service_icon(this, (List<XMLObjectPair>) fieldValue);
                } else if ("force_users_to_view_description".equals(fieldName)) {
                    setForceUsersToViewDescription("true".equalsIgnoreCase((String) fieldValue));
                } else if ("feature_on_main_page".equals(fieldName)) {
                    setFeatureOnMainPage("true".equalsIgnoreCase((String) fieldValue));
                } else if ("self_service_categories".equals(fieldName)) {
                    worked = dsu.set_self_service_categories(this, (List<XMLObjectPair>) fieldValue);
                } else if ("notification".equals(fieldName)) {
                    notification = (String) fieldValue;
                } else if ("notification_subject".equals(fieldName)) {
                    notificationSubject = (String) fieldValue;
                } else if ("notification_message".equals(fieldName)) {
                    notificationMessage = (String) fieldValue;
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with self_service";
            }
        }
        // Runs even if the loop stopped early on an error, so notification values read before the
        // failure are still applied.
        SelfServiceNotification ssn = getNotification();
        if (StringUtils.isNotBlank(notification)) {
            ssn.setEnabled("true".equalsIgnoreCase(notification));
        }
        if (StringUtils.isNotBlank(notificationSubject)) {
            ssn.setSubject(notificationSubject);
        }
        if (StringUtils.isNotBlank(notificationMessage)) {
            ssn.setMessage(notificationMessage);
        }
        return worked;
    }

    /**
     * The flag becomes true only for "true" in any case. The admin account ID must parse as an
     * int: "12" sets 12, while "abc" or "" returns an error and stops the loop. The flag's cast
     * has no local catch, so a non-String value there propagates to set_mac_app's handler.
     */
    private String set_vpp(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("assign_vpp_device_based_licenses".equals(fieldName)) {
                setAssignVppDeviceBasedLicenses("true".equalsIgnoreCase((String) fieldValue));
            } else if ("vpp_admin_account_id".equals(fieldName)) {
                try {
                    setVppAdminAccountId(Integer.parseInt((String) fieldValue));
                } catch (Exception e) {
                    worked = "Problem with VPP Admin Account Id";
                }
            }

            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * The id and uri entries are accepted but change nothing. The name becomes ipaName only when
     * non-blank data came with it, and the data itself is not stored by this method; for example,
     * name App.ipa with empty data leaves ipaName as it was.
     */
    public String set_ipa(List<XMLObjectPair> fields) {
        String worked = "";
        String data="";
        String name="";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                } else if ("uri".equals(fieldName)) {
                } else if ("name".equals(fieldName)) {
                    name = (String) fieldValue;
                } else if ("data".equals(fieldName)) {
                    data = (String) fieldValue;
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with IPA";
            }
        }
        if(StringUtils.isNotBlank(data)) {
            setIpaName(name);
        }
        return worked;
    }

    public PurchaseMethod getPurchaseMethod() {
        return purchaseMethod;
    }

    public void setPurchaseMethod(PurchaseMethod purchaseMethod) {
        this.purchaseMethod = purchaseMethod;
    }

    public boolean isPerAppStatusChanged() {
        return perAppStatusChanged;
    }

    public void setPerAppStatusChanged(boolean perAppStatusChanged) {
        this.perAppStatusChanged = perAppStatusChanged;
    }

    @Override
    public String getDeploymentTable() {
        return DEPLOYMENT_TABLE;
    }

    /**
     * Mac apps report fixed answers here: no user-migration dependency, no inventory update
     * required and not deployed as a managed app.
     */
    @Override
    public boolean isDependentOnUserMigration() {
        return false;
    }


    @Override
    public boolean isReconRequired() {
        return false;
    }

    /**
     * This method and the DeployableFile methods after it up to getJSSDownloadURL return fixed
     * null, false or 0 values, and their setters store nothing, so a Mac app never reports a file
     * name, MD5, file type, cloud transfer progress or download URL.
     */
    @Override
    public String getDeployableFileName() {
        return null;
    }

    @Override
    public DeployableFile.DeployableFileType getDeployableFileType() {
        return null;
    }

    @Override
    public String getDefaultIconURI() {
        return DEFAULT_ICON_URI;
    }

    @Override
    public boolean isDeployAsManagedApp() {
        return false;
    }

    @Override
    public void setCloudTransferPercentComplete(int cloudTransferPercentComplete) {

    }

    @Override
    public int getCurrentCloudTransferPercentComplete() {
        return 0;
    }

    @Override
    public boolean isCloudTransferComplete() {
        return false;
    }

    @Override
    public void setCloudTransferComplete(boolean cloudTransferComplete) {

    }

    @Override
    public String getCloudException() {
        return null;
    }

    @Override
    public void setCloudException(String cloudException) {

    }

    @Override
    public void setFileName(String fileName) {

    }

    @Override
    public String getFileName() {
        return null;
    }

    @Override
    public FileUploadHolder getFileUploadHolder() {
        return null;
    }

    @Override
    public void setFileUploadHolder(FileUploadHolder f) {

    }

    @Override
    public String getMD5() {
        return null;
    }

    @Override
    public void setMD5(String md5) {

    }

    @Override
    public DistributionServerFileType getFileType() {
        return null;
    }

    @Override
    public DistributionServerFileType getJDSType() {
        return null;
    }

    @Override
    public DistributionTechnologyInventoryFile getInventoryFile() {
        return null;
    }

    @Override
    public boolean isAvailableForDownload() {
        return false;
    }

    @Override
    public String getJSSDownloadURL() {
        return null;
    }


    /**
     * Returns the shared unmodifiable list, so callers cannot add or remove targets through it.
     */
    @Override
    public List<DeployableObject.ScopeTargets> getTargets() {
        return targets;
    }

    @Override
    public void refreshTargets() {
        refreshTargetsStatic();
    }

    /**
     * The eight base targets are always added in this fixed order, with Users as a ninth only
     * after user migration. Filling a local list and assigning it once means a reader of targets
     * sees either the old complete list or the new one.
     */
    private static void refreshTargetsStatic() {
        List<DeployableObject.ScopeTargets> tmpList = new ArrayList<DeployableObject.ScopeTargets>();
        tmpList.add(DeployableObject.ScopeTargets.Buildings);
        tmpList.add(DeployableObject.ScopeTargets.Departments);
        tmpList.add(DeployableObject.ScopeTargets.MobileDeviceGroups);
        tmpList.add(DeployableObject.ScopeTargets.LDAPUsernames);
        tmpList.add(DeployableObject.ScopeTargets.LDAPUserGroups);
        tmpList.add(DeployableObject.ScopeTargets.NetworkSegments);
        tmpList.add(DeployableObject.ScopeTargets.Computers);
        tmpList.add(DeployableObject.ScopeTargets.ComputerGroups);
        if (UserMigrationHelper.hasUserMigrationOccurred()) {
            tmpList.add(DeployableObject.ScopeTargets.Users);
        }
        targets = Collections.unmodifiableList(tmpList);
    }
    /**
     * Compares by identity with the SELFSERVICE constant, so every other deployment option, and a
     * null one, gives false.
     */
    @Override
    public boolean isSelfService() {
        return (getDeploymentMethod() == SelfServiceObject.DeploymentOptions.SELFSERVICE);
    }

    @Override
    public SelfServiceObject.EntityType getEntityType() {
        return SelfServiceObject.EntityType.MAC_APP;
    }
}
