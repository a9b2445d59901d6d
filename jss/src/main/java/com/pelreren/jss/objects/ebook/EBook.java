/*
 * Models an eBook for mobile devices. It is loaded from a database row or filled field by field
 * from API XML pairs, and carries store or in-house metadata, volume purchase codes and cloud
 * transfer progress. It also decides how a requesting device receives the book. Create, read,
 * update and delete each go through a fresh EBookHelper. When a device asks for the book,
 * downloadRequested checks scope and then either queues an install-media MDM command with a
 * check-in push or returns a redirect URL through setURLOnTarget; downloadMonitor later reports
 * success once the device lists the book as installed. Uploads arrive through uploadFile, which
 * sets the file name, hosting location and code list that the availability and URL checks read
 * later, while the scope target list is one static list shared by every instance.
 */
package com.pelreren.jss.objects.ebook;

import com.pelreren.communication.beans.FileType;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.client.communication.actions.policy.FileDistributionSource;
import com.pelreren.jss.client.communication.actions.policy.FileSourceHelper;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.events.impl.EBookEventLogEntry;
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
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.FileUploadHolder;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileCapable;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyInventoryFile;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyType;
import com.pelreren.jss.objects.downloadablefile.DownloadableFile;
import com.pelreren.jss.objects.downloadablefile.DownloadableFileHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCodeHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.AdamIdable;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppDeviceAssignable;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.FileUtils;
import com.pelreren.jss.utils.NumberUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the back end object to hold ebook Information.
 *
 */
@SuppressWarnings("serial")
public class EBook extends SelfServiceObject implements Cloneable, Uploadable, DeployableFile, DistributionServerFileCapable, IOSSelfServiceResource, AdamIdable, VppDeviceAssignable
{
    private static Logger jamfLog = Logger.getLogger(EBook.class);

    /**
     * Returned by getDefaultIconURI.
     */
    public static final String DEFAULT_ICON_URI = "/ui/images/selfservice2/InHouseeBook.png";
    /**
     * -1 means the hosting location is not decided; the ResultSet constructor only resolves it for
     * in-house books, and it does so from whether a file name is stored.
     */
    public static final int HOSTED_UNKNOWN = -1;
    public static final int HOSTED_EXTNERALLY = 0;
    /**
     * These two numbers are also the option values in getHostingOptions, so a selection made in
     * the form maps straight back to setHostingLocation.
     */
    public static final int HOSTED_IN_DISTRIBUTION_SERVER = 1;
    /**
     * Returned by getDeploymentTable.
     */
    private static final String DEPLOYMENT_TABLE = "ibook_deployment";

    /**
     * The different Kinds of Ebooks
     */
    static public enum Kind
    {
        /**
         * The numeric value is what the kind column stores and setKind(int) reads back. UNKNOWN
         * has an empty extension, and any name ends with an empty string, so getTypeByFileName
         * must skip it or every file would match.
         */
        UNKNOWN(-1, "Unknown", ""),
        PDF(1, "PDF", ".pdf"),
        EPUB(2, "EPUB", ".epub"),
        IBOOKS(3, "IBOOK", ".ibooks");

        private int value;
        private String displayName;
        private String fileExtension;

        Kind(int value, String displayName, String fileExtension)
        {
            this.value = value;
            this.displayName = displayName;
            // The extension is stored lowercased so that comparing it with a lowercased file name
            // ignores case on both sides.
            this.fileExtension = fileExtension.toLowerCase();
        }

        public String getFileExtension()
        {
            return this.fileExtension;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Integer.parseInt throws NumberFormatException for non-numeric text, for example "epub";
         * a parsed number outside 1 to 3 yields UNKNOWN.
         */
        public static Kind getTypeForValue(String value)
        {
            return (getTypeForValue(Integer.parseInt(value)));
        }

        /**
         * Example: 2 gives EPUB, while 0 or 7 falls past the switch and gives UNKNOWN.
         */
        public static Kind getTypeForValue(int value)
        {
            switch (value)
            {
                case 1:
                    return PDF;
                case 2:
                    return EPUB;
                case 3:
                    return IBOOKS;
            }
            return UNKNOWN;
        }

        /**
         * Example: "Guide.PDF" lowers to "guide.pdf", which ends with ".pdf", so the result is
         * PDF; "notes.txt" matches nothing and gives UNKNOWN. A null name throws
         * NullPointerException on toLowerCase.
         */
        public static Kind getTypeByFileName(String fileName)
        {
            String fileNameLower = fileName.toLowerCase();

            for (Kind kind : Kind.values())
            {
                // Without this skip, UNKNOWN's empty extension would match first for any name,
                // because values() lists it first.
                if (kind.equals(UNKNOWN))
                    continue;

                if (fileNameLower.endsWith(kind.getFileExtension()))
                    return kind;
            }
            return UNKNOWN;
        }

        /**
         * This matches the constant name, not the display name, ignoring case. "ibooks" gives
         * IBOOKS, but the display text "IBOOK" gives UNKNOWN.
         */
        public static Kind getTypeByName(String name)
        {
            for (Kind kind : values())
            {
                if (kind.name().equalsIgnoreCase(name))
                {
                    return kind;
                }
            }
            return UNKNOWN;
        }

        /**
         * Shows the display name, so IBOOKS prints as "IBOOK".
         */
        @Override
        public String toString()
        {
            return displayName;
        }

        /**
         * The lowercased constant name, for example "epub" for EPUB; getTypeByName accepts this
         * form back.
         */
        public String getApiValue()
        {
            return name().toLowerCase();
        }
    }

    /**
     * The different types of EBooks
     */
    static public enum Type
    {
        /**
         * The numbers are what the type column stores. The display texts are what getTypeForName
         * matches, and they are what the API's type field must contain.
         */
        UNKNOWN(0, "Unknown"), IBOOKSTORE(1, "iBookstore"), IN_HOUSE(2, "In-House");

        private int value;
        private String stringValue;

        Type(int value, String text)
        {
            this.value = value;
            this.stringValue = text;
        }

        public int getValue()
        {
            return value;
        }

        public String toString()
        {
            return stringValue;
        }

        /**
         * 0 and any number other than 1 or 2 map to UNKNOWN.
         */
        public static Type getTypeForValue(int value)
        {
            switch (value)
            {
                case 1:
                    return IBOOKSTORE;
                case 2:
                    return IN_HOUSE;
                default:
                    return UNKNOWN;
            }
        }

