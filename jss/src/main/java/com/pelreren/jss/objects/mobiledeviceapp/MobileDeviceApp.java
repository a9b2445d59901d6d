/*
 * Holds one mobile device app record and ties it to persistence, file upload, API input,
 * self-service installs and version ordering. Create, read, update and delete go through
 * MobileDeviceAppHelper. Uploads and API input fill the fields that decide where the IPA lives: in
 * memory with ipaState NEEDS_INSERT when no distribution technology is master, otherwise in a
 * FileUploadHolder with the distribution-server hosting location. VPP codes are kept twice, in
 * vppCodesMap keyed by code and in the list from getVppCodes, and addVPPCode, mergeUploadedCodes
 * and clearVPPCodes change both. API scope edits collect in a lazily created Delta of device IDs,
 * which is then written back as the scoped device set.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.client.communication.actions.policy.FileDistributionSource;
import com.pelreren.jss.client.communication.actions.policy.FileSourceHelper;
import com.pelreren.jss.exceptions.UnsupportedImageExtension;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.iosselfservice.IOSSelfServiceResource;
import com.pelreren.jss.frontend.iosselfservice.xml.MDSSResponse;
import com.pelreren.jss.frontend.iosselfservice.xml.MDSSStatus;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotification;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.FileUploadHolder;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconDownloadServlet;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyInventoryFile;
import com.pelreren.jss.objects.downloadablefile.DownloadableFile;
import com.pelreren.jss.objects.downloadablefile.DownloadableFileHelper;
import com.pelreren.jss.objects.iosdevice.IOSDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCodeHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppDeviceAssignable;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.Delta;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.FileUtils;
import com.pelreren.jss.utils.MethodSelector;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileDeviceApp extends App implements Cloneable, IOSSelfServiceResource, VppDeviceAssignable, Comparable<MobileDeviceApp> {

    private static final Logger jamfLog = Logger.getLogger(MobileDeviceApp.class);

    /**
     * Hosting codes stored in the hosting_location column and switched on by
     * getMobileDeviceAppURL. A value that matches none of its cases, such as HOSTED_UNKNOWN,
     * leaves the URL empty.
     */
    public static final int HOSTED_UNKNOWN = -1;

    public static final int HOSTED_IN_JSS = 0;
    public static final int HOSTED_EXTNERALLY = 1;
    public static final int HOSTED_IN_DISTRIBUTION_SERVER = 2;

    /**
     * Returned by getDeploymentTable as the name of the table that holds this app's deployment
     * rows.
     */
    private static final String DEPLOYMENT_TABLE = "mobile_device_app_deployment";

    /**
     * Where the IPA bytes stand. NONE is the starting state, NEEDS_INSERT and NEEDS_DELETE are set
     * by setIpaContents for non-null and null bytes, and IN_DB is set only by calculateIpaState.
     * getIpaContents picks its source from this state.
     */
    public static enum IpaState {NONE, NEEDS_DELETE, NEEDS_INSERT, IN_DB}

    private int id = -1;
    private String name = "";
    private String description = "";
    private String version = "";
    private PurchaseMethod purchaseMethod = PurchaseMethod.VPPCode;
    private String ipaName = "";
    /**
     * Only handed out by getIpaContents while ipaState is NEEDS_INSERT. In the IN_DB state the
     * bytes are fetched from the helper on each call instead.
     */
    private byte[] ipaContents;
    private MobileDeviceApp.IpaState ipaState = IpaState.NONE;
    private int iconID = -1;
    private Icon icon;
    private int provisioningProfileID = -1;
    /**
     * Set only by the result set constructor and never by setProvisioningProfileID. After an edit
     * the two profile IDs therefore differ, and the getter reports the value as loaded.
     */
    private int lastProvisionginProfileID = -1;
    private int hostingLocation = HOSTED_IN_JSS;
    private String externalURL = "";
    private String bundleID = "";
    private String seller = "";
    private String md5 = "";
    private boolean takeOverManagement = false;
    private boolean free = false;
    private boolean makeAvailableAfterInstall = true;
    /**
     * The API field deploy_automatically is stored here inverted: "true" makes this false.
     */
    private boolean deployedViaSelfService = true;
    /**
     * Set to true only by addVPPCode, when it adds an unredeemed code, or through the setter.
     * Redeeming or clearing codes does not reset it.
     */
    private boolean haveAvailableRedemptionCodes = false;
    /**
     * Keyed by the code string. addVPPCode keeps it pointing at the same objects as the list from
     * getVppCodes, so changing a code through the map also changes the list entry.
     */
    private Map<String, VolumePurchaseCode> vppCodesMap = new HashMap<String, VolumePurchaseCode>();
    /**
     * Codes read from an uploaded spreadsheet. The setter merges them into vppCodesMap as soon as
     * they are assigned.
     */
    private List<VolumePurchaseCode> uploadedVPPCodes = new ArrayList<VolumePurchaseCode>();
    private boolean vppCodesWereCleared = false;
    private com.pelreren.jss.objects.packages.Package.TransferType transferType = null;
    private boolean cloudTransferComplete = false;
    private int cloudTransferPercentComplete = 0;
    /**
     * Progress state for transfers to a cloud distribution point, read and written through the
     * accessors further down. Within this file only those accessors use samplingTimeInMillis and
     * startTime.
     */
    private int samplingTimeInMillis = 500;
    private String cloudException = "";
    private long startTime = 0;
    private FileUploadHolder fileUploadHolder;
    private String perAppVpnName = "None";
    private boolean perAppStatusChanged = false;
    /**
     * Built on first use by getDelta from the app's current device IDs, then reused, so every
     * later scope addition or deletion collects in the same Delta.
     */
    private Delta<Integer> delta = null;


    /**
     * Both constructors call this first, so the privilege names, site awareness and display names
     * are set before any field is loaded.
     */
    @Override
    protected void init() {
        privilegeCreate = "Create Mobile Device Applications";
        privilegeRead = "Read Mobile Device Applications";
        privilegeUpdate = "Update Mobile Device Applications";
        privilegeDelete = "Delete Mobile Device Applications";
        siteAware = true;
        humanReadableName = "Mobile Device Application";
        humanReadableNamePlural = "Mobile Device Applications";
    }

    public MobileDeviceApp() {
        init();
    }

    /**
     * Reads the current row of rs. Flags stored as integers count as true only when the column
     * equals 1, except available_after_install, which is read through getBoolean. A column label
     * missing from the result set makes the JDBC getter throw SQLException.
     */
    public MobileDeviceApp(ResultSet rs) throws SQLException {
        init();
        setID(rs.getInt("mobile_device_app_id"));
        setName(rs.getString("app_name"));
        setDescription(rs.getString("description"));
        setVersion(rs.getString("current_version"));
        setIconID(rs.getInt("icon_attachment_id"));
        setProvisioningProfileID(rs.getInt("provisioning_profile_id"));
        lastProvisionginProfileID = rs.getInt("provisioning_profile_id");
        setiTunesStoreURL(rs.getString("itunes_store_url"));
        setBundleID(rs.getString("bundle_id"));
        setHostingLocation(rs.getInt("hosting_location"));
        setExternalURL(rs.getString("external_url"));
        setDeployedViaSelfService(rs.getInt("deployed_via_self_service") == 1);
        setRemoveAppWhenMDMProfileIsRemoved(rs.getInt("remove_app_when_mdm_profile_removed") == 1);
        setPreventBackupOfAppData(rs.getInt("prevent_backup_of_app_data") == 1);
        setKeepDescriptionAndIconUpToDate(rs.getInt("keep_description_and_icon_up_to_date") == 1);
        setTakeOverManagement(rs.getInt("take_over_management") == 1);
        setITunesRegion(rs.getString("itunes_region"));
        setITunesSyncTime(rs.getInt("itunes_sync_time"));
        setFree(rs.getInt("is_free") == 1);
        setiTunesID(rs.getString("itunes_id"));
        setDeployAsManagedApp(rs.getInt("deploy_as_managed_app") == 1);
        setIpaName(rs.getString("ipa_name"));
        setMD5(rs.getString("md5"));
        setPerAppVpnName(rs.getString("per_app_vpn_name"));
        setPerAppVpnUUID(rs.getString("per_app_vpn_uuid"));
        // The stored integer is turned back into an enum by PurchaseMethod.fromValue, so the
        // column must hold a value that method accepts.
        setPurchaseMethod(PurchaseMethod.fromValue(rs.getInt("purchase_method")));
        setDeleted(rs.getInt("deleted") == 1);
        setVppAdminAccountId(rs.getInt("vpp_admin_account_id"));
        setAssignVppDeviceBasedLicenses(rs.getInt("assign_vpp_device_based_licenses") == 1);
        setMakeAvailableAfterInstall(rs.getBoolean("available_after_install"));
        setFeatureOnMainPage(rs.getInt("featured") == 1);
    }


    /**
     * Depends only on name. A null name gives 31 * 1 + 0 = 31, and any other name gives 31 +
     * name.hashCode(), so two apps with the same name hash alike whatever their IDs.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0
                : name.hashCode());
        return result;
    }


    /**
     * Each CRUD call builds a fresh MobileDeviceAppHelper and hands it this object. read passes
     * only the ID, so its result is the object the helper returns, not this one.
     */
    @Override
    public boolean create(Account user) {
        return new MobileDeviceAppHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new MobileDeviceAppHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new MobileDeviceAppHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new MobileDeviceAppHelper().delete(this, user);
    }

    @Override
    public int getID() {
        return id;
    }

    /**
     * Returns the object-type constant shared by all mobile device apps, not the record ID; use
     * getID for the record.
     */
    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_MOBILE_DEVICE_APP;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setID(int i) {
        id = i;
    }

    @Override
    public void setName(String s) {
        name = s;
    }

    public boolean isMakeAvailableAfterInstall() {
        return makeAvailableAfterInstall;
    }

    public void setMakeAvailableAfterInstall(boolean makeAvailableAfterInstall) {
        this.makeAvailableAfterInstall = makeAvailableAfterInstall;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public int getIconID() {
        return iconID;
    }

    public int getProvisioningProfileID() {
        return provisioningProfileID;
    }

    public int getLastProvisionginProfileID() {
        return lastProvisionginProfileID;
    }

    public int getHostingLocation() {
        return hostingLocation;
    }

    public String getExternalURL() {
        return externalURL;
    }

    /**
     * True only while an Icon object is held and its ID is -1. An icon loaded by ID in getIconName
     * or getIconContents is cached in the same field, so this check sees it too.
     */
    @Override
    public boolean isIconChanged() {
        return icon != null && icon.getID() == -1;
    }

    /**
     * Loads the icon by iconID on first use and caches it in the icon field. If none is found, for
     * example when iconID is -1 and the helper returns null, the result is an empty string.
     */
    @Override
    public String getIconName() {
        if (icon == null) {
            icon = IconHelper.getIconByID(iconID);
        }
        String iconName = "";
        if (icon != null) {
            iconName = icon.getName();
        }
        return iconName;
    }

    /**
     * Shares the lazy load with getIconName, so whichever runs first fetches the icon and the
     * other reuses it. Returns null when no icon can be found.
     */
    public byte[] getIconContents() {
        if (icon == null) {
            icon = IconHelper.getIconByID(iconID);
        }
        byte[] contents = null;
        if (icon != null) {
            contents = icon.getContents();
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

    public boolean isDeployedViaSelfService() {
        return deployedViaSelfService;
    }

    public boolean isHaveAvailableRedemptionCodes() {
        return haveAvailableRedemptionCodes;
    }

    public Map<String, VolumePurchaseCode> getVppCodesMap() {
        return vppCodesMap;
    }

    /**
     * The source depends on ipaState. IN_DB queries the helper by ID on every call, NEEDS_INSERT
     * returns the bytes held in memory, and NONE or NEEDS_DELETE return null even if ipaContents
     * is still set.
     */
    public byte[] getIpaContents() {
        if (getIpaState() == MobileDeviceApp.IpaState.IN_DB) {
            return MobileDeviceAppHelper.lookupIpaContentsForApp(getID());
        }
        if (this.getIpaState() == MobileDeviceApp.IpaState.NEEDS_INSERT) {
            return ipaContents;
        }
        return null;
    }

    /**
     * Passing null marks the IPA for deletion rather than just clearing the field. Any bytes mark
     * it for insert, which makes getIpaContents return them until the state changes.
     */
    public void setIpaContents(byte[] ipaContents) {
        if (ipaContents == null) {
            this.setIpaState(MobileDeviceApp.IpaState.NEEDS_DELETE);
        } else {
            this.setIpaState(MobileDeviceApp.IpaState.NEEDS_INSERT);
        }
        this.ipaContents = ipaContents;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setIconID(int iconID) {
        this.iconID = iconID;
    }

    public void setProvisioningProfileID(int provisioningProfileID) {
        this.provisioningProfileID = provisioningProfileID;
    }

    public void setHostingLocation(int hostingLocation) {
        this.hostingLocation = hostingLocation;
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
     * Parses a price string. "1.99" contains a dot, parses as a double and is not free; "0.00" and
     * "0" parse to zero and are free. Text such as "Free", an empty string or null throws, and the
     * catch then marks the app free.
     */
    public void setFree(String price) {
        try {
            if (price.contains(".")) {
                Double d = Double.parseDouble(price);
                this.free = d == 0;
            } else {
                int i = Integer.parseInt(price);
                this.free = i == 0;
            }
        } catch (Exception e) {
            free = true;
        }
    }

    public void setDeployedViaSelfService(boolean deployedViaSelfService) {
        this.deployedViaSelfService = deployedViaSelfService;
    }

    public void setHaveAvailableRedemptionCodes(boolean haveAvailableRedemptionCodes) {
        this.haveAvailableRedemptionCodes = haveAvailableRedemptionCodes;
    }

    public void setVppCodesMap(Map<String, VolumePurchaseCode> vppCodesMap) {
        this.vppCodesMap = vppCodesMap;
    }

    /**
     * Counts over the list from getVppCodes, not over vppCodesMap. With three codes of which one
     * is redeemed it returns 2, and getRedeemedCodeCount returns 1.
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
     * Keeps the list and the map in step. A code already in the map has every list entry with the
     * same code string replaced in place, so list order is kept; a new code is appended. Then the
     * map entry is set.
     */
    public void addVPPCode(VolumePurchaseCode m) {
        if (vppCodesMap.containsKey(m.getCode())) {
            for (int i = 0; i < getVppCodes().size(); i++) {
                if (getVppCodes().get(i).getCode().equals(m.getCode())) {
                    getVppCodes().set(i, m);
                }
            }
        } else {
            getVppCodes().add(m);
        }
        // Runs in both branches so the map always holds the latest object for the code, which is
        // the one mergeUploadedCodes later updates.
        vppCodesMap.put(m.getCode(), m);
        if (!m.isRedeemed()) {
            haveAvailableRedemptionCodes = true;
        }
    }

    public List<VolumePurchaseCode> getUploadedVPPCodes() {
        return uploadedVPPCodes;
    }

    /**
     * The merge runs at once, so existing codes must already be in vppCodesMap before this call.
     * Otherwise every uploaded code is treated as new and appended.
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
     * Reconciles spreadsheet codes with known codes. A code already in the map keeps its object
     * and takes only the uploaded redeemed flag. A new code goes through addVPPCode, which appends
     * it to the list and may set haveAvailableRedemptionCodes. An empty upload list returns at
     * once.
     */
    public void mergeUploadedCodes() {
        if (uploadedVPPCodes.isEmpty()) {
            jamfLog.debug("No uploaded codes to merge.");
            return;
        } else {
            jamfLog.debug("Merging uploaded codes...");
        }
        for (VolumePurchaseCode uploadedCode : uploadedVPPCodes) {
            String code = uploadedCode.getCode();
            if (vppCodesMap.containsKey(code)) {
                // code already exists
                jamfLog.debug("Merging " + code);
                // Changing the map's object also changes the list, because addVPPCode put the same
                // instance in both.
                vppCodesMap.get(code).setRedeemed(uploadedCode.isRedeemed());
            } else {
                jamfLog.debug("Adding " + code);
                addVPPCode(uploadedCode);
            }
        }
    }

    /**
     * Builds the audit text. Common attributes come first, then type-specific ones: store URL,
     * store ID and price flag for store apps, or the provisioning profile for in-house apps when
     * one is found. The deployment flags follow a section break.
     */
    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Site", this.getSite());
        description.addAttribute("Version", version, false);
        description.addAttribute("IPA Name", ipaName, true);
        description.addAttribute("Bundle ID", bundleID, true);

        if (getType() == AppType.Unknown) {
            description.addAttribute("Type", "Unknown", false);
        } else if (getType() == AppType.AppStore) {
            description.addAttribute("Type", "App Store", false);
            description.addAttribute("iTunes Store URL", getiTunesStoreURL(), true);
            description.addAttribute("iTunes ID", getiTunesID(), true);
            description.addAttribute("Free", free);
        } else {
            description.addAttribute("Type", "In-house", false);
            // The profile is looked up by ID twice, once to test for null and once to add it, so a
            // missing profile leaves the attribute out.
            if (ProvisioningProfileHelper.getProvisioningProfileByID(this.provisioningProfileID) != null) {
                description.addAttribute("Provisioning Profile",
                        ProvisioningProfileHelper.getProvisioningProfileByID(this.provisioningProfileID));
            }
        }
        description.addSectionBreak();
        description.addAttribute("Deploy via Self Service", this.deployedViaSelfService);
        description.addAttribute("Deploy as managed", isDeployAsManagedApp());
        description.addAttribute("Remove app when MDM profile is removed",
                isRemoveAppWhenMDMProfileIsRemoved());
        description.addAttribute("Prevent backup of data", isPreventBackupOfAppData());
        return description.toString();
    }


    @Override
    public String getMD5() {
        return md5;
    }

    @Override
    public void setMD5(String md5) {
        this.md5 = md5;
    }


    public boolean doTakeOverManagement() {
        return takeOverManagement;
    }

    public void setTakeOverManagement(boolean takeOverManagement) {
        this.takeOverManagement = takeOverManagement;
    }


    /**
     * Dispatches on the form's file identifier, which is compared case-sensitively: "Icon", "App",
     * "UPLOAD_VPP_CODES_FOR_ASSISTANT" or "Spreadsheet". Errors are reported through
     * fileUploadInformation rather than thrown, and each branch changes only the fields for that
     * file kind.
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
        if (fileIdentifier.equals("Icon")) {
            jamfLog.debug("Received upload request for " + fileIdentifier + ":" + fileItem.getName());
            try {
                // Replaces any cached icon with one built from the uploaded bytes. An unsupported
                // image extension leaves the previous icon in place and reports the error.
                icon = new Icon(fileItem.getName(), fileItem.get());
            } catch (UnsupportedImageExtension e) {
                fileUploadInformation.setErrorMessage("File format not supported");
            }
        } else if (fileIdentifier.equals("App")) {
            jamfLog.debug("Received upload request for " + fileIdentifier + ":" + fileItem.getName());

            // The extension test is case-sensitive, so "App.IPA" is rejected with the format
            // message.
            if (fileItem.getName().endsWith(".ipa")) {
                // reject filenames containing unsupported characters
                if (FileUtils.containsInvalidCharacters(fileItem.getName())) {
                    fileUploadInformation.setErrorMessage("The file \"" + fileItem.getName() +
                            "\" has unsupported characters ( /:?<>\\*|\"[] ) in the filename and cannot be uploaded.");
                    return;
                }
                // Rejects the upload when another app already uses this IPA file name. An app with
                // the same ID may re-upload its own file.
                MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByIpaName(fileItem.getName());
                if (app != null && app.getID() != getID()) {
                    fileUploadInformation.setErrorMessage("An app with the filename \"" + fileItem.getName() + "\" already exists.");
                    return;
                }
                // Set before unpacking so the IPA name is in place even if the helper fails. An
                // IOException from the stream is swallowed, leaving whatever fields unpackIPA had
                // filled.
                ipaName = fileItem.getName();
                try {
                    MobileDeviceAppHelper.unpackIPA(fileItem.getInputStream(), this);
                } catch (IOException e) {
                }
                // Without a master distribution technology the bytes stay in memory with state
                // NEEDS_INSERT and hosting in the database. Otherwise the file item is wrapped in
                // a FileUploadHolder for transfer and the bytes are not kept here.
                if (!CloudDistributionPointHelper.isMasterDistributionTechnology() && !DistributionServerHelper.isMasterDistributionTechnology()) {
                    setIpaContents(fileItem.get());
                    setHostingLocation(HOSTED_IN_JSS);
                } else {
                    setFileUploadHolder(new FileUploadHolder(fileItem, this));
                    setHostingLocation(HOSTED_IN_DISTRIBUTION_SERVER);
                }
                // Falls back to the uploaded file name only when unpacking left the display name
                // or file name blank.
                if (StringUtils.isBlank(getName())) {
                    setName(fileItem.getName());
                }
                if (StringUtils.isBlank(getFileName())) {
                    setFileName(fileItem.getName());
                }
                // org.json's append stores each value inside a JSON array, so the page script
                // receives, for example,
                // {"name":["Notes"],"version":["2.1"],"bundleId":[...],"iconName":[""]}. The icon
                // name is looked up by ID, not from the newly uploaded icon.
                JSONObject jsObj = new JSONObject();
                try {
                    jsObj.append("name", getName());
                    jsObj.append("version", getVersion());
                    jsObj.append("bundleId", getBundleID());
                    String iconName = "";
                    if (getIconID() != -1) {
                        Icon i = IconHelper.getIconByID(getIconID());
                        if (i != null) {
                            iconName = i.getName();
                        }
                    }
                    jsObj.append("iconName", iconName);
                } catch (JSONException ignored) {
                }
                String jsParam = jsObj.toString();

                // Once the upload completes, the page is told to call updateIpaInfo with the JSON
                // above so the form shows the values read from the IPA.
                fileUploadInformation.setRunJavaScriptWhenDone("updateIpaInfo");
                fileUploadInformation.setJavascriptParameter(jsParam);
            } else {
                fileUploadInformation.setErrorMessage("The file must use .ipa format");
            }
        } else if (fileIdentifier.equals("UPLOAD_VPP_CODES_FOR_ASSISTANT")) {
            // The assistant branch reads the same spreadsheet twice: first to fill app details,
            // then to read the codes, which setUploadedVPPCodes merges at once. Any exception from
            // either read becomes one generic error message.
            fileUploadInformation.setDisplayProcess("Reading Spreadsheet...");

            if (fileItem.getName().endsWith(".xls")) {
                try {
                    VolumePurchaseCodeHelper.getAppFromSpreadsheet(fileItem, this);
                    setUploadedVPPCodes(VolumePurchaseCodeHelper.readCodesFromSpreadsheet(fileItem));
                    for (VolumePurchaseCode m : getUploadedVPPCodes()) {
                        jamfLog.debug("Found VPP code: " + m.getCode());
                    }
                    fileUploadInformation.setDisplayProcess("Searching for app in App Store...");
                } catch (Exception e) {
                    fileUploadInformation.setErrorMessage("There was an error processing the spreadsheet");
                }
            } else {
                fileUploadInformation.setErrorMessage("The file must use .xls format");
            }
        } else if (fileIdentifier.equals("Spreadsheet")) {
            // Unlike the assistant branch this reads only the codes. submitFormAsIs is requested
            // after the if/else, so it is set even when the format or parsing failed.
            fileUploadInformation.setDisplayProcess("Reading Spreadsheet...");

            if (fileItem.getName().endsWith(".xls")) {
                try {
                    setUploadedVPPCodes(VolumePurchaseCodeHelper.readCodesFromSpreadsheet(fileItem));
                } catch (Exception e) {
                    fileUploadInformation.setErrorMessage("There was an error processing the spreadsheet");
                }
            } else {
                fileUploadInformation.setErrorMessage("The file must use .xls format");
            }
            fileUploadInformation.setRunJavaScriptWhenDone("submitFormAsIs");
        } else {
            fileUploadInformation.setErrorMessage("Unknown identifier for this file/object");
        }

    }

    /**
     * Starts a new in-house app from an uploaded IPA, with the same duplicate-name check and
     * hosting decision as the "App" branch of uploadFile. It returns false with an error message
     * for a non-.ipa name or a name taken by another app, and true otherwise.
     */
    @Override
    public boolean initFromFile(FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation) {
        if (fileItem.getName().endsWith(".ipa")) {
            MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByIpaName(fileItem.getName());
            if (app != null && app.getID() != getID()) {
                fileUploadInformation.setErrorMessage("An app with the filename \"" + fileItem.getName() + "\" already exists.");
                return false;
            }
            setType(AppType.InHouse);
            fileUploadInformation.setDisplayProcess("Reading IPA file...");
            ipaName = fileItem.getName();
            fileUploadInformation.setDisplayProcess("Reading Defaults from IPA file...");
            try {
                MobileDeviceAppHelper.unpackIPA(fileItem.getInputStream(), this);
            } catch (IOException e) {
            }
            if (!CloudDistributionPointHelper.isMasterDistributionTechnology() && !DistributionServerHelper.isMasterDistributionTechnology()) {
                setIpaContents(fileItem.get());
                setHostingLocation(HOSTED_IN_JSS);
            } else {
                setFileUploadHolder(new FileUploadHolder(fileItem, this));
                setHostingLocation(HOSTED_IN_DISTRIBUTION_SERVER);
            }
            return true;
        } else {
            fileUploadInformation.setErrorMessage("The file must use .ipa format");
            return false;
        }
    }

    // Used to sort the arrays in alphabetical order
    public Comparator<MobileDeviceApp> CompareDisplayName = new Comparator<MobileDeviceApp>() {
        // Compares display names ignoring case, so "alpha" sorts before "Beta". Both names must be
        // non-null.
        @Override
        public int compare(MobileDeviceApp s1, MobileDeviceApp s2) {
            return s1.getName().compareToIgnoreCase(s2.getName());
        }
    };

    /**
     * Sorts the given list in place and returns that same list, not a copy.
     */
    public List<MobileDeviceApp> sortByDisplayName(List<MobileDeviceApp> a) {
        Collections.sort(a, CompareDisplayName);
        return a;
    }

    public String getIconURL() {
        return getIconURL(IconDownloadServlet.ScalingSize.IOSSELFSERIVCEWEBCLIP);
    }

    /**
     * Returns an empty string when no icon is set (iconID -1). Otherwise it appends the scale
     * value to the icon download URL, so the scaling choice reaches the download servlet as a
     * query parameter.
     */
    public String getIconURL(IconDownloadServlet.ScalingSize scaleType) {
        if (iconID == -1) {
            return "";
        }
        return Icon.getDownloadURL(iconID) + "&scale=" + scaleType.getValue();
    }

    /**
     * The label of the first option depends on whether a distribution technology is master. The
     * web server option is always added second.
     */
    public InputField.SelectOptions getHostingOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        if (!DistributionServerHelper.isMasterDistributionTechnology() && !CloudDistributionPointHelper.isMasterDistributionTechnology()) {
            options.addOption(HOSTED_IN_DISTRIBUTION_SERVER, "pelreren database");
        } else {
            options.addOption(HOSTED_IN_DISTRIBUTION_SERVER, "Distribution Points");
        }
        options.addOption(HOSTED_EXTNERALLY, "Web Server");
        return options;
    }


    @Override
    public void setCloudTransferPercentComplete(int cloudTransferPercentComplete) {
        this.cloudTransferPercentComplete = cloudTransferPercentComplete;
    }

    @Override
    public int getCurrentCloudTransferPercentComplete() {
        return cloudTransferPercentComplete;
    }

    @Override
    public boolean isCloudTransferComplete() {
        return cloudTransferComplete;
    }


    @Override
    public void setCloudTransferComplete(boolean cloudTransferComplete) {
        this.cloudTransferComplete = cloudTransferComplete;
    }

    @Override
    public String getCloudException() {
        return cloudException;
    }

    @Override
    public void setCloudException(String cloudException) {
        this.cloudException = cloudException;
    }


    public int getSamplingTimeInMillis() {
        return samplingTimeInMillis;
    }

    public void setSamplingTimeInMillis(int samplingTimeInMillis) {
        this.samplingTimeInMillis = samplingTimeInMillis;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public com.pelreren.jss.objects.packages.Package.TransferType getTransferType() {
        return transferType;
    }

    public void setTransferType(com.pelreren.jss.objects.packages.Package.TransferType transferType) {
        this.transferType = transferType;
    }

    public MobileDeviceApp.IpaState getIpaState() {
        return ipaState;
    }

    public void setIpaState(MobileDeviceApp.IpaState ipaState) {
        this.ipaState = ipaState;
    }


    /**
     * Only ever moves the state to IN_DB. If the helper finds no stored IPA, the current state,
     * such as NEEDS_INSERT, is left alone.
     */
    public void calculateIpaState() {
        if (MobileDeviceAppHelper.ipaExistsForApp(getID())) {
            this.setIpaState(IpaState.IN_DB);
        }
    }

    /**
     * Builds the install URL from the hosting location. Database hosting gives the server's https
     * base URL plus "/mobiledeviceapp/?id=" and the ID. External hosting replaces only spaces with
     * %20. Distribution hosting takes the first source's full URL, using the device-aware source
     * list when a device is given. Any other code, or no sources, gives "".
     */
    public String getMobileDeviceAppURL(MobileDevice mobileDevice) {
        String ipaUrl = "";
        switch (getHostingLocation()) {
            case HOSTED_IN_JSS:
                ipaUrl = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "/mobiledeviceapp/?id=" + getID();
                break;
            case HOSTED_EXTNERALLY:
                ipaUrl = getExternalURL().replace(" ", "%20");
                break;
            case HOSTED_IN_DISTRIBUTION_SERVER:
                List<FileDistributionSource.FileSource> sources;
                if (mobileDevice == null) {
                    sources = FileSourceHelper.createDistributionSourcesList(this);
                } else {
                    sources = FileSourceHelper.createDistributionSourcesList(mobileDevice, this);
                }
                if (sources != null && !sources.isEmpty()) {
                    ipaUrl = sources.get(0).fullUrl;
                }
                break;
        }
        return ipaUrl;
    }

    /**
     * Returns null after logging if cloning throws CloneNotSupportedException, so callers must
     * handle a null copy.
     */
    @Override
    public MobileDeviceApp getCopy() {
        MobileDeviceApp o = null;
        try {
            o = (MobileDeviceApp) clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("MobileDeviceApp CloneNotSupportedException " + cnse);
        }
        return o;
    }

    /**
     * One scope, site, category and icon helper per app instance, used by the API setters below.
     */
    APIScopeSiteUtils dsu = new APIScopeSiteUtils();
    boolean iconAdded = false;

    /**
     * Applies a parsed API document section by section and returns "" on success or the first
     * error text, stopping at that error. Unrecognised section names are skipped.
     */
    public String set_mobile_device_application(List<XMLObjectPair> fields) {
        String worked = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            if ("general".equals(fieldName)) {
                worked = set_general((List) fieldValue);
            } else if ("scope".equals(fieldName)) {
                // Scope is applied in two steps: set_scope first, then the device additions and
                // deletions collected in the Delta. The Delta is written back as the device ID set
                // only when both steps succeed and it reports a change.
                worked = dsu.set_scope(this, (List) fieldValue);
                if (StringUtils.isBlank(worked)) {
                    worked = check_additions_deletions((List) fieldValue);
                    if (StringUtils.isBlank(worked) && getDelta().isChanged()) {
                        setMobileDeviceIDs((Set) getDelta().aggregate());
                    }
                }
            } else if ("self_service".equals(fieldName)) {
                worked = set_self_service((List) fieldValue);
            } else if ("vpp".equals(fieldName)) {
                worked = set_vpp((List) fieldValue);
            }

            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }

        return worked;
    }

    /**
     * Applies general fields by name; "id" and "host_externally" are read but ignored. Boolean
     * fields count as true only for a case-insensitive "true", so "yes" or "1" set false. A cast
     * or setter exception turns into "Problem with general".
     */
    public String set_general(List<XMLObjectPair> fields) {
        String worked = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                // we can ignore ID
                if ("id".equals(fieldName)) {
                } else if ("name".equals(fieldName)) {
                    setName((String) fieldValue);
                } else if ("version".equals(fieldName)) {
                    setVersion((String) fieldValue);
                } else if ("bundle_id".equals(fieldName)) {
                    setBundleID((String) fieldValue);
                } else if ("application_url".equals(fieldName)) {
                    setExternalURL((String) fieldValue);
                } else if ("url".equals(fieldName) || "itunes_store_url".equals(fieldName)) {
                    setiTunesStoreURL((String) fieldValue);
                } else if ("host_externally".equals(fieldName)) {
                    // actually ignore on input
                } else if ("external_url".equals(fieldName)) {
                    setExternalURL((String) fieldValue);
                } else if ("free".equals(fieldName)) {
                    // The free flag comes from a price-style string, so "0" or "0.0" mean free and
                    // any unparsable text also means free, as setFree(String) shows.
                    setFree((String) fieldValue);
                } else if ("take_over_management".equals(fieldName)) {
                    setTakeOverManagement(Boolean.parseBoolean((String) fieldValue));
                } else if ("deployment".equals(fieldName)) {
                    set_deployment((List) fieldValue);
                } else if ("ipa".equals(fieldName)) {
                    set_ipa((List) fieldValue);
                } else if ("icon".equals(fieldName)) {
                    dsu.set_self_service_icon(this, (List) fieldValue);
                } else if ("site".equals(fieldName)) {
                    worked = dsu.set_site(this, (List) fieldValue);
                } else if ("category".equals(fieldName)) {
                    // The category may arrive as a plain string or as a nested list of fields, and
                    // the helper overload is chosen by the value's runtime class.
                    if (fieldValue.getClass().equals(String.class)) {
                        worked = dsu.set_general_category(this, (String) fieldValue);
                    } else {
                        worked = dsu.set_general_category(this, (List) fieldValue);
                    }
                } else if ("deploy_automatically".equals(fieldName)) {
                    // Inverted on purpose to match the field meaning: automatic deployment means
                    // not through self service, so "true" stores false.
                    setDeployedViaSelfService(!"true".equalsIgnoreCase((String) fieldValue));
                } else if ("deploy_as_managed_app".equals(fieldName)) {
                    setDeployAsManagedApp("true".equalsIgnoreCase((String) fieldValue));
                } else if ("remove_app_when_mdm_profile_is_removed".equals(fieldName)) {
                    setRemoveAppWhenMDMProfileIsRemoved("true".equalsIgnoreCase((String) fieldValue));
                } else if ("prevent_backup_of_app_data".equals(fieldName)) {
                    setPreventBackupOfAppData("true".equalsIgnoreCase((String) fieldValue));
                } else if ("keep_description_and_icon_up_to_date".equals(fieldName)) {
                    setKeepDescriptionAndIconUpToDate("true".equalsIgnoreCase((String) fieldValue));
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
     * Applies the nested deployment block. Any deployment_type other than the prompt option,
     * matched case-insensitively, turns self service back on without touching the managed flag.
     */
    public String set_deployment(List<XMLObjectPair> fields) {
        String worked = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("deployment_type".equals(fieldName)) {
                    // a prompted deployment is always installed as a managed app
                    if (SelfServiceObject.DeploymentOptions.PROMPT.toString().equalsIgnoreCase((String) fieldValue)) {
                        setDeployedViaSelfService(false);
                        setDeployAsManagedApp(true);
                    } else {
                        setDeployedViaSelfService(true);
                    }
                } else if ("remove_application".equals(fieldName)) {
                    setRemoveAppWhenMDMProfileIsRemoved("true".equalsIgnoreCase((String) fieldValue));
                } else if ("prevent_backup".equals(fieldName)) {
                    setPreventBackupOfAppData("true".equalsIgnoreCase((String) fieldValue));
                } else if ("keep_description_and_icon_up_to_date".equals(fieldName)) {
                    setKeepDescriptionAndIconUpToDate("true".equalsIgnoreCase((String) fieldValue));
                } else if ("deploy_as_managed".equals(fieldName)) {
                    setDeployAsManagedApp("true".equalsIgnoreCase((String) fieldValue));
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with deployment";
            }
        }
        return worked;
    }

    /**
     * Walks the scope fields for device additions and deletions, applying both to the shared Delta
     * from getDelta, and stops at the first error text.
     */
    public String check_additions_deletions(List<XMLObjectPair> fields) {
        String worked = "";

        Delta<Integer> delta = getDelta();

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            if ("id".equals(fieldName)) {
            } else if ("mobile_device_additions".equals(fieldName)) {
                worked = add_mobile_devices((List) fieldValue, delta);
            } else if ("mobile_device_deletions".equals(fieldName)) {
                worked = delete_mobile_devices((List) fieldValue, delta);
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Each "mobile_device" entry is resolved and added in turn. An exception is logged and becomes
     * a generic message; "size" entries are ignored.
     */
    public String add_mobile_devices(List<XMLObjectPair> fields, Delta<Integer> delta) {
        String worked = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("size".equals(fieldName)) {
                } else if ("mobile_device".equals(fieldName)) {
                    worked = add_mobile_device((List) fieldValue, delta);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with adding a mobile_device";
            }
        }
        return worked;
    }

    /**
     * Resolves one device from its identifier fields in document order. Unknown field names are
     * skipped, and a lookup that throws is logged and the next identifier is tried. The loop stops
     * after the first lookup that returns, even if that lookup returned null.
     */
    public String add_mobile_device(List<XMLObjectPair> fields, Delta<Integer> delta) {
        String worked = "";
        MobileDeviceShell md = null;

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("id".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByName((String) fieldValue);
                } else if ("mac_address".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress((String) fieldValue);
                } else if ("serial_number".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceBySerialNumber((String) fieldValue);
                } else if ("udid".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID((String) fieldValue);
                } else {
                    continue;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem during mobile_device search " + e;
                continue;
            }
            // only the first recognised identifier is used for the lookup
            break;
        }

        // A null result, whether from no usable identifier or from a lookup that found nothing,
        // yields the "Unable to match" message and leaves the Delta unchanged.
        if (md == null) {
            worked = "Unable to match mobile_device ";
        } else {
            delta.add(md.getID());
        }

        return worked;
    }

    /**
     * Mirrors add_mobile_devices for the deletions block, resolving each entry and taking its ID
     * out of the same Delta.
     */
    public String delete_mobile_devices(List<XMLObjectPair> fields, Delta<Integer> delta) {
        String worked = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("size".equals(fieldName)) {
                } else if ("mobile_device".equals(fieldName)) {
                    worked = delete_mobile_device((List) fieldValue, delta);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with deleting a mobile_device";
            }
        }
        return worked;
    }

    /**
     * Uses the same identifier search as add_mobile_device. The match is removed from the Delta,
     * and a failed match returns the same "Unable to match" text.
     */
    public String delete_mobile_device(List<XMLObjectPair> fields, Delta<Integer> delta) {
        String worked = "";
        MobileDeviceShell md = null;

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("id".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByName((String) fieldValue);
                } else if ("mac_address".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress((String) fieldValue);
                } else if ("serial_number".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceBySerialNumber((String) fieldValue);
                } else if ("udid".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID((String) fieldValue);
                } else {
                    continue;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem during mobile_device search " + e;
                continue;
            }
            // only the first recognised identifier is used for the lookup
            break;
        }

        if (md == null) {
            worked = "Unable to match mobile_device ";
        } else {
            delta.remove(md.getID());
        }
        return worked;
    }

    /**
     * Applies self-service fields. The three notification values are gathered during the loop and
     * written to the notification afterwards, each only when non-blank, so fields left out of the
     * document keep their current values.
     */
    public String set_self_service(List<XMLObjectPair> fields) {
        String worked = "";

        String notification = "";
        String notificationSubject = "";
        String notificationMessage = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            if ("self_service_description".equals(fieldName)) {
                setDescription((String) fieldValue);
            } else if ("self_service_icon".equals(fieldName)) {
                dsu.set_self_service_icon(this, (List) fieldValue);
            } else if ("self_service_categories".equals(fieldName)) {
                worked = dsu.set_self_service_categories(this, (List) fieldValue);
            } else if ("feature_on_main_page".equals(fieldName)) {
                setFeatureOnMainPage("true".equalsIgnoreCase((String) fieldValue));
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
        }

        SelfServiceNotification ssn = getNotification();

        if (StringUtils.isNotBlank(notification)) {
            // Enables notification only for a case-insensitive "true"; any other non-blank text
            // disables it.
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
     * Sets the VPP options. A non-numeric admin account ID stops the loop with an error and leaves
     * the previous ID in place.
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
     * Reads the IPA name and base64 data; "id" and "uri" are ignored. The local name shadows the
     * name field, so the app's display name is never changed here.
     */
    public String set_ipa(List<XMLObjectPair> fields) {
        String worked = "";
        String data = "";
        String name = "";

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

        // Nothing changes unless data is non-blank. Then the decoded bytes go through
        // setIpaContents, which marks them NEEDS_INSERT, and the IPA name is set even if it was
        // empty.
        if (StringUtils.isNotBlank(data)) {
            setIpaContents(EncodingUtils.base64Decode(data));
            setIpaName(name);
        }
        return worked;
    }

    @Override
    public DistributionServerFileType getJDSType() {
        return DistributionServerFileType.MOBILE_DEVICE_APP;
    }

    /**
     * Scans every available downloadable file for a mobile-device-app entry whose object ID equals
     * this app's ID. It returns the server's https download URL for the first match, or null if
     * none matches. The scan repeats on each call.
     */
    @Override
    public String getJSSDownloadURL() {
        String output = null;
        List<DownloadableFile> downloadableFiles = DownloadableFileHelper.getAvailableDownloadableFiles();
        for (DownloadableFile file : downloadableFiles) {
            if (file.getType() == DistributionServerFileType.MOBILE_DEVICE_APP &&
                    file.getObjectID() == getID()) {
                output = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "/distributionserverfiledownload?fileId=" + file.getId();
                break;
            }
        }

        return output;
    }

    /**
     * True only when the scan in getJSSDownloadURL finds a matching file, so every call repeats
     * that scan.
     */
    @Override
    public boolean isAvailableForDownload() {
        return StringUtils.isNotBlank(getJSSDownloadURL());
    }

    @Override
    public String getDeployableFileName() {
        return getIpaName();
    }

    @Override
    public DeployableFile.DeployableFileType getDeployableFileType() {
        return DeployableFile.DeployableFileType.IPA;
    }

    /**
     * Handles a self-service install request for one device. Out-of-scope devices, including those
     * whose scope check throws NamingException, get FAILED. Managed apps queue an MDM install and
     * return PENDING. Unmanaged apps get a REDIRECT: a manifest URL for in-house apps, otherwise
     * the store URL or, when VPP codes exist, the next code URL from the helper.
     */
    @Override
    public MDSSResponse downloadRequested(MobileDevice md, String username) {

        MDSSResponse output = new MDSSResponse();
        output.setUid(getUID());

        boolean isInScope = false;

        try {
            isInScope = isInScope(md);
        } catch (NamingException e) {
            jamfLog.warn("Unable to determine scope of mobile device app: " + getName(), e);
        }
        if (isInScope) {

            if (isDeployAsManagedApp()) {
                // perform the managed install via MDM InstallApplication
                MobileDeviceManagementCommand installAppCommand = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                installAppCommand.setCommand(MDMCommand.InstallApplication);
                // The app's ID goes in the profile ID slot of the command, which is how the queued
                // InstallApplication refers to this app.
                installAppCommand.setProfileID(getID());
                try {
                    List<MobileDevice> list = CollectionUtils.linkedListWithObjects(md);
                    // The provisioning profile is queued before the install command, and only when
                    // the app has one, so it is sent to the device first.
                    if (getProvisioningProfileID() != -1) {
                        IOSDeviceHelper.queueProvisioningProfileForApp(this, list, md);
                    }
                    // Queues the install for this single device, then sends a push asking it to
                    // check in so it picks up the command.
                    Map<AppleMDMCapable, String> map = MDMHelper.addToQueue(installAppCommand, list, -1);
                    MdmApnsConnectionHelper.sendCheckInNotification(md);
                    output.setStatus(MDSSStatus.PENDING);

                    // The UUID is looked up by the device in the map returned from the queue, and
                    // is later echoed back through downloadMonitor.
                    output.setUuid(map.get(md));
                } catch (Exception e) {
                    output.setStatus(MDSSStatus.FAILED);
                    jamfLog.error("Exception installing app: ", e);
                }
            } else {
                if (getType() == AppType.InHouse) {
                    output.setStatus(MDSSStatus.REDIRECT);
                    // In-house apps install through the itms-services manifest, whose URL includes
                    // the device's UDID.
                    output.setUrl("itms-services://?action=download-manifest&url=" + getManifestURL(md.getUdid()));
                } else {
                    // app store app
                    if (getVppCodes().isEmpty()) {
                        output.setStatus(MDSSStatus.REDIRECT);
                        String itunesURL = getiTunesStoreURL();
                        output.setUrl(itunesURL);
                    } else {
                        output.setStatus(MDSSStatus.REDIRECT);
                        output.setUrl(MobileDeviceAppHelper.getNextVppUrl(getID(), md.getID(), username));
                    }
                }
            }
        } else {
            jamfLog.warn("Mobile Device " + md.getName() + " requested app " + getName() + " but is out of scope.");
            output.setStatus(MDSSStatus.FAILED);
        }
        return output;
    }

    /**
     * Reports SUCCESS only when the app is no longer pending on the device and is installed. Every
     * other combination, including neither pending nor installed, reports PENDING.
     */
    @Override
    public MDSSResponse downloadMonitor(MobileDevice md, String uuid) {
        MDSSResponse response = new MDSSResponse();
        response.setStatus(MDSSStatus.PENDING);
        if (!md.isAppPending(this)) {
            if (md.isAppInstalled(this)) {
                response.setStatus(MDSSStatus.SUCCESS);
            }
        }
        response.setUid(getUID());
        response.setUuid(uuid);
        return response;
    }

    /**
     * File name and IPA name are the same field, so setFileName also changes what getIpaName and
     * getDeployableFileName return.
     */
    @Override
    public void setFileName(String fileName) {
        ipaName = fileName;
    }

    @Override
    public String getFileName() {
        return ipaName;
    }

    @Override
    public FileUploadHolder getFileUploadHolder() {
        return fileUploadHolder;
    }

    @Override
    public void setFileUploadHolder(FileUploadHolder f) {
        fileUploadHolder = f;
    }

    @Override
    public DistributionServerFileType getFileType() {
        return DistributionServerFileType.MOBILE_DEVICE_APP;
    }

    /**
     * Always false for mobile device apps.
     */
    @Override
    public boolean isUploadAllowed() {
        return false;
    }

    /**
     * Describes the stored IPA for inventory matching by file name, object ID, MD5 and file type.
     */
    @Override
    public DistributionTechnologyInventoryFile getInventoryFile() {
        DistributionTechnologyInventoryFile output = new DistributionTechnologyInventoryFile();
        output.setFilename(getFileName());
        output.setFileObjectId(getID());
        output.setMd5(getMD5());
        output.setType(DistributionServerFileType.MOBILE_DEVICE_APP);
        return output;
    }

    public PurchaseMethod getPurchaseMethod() {
        return purchaseMethod;
    }

    public void setPurchaseMethod(PurchaseMethod purchaseMethod) {
        this.purchaseMethod = purchaseMethod;
    }


    public String getPerAppVpnName() {
        return perAppVpnName;
    }

    public void setPerAppVpnName(String perAppVpnName) {
        this.perAppVpnName = perAppVpnName;
    }

    /**
     * Joins the VPN UUID and name with an underscore. A UUID "A1" with the default name "None"
     * gives "A1_None".
     */
    public String getPerAppVpnIdentifier() {
        return getPerAppVpnUUID() + "_" + getPerAppVpnName();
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

    @Override
    public boolean isDependentOnUserMigration() {
        return false;
    }

    @Override
    public String getDefaultIconURI() {
        return null;
    }

    @Override
    public boolean isReconRequired() {
        return false;
    }

    @Override
    public String getSelfServiceDescription() {
        return getDescription();
    }

    /**
     * Extracts the record ID, for code that needs an app's ID through the MethodSelector
     * interface.
     */
    public static final MethodSelector<MobileDeviceApp, Integer> ID_SELECTOR = new MethodSelector<MobileDeviceApp, Integer>() {
        @Override
        public Integer performMethod(MobileDeviceApp o) {
            return o.getID();
        }
    };

    /**
     * Extracts the bundle identifier in the same way.
     */
    public static final MethodSelector<MobileDeviceApp, String> BUNDLE_SELECTOR = new MethodSelector<MobileDeviceApp, String>() {
        @Override
        public String performMethod(MobileDeviceApp o) {
            return o.getBundleID();
        }
    };

    /**
     * Static and shared by all instances, so getTargets on any app returns the same list.
     */
    private static List<DeployableObject.ScopeTargets> targets;

    static {
        // Runs once when the class loads, so the user migration check happens then and again only
        // when refreshTargets is called.
        refreshTargetsStatic();
    }

    /**
     * Builds an unsaved app (ID -1) used only to show the VPP invitation entry with a fixed name
     * and description.
     */
    public static MobileDeviceApp getMobileDeviceAppForPendingVppInvites() {
        MobileDeviceApp mobileDeviceApp = new MobileDeviceApp();
        mobileDeviceApp.setName("VPP Invitations");
        mobileDeviceApp.setDescription("Click Accept to register with VPP and allow this organization to assign apps and eBooks to you.");
        return mobileDeviceApp;
    }

    /**
     * This clears both the map and the list behind getVppCodes(), so they stay in step.
     */
    public void clearVPPCodes() {
        // Neither vppCodesWereCleared nor haveAvailableRedemptionCodes changes here; code that
        // needs those flags must set them itself.
        vppCodesMap.clear();
        getVppCodes().clear();
    }

    /**
     * Seeds the Delta from the device IDs in scope on first use only. Later changes to those IDs
     * are not seen by a Delta that already exists.
     */
    public Delta<Integer> getDelta() {
        if (delta == null) {
            delta = new Delta<>(getMobileDeviceIDs());
        }
        return delta;
    }

    @Override
    public List<DeployableObject.ScopeTargets> getTargets() {
        return targets;
    }

    /**
     * Rebuilds the static list, so a call on any instance changes the targets for every instance.
     */
    @Override
    public void refreshTargets() {
        refreshTargetsStatic();
    }

    /**
     * The seven base targets are always present, and Users is added as an eighth only when user
     * migration has occurred. The list is wrapped as unmodifiable before it is published.
     */
    private static void refreshTargetsStatic() {
        List<DeployableObject.ScopeTargets> tmpList = new ArrayList<>();
        tmpList.add(DeployableObject.ScopeTargets.MobileDevices);
        tmpList.add(DeployableObject.ScopeTargets.Buildings);
        tmpList.add(DeployableObject.ScopeTargets.Departments);
        tmpList.add(DeployableObject.ScopeTargets.MobileDeviceGroups);
        tmpList.add(DeployableObject.ScopeTargets.LDAPUsernames);
        tmpList.add(DeployableObject.ScopeTargets.LDAPUserGroups);
        tmpList.add(DeployableObject.ScopeTargets.NetworkSegments);
        if (UserMigrationHelper.hasUserMigrationOccurred()) {
            tmpList.add(DeployableObject.ScopeTargets.Users);
        }
        targets = Collections.unmodifiableList(tmpList);
    }

    @Override
    public boolean isSelfService() {
        return isDeployedViaSelfService();
    }

    @Override
    public SelfServiceObject.EntityType getEntityType() {
        return SelfServiceObject.EntityType.MOBILE_DEVICE_APP;
    }

    /**
     * Orders apps by version text in stages. Plain integers compare numerically, dotted values try
     * a double, then the leading integer before the first dot. Anything still undecided falls back
     * to string order.
     */
    @Override
    public int compareTo(MobileDeviceApp o) {

        String thisVersion = this.getVersion();
        String thatVersion = o.getVersion();

        // When neither version has a dot, "10" vs "9" compares as 10 > 9. Equal integers such as
        // "3" vs "3", or text like "beta", fall through to the string comparison.
        if (!(thisVersion.contains(".") || thatVersion.contains("."))) {
            // Check if integers, sometimes versions are just integers
            try {
                int thisMajor = Integer.parseInt(thisVersion);
                int thatMajor = Integer.parseInt(thatVersion);
                if (thisMajor != thatMajor) {
                    jamfLog.debug("Comparing integers " + thisMajor + ":" + thatMajor);
                    return Integer.compare(thisMajor, thatMajor);
                }
            } catch (Exception e) {
                jamfLog.debug("Could not cast to Integer: " + thisVersion + "/" + thatVersion);
            }
        } else {
            // Hopefully they are in the like format
            try {
                // Also used when only one side has a dot, so "2" vs "1.5" compares 2.0 > 1.5. Note
                // "1.2" vs "1.10" compares 1.2 > 1.1.
                Double d1 = Double.valueOf(thisVersion);
                Double d2 = Double.valueOf(thatVersion);
                return Double.compare(d1, d2);
            } catch (Exception e) {
                jamfLog.debug("Could not cast versions to Double: " + thisVersion + "/" + thatVersion);
                // Perhaps major versions can be compared
                try {
                    // Values like "2.0.1" fail the double parse; if both sides have a dot, the
                    // parts before the first dot are compared, so "2.0.1" vs "10.1.0" compares 2 <
                    // 10.
                    if (thisVersion.contains(".") && thatVersion.contains(".")) {
                        int thisMajor = Integer.parseInt(thisVersion.substring(0, thisVersion.indexOf('.')));
                        int thatMajor = Integer.parseInt(thatVersion.substring(0, thatVersion.indexOf('.')));

                        if (thisMajor != thatMajor) {
                            jamfLog.debug("Comparing integers " + thisMajor + ":" + thatMajor);
                            return Integer.compare(thisMajor, thatMajor);
                        }
                    }
                } catch (Exception e1) {
                    jamfLog.debug("Could not cast leading characters to Integer: " + thisVersion + "/" + thatVersion);
                }
            }
        }

        // Perform string comparison
        jamfLog.debug("Returning a string comparison of 2 versions");
        // Last resort is case-sensitive lexical order, which puts "10.0.1" before "9.0.1" only
        // when the major-version step could not decide.
        return this.getVersion().compareTo(o.getVersion());
    }
}
