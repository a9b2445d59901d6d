/*
 * Models a deployable software package record. It is loaded from a database row, or filled from an
 * upload or from parsed XML field pairs, and each CRUD method hands the object to a new
 * PackageHelper. Uploads pass through handleFile, which rejects duplicate filenames, bad
 * extensions and bad characters before taking the upload name as both name and fileName and
 * parking the item in a FileUploadHolder. set_package walks field pairs in order, delegating to
 * the set_category overloads, and stops at the first field that yields an error message. The
 * object also carries cloud-transfer progress, and builds download URLs, deployment entries and
 * inventory records from its own id, file name and MD5.
 */
package com.pelreren.jss.objects.packages;

import com.pelreren.VersionUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.FileUploadHolder;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileCapable;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyInventoryFile;
import com.pelreren.jss.objects.downloadablefile.DownloadableFile;
import com.pelreren.jss.objects.downloadablefile.DownloadableFileHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.FileUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity for equals and hashCode is the name alone. The list getters hand out the live lists, so
 * callers share and can mutate this object's state.
 */
@SuppressWarnings("serial")
public class Package extends CRUDObject implements Cloneable, Uploadable, DeployableFile, DistributionServerFileCapable {

    /**
     * One logger for all instances, used for clone failures and for exceptions caught while
     * applying XML fields.
     */
    private static Logger jamfLog = Logger.getLogger(Package.class);
    /**
     * Sentinel installer version. isValidOSInstaller rejects it, and getOSVersionForDisplay never
     * shows it.
     */
    public static final String INSTALLER_VERSION_UNKNOWN = "Unknown";

    /**
     * The field holding this starts null and is only changed through setTransferType.
     */
    public enum TransferType {
        Cloud, DistributionServer
    }

    /**
     * Extensions are listed without leading dots. fileExtensionIsValid tests the same four
     * extensions with its own literals, so editing this array alone does not change which uploads
     * are accepted.
     */
    public static final String[] SUPPORTED_FILE_EXTENSIONS = {"pkg", "mpkg", "dmg", "zip"};
    /**
     * Stays -1 until assigned. handleFile compares it with the id of any package owning the same
     * filename, so a package may re-upload a file it already holds.
     */
    private int id = -1;
    private String name = "";
    private String fileName = "";
    private String size = "";
    private String info = "";
    private String notes = "";
    /**
     * Despite the deprecation, it is still read from the os_requirements column and can still be
     * set through set_package.
     */
    @Deprecated
    private String osRequirements = "";
    private boolean ifSWU = false;
    private boolean rebootRequired = false;
    private boolean fillUserTemplate = false;
    private boolean uninstall = false;
    private boolean fillExistingUsers = false;
    /**
     * Defaults to 10. set_package only accepts 1 to 20, but setPriority itself applies no range
     * check.
     */
    private int priority = 10;
    private String format = "";
    /**
     * -1 stands for no category: set_category writes it for blank, empty or "Unknown" input.
     * getCategoryName reports "Unknown" whenever the lookup for this id returns null.
     */
    private int categoryID = -1;
    /**
     * set_package only stores "None", "ppc" or "x86". isInstallOnlyIfProcessor treats anything
     * other than "None" (in any case) as a restriction.
     */
    private String requiredProcessor = "None";
    /**
     * Holds -1 when no switch package is set; set_package writes -1 for blank input or "Do Not
     * Install".
     */
    private int switchWithPackageID = -1;
    private boolean bootVolumeRequired = false;
    private boolean isIndexed = false;
    private boolean selfHealNotify = false;
    private boolean updateAutorun = false;
    /**
     * Stores the enum's value form, not its name; set_package maps both enum names and display
     * phrases onto these values.
     */
    private String selfHealingAction = PackageHelper.SelfHealingOptions.Default.toValue();
    private String md5 = "";
    /**
     * clone copies this list and the next four into fresh ArrayLists, while their getters expose
     * them directly.
     */
    private List<Application> applications = new ArrayList<Application>();
    private List<Font> fonts = new ArrayList<Font>();
    private List<Plugin> plugins = new ArrayList<Plugin>();
    private List<PackageFile> selfHealingFiles = new ArrayList<PackageFile>();
    private List<Payload> payloads = new ArrayList<Payload>();
    private boolean isOSInstall = false;
    private String osInstallerVersion = "";
    /**
     * clone does not replace this list, so a clone shares it with its source.
     */
    private List<OSInstallerCategory> osInstallerCategories = new ArrayList<OSInstallerCategory>();
    /**
     * A plain object reference that the ResultSet constructor does not load; that constructor only
     * reads parentPackageID.
     */
    private Package adobeParentPackage;
    private boolean isAdobeInstall = false;
    private boolean isAdobeInstallerImage = false;
    private boolean isAdobeUpdater = false;
    private int parentPackageID = -1;
    private String serialNumber = "";
    private String basePath = "";
    private boolean ignoreConflicts = false;
    private boolean suppressFromDock = false;
    private boolean suppressEULA = false;
    private boolean suppressRegistration = false;
    private boolean suppressUpdates = false;
    private String installLanguage = "en_US";
    // cloud transfer stuff
    private TransferType transferType = null;
    private boolean cloudTransferComplete = false;
    private int cloudTransferPercentComplete = 0;
    private int samplingTimeInMillis = 500;
    private String cloudException = "";
    private long startTime = 0;