        /**
         * This is an exact, case-sensitive match on the display text. "In-House" gives IN_HOUSE,
         * while "in-house" or "IN_HOUSE" gives UNKNOWN. A null name matches nothing and also gives
         * UNKNOWN; set_general treats UNKNOWN as an error.
         */
        public static Type getTypeForName(String name)
        {
            for (Type type : values())
            {
                if (type.stringValue.equals(name))
                {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    private Type type = Type.UNKNOWN;
    private Kind kind = Kind.UNKNOWN;
    /**
     * Default used until the constructor or a setter replaces it.
     */
    private PurchaseMethod purchaseMethod = PurchaseMethod.VPPCode;
    private String url = "";
    private boolean free = false;
    private String md5 = "";
    private String size = "";
    private String filename = "";
    /**
     * Starts as null; getITunesID treats a blank value as absent and falls back to parsing the
     * URL.
     */
    private String iTunesID;
    private String version = "";
    private String author = "";
    /**
     * Both default to true; in set_general, setting a deployment type that leaves
     * installedAutomatically true forces deployAsManagedEbook back to true.
     */
    private boolean installedAutomatically = true;
    private boolean deployAsManagedEbook = true;

    /**
     * Keyed by the code string. addVPPCode writes both this map and vppCodes, so after additions
     * through it each code has one object reachable from both collections.
     */
    private Map<String, VolumePurchaseCode> vppCodesMap = new HashMap<String, VolumePurchaseCode>();
    private List<VolumePurchaseCode> vppCodes = new ArrayList<VolumePurchaseCode>();
    /**
     * Holds the codes read from the last spreadsheet; setUploadedVPPCodes merges them into the map
     * and list at once.
     */
    private List<VolumePurchaseCode> uploadedVPPCodes = new ArrayList<VolumePurchaseCode>();
    private boolean vppCodesWereCleared = false;
    /**
     * Only ever set to true in this class, when addVPPCode receives an unredeemed code, so later
     * redemption of codes does not reset it.
     */
    private boolean haveAvailableRedemptionCodes = false;

    // fields used for file distribution to the cloud
    private int cloudTransferPercentComplete = 0;
    /**
     * The cloud transfer fields are written through the DeployableFile setters by whatever
     * performs the transfer; this class only stores them and reads them back.
     */
    private boolean cloudTransferComplete = false;
    private String cloudException = "";
    private com.pelreren.jss.objects.packages.Package.TransferType transferType = null;

    /**
     * Holds HOSTED_UNKNOWN, HOSTED_EXTNERALLY or HOSTED_IN_DISTRIBUTION_SERVER; isFileAvailable
     * branches on it.
     */
    private int hostingLocation = HOSTED_UNKNOWN;
    /**
     * Pairs the uploaded file item with this eBook; set by both uploadFile and initFromFile.
     */
    private FileUploadHolder fileUploadHolder;
    /**
     * Defaults to -1 until it is loaded from vpp_admin_account_id or set.
     */
    private int vppAdminAccountId = -1;
    private boolean assignVppDeviceBasedLicenses = false;

    /**
     * Both constructors call this first, so the inherited permission and naming fields always
     * carry the eBook privileges and labels before any other field is set.
     */
    protected void init()
    {
        this.privilegeCreate = "Create eBooks";
        this.privilegeRead = "Read eBooks";
        this.privilegeUpdate = "Update eBooks";
        this.privilegeDelete = "Delete eBooks";
        this.siteAware = true;
        this.humanReadableName = "eBook";
        this.humanReadableNamePlural = "eBooks";
    }

    /**
     * Constructs a new ibook object instance given no parameters
     */
    public EBook()
    {
        init();
    }

    /**
     * Reads columns by name; a missing column throws SQLException. Flag columns count as true only
     * when they hold 1, so any other number reads as false.
     */
    public EBook(ResultSet rs) throws SQLException
    {
        init();

        this.setID(rs.getInt("ibook_id"));
        this.setName(rs.getString("ibook_name"));
        this.setFree(rs.getInt("is_free") == 1);
        this.setUrl(rs.getString("itunes_store_url"));
        this.setMD5(rs.getString("md5"));
        this.setFileName(rs.getString("filename"));
        // Type is read before the hosting check further down, because isInHouse depends on it.
        this.setType(rs.getInt("type"));
        this.setITunesID(rs.getString("itunes_id"));
        this.setPurchaseMethod(PurchaseMethod.fromValue(rs.getInt("purchase_method")));
        this.setVersion(rs.getString("version"));
        this.setAuthor(rs.getString("Author"));
        this.setKind(rs.getInt("kind"));
        this.setInstalledAutomatically(rs.getInt("installed_automatically") == 1);
        this.setDeployAsManagedEbook(rs.getInt("deploy_as_managed_ebook") == 1);
        this.setDeleted(rs.getInt("deleted") == 1);
        this.setVppAdminAccountId(rs.getInt("vpp_admin_account_id"));
        this.setAssignVppDeviceBasedLicenses(rs.getInt("assign_vpp_device_based_licenses") == 1);

        // Reads the inherited self-service columns from the same row.
        readSelfServiceFieldsFromResultSet(rs);
        // Only in-house books get a hosting location. An empty file name means the book is hosted
        // on a web server (0), and a stored file name means it is on distribution points (1).
        // Store books keep HOSTED_UNKNOWN.
        if (isInHouse())
        {
            setHostingLocation(this.getFileName().isEmpty() ? HOSTED_EXTNERALLY : HOSTED_IN_DISTRIBUTION_SERVER);
        }

    }

    /**
     * Hashes only the name, to match equals. Example: a null name gives 31 * 1 + 0 = 31. Two
     * eBooks with the same name but different IDs hash and compare alike, so a HashSet keeps only
     * one of them.
     */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        return result;
    }

    /**
     * Equality depends only on the name, with two null names counting as equal; the ID and all
     * other fields are ignored.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain EBook.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        EBook other = (EBook) obj;
        if (this.name == null)
        {
            if (other.name != null)
            {
                return false;
            }
        }
        else if (!this.name.equals(other.name))
        {
            return false;
        }
        return true;
    }

    public boolean create(Account user)
    {
        // Each CRUD call builds a new EBookHelper and passes it this object and the acting
        // account; the helper's result is returned unchanged.
        return (new EBookHelper()).create(this, user);
    }

    public CRUDObject read(Account user)
    {
        return (new EBookHelper()).read(this.getID(), user);
    }

    public boolean update(Account user)
    {
        return (new EBookHelper()).update(this, user);
    }

    public boolean delete(Account user)
    {
        return (new EBookHelper()).delete(this, user);
    }

    /**
     * This function uploads the file and information on how to process it
     *
     * @param fileIdentifier        The identifier used so the system knows what to do with the file
     * @param fileItem              The file item that actually contains the file
     * @param fileUploadInformation The information stats object from the file uplaod system
     * @param parameters
     */
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters)
    {
        // The branches follow the identifier the upload form sends: the icon, a spreadsheet of
        // codes, or the book file itself. Any other identifier only records an error on the upload
        // stats.
        if (fileIdentifier.equals("FIELD_ICON"))
        {
            uploadIcon(fileIdentifier, fileItem, fileUploadInformation);
        }
        else if (fileIdentifier.equals("Spreadsheet"))
        {
            // is a spreadsheet
            fileUploadInformation.setDisplayProcess("Reading Spreadsheet...");
            // The check is a case-sensitive suffix test, so ".XLS" and ".xlsx" files are rejected.
            if (fileItem.getName().endsWith(".xls"))
            {
                try
                {
                    // The setter merges the codes into the current collections at once. If reading
                    // throws, the setter is never reached and the held codes stay as they were.
                    setUploadedVPPCodes(VolumePurchaseCodeHelper.readCodesFromSpreadsheet(fileItem));
                }
                catch (Exception e)
                {
                    // Any reading failure is reduced to this generic message.
                    fileUploadInformation.setErrorMessage("There was an error processing the spreadsheet");
                }
            }
            else
            {
                fileUploadInformation.setErrorMessage("The file must use .xls format");
            }
            // This runs whether or not an error was recorded, so the page resubmits its form in
            // both cases.
            fileUploadInformation.setRunJavaScriptWhenDone("submitFormAsIs");
        }
        else if (fileIdentifier.equals("FIELD_EBOOK_FILE"))
        {
            String fileName = fileItem.getName();
            // The character check runs before the extension check, so a name that fails both
            // reports only the character error.
            if (FileUtils.containsInvalidCharacters(fileName))
            {
                fileUploadInformation.setErrorMessage("The file \"" + fileItem.getName() + "\" has unsupported characters ( /:?<>\\*|\"[] ) in the filename and cannot be uploaded.");
            }
            else if (Kind.getTypeByFileName(fileName).equals(Kind.UNKNOWN))
            {
                fileUploadInformation.setErrorMessage("The file must use .epub, .ibooks, or .pdf format");
            }
            else
            {
                // A stored eBook with the same file name blocks the upload unless it is this same
                // record, so re-uploading the file for an existing eBook is allowed.
                EBook ebook = EBookHelper.getEBookByFileName(fileName);
                if (ebook == null || ebook.getID() == this.getID())
                {
                    // These setters also change the hosting location to distribution points and
                    // replace the display name with the file name, for example "guide.epub".
                    setFileUploadHolder(new FileUploadHolder(fileItem, this));
                    setFileName(fileName);
                    setHostingLocation(HOSTED_IN_DISTRIBUTION_SERVER);
                    setName(fileItem.getName());

                    // JSONObject.append wraps the value in an array, so the parameter becomes
                    // {"name":["guide.epub"]}. If append throws, the exception is ignored and "{}"
                    // is sent instead.
                    JSONObject jsObj = new JSONObject();
                    try
                    {
                        jsObj.append("name", getFileName());
                    }
                    catch (JSONException e)
                    {
                    }
                    String jsParam = jsObj.toString();

                    // Tells the upload page which script function to run and what argument to pass
                    // it once the transfer finishes.
                    fileUploadInformation.setRunJavaScriptWhenDone("updateFileType");
                    fileUploadInformation.setJavascriptParameter(jsParam);
                }
                else
                {
                    fileUploadInformation.setErrorMessage("An eBook with the filename \"" + fileItem.getName() + "\" already exists.");
                }
            }
        }
        else
        {
            fileUploadInformation.setErrorMessage("Unknown identifier for this file/object");
        }
    }

    /**
     * This method checks if the eBook can be installed as managed
     *
     * @param md The mobile device
     * @return true If it can be installed as managed, else false
     */
    public boolean canInstallAsManaged(MobileDeviceShell md)
    {
        // We can only install as managed if the iOS
        // version is at least iOS 8.
        if (!md.isIosVersionAtLeast(MobileDeviceOS.iOS8))
            return false;

        // in house ALWAYS installed to managed
        if (this.isInHouse())
            return true;

        // get the user
        User u = UserHelper.getUserForObject(md);
        // With no user linked to the device, no user-based license can be checked, so the book
        // cannot be installed as managed.
        if (u == null)
            return false;

        // check VPP; get the Adam ID
        long adamId = -1;
        // getITunesID may derive the ID from the URL. Blank or non-numeric text fails to parse,
        // the error is logged and the answer is false.
        try
        {
            adamId = Long.parseLong(this.getITunesID());
        }
        catch (NumberFormatException e)
        {
            jamfLog.error("Error parsing adam ID", e);
            return false;
        }

        // Managed install needs an account for this user and item whose status is Associated; a
        // null result or any other status gives false.
        VPPUserAccount user = VppAssignmentHelper.isUserAssignedItem(u, adamId);
        return user != null && user.getStatus() == VPPUserAccount.VPPAccountStatus.Associated;
    }

    /**
     * This method is used to determine if ebook is available from a distribution
     * server or in iBookstore
     *
     * @param md The mobile device
     * @return The status of the book is available or not
     */
    public boolean isFileAvailable(MobileDeviceShell md)
    {
        // iBookstore books are always considered available
        if (isIBookstore())
        {
            return true;
        }

        // Books on distribution points are checked against the server that serves this device;
        // web-hosted books only need a URL.
        if (getHostingLocation() == HOSTED_IN_DISTRIBUTION_SERVER)
        {
            // Only the first source in the list is consulted.
            List<FileDistributionSource.FileSource> sources = FileSourceHelper.createDistributionSourcesList(md, this);

            if (getType() == Type.IN_HOUSE && sources != null && !sources.isEmpty())
            {
                FileDistributionSource.FileSource source = sources.get(0);

                // For a cloud point, the book is available when this eBook's ID is among the eBook
                // file IDs that the cloud point reports.
                if (source.serverSettings.getType() == DistributionTechnologyType.CloudDistributionPoint)
                {
                    return CloudDistributionPointHelper.getCloudDistributionPointObject().getFileIdsOnServer(DistributionServerFileType.EBOOK).contains(this.getID());
                }
                else if (source.serverSettings.getType() == DistributionTechnologyType.JamfDistributionServer)
                {
                    // For this server type, the server is looked up by the source's ID and asked
                    // whether it holds this file name as an eBook file.
                    return DistributionServerHelper.getDistributionServerByID(source.serverSettings.getId()).hasFile(this.getFileName(), FileType.E_BOOK);
                }
            }
            // Reached for any other server type, a type other than IN_HOUSE, or a null or empty
            // source list.
            return false;
        }
        else
        {
            // if it's hosted in a web server, it's available if the URL is not empty
            return this.getUrl() != null && !this.getUrl().isEmpty();
        }
    }

    /**
     * returns the object type This is the number that the object will use to be
     * identified by.
     *
     * @return The jss object type
     */
    public int getObjectID()
    {
        return ObjectConstants.TYPE_EBOOK;
    }

    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    /**
     * Maps the stored number, for example 2 to IN_HOUSE and 0 to UNKNOWN.
     */
    public void setType(int type)
    {
        this.setType(Type.getTypeForValue(type));
    }

    public Kind getKind()
    {
        return kind;
    }

    public void setKind(Kind kind)
    {
        this.kind = kind;
    }

    /**
     * Maps the stored number through Kind.getTypeForValue, for example 3 to IBOOKS.
     */
    public void setKind(int kind)
    {
        this.setKind(Kind.getTypeForValue(kind));
    }

    /**
     * isInHouse and isIBookstore are both false for UNKNOWN.
     */
    public boolean isInHouse()
    {
        return this.getType() == Type.IN_HOUSE;
    }

    public boolean isIBookstore()
    {
        return this.getType() == Type.IBOOKSTORE;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public boolean isFree()
    {
        return free;
    }

    public void setFree(boolean free)
    {
        this.free = free;
    }

    /**
     * Parses a price string. "0.00" contains a dot and parses to 0.0, so the book is free; "0.99"
     * and "3" are not free. Text that fails to parse, such as "abc" or "1,99", and a null price
     * (which throws on contains) all land in the catch and mark the book free.
     */
    public void setFree(String price)
    {
        try
        {
            if (price.contains("."))
            {
                Double d = Double.parseDouble(price);
                free = d.doubleValue() == 0.0;
            }
            else
            {
                int i = Integer.parseInt(price);
                free = i == 0;
            }
        }
        catch (Exception e)
        {
            free = true;
        }
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public boolean isInstalledAutomatically()
    {
        return installedAutomatically;
    }

    public void setInstalledAutomatically(boolean installedAutomatically)
    {
        this.installedAutomatically = installedAutomatically;
    }

    public boolean isDeployAsManagedEbook()
    {
        return deployAsManagedEbook;
    }

    public void setDeployAsManagedEbook(boolean deployAsManagedEbook)
    {
        this.deployAsManagedEbook = deployAsManagedEbook;
    }

    public Category getCategory()
    {
        // The category is looked up by the stored ID on every call; it is not cached.
        return CategoryHelper.getCategoryByID(this.getCategoryID());
    }

    /**
     * Returns null when no icon is set.
     */
    public byte[] getIconContents()
    {
        byte[] contents = null;
        if (this.getIcon() != null)
        {
            contents = this.getIcon().getContents();
        }
        return contents;
    }

    /**
     * Returns the live map, so changes the caller makes affect this eBook.
     */
    public Map<String, VolumePurchaseCode> getVppCodesMap()
    {
        return vppCodesMap;
    }

    /**
     * Gets and returns the eBooks numeric iTunes ID. If the iTunes ID was not
     * previously stored in the JSS db it will attempt to parse it from the URL
     *
     * @return The iTunesID for this eBook
     */
    public String getITunesID()
    {
        // A non-blank stored ID always wins over parsing the URL.
        if (StringUtils.isNotBlank(iTunesID))
            return iTunesID;

        if (StringUtils.isNotBlank(this.getUrl()))
        {
            try
            {
                // Example: a URL ending in "/title/id123456789?mt=11" is cut at the last slash to
                // "/id123456789?mt=11", then after "id" to "123456789?mt=11", then before "?" to
                // "123456789". A URL with no "?" makes the last substring throw, which is caught
                // and returns "".
                String numbericID = this.getUrl().substring(this.getUrl().lastIndexOf("/"));
                numbericID = numbericID.substring(numbericID.indexOf("id") + 2);
                numbericID = numbericID.substring(0, numbericID.indexOf("?"));
                return numbericID;
            }
            catch (Exception e)
            {
                jamfLog.warn("Error parsing iTunes ID: " + e.getLocalizedMessage());
                jamfLog.debug(e);
                return "";
            }
        }
        else
        {
            // A blank URL and a blank stored ID both give "".
            return "";
        }
    }

    public void setITunesID(String iTunesID)
    {
        this.iTunesID = iTunesID;
    }

    public List<VolumePurchaseCode> getVppCodes()
    {
        // Returns the live list, which addVPPCode changes in place.
        return vppCodes;
    }

    public void setVppCodesMap(Map<String, VolumePurchaseCode> vppCodesMap)
    {
        this.vppCodesMap = vppCodesMap;
    }

    public void setVppCodes(List<VolumePurchaseCode> vppCodes)
    {
        this.vppCodes = vppCodes;
    }

    /**
     * This method finds if there are any avail licenses in the list
     *
     * @return The number unredeemed codes
     */
    public int getAvailableCodeCount()
    {
        // Counts over the list rather than the map. This count plus getRedeemedCodeCount always
        // equals vppCodes.size().
        int available = 0;
        for (VolumePurchaseCode code : this.vppCodes)
        {
            if (!code.isRedeemed())
            {
                available++;
            }
        }
        return available;
    }

    /**
     * This method finds the number of redeemed codes in the VPPCode collection
     *
     * @return The number of redeemed codes
     */
    public int getRedeemedCodeCount()
    {
        // Counts over the same list, so it complements getAvailableCodeCount.
        int used = 0;
        for (VolumePurchaseCode code : this.vppCodes)
        {
            if (code.isRedeemed())
            {
                used++;
            }
        }
        return used;
    }

    public void addVPPCode(VolumePurchaseCode vppCode)
    {
        // A known code is replaced in place, so it keeps its list position; every list entry with
        // that code string is swapped for the new object.
        if (this.vppCodesMap.containsKey(vppCode.getCode()))
        {
            for (int i = 0; i < this.vppCodes.size(); i++)
            {
                if (vppCodes.get(i).getCode().equals(vppCode.getCode()))
                {
                    vppCodes.set(i, vppCode);
                }
            }
        }
        else
        {
            // A new code is appended at the end of the list.
            vppCodes.add(vppCode);
        }

        // The map always ends up pointing at the latest object for the code, whichever branch ran.
        this.vppCodesMap.put(vppCode.getCode(), vppCode);
        // The flag can only rise here: adding an already redeemed code leaves it unchanged.
        if (!vppCode.isRedeemed())
        {
            this.haveAvailableRedemptionCodes = true;
        }
    }

    public boolean isHaveAvailableRedemptionCodes()
    {
        return haveAvailableRedemptionCodes;
    }

    public List<VolumePurchaseCode> getUploadedVPPCodes()
    {
        return uploadedVPPCodes;
    }

    public void setUploadedVPPCodes(List<VolumePurchaseCode> uploadedVPPCodes)
    {
        // The new list is merged at once, so calling the setter is enough to update the held
        // codes. Merging the same list twice only sets the same redeemed flags again. A null list
        // fails at isEmpty in mergeUploadedCodes.
        this.uploadedVPPCodes = uploadedVPPCodes;
        mergeUploadedCodes();
    }

    public boolean isVppCodesWereCleared()
    {
        return vppCodesWereCleared;
    }

    public void setVppCodesWereCleared(boolean vppCodesWereCleared)
    {
        this.vppCodesWereCleared = vppCodesWereCleared;
    }

    /**
     * This method merges the uploaded codes throughout the system. This
     * eliminates any duplicates while still kepping the most updated redeemed
     * statuses
     */
    public void mergeUploadedCodes()
    {
        // An empty upload list changes nothing.
        if (uploadedVPPCodes.isEmpty())
        {
            jamfLog.debug("No uploaded codes to merge.");
            return;
        }

        jamfLog.debug("Merging uploaded codes...");

        for (VolumePurchaseCode uploadedCode : uploadedVPPCodes)
        {
            String code = uploadedCode.getCode();
            // For a code already held, only the redeemed flag is copied onto the stored object;
            // the other fields of the uploaded object are dropped. Example: held ABC unredeemed
            // plus uploaded ABC redeemed leaves ABC redeemed. This branch does not touch
            // haveAvailableRedemptionCodes.
            if (this.vppCodesMap.containsKey(code))
            {
                jamfLog.debug("Merging " + code);
                this.vppCodesMap.get(code).setRedeemed(uploadedCode.isRedeemed());
            }
            else
            {
                jamfLog.debug("Adding " + code);
                // A new code goes through addVPPCode, which appends it to the list and may raise
                // haveAvailableRedemptionCodes. If a code appears twice in one upload, the first
                // copy is added and the second takes the merge branch, so the last copy's redeemed
                // flag wins.
                this.addVPPCode(uploadedCode);
            }
        }
    }

    public String getObjectDescription(boolean html)
    {
        // create it
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        // write out fields
        description.addAttribute("ID", this.getID());
        description.addAttribute("Name", this.name, false);
        description.addAttribute("Site", this.getSite());
        description.addAttribute("Type", this.getType().toString(), false);

        // URL and Free are written only for store books; in-house descriptions stop at the type.
        if (this.isIBookstore())
        {
            description.addAttribute("URL", this.url, false);
            description.addAttribute("Free", this.free);
        }

        // return it
        return description.toString();
    }

    /**
     * A comparator that is used to sort eBooks by their display name
     */
    public Comparator<EBook> CompareDisplayName = new Comparator<EBook>()
    {
        // Compares names ignoring case; a null name on either side throws NullPointerException.
        // The comparator is an instance field, so each EBook builds its own.
        public int compare(EBook s1, EBook s2)
        {
            return s1.getName().compareToIgnoreCase(s2.getName());
        }
    };

    public List<EBook> sortByDisplayName(List<EBook> list)
    {
        // Sorts the caller's list in place and returns that same list, not a copy.
        Collections.sort(list, CompareDisplayName);
        return list;
    } // end sortByDisplayName

    /**
     * Clones the object
     *
     * @return The cloned eBook
     */
    public EBook getCopy()
    {
        // If cloning throws, the error is logged and a blank new EBook is returned rather than
        // null.
        EBook copy = new EBook();
        try
        {
            copy = (EBook) this.clone();
        }
        catch (CloneNotSupportedException e)
        {
            jamfLog.error("eBook getCopy exception: " + e, e);
        }
        return copy;
    }

    /**
     * Per-instance API helper used by the set_* methods for scope, category and icon fields.
     */
    APIScopeSiteUtils dsu;
    /**
     * A single static list for all instances, built by refreshTargetsStatic.
     */
    private static List<DeployableObject.ScopeTargets> targets;

    static {
        // Builds the target list once, when the class loads, using the user migration state at
        // that moment.
        refreshTargetsStatic();
    }

    {
        // Instance initializers run before either constructor body, so dsu is ready before init or
        // any setter runs.
        dsu = new APIScopeSiteUtils();
    }

    public String set_ebook(List<XMLObjectPair> fields)
    {
        // An empty string means success and any other text is an error message. Sections other
        // than general, scope and self_service are ignored. The first non-blank result breaks the
        // loop, so sections after a failing one are not applied.
        String worked = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("general".equals(fieldName))
                {
                    worked = this.set_general((List) fieldValue);
                }
                else if ("scope".equals(fieldName))
                {
                    worked = dsu.set_scope(this, (List) fieldValue);
                }
                else if ("self_service".equals(fieldName))
                {
                    worked = this.set_self_service((List) fieldValue);
                }
                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                // A failure such as a value that is not a List raises ClassCastException, which is
                // turned into this generic message instead of propagating.
                worked = "Problem with ebook";
            }
        }
        return worked;
    }

    public String set_general(List<XMLObjectPair> fields)
    {
        String worked = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                // An incoming id is accepted and ignored, so the API cannot change the record's
                // ID.
                if ("id".equals(fieldName))
                {
                    // the id cannot be set
                }
                else if ("name".equals(fieldName))
                {
                    this.setName((String) fieldValue);
                }
                else if ("free".equals(fieldName))
                {
                    // "true" in any case makes the book free; any other text makes it not free.
                    this.setFree("true".equalsIgnoreCase((String) fieldValue));
                }
                else if ("type".equals(fieldName))
                {
                    // The value must match a display text exactly, for example "In-House".
                    // Anything else leaves the type UNKNOWN and stops the loop with an error.
                    this.setType(Type.getTypeForName((String) fieldValue));
                    if (this.getType() == Type.UNKNOWN)
                    {
                        worked = "Incorrect type";
                    }
                }
                else if ("url".equals(fieldName))
                {
                    this.setUrl((String) fieldValue);
                }
                else if ("self_service_icon".equals(fieldName))
                {
                    dsu.set_self_service_icon(this, (List) fieldValue);
                }
                else if ("category".equals(fieldName))
                {
                    // Category may arrive as plain text or as a nested list of pairs, and each
                    // form has its own handler.
                    if ((fieldValue.getClass()).equals(String.class))
                    {
                        worked = dsu.set_general_category(this, (String) fieldValue);
                    }
                    else
                    {
                        worked = dsu.set_general_category(this, (List) fieldValue);
                    }
                }
                else if ("site".equals(fieldName))
                {
                    // Site assignment returns its own error text, which stops the loop when it is
                    // not blank.
                    worked = (new APIScopeSiteUtils()).set_site(this, (List) fieldValue);
                }
                else if ("version".equals(fieldName))
                {
                    this.setVersion((String) fieldValue);
                }
                else if ("author".equals(fieldName))
                {
                    this.setAuthor((String) fieldValue);
                }
                else if ("deployment_type".equals(fieldName))
                {
                    // installedAutomatically becomes true only when the value equals the PROMPT
                    // option's text, ignoring case; any other value makes it false. When it ends
                    // up true, managed deployment is forced on.
                    this.setInstalledAutomatically(DeploymentOptions.PROMPT.toString().equalsIgnoreCase((String) fieldValue));
                    if (this.isInstalledAutomatically())
                    {
                        this.setDeployAsManagedEbook(true);
                    }
                }
                else if ("file_type".equals(fieldName))
                {
                    // Matched by constant name ignoring case, for example "ibooks"; an unknown
                    // name sets UNKNOWN without an error.
                    this.setKind(Kind.getTypeByName((String) fieldValue));
                }
                else if ("deploy_as_managed".equals(fieldName))
                {
                    // Honoured only while installedAutomatically is false. If deploy_as_managed
                    // comes before deployment_type in the payload, it is judged against the
                    // earlier value of that flag.
                    if (!this.isInstalledAutomatically())
                    {
                        this.setDeployAsManagedEbook("true".equalsIgnoreCase((String) fieldValue));
                    }
                }
                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                worked = "Problem with general";
            }
        }
        return worked;
    }