    /**
     * Set by handleFile to hold the uploaded item until it is written out later; it is null until
     * an upload is handled.
     */
    private FileUploadHolder fileUploadHolder;

    /**
     * Fills the inherited privilege and display-name fields. Both constructors call it before
     * anything else, so a new constructor needs the same call.
     */
    @Override
    protected void init() {
        this.privilegeCreate = "Create Packages";
        this.privilegeRead = "Read Packages";
        this.privilegeUpdate = "Update Packages";
        this.privilegeDelete = "Delete Packages";

        this.humanReadableName = "Package";
        this.humanReadableNamePlural = "Packages";
    }

    public Package() {
        init();
    }

    /**
     * Maps one row to a package. An integer flag column becomes true only when it is exactly 1,
     * and a SQL NULL reads as 0 and so gives false. String columns that are NULL come back as null
     * and replace the empty-string defaults. Format, indexing, autorun and the lists are not read
     * here and keep their defaults.
     */
    public Package(ResultSet rs) throws SQLException {
        init();
        id = rs.getInt("package_id");
        name = rs.getString("package_name");
        setFileName(rs.getString("file_name"));
        setCategoryID(rs.getInt("category_id"));
        setInfo(rs.getString("info"));
        setNotes(rs.getString("notes"));
        setPriority(rs.getInt("priority"));
        setOsRequirements(rs.getString("os_requirements"));
        setFillUserTemplate((rs.getInt("fill_user_template") == 1));
        setUninstall((rs.getInt("allow_uninstall") == 1));
        setFillExistingUsers((rs.getInt("fill_existing_users") == 1));
        setIfSWU((rs.getInt("install_only_if_swu_requires") == 1));
        setRebootRequired((rs.getInt("require_reboot") == 1));
        setRequiredProcessor(rs.getString("required_processor"));
        setSwitchWithPackageID(rs.getInt("switch_with_package_id"));
        setSelfHealNotify((rs.getInt("self_heal_notify") == 1));
        setSelfHealingAction(rs.getString("self_heal_action"));
        setOSInstall((rs.getInt("os_installer") == 1));
        setAdobeInstall((rs.getInt("adobe_install") == 1));
        setAdobeInstallerImage((rs.getInt("adobe_installer_image") == 1));
        setAdobeUpdater((rs.getInt("adobe_updater") == 1));
        setSerialNumber(rs.getString("serial_number"));
        setParentPackageID(rs.getInt("parent_package_id"));
        setBasePath(rs.getString("base_path"));
        setIgnoreConflicts((rs.getInt("ignore_conflicts") == 1));
        setSuppressFromDock((rs.getInt("suppress_from_dock") == 1));
        setSuppressEULA((rs.getInt("suppress_eula") == 1));
        setSuppressRegistration((rs.getInt("suppress_registration") == 1));
        setSuppressUpdates((rs.getInt("suppress_updates") == 1));
        setInstallLanguage(rs.getString("install_language"));
        setBootVolumeRequired((rs.getInt("boot_volume_required") == 1));
        setMD5(rs.getString("md5"));
        setSize(rs.getString("size"));
        setOSInstallerVersion(rs.getString("os_installer_version"));
    }

    /**
     * Hashes only the name, to match equals. A null name gives 31*1 + 0 = 31; any other name gives
     * 31 + name.hashCode().
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        return result;
    }

    /**
     * Two packages are equal when they have the same concrete class and equal names (two null
     * names also count), whatever their ids or files. Sets and maps keyed by packages therefore
     * treat same-named packages as one entry.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Package other = (Package) obj;
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    /**
     * Each CRUD call builds a new PackageHelper and passes it this object and the acting account;
     * the helper decides the outcome.
     */
    @Override
    public boolean create(Account user) {
        return new PackageHelper().create(this, user);
    }

    /**
     * Looks up by this object's id and returns what the helper gives back; this instance's fields
     * are left as they are.
     */
    @Override
    public CRUDObject read(Account user) {
        return new PackageHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new PackageHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new PackageHelper().delete(this, user);
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_PACKAGE;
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

    /**
     * A second accessor pair for the same id field that getID and setID use.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getSize() {
        return size;
    }

    @Override
    public void setSize(String size) {
        this.size = size;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getOsRequirements() {
        return osRequirements;
    }

    public void setOsRequirements(String osRequirements) {
        this.osRequirements = osRequirements;
    }

    public boolean isIfSWU() {
        return ifSWU;
    }

    public void setIfSWU(boolean ifSWU) {
        this.ifSWU = ifSWU;
    }

    public boolean isRebootRequired() {
        return rebootRequired;
    }

    public void setRebootRequired(boolean rebootRequired) {
        this.rebootRequired = rebootRequired;
    }

    public boolean isFillUserTemplate() {
        return fillUserTemplate;
    }

    public void setFillUserTemplate(boolean fillUserTemplate) {
        this.fillUserTemplate = fillUserTemplate;
    }

    public boolean isUninstall() {
        return uninstall;
    }

    public void setUninstall(boolean uninstall) {
        this.uninstall = uninstall;
    }

    public boolean isFillExistingUsers() {
        return fillExistingUsers;
    }

    public void setFillExistingUsers(boolean fillExistingUsers) {
        this.fillExistingUsers = fillExistingUsers;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public String getRequiredProcessor() {
        return requiredProcessor;
    }

    public void setRequiredProcessor(String requiredProcessor) {
        this.requiredProcessor = requiredProcessor;
    }

    public int getSwitchWithPackageID() {
        return switchWithPackageID;
    }

    public void setSwitchWithPackageID(int switchWithPackageID) {
        this.switchWithPackageID = switchWithPackageID;
    }

    public boolean isBootVolumeRequired() {
        return bootVolumeRequired;
    }

    public void setBootVolumeRequired(boolean bootVolumeRequired) {
        this.bootVolumeRequired = bootVolumeRequired;
    }

    public boolean isIndexed() {
        return isIndexed;
    }

    public void setIndexed(boolean isIndexed) {
        this.isIndexed = isIndexed;
    }

    public boolean isSelfHealNotify() {
        return selfHealNotify;
    }

    public void setSelfHealNotify(boolean selfHealNotify) {
        this.selfHealNotify = selfHealNotify;
    }

    public boolean isUpdateAutorun() {
        return updateAutorun;
    }

    public void setUpdateAutorun(boolean updateAutorun) {
        this.updateAutorun = updateAutorun;
    }

    public String getSelfHealingAction() {
        return selfHealingAction;
    }

    public void setSelfHealingAction(String selfHealingAction) {
        this.selfHealingAction = selfHealingAction;
    }

    public boolean isOSInstall() {
        return isOSInstall;
    }

    public void setOSInstall(boolean isOSInstall) {
        this.isOSInstall = isOSInstall;
    }

    public String getOSInstallerVersion() {
        return osInstallerVersion;
    }

    public void setOSInstallerVersion(String osInstallerVersion) {
        this.osInstallerVersion = osInstallerVersion;
    }

    public Package getAdobeParentPackage() {
        return adobeParentPackage;
    }

    public void setAdobeParentPackage(Package adobeParentPackage) {
        this.adobeParentPackage = adobeParentPackage;
    }

    public boolean isAdobeInstall() {
        return isAdobeInstall;
    }

    public void setAdobeInstall(boolean isAdobeInstall) {
        this.isAdobeInstall = isAdobeInstall;
    }

    public boolean isAdobeInstallerImage() {
        return isAdobeInstallerImage;
    }

    public void setAdobeInstallerImage(boolean isAdobeInstallerImage) {
        this.isAdobeInstallerImage = isAdobeInstallerImage;
    }

    public boolean isAdobeUpdater() {
        return isAdobeUpdater;
    }

    public void setAdobeUpdater(boolean isAdobeUpdater) {
        this.isAdobeUpdater = isAdobeUpdater;
    }

    public int getParentPackageID() {
        return parentPackageID;
    }

    public void setParentPackageID(int parentPackageID) {
        this.parentPackageID = parentPackageID;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public boolean isIgnoreConflicts() {
        return ignoreConflicts;
    }

    public void setIgnoreConflicts(boolean ignoreConflicts) {
        this.ignoreConflicts = ignoreConflicts;
    }

    public boolean isSuppressFromDock() {
        return suppressFromDock;
    }

    public void setSuppressFromDock(boolean suppressFromDock) {
        this.suppressFromDock = suppressFromDock;
    }

    public boolean isSuppressEULA() {
        return suppressEULA;
    }

    public void setSuppressEULA(boolean suppressEULA) {
        this.suppressEULA = suppressEULA;
    }

    public boolean isSuppressRegistration() {
        return suppressRegistration;
    }

    public void setSuppressRegistration(boolean suppressRegistration) {
        this.suppressRegistration = suppressRegistration;
    }

    public boolean isSuppressUpdates() {
        return suppressUpdates;
    }

    public void setSuppressUpdates(boolean suppressUpdates) {
        this.suppressUpdates = suppressUpdates;
    }

    public String getInstallLanguage() {
        return installLanguage;
    }

    public void setInstallLanguage(String installLanguage) {
        this.installLanguage = installLanguage;
    }

    /**
     * Not a stored field: each call asks PackageHelper for this package's files.
     */
    public List<PackageFile> getPackageFiles() {
        return PackageHelper.getPackageFiles(this);
    }

    /**
     * Returns the live list, so changes made by the caller show up in this package.
     */
    public List<Application> getApplications() {
        return applications;
    }


    /**
     * Stores the given list itself, not a copy, so later clear and add calls act on the caller's
     * list.
     */
    public void setApplications(List<Application> applications) {
        this.applications = applications;
    }


    public void clearApplication() {
        applications.clear();
    }

    public void addApplication(Application application) {
        applications.add(application);
    }

    public List<Font> getFonts() {
        return fonts;
    }


    public void setFonts(List<Font> fonts) {
        this.fonts = fonts;
    }


    public void clearFonts() {
        fonts.clear();
    }


    public void addFont(Font font) {
        fonts.add(font);
    }


    public List<Plugin> getPlugins() {
        return plugins;
    }


    public void setPlugins(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public void clearPlugins() {
        plugins.clear();
    }


    public void addPlugin(Plugin pluginFile) {
        plugins.add(pluginFile);
    }


    public List<PackageFile> getSelfHealingFiles() {
        return selfHealingFiles;
    }


    public void setSelfHealingFiles(List<PackageFile> selfHealingFiles) {
        this.selfHealingFiles = selfHealingFiles;
    }


    public void clearSelfHealingFiles() {
        selfHealingFiles.clear();
    }


    public void addSelfHealingFile(PackageFile file) {
        selfHealingFiles.add(file);
    }


    public List<Payload> getPayloads() {
        return payloads;
    }


    public void setPayloads(List<Payload> payloads) {
        this.payloads = payloads;
    }


    public void clearPayloads() {
        payloads.clear();
    }


    public void addPPayload(Payload payload) {
        payloads.add(payload);
    }

    /**
     * Returns true when requiredProcessor is blank or is anything other than "None" in any case.
     * For example, "x86" gives true, "none" gives false and null gives true.
     */
    public boolean isInstallOnlyIfProcessor() {
        return StringUtils.isBlank(this.requiredProcessor) || !("None".equalsIgnoreCase(this.requiredProcessor));
    }

    /**
     * Returns true for an empty file name or one ending exactly in ".dmg". The check is
     * case-sensitive, so "App.DMG" gives false, and a null fileName throws.
     */
    public boolean isFUTFEUEnabled() {
        return fileName.equals("") || fileName.endsWith(".dmg");
    }

    /**
     * Searches anywhere in the name, case-sensitively. "a.pkg" and "b.mpkg" give true, and so does
     * "a.pkg.zip", while "A.PKG" gives false.
     */
    public boolean isIfSWUEnabled() {
        return fileName.indexOf(".mpkg") != -1 || fileName.indexOf(".pkg") != -1;
    }

    /**
     * Reports false unconditionally; uploads still reach handleFile through uploadFile and
     * initFromFile.
     */
    @Override
    public boolean isUploadAllowed() {
        return false;
    }

    /**
     * Ignores the identifier and the parameters and drops handleFile's result, so callers learn of
     * a failure only from the error message set on the stats object.
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
        handleFile(fileItem, fileUploadInformation);
    }

    @Override
    public boolean initFromFile(FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation) {
        return handleFile(fileItem, fileUploadInformation);
    }

    /**
     * Checks run in a fixed order: first an existing package with this filename but another id,
     * then the extension, then forbidden characters. The first failure sets the message and
     * returns false before any field changes. On success, name and fileName both become the upload
     * name, replacing any earlier name.
     */
    public boolean handleFile(FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation) {
        // Set error message if name duplicate
        Package sameFilename = PackageHelper.getPackageByFilename(fileItem.getName());
        // A null lookup, or a match with this package's own id, lets the upload continue.
        if (sameFilename != null && sameFilename.getID() != this.getID()) {
            fileUploadInformation.setErrorMessage("A package with the filename \"" + fileItem.getName() + "\" already exists.");
            return false;
        }

        // Validate input
        if (!fileExtensionIsValid(fileItem.getName())) {
            // The extension test ignores case, so "App.PKG" passes.
            fileUploadInformation.setErrorMessage("The file \"" + fileItem.getName() + "\" is not valid." + " Packages require a .pkg, .dmg or .zip extension.");
            return false;
        } else if (!Package.fileNameIsValid(fileItem.getName())) {
            // Delegates to FileUtils.containsInvalidCharacters. A blank name would also fail here,
            // but the extension test has already rejected it.
            fileUploadInformation.setErrorMessage("The file \"" + fileItem.getName() + "\" has unsupported characters" + " ( /:?<>\\*|\"[] ) in the filename and cannot be uploaded.");
            return false;
        }

        // Use uploaded file name for name
        fileName = fileItem.getName();
        name = fileItem.getName();

        // save the file to upload later
        this.setFileUploadHolder(new FileUploadHolder(fileItem, this));

        // Update link name
        JSONObject jsObj = new JSONObject();
        // JSONObject.append wraps the value in an array, so for "App.pkg" the parameter is
        // {"name":["App.pkg"]}. If append throws, the exception is dropped and the empty object {}
        // is sent instead.
        try {
            jsObj.append("name", this.getFileName());
        } catch (JSONException e) {
            // unable to handle it
        }
        String jsParam = jsObj.toString();
        // Records the callback name "updateName" and the JSON string on the stats object, for use
        // when the upload is done.
        fileUploadInformation.setRunJavaScriptWhenDone("updateName");
        fileUploadInformation.setJavascriptParameter(jsParam);
        return true;
    }

    /**
     * Copies via super.clone, then gives the copy new ArrayLists holding the same element objects
     * for the five editable lists. Adding or removing on one side therefore leaves the other
     * alone, while edits to the elements themselves are still shared. osInstallerCategories,
     * adobeParentPackage and fileUploadHolder are not replaced here. If super.clone throws, the
     * error is logged and null is returned.
     */
    @Override
    protected Package clone() {
        Package p = null;
        try {
            p = (Package) super.clone();
        } catch (CloneNotSupportedException e) {
            jamfLog.error("Error cloning Package" + e);
            return p;
        }

        // Now each one of the lists: applications, fonts, plugins, selfHealingFiles, payloads
        p.applications = new ArrayList<Application>(applications);
        p.fonts = new ArrayList<Font>(fonts);
        p.plugins = new ArrayList<Plugin>(plugins);
        p.selfHealingFiles = new ArrayList<PackageFile>(selfHealingFiles);
        p.payloads = new ArrayList<Payload>(payloads);

        return p;
    }

    /**
     * Builds a summary from the ID, the name, the Category object found for categoryID, the
     * priority and four install flags; html is passed straight to the writer.
     */
    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Category", CategoryHelper.getCategoryByID(categoryID));
        description.addAttribute("Priority", priority);
        description.addAttribute("Reboot Required", rebootRequired);
        description.addAttribute("Fill User Template", fillUserTemplate);
        description.addAttribute("Fill existing users", fillExistingUsers);
        description.addAttribute("Uninstall allowed", uninstall);
        return description.toString();
    }

    /**
     * Returns the category name.  If the category is not set or unknown then
     * "Unknown" will be returned.
     *
     * @return category name, or "Unknown".
     */
    public String getCategoryName() {
        String returnString = "Unknown";
        Category c = CategoryHelper.getCategoryByID(categoryID);
        if (c != null) {
            returnString = c.getName();
        }
        return returnString;
    }

    /**
     * Builds a deployment entry for this package with the action "Install" and the two fill flags.
     * PackageDeployment is an inner class, so a new Policy is created just to own it.
     */
    public Policy.PackageDeployment getPackageDeployment() {
        Policy.PackageDeployment pd = new Policy().new PackageDeployment();
        pd.setPackageID(id);
        pd.setAction("Install");
        pd.setFeu(this.fillExistingUsers);
        pd.setFut(this.fillUserTemplate);

        return pd;
    }

    /**
     * Requires the OS-install flag and a non-null version other than "Unknown". It then needs
     * either VersionUtils.isVersionGreaterThan("10.6.8", version) to hold or the version to be
     * empty. The comparison runs before the empty test, so an empty string is still passed to
     * VersionUtils.
     */
    public boolean isValidOSInstaller() {
        return this.isOSInstall() && this.getOSInstallerVersion() != null && !this.getOSInstallerVersion().equals(INSTALLER_VERSION_UNKNOWN) && (VersionUtils.isVersionGreaterThan("10.6.8", this.getOSInstallerVersion()) || this.getOSInstallerVersion().isEmpty());
    }

    /**
     * Yields "" unless isValidOSInstaller holds and the version is non-empty; in that case it
     * yields " - " plus the version, so version "X" gives " - X". The "Unknown" test repeats one
     * that isValidOSInstaller already makes.
     */
    public String getOSVersionForDisplay() {

        String value = "";

        if (this.isValidOSInstaller()) {
            String version = this.getOSInstallerVersion();
            if (!version.equals(INSTALLER_VERSION_UNKNOWN) && !version.isEmpty()) {
                value = " - " + version;
            }
        }

        return value;
    }

    /**
     * Applies XML field pairs in list order and returns "" on success or the first error message.
     * Values are cast to String, or to a pair list for category and triggering_files. A value of
     * the wrong type throws inside the try, is logged and sets "Problem with package", and the
     * loop then continues. Field names that match no branch are skipped.
     */
    public String set_package(List<XMLObjectPair> fields) {
        String worked = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                // id is accepted but changes nothing, so this path cannot alter the package id.
                if ("id".equals(fieldName)) {

                } else if ("name".equals(fieldName)) {
                    this.setName((String) fieldValue);
                } else if ("category".equals(fieldName)) {
                    // A bare string is treated as a category name; a nested pair list may carry an
                    // id and a name.
                    if (fieldValue.getClass().equals(String.class)) {
                        worked = this.set_category((String) fieldValue);
                    } else {
                        worked = this.set_category((List<XMLObjectPair>) fieldValue);
                    }
                } else if ("filename".equals(fieldName)) {
                    this.setFileName((String) fieldValue);
                } else if ("info".equals(fieldName)) {
                    this.setInfo((String) fieldValue);
                } else if ("notes".equals(fieldName)) {
                    this.setNotes((String) fieldValue);
                } else if ("priority".equals(fieldName)) {
                    // Parses the value and checks its range. "5" is stored, while "0", "21" and
                    // "abc" all give the same message and leave priority unchanged.
                    try {
                        int priority = Integer.parseInt((String) fieldValue);
                        if (priority >= 1 && priority <= 20) {
                            this.setPriority(priority);
                        } else {
                            worked = "Priority must be an integer from 1 to 20";
                        }
                    } catch (Exception e) {
                        worked = "Priority must be an integer from 1 to 20";
                    }
                } else if ("reboot_required".equals(fieldName)) {
                    // Boolean fields treat only "true", in any case, as true. Every other string,
                    // including "1" or "yes", sets false.
                    this.setRebootRequired("true".equalsIgnoreCase((String) fieldValue));
                } else if ("fill_user_template".equals(fieldName)) {
                    this.setFillUserTemplate("true".equalsIgnoreCase((String) fieldValue));
                } else if ("fill_existing_users".equals(fieldName)) {
                    this.setFillExistingUsers("true".equalsIgnoreCase((String) fieldValue));
                } else if ("boot_volume_required".equals(fieldName)) {
                    this.setBootVolumeRequired("true".equalsIgnoreCase((String) fieldValue));
                } else if ("allow_uninstalled".equals(fieldName)) {
                    this.setUninstall("true".equalsIgnoreCase((String) fieldValue));
                } else if ("os_requirements".equals(fieldName)) {
                    this.setOsRequirements((String) fieldValue);
                } else if ("required_processor".equals(fieldName)) {
                    // Normalises the case, so "PPC" is stored as "ppc". Any other value leaves the
                    // field unchanged and sets an error.
                    if ("None".equalsIgnoreCase((String) fieldValue)) {
                        this.setRequiredProcessor("None");
                    } else if ("ppc".equalsIgnoreCase((String) fieldValue)) {
                        this.setRequiredProcessor("ppc");
                    } else if ("x86".equalsIgnoreCase((String) fieldValue)) {
                        this.setRequiredProcessor("x86");
                    } else {
                        worked = "Problem with required processor";
                    }
                } else if ("switch_with_package".equals(fieldName)) {
                    // Blank or "Do Not Install" clears the switch to -1. Otherwise the value is
                    // tried first as a package name and then as an id string, so a package
                    // literally named "12" wins over the package with id 12.
                    if (StringUtils.isBlank((String) fieldValue) || "Do Not Install".equalsIgnoreCase((String) fieldValue)) {
                        this.setSwitchWithPackageID(-1);
                    } else {
                        Package switchP = PackageHelper.getPackageByName((String) fieldValue);
                        if (switchP == null) {
                            switchP = PackageHelper.getPackageByID((String) fieldValue);
                        }
                        if (switchP != null) {
                            this.setSwitchWithPackageID(switchP.getID());
                        } else {
                            worked = "Problem with package switch";
                        }
                    }
                } else if ("install_if_reported_available".equals(fieldName)) {
                    this.setIfSWU("true".equalsIgnoreCase((String) fieldValue));
                } else if ("reinstall_option".equals(fieldName)) {
                    // Each option accepts, without regard to case, either its enum name or a
                    // display phrase, and stores the enum's value form; blank maps to Default.
                    if (StringUtils.isBlank((String) fieldValue) || PackageHelper.SelfHealingOptions.Default.toString().equalsIgnoreCase((String) fieldValue) || "Do Not Reinstall".equalsIgnoreCase((String) fieldValue)) {
                        this.setSelfHealingAction(PackageHelper.SelfHealingOptions.Default.toValue());
                    } else if (PackageHelper.SelfHealingOptions.Specific.toString().equalsIgnoreCase((String) fieldValue) || "Reinstall Entire Package".equalsIgnoreCase((String) fieldValue)) {
                        this.setSelfHealingAction(PackageHelper.SelfHealingOptions.Specific.toValue());
                    } else if (PackageHelper.SelfHealingOptions.Manual.toString().equalsIgnoreCase((String) fieldValue) || "Reinstall Triggering Files".equalsIgnoreCase((String) fieldValue)) {
                        this.setSelfHealingAction(PackageHelper.SelfHealingOptions.Manual.toValue());
                    } else {
                        worked = "Problem with reinstall option";
                    }
                } else if ("triggering_files".equals(fieldName)) {
                    // set_triggering_files returns "" and applies nothing, so this field never
                    // stops the loop.
                    worked = this.set_triggering_files((List<XMLObjectPair>) fieldValue);
                } else if ("send_notification".equals(fieldName)) {
                    this.setSelfHealNotify("true".equalsIgnoreCase((String) fieldValue));
                }

                // if we encountered a problem, return.
                if (StringUtils.isNotBlank(worked)) {
                    // Returning here means fields after the failing one are never applied, while
                    // fields before it have already changed this object.
                    return worked;
                }
            } catch (Exception e) {
                // After an exception, the message stays in worked and the loop moves on. It is
                // returned at a later field's check or at the end, unless a later category or
                // triggering_files entry reassigns worked first.
                jamfLog.error(e, e);
                worked = "Problem with package";
            }
        }