    public String set_self_service(List<XMLObjectPair> fields)
    {
        String worked = "";
        // The notification fields are only collected during the loop and applied after it, so
        // their order in the payload does not matter.
        String notification = "";
        String notificationSubject = "";
        String notificationMessage = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("install_button_text".equals(fieldName))
                {
                    this.setInstallButtonText((String) fieldValue);
                }
                else if ("self_service_description".equals(fieldName))
                {
                    this.setSelfServiceDescription((String) fieldValue);
                }
                else if ("self_service_icon".equals(fieldName))
                {
                    dsu.set_self_service_icon(this, (List) fieldValue);
                }
                else if ("force_users_to_view_description".equals(fieldName))
                {
                    this.setForceUsersToViewDescription("true".equalsIgnoreCase((String) fieldValue));
                }
                else if ("feature_on_main_page".equals(fieldName))
                {
                    this.setFeatureOnMainPage("true".equalsIgnoreCase((String) fieldValue));
                }
                else if ("self_service_categories".equals(fieldName))
                {
                    worked = dsu.set_self_service_categories(this, (List) fieldValue);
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

                // A non-blank result from the categories handler breaks the loop.
                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                worked = "Problem with self_service";
            }
        }

        // The notification settings are applied even when an error broke the loop. A blank value
        // leaves the matching setting untouched, so an empty subject or message cannot clear the
        // stored one.
        SelfServiceNotification ssn = this.getNotification();
        if (StringUtils.isNotBlank(notification))
        {
            // "true" in any case enables the notification; any other non-blank text disables it.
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

    public String getMD5()
    {
        return md5;
    }

    public void setMD5(String md5)
    {
        this.md5 = md5;
    }

    public DistributionServerFileType getJDSType()
    {
        return DistributionServerFileType.EBOOK;
    }

    public String getJSSDownloadURL()
    {
        // Returns null when no downloadable file matches; isAvailableForDownload relies on that.
        String output = null;
        List<DownloadableFile> downloadableFiles = DownloadableFileHelper.getAvailableDownloadableFiles();
        for (DownloadableFile file : downloadableFiles)
        {
            // The first downloadable file of type EBOOK whose object ID equals this eBook's ID
            // gives the URL. Example: file id 42 gives the server's HTTPS base followed by
            // "/distributionserverfiledownload?fileId=42".
            if (file.getType() == DistributionServerFileType.EBOOK && file.getObjectID() == this.getID())
            {
                output = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "/distributionserverfiledownload?fileId=" + file.getId();
                break;
            }
        }

        return output;
    }

    public String getSize()
    {
        return size;
    }

    /**
     * @param size is actually a string size (e.g. - 3 MB)
     */
    public void setSize(String size)
    {
        this.size = size;
    }

    public boolean isAvailableForDownload()
    {
        // Rebuilds the URL, and so re-reads the downloadable file list, on every call.
        return StringUtils.isNotBlank(getJSSDownloadURL());
    }

    public MDSSResponse downloadRequested(MobileDevice md, String username)
    {
        MDSSResponse output = new MDSSResponse();
        // The response is tagged with this eBook's UID on every path, including failures.
        output.setUid(this.getUID());

        // Mobile device scope check.
        boolean isInScope = false;
        // Scope is checked for the device together with the user found by the given username.
        DeployableTarget target = new DeployableTarget().setMobileDevice(md).setUser(UserHelper.getUserByUsername(username));

        try
        {
            // getInScope filters a one-element list, so the book is in scope exactly when that
            // single eBook comes back. A NamingException fails the request at once.
            isInScope = this.getInScope(target, CollectionUtils.arrayListWithObjects(this)).size() == 1;
        }
        catch (NamingException e)
        {
            jamfLog.error(
                    "Error checking eBook scope for eBook: " + this.id
                            + " and mobile device "
                            + md.getID() + ". Message: " +
                            e.getMessage()
            );

            output.setStatus(MDSSStatus.FAILED);
            return output;
        }

        if (isInScope)
        {
            // Managed install needs both the eBook's flag and a device and license that allow it.
            // Otherwise the book falls back to a URL, even when managed deployment is set.
            if (isDeployAsManagedEbook() && canInstallAsManaged(md))
            {
                // eBook deployed by managed install command.
                // Regardless, if the book is in-house or not, we send it via MDM.

                MobileDeviceManagementCommand installMedia = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                installMedia.setCommand(MDMCommand.InstallMedia);
                // The command carries the eBook ID in its profile ID field.
                installMedia.setProfileID(this.getID());

                try
                {
                    List<MobileDevice> list = CollectionUtils.linkedListWithObjects(md);
                    // addToQueue returns each queued device's command UUID, which is looked up
                    // below with this device as the key.
                    Map<AppleMDMCapable, String> map = MDMHelper.addToQueue(installMedia, list, -1);

                    // The push makes the device check in and fetch the queued command.
                    PushNotificationUtility.sendCheckInNotification(md, false);

                    // PENDING together with the command UUID lets the caller poll downloadMonitor
                    // with that UUID.
                    output.setStatus(MDSSStatus.PENDING);
                    output.setUuid(map.get(md));
                }
                catch (Exception e)
                {
                    // Any failure while queuing or pushing marks the response FAILED and logs the
                    // exception.
                    output.setStatus(MDSSStatus.FAILED);
                    jamfLog.error("Exception installing ebook: ", e);
                }
            }
            else
            {
                // eBook deployed by URL
                setURLOnTarget(this, output, md, username);
            }
        }
        else
        {
            jamfLog.warn("Mobile Device " + md.getName()
                    + " requested ebook " + this.name + " but is out of scope.");
            // Out-of-scope requests are logged and fail; no command is queued and no URL is
            // returned.
            output.setStatus(MDSSStatus.FAILED);
        }

        return output;
    }

    public static void setURLOnTarget(EBook ebook, MDSSResponse output, MobileDevice md, String username)
    {
        // In-house books redirect to the stored URL if there is one, otherwise to the full URL of
        // the first distribution source, otherwise to an empty string.
        if (ebook.isInHouse())
        {
            output.setStatus(MDSSStatus.REDIRECTEBOOK);
            String url = "";
            if (ebook.getUrl() != null && !ebook.getUrl().isEmpty())
            {
                url = ebook.getUrl();
            }
            else
            {
                List<FileDistributionSource.FileSource> sources = FileSourceHelper.createDistributionSourcesList(md, ebook);
                if (sources != null && !sources.isEmpty())
                {
                    url = sources.get(0).fullUrl;
                }
            }
            output.setUrl(url);
        }
        else
        {
            // A paid book with at least one held code gets a URL from EBookHelper.getNextVppUrl. A
            // free book, or a paid book with no codes, is sent to its stored URL.
            if (ebook.isFree() == false && ebook.getVppCodes().isEmpty() == false)
            {
                if (ebook.getVppCodes().isEmpty())
                {
                    jamfLog.warn("An attempt to install a for pay ebook was made but there are no VPP codes present");
                    output.setStatus(MDSSStatus.FAILED);
                }
                else
                {
                    output.setStatus(MDSSStatus.REDIRECT);
                    output.setUrl(EBookHelper.getNextVppUrl(ebook.getID(), md, username));
                }
            }
            else
            {
                output.setStatus(MDSSStatus.REDIRECT);
                String itunesURL = ebook.getUrl();
                output.setUrl(itunesURL);
            }
        }
    }

    public MDSSResponse downloadMonitor(MobileDevice md, String uuid)
    {
        MDSSResponse response = new MDSSResponse();
        // Starts as PENDING and becomes SUCCESS only once the device reports the book as
        // installed. The UUID is echoed back so the caller can match the reply to its earlier
        // request.
        response.setStatus(MDSSStatus.PENDING);

        if (md.isEBookInstalled(this))
        {
            response.setStatus(MDSSStatus.SUCCESS);
        }

        response.setUid(this.getUID());
        response.setUuid(uuid);
        return response;
    }

    public com.pelreren.jss.objects.packages.Package.TransferType getTransferType()
    {
        return transferType;
    }

    public void setTransferType(com.pelreren.jss.objects.packages.Package.TransferType transferType)
    {
        this.transferType = transferType;
    }

    public String getDeployableFileName()
    {
        // The deployable file name is the stored file name.
        return getFileName();
    }

    public DeployableFile.DeployableFileType getDeployableFileType()
    {
        return DeployableFileType.Ebook;
    }

    @Override
    public void setCloudTransferPercentComplete(int cloudTransferPercentComplete)
    {
        // Progress is stored as given; no range check is made here.
        this.cloudTransferPercentComplete = cloudTransferPercentComplete;
    }

    public int getCurrentCloudTransferPercentComplete()
    {
        return cloudTransferPercentComplete;
    }

    public boolean isCloudTransferComplete()
    {
        return cloudTransferComplete;
    }

    public void setCloudTransferComplete(boolean cloudTransferComplete)
    {
        this.cloudTransferComplete = cloudTransferComplete;
    }

    public String getCloudException()
    {
        return cloudException;
    }

    public void setCloudException(String cloudException)
    {
        this.cloudException = cloudException;
    }

    public String getFileName()
    {
        return filename;
    }

    public void setFileName(String filename)
    {
        this.filename = filename;
    }

    public FileUploadHolder getFileUploadHolder()
    {
        return this.fileUploadHolder;
    }

    public void setFileUploadHolder(FileUploadHolder holder)
    {
        this.fileUploadHolder = holder;
    }

    public DistributionServerFileType getFileType()
    {
        return DistributionServerFileType.EBOOK;
    }

    public boolean isUploadAllowed()
    {
        // Always false for eBooks.
        return false;
    }

    public boolean initFromFile(FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation)
    {
        // check for duplicat file name first
        EBook ebook = EBookHelper.getEBookByFileName(fileItem.getName());
        // Uses the same duplicate-name rule as uploadFile: another record with this file name
        // rejects the upload, and the same record is allowed.
        if (ebook != null && ebook.getID() != this.getID())
        {
            fileUploadInformation.setErrorMessage("An eBook with the filename \"" + fileItem.getName() + "\" already exists.");
            return (false);
        }

        // initialize
        setFileUploadHolder(new FileUploadHolder(fileItem, this));
        // Initialises from the file: the display name becomes the file name, the type becomes
        // IN_HOUSE and the hosting location becomes distribution points. The kind is left as it
        // was.
        setFileName(fileItem.getName());
        setName(fileItem.getName());
        this.setType(Type.IN_HOUSE);
        setHostingLocation(HOSTED_IN_DISTRIBUTION_SERVER);
        return (true);
    }

    public InputField.SelectOptions getHostingOptions()
    {
        // Distribution points are listed first, then web server; the option values are the hosting
        // constants.
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(HOSTED_IN_DISTRIBUTION_SERVER, "Distribution Points");
        options.addOption(HOSTED_EXTNERALLY, "Web Server");
        return options;
    }

    public int getHostingLocation()
    {
        return hostingLocation;
    }

    public void setHostingLocation(int hostingLocation)
    {
        this.hostingLocation = hostingLocation;
    }

    public DistributionTechnologyInventoryFile getInventoryFile()
    {
        // Describes the file to distribution servers by file name, this eBook's ID, its MD5 and
        // the EBOOK type.
        DistributionTechnologyInventoryFile output = new DistributionTechnologyInventoryFile();
        output.setFilename(this.getFileName());
        output.setFileObjectId(this.getID());
        output.setMd5(this.getMD5());
        output.setType(DistributionServerFileType.EBOOK);
        return output;
    }

    /**
     * Gets the purchase method for this EBook
     */
    public PurchaseMethod getPurchaseMethod()
    {
        return purchaseMethod;
    }

    /**
     * Sets the volume purchase method for the books
     *
     * @param purchaseMethod
     */
    public void setPurchaseMethod(PurchaseMethod purchaseMethod)
    {
        this.purchaseMethod = purchaseMethod;
    }

    @Override
    public String getDeploymentTable() {return DEPLOYMENT_TABLE;}

    @Override
    public boolean isReconRequired() {return false;}

    @Override
    public boolean isDependentOnUserMigration() {return true;}

    @Override
    public String getDefaultIconURI()
    {
        return DEFAULT_ICON_URI;
    }

    public String getPersistentId()
    {
        // Store books have no persistent ID and return "". Any other type, including UNKNOWN, gets
        // a fixed reverse-domain prefix followed by the UID.
        if (isIBookstore())
            return "";
        return new StringBuilder("com.pelreren.ebooks.").append(getUID()).toString();
    }

    @Override
    public EBookEventLogEntry buildEvent(DateTime eventTimestamp, EventLogType eventLogType, EventLogStatus status, AppleMDMCapable target)
    {
        return new EBookEventLogEntry(this, eventTimestamp, eventLogType, status, target);
    }

    @Override
    public long getAdamId()
    {
        // Uses getITunesID, so the number may come from the store URL when no ID is stored.
        return NumberUtils.toLong(getITunesID());
    }

    @Override
    public List<DeployableObject.ScopeTargets> getTargets()
    {
        // Returns the shared unmodifiable list; callers cannot add to it.
        return targets;
    }

    @Override
    public void refreshTargets()
    {
        // Although this is an instance method, it rebuilds the static list, so every EBook sees
        // the new targets.
        refreshTargetsStatic();
    }

    private static void refreshTargetsStatic()
    {
        // The list is built in a local variable and published with one assignment, so readers see
        // either the old complete list or the new one.
        List<DeployableObject.ScopeTargets> tmpList = new ArrayList<DeployableObject.ScopeTargets>();

        tmpList.add(DeployableObject.ScopeTargets.MobileDevices);
        tmpList.add(DeployableObject.ScopeTargets.Buildings);
        tmpList.add(DeployableObject.ScopeTargets.Departments);
        tmpList.add(DeployableObject.ScopeTargets.MobileDeviceGroups);
        tmpList.add(DeployableObject.ScopeTargets.LDAPUsernames);
        tmpList.add(DeployableObject.ScopeTargets.LDAPUserGroups);
        tmpList.add(DeployableObject.ScopeTargets.NetworkSegments);
        tmpList.add(DeployableObject.ScopeTargets.Classrooms);

        // Computers, computer groups and users are offered only after user migration. Example:
        // before migration there are 8 targets, and after it there are 11.
        if (UserMigrationHelper.hasUserMigrationOccurred())
        {
            tmpList.add(DeployableObject.ScopeTargets.Computers);
            tmpList.add(DeployableObject.ScopeTargets.ComputerGroups);
            tmpList.add(DeployableObject.ScopeTargets.Users);
        }

        targets = Collections.unmodifiableList(tmpList);
    }

    @Override
    public boolean isSelfService() {
        // An eBook is self-service exactly when it is not installed automatically.
        return !isInstalledAutomatically();
    }

    public int getVppAdminAccountId()
    {
        return vppAdminAccountId;
    }

    public void setVppAdminAccountId(int vppAdminAccountId)
    {
        this.vppAdminAccountId = vppAdminAccountId;
    }

    public boolean isAssignVppDeviceBasedLicenses()
    {
        return assignVppDeviceBasedLicenses;
    }

    public void setAssignVppDeviceBasedLicenses(boolean assignVppDeviceBasedLicenses)
    {
        this.assignVppDeviceBasedLicenses = assignVppDeviceBasedLicenses;
    }

    /**
     * Gets the entity type.
     */
    @Override
    public SelfServiceObject.EntityType getEntityType()
    {
        // Identifies the entity as an eBook to the shared self-service code.
        return SelfServiceObject.EntityType.EBOOK;
    }
}