        return worked;
    }

    /**
     * Blank input, or exactly "Unknown" (case-sensitive), sets -1. Any other value must name an
     * existing category; if it does not, the id is left unchanged and an error is returned.
     */
    public String set_category(String field) {
        String worked = "";

        if (StringUtils.isBlank(field)) {
            this.setCategoryID(-1);
            return worked;
        }

        if ("Unknown".equals(field)) {
            this.setCategoryID(-1);
        } else {
            Category c = CategoryHelper.getCategoryByName(field);
            if (c != null) {
                this.setCategoryID(c.getID());
            } else {
                worked = "Problem with category name";
            }
        }

        return worked;
    }

    /**
     * An empty list clears the category to -1. Each id or name entry is applied in order, so when
     * both are present the later one decides, and "-1" as an id clears the category. Entries with
     * other names are ignored.
     */
    public String set_category(List<XMLObjectPair> fields) {
        String worked = "";

        if (fields.size() == 0) {
            this.setCategoryID(-1);
            return worked;
        }

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    if ("-1".equals((String) fieldValue)) {
                        this.setCategoryID(-1);
                    } else {
                        // The lookup takes the id as a string, and the stored id comes from the
                        // category it finds.
                        Category c = CategoryHelper.getCategoryByID((String) fieldValue);
                        if (c != null) {
                            this.setCategoryID(c.getID());
                        } else {
                            worked = "Problem with category ID";
                        }
                    }
                } else if ("name".equals(fieldName)) {
                    if ("Unknown".equals((String) fieldValue)) {
                        this.setCategoryID(-1);
                    } else {
                        Category c = CategoryHelper.getCategoryByName((String) fieldValue);
                        if (c != null) {
                            this.setCategoryID(c.getID());
                        } else {
                            worked = "Problem with category name";
                        }
                    }
                }

                // if we encountered a problem, return.
                if (StringUtils.isNotBlank(worked)) {
                    return worked;
                }
            } catch (Exception e) {
                // A failed cast or lookup is logged and a message is recorded, then the loop
                // continues with the next entry.
                jamfLog.error(e, e);
                worked = "Problem with category";
            }
        }

        return worked;
    }

    /**
     * Accepts any list and always returns "", leaving this package unchanged.
     */
    public String set_triggering_files(List<XMLObjectPair> files) {
        return "";
    }

    /**
     * A suffix test against pkg, mpkg, dmg and zip that ignores case; blank or null names fail.
     * "Setup.DMG" passes and "setup.tar" fails.
     */
    public static boolean fileExtensionIsValid(String name) {
        if (StringUtils.isNotBlank(name)) {
            String fn = name.toLowerCase();
            return (fn.endsWith(".pkg") || fn.endsWith(".mpkg") || fn.endsWith(".dmg") || fn.endsWith(".zip"));
        } else {
            return false;
        }
    }

    /**
     * Blank or null names fail; any other name passes when FileUtils finds no invalid characters.
     */
    public static boolean fileNameIsValid(String name) {
        if (StringUtils.isNotBlank(name)) {
            return !FileUtils.containsInvalidCharacters(name);
        } else {
            return false;
        }
    }

    /**
     * These cloud-transfer accessors only store and return values; nothing else in this class
     * changes them.
     */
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

    public TransferType getTransferType() {
        return transferType;
    }

    public void setTransferType(TransferType transferType) {
        this.transferType = transferType;
    }

    /**
     * Filled from the md5 column and copied into inventory records by getInventoryFile.
     */
    @Override
    public String getMD5() {
        return md5;
    }

    @Override
    public void setMD5(String md5) {
        this.md5 = md5;
    }

    /**
     * Scans the available downloadable files for the first PACKAGE entry whose object id matches
     * this package's id. It builds an HTTPS URL ending in /distributionserverfiledownload?fileId=
     * followed by that file's id. Returns null when nothing matches, and fetches the list anew on
     * each call.
     */
    @Override
    public String getJSSDownloadURL() {
        String output = null;
        List<DownloadableFile> downloadableFiles = DownloadableFileHelper.getAvailableDownloadableFiles();
        for (DownloadableFile file : downloadableFiles) {
            if ((file.getType() == DistributionServerFileType.PACKAGE) && (file.getObjectID() == this.getID())) {
                output = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "/distributionserverfiledownload?fileId=" + file.getId();
                break;
            }
        }
        return output;
    }

    /**
     * Runs the full lookup in getJSSDownloadURL on every call and returns true only when a URL
     * comes back.
     */
    @Override
    public boolean isAvailableForDownload() {
        return StringUtils.isNotBlank(this.getJSSDownloadURL());
    }

    /**
     * getJDSType and getFileType both report PACKAGE.
     */
    @Override
    public DistributionServerFileType getJDSType() {
        return DistributionServerFileType.PACKAGE;
    }

    @Override
    public String getDeployableFileName() {
        return this.getFileName();
    }

    @Override
    public DeployableFileType getDeployableFileType() {
        return DeployableFileType.Package;
    }

    public List<OSInstallerCategory> getOsInstallerCategories() {
        return osInstallerCategories;
    }

    public void setOsInstallerCategories(List<OSInstallerCategory> osInstallerCategories) {
        this.osInstallerCategories = osInstallerCategories;
    }

    /**
     * Holds whatever handleFile stored, or null before any upload.
     */
    @Override
    public FileUploadHolder getFileUploadHolder() {
        return this.fileUploadHolder;
    }

    @Override
    public void setFileUploadHolder(FileUploadHolder f) {
        this.fileUploadHolder = f;
    }

    @Override
    public DistributionServerFileType getFileType() {
        return DistributionServerFileType.PACKAGE;
    }

    /**
     * Builds a new inventory record from the current file name, id and MD5, typed as PACKAGE.
     * Later changes to this package do not reach a record already built.
     */
    @Override
    public DistributionTechnologyInventoryFile getInventoryFile() {
        DistributionTechnologyInventoryFile output = new DistributionTechnologyInventoryFile();
        output.setFilename(this.getFileName());
        output.setFileObjectId(this.getID());
        output.setMd5(this.getMD5());
        output.setType(DistributionServerFileType.PACKAGE);
        return output;
    }
}
