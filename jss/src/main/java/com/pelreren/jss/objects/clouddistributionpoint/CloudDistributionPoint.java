/*
 * Models a cloud distribution point: its vendor type, credentials, URLs, replication and signing
 * settings, and two file inventories, loaded from a database row and persisted through
 * CloudDistributionPointHelper. deployedInventoryFiles describes what the server holds and
 * inventoryFiles what it should hold, and the DistributionTechnology queries filter one or the
 * other by file type. requestInventoryUpdate takes a directory listing from a connection, matches
 * each file by name to a package, mobile device app or ebook, and stores the result under the next
 * inventory id. It can then delete files that shouldHaveFileObject rejects and rescan once.
 * uploadFile accepts a private key upload and may pull a key pair id out of the file name, while
 * CloudUploadStatus carries one upload-progress row.
 */
package com.pelreren.jss.objects.clouddistributionpoint;

import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.client.communication.actions.policy.FileDistributionSource;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CcmSettings;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CcmSettingsHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnology;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyInventoryFile;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.SecurityUtils;
import com.pelreren.jss.utils.StringUtils;

import java.io.IOException;
import java.security.PrivateKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class CloudDistributionPoint extends CRUDObject implements DistributionTechnology
{
    /**
     * Integer codes match the replication_type column read in the ResultSet constructor;
     * descriptions are display text.
     */
    public static enum ReplicationType
    {
        REPLICATE_ALL(0, "Contents of Master"),
        REPLICATE_SPECIFIC(1, "Specific Files");
        
        private int value;
        private String description = "";

        ReplicationType(int value, String description)
        {
            this.value = value;
            this.description = description;
        }

        public int getValue()
        {
            return value;
        }

        public String getDescription()
        {
            return description;
        }

        /**
         * Scans every constant for a matching code and falls back to REPLICATE_ALL for any unknown
         * code, so 1 gives REPLICATE_SPECIFIC while 0, 7 or -1 give REPLICATE_ALL.
         */
        public static ReplicationType getTypeForValue(int typeValue)
        {
            ReplicationType output = REPLICATE_ALL;
            for(ReplicationType type : ReplicationType.values())
            {
                if(type.getValue() == typeValue)
                {
                    output = type;
                    break;
                }
            }
            return output;
        }
    }

    private static Logger jamfLog = Logger.getLogger(CloudDistributionPointHTMLResponse.class);
    private CloudDistributionPointType type = CloudDistributionPointType.None;
    private boolean master = false;
    private String username = "";
    private String password = "";
    private String directory = "";
    private String cdnURL = "";
    private String uploadUrl = "";
    private String downloadUrl = "";
    /**
     * -1 before any inventory has been taken, so the first requestInventoryUpdate stores its files
     * under id 0 (-1 + 1).
     */
    private int inventoryId = -1;
    /**
     * Set from DateUtils.now() by both requestInventoryUpdate and clearInventory.
     */
    private long lastInventoryEpoch = -1L;
    /**
     * Files actually present on the server; read by getFileIdsOnServer, getFileInfoOnServer,
     * getFileInfoOnServerMap and the has* methods.
     */
    private List<DistributionTechnologyInventoryFile> deployedInventoryFiles = new ArrayList<DistributionTechnologyInventoryFile>();
    /**
     * Files the server should hold; shouldHaveFileObject consults it only when this point is not
     * master and replication is REPLICATE_SPECIFIC.
     */
    private List<DistributionTechnologyInventoryFile> inventoryFiles = new ArrayList<DistributionTechnologyInventoryFile>();
    private ReplicationType replicationType = ReplicationType.REPLICATE_ALL;
    private boolean secondaryAuthRequired = false;
    private int secondaryAuthStatusCode = 200;
    /**
     * setSecondaryAuthTtl caps this value; the ResultSet constructor assigns it directly without
     * that cap.
     */
    private long secondaryAuthTtl = 3600L;
    private boolean signUrls = false; //only for Amazon
    private PrivateKey privateKey = null; //only for Amazon
    private String keyPairId = ""; //only for Amazon
    /**
     * One hour expressed in seconds, 3600, until a row or setExpiration replaces it.
     */
    private long expiration = TimeUnit.HOURS.toSeconds(1L);

    /**
     * Only read and update privileges are given names; the create and delete privilege strings are
     * left empty.
     */
    @Override
    protected void init()
    {
        privilegeCreate = "";
        privilegeRead = "Read Cloud Distribution Point";
        privilegeUpdate = "Update Cloud Distribution Point";
        privilegeDelete = "";
        humanReadableName = "Cloud Distribution Point";
        humanReadableNamePlural = "Cloud Distribution Point";
    }

    public CloudDistributionPoint()
    {
        init();
    }

    /**
     * Integer flag columns become true only when they hold exactly 1, so 0, 2 or -1 all read as
     * false. The stored password is decrypted with PasswordService before being kept in memory.
     */
    public CloudDistributionPoint(ResultSet rs) throws SQLException
    {
        init();
        type = CloudDistributionPointType.fromTypeCode(rs.getInt("cloud_vendor"));
        username = rs.getString("username");
        password = PasswordService.decrypt(rs.getString("password_encrypted"));
        directory = rs.getString("directory");
        cdnURL = rs.getString("cdn_url");
        uploadUrl = rs.getString("upload_url");
        downloadUrl = rs.getString("download_url");
        master = (rs.getInt("master") == 1) ? true : false;
        inventoryId = rs.getInt("cloud_distribution_point_inventory_id");
        lastInventoryEpoch = rs.getLong("last_inventory_epoch");
        replicationType = ReplicationType.getTypeForValue(rs.getInt("replication_type"));
        secondaryAuthRequired = (rs.getInt("secondary_auth_enabled") == 1) ? true : false;
        secondaryAuthStatusCode = rs.getInt("secondary_auth_status_code");
        // The int column widens to the long field without going through setSecondaryAuthTtl.
        secondaryAuthTtl = rs.getInt("secondary_auth_ttl");
        signUrls = (rs.getInt("amazon_sign_urls") == 1) ? true : false;
        keyPairId = rs.getString("amazon_key_pair_id");
        expiration = rs.getLong("amazon_expiration");
        byte[] privateKeyEncrypted = rs.getBytes("amazon_private_key_encrypted");
        // The key is decrypted and parsed only when the column holds bytes; a null or empty value
        // leaves privateKey null.
        if (privateKeyEncrypted != null && privateKeyEncrypted.length != 0)
        {
            byte[] privateKeyDecrypted = PasswordService.decrypt(privateKeyEncrypted);
            setPrivateKey(SecurityUtils.loadPrivateKey(privateKeyDecrypted));
        }
    }

    /**
     * Each CRUD call builds a fresh helper and passes this object, or its id for read, along with
     * the acting account.
     */
    @Override
    public boolean create(Account user)
    {
        return new CloudDistributionPointHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new CloudDistributionPointHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new CloudDistributionPointHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new CloudDistributionPointHelper().delete(this, user);
    }
    
    public boolean testConnection()
    {
        return false;
    }

    @Override
    public int getID()
    {
        return 0;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public void setID(int id)
    {
    }

    @Override
    public void setName(String name)
    {
    }

    public CloudDistributionPointType getType()
    {
        return type;
    }

    public void setType(CloudDistributionPointType type)
    {
        this.type = type;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getDirectory()
    {
        return directory;
    }

    public void setDirectory(String directory)
    {
        this.directory = directory;
    }

    public String getCdnURL()
    {
        return cdnURL;
    }

    public void setCdnURL(String cdnURL)
    {
        this.cdnURL = cdnURL;
    }

    public String getUploadUrl()
    {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl)
    {
        if (uploadUrl.endsWith("//"))
        {
            uploadUrl = uploadUrl.substring(0, uploadUrl.length() - 1);
        }
        this.uploadUrl = uploadUrl;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl)
    {
        this.downloadUrl = downloadUrl;
    }

    public boolean isMaster()
    {
        return master;
    }

    public void setMaster(boolean master)
    {
        this.master = master;
    }

    public boolean isSecondaryAuthRequired()
    {
        return secondaryAuthRequired;
    }

    public void setSecondaryAuthRequired(boolean secondaryAuthRequired)
    {
        this.secondaryAuthRequired = secondaryAuthRequired;
    }

    public long getSecondaryAuthTtl()
    {
        return secondaryAuthTtl;
    }

    /**
     * Values above the cap are clamped to it; any value at or below it, negatives included, is
     * stored as given.
     */
    public void setSecondaryAuthTtl(long secondaryAuthTtl)
    {
        if (secondaryAuthTtl > 9223372036854775L)
        {
            this.secondaryAuthTtl = 9223372036854775L;
        } else
        {
            this.secondaryAuthTtl = secondaryAuthTtl;
        }
    }

    public boolean isSignUrls()
    {
        return signUrls;
    }

    public void setSignUrls(boolean signUrls)
    {
        this.signUrls = signUrls;
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey)
    {
        this.privateKey = privateKey;
    }

    public String getKeyPairId()
    {
        return keyPairId;
    }

    public void setKeyPairId(String keyPairId)
    {
        this.keyPairId = keyPairId;
    }

    public int getSecondaryAuthStatusCode()
    {
        return secondaryAuthStatusCode;
    }

    public void setSecondaryAuthStatusCode(int secondaryAuthStatusCode)
    {
        this.secondaryAuthStatusCode = secondaryAuthStatusCode;
    }

    //only for Amazon
    public long getExpiration()
    {
        return expiration;
    }

    public void setExpiration(long expiration)
    {
        this.expiration = expiration;
    }

    /**
     * Builds the description from the vendor type's name, the username and the directory, in HTML
     * or plain form as the flag asks.
     */
    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Type", getType().getName(), true);
        desc.addAttribute("Username", this.username, true);
        desc.addAttribute("Directory", this.directory, true);
        return desc.toString();
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_CLOUD_DISTRIBUTION_POINT;
    }

    public int getInventoryId()
    {
        return inventoryId;
    }

    public void setInventoryId(int inventoryId)
    {
        this.inventoryId = inventoryId;
    }

    public long getLastInventoryEpoch()
    {
        return lastInventoryEpoch;
    }

    public void setLastInventoryEpoch(long lastInventoryEpoch)
    {
        this.lastInventoryEpoch = lastInventoryEpoch;
    }

    public List<DistributionTechnologyInventoryFile> getDeployedInventoryFiles()
    {
        return deployedInventoryFiles;
    }

    public void setDeployedInventoryFiles(List<DistributionTechnologyInventoryFile> inventoryFiles)
    {
        deployedInventoryFiles = inventoryFiles;
    }

    public List<DistributionTechnologyInventoryFile> getInventoryFiles()
    {
        return inventoryFiles;
    }

    public void setInventoryFiles(List<DistributionTechnologyInventoryFile> inventoryFiles)
    {
        this.inventoryFiles = inventoryFiles;
    }

    /**
     * Walks deployedInventoryFiles in order and keeps duplicates; files that matched no object
     * contribute -1 entries.
     */
    @Override
    public List<Integer> getFileIdsOnServer(DistributionServerFileType fileType)
    {
        List<Integer> files = new ArrayList<Integer>();
        for (DistributionTechnologyInventoryFile file : deployedInventoryFiles)
        {
            if (file.getType() == fileType)
            {
                files.add(file.getFileObjectId());
            }
        }
        return files;
    }
    
    @Override
    public List<DistributionTechnologyInventoryFile> getFileInfoOnServer(DistributionServerFileType fileType)
    {
        List<DistributionTechnologyInventoryFile> files = new ArrayList<DistributionTechnologyInventoryFile>();
        for (DistributionTechnologyInventoryFile file : deployedInventoryFiles)
        {
            if (file.getType() == fileType)
            {
                files.add(file);
            }
        }
        return files;
    }
    
    /**
     * Keys by object id, so a later file with the same id replaces an earlier one, and every
     * unmatched file (id -1) collapses into a single entry.
     */
    @Override
    public Map<Integer,DistributionTechnologyInventoryFile> getFileInfoOnServerMap(DistributionServerFileType fileType)
    {
        Map<Integer,DistributionTechnologyInventoryFile> files = new HashMap<Integer,DistributionTechnologyInventoryFile>();
        for (DistributionTechnologyInventoryFile file : deployedInventoryFiles)
        {
            if (file.getType() == fileType)
            {
                files.put(file.getFileObjectId(),file);
            }
        }
        return files;
    }        

    /**
     * Same filtering as getFileIdsOnServer, but over inventoryFiles, the list of what the server
     * should hold.
     */
    @Override
    public List<Integer> getFileIdsServerShouldHave(DistributionServerFileType fileType)
    {
        List<Integer> files = new ArrayList<Integer>();
        for (DistributionTechnologyInventoryFile file : inventoryFiles)
        {
            if (file.getType() == fileType)
            {
                files.add(file.getFileObjectId());
            }
        }
        return files;
    }
    
    @Override
    public List<DistributionTechnologyInventoryFile> getFileInfoServerShouldHave(DistributionServerFileType fileType)
    {
        List<DistributionTechnologyInventoryFile> files = new ArrayList<DistributionTechnologyInventoryFile>();
        for (DistributionTechnologyInventoryFile file : inventoryFiles)
        {
            if (file.getType() == fileType)
            {
                files.add(file);
            }
        }
        return files;
    }
    
    /**
     * Under master or REPLICATE_ALL, every file matched to an object belongs and unmatched files
     * (id -1) do not. Otherwise the type and id pair must appear in inventoryFiles: with PACKAGE 7
     * listed, (PACKAGE, 7) is true and (EBOOK, 7) is false.
     */
    public boolean shouldHaveFileObject(DistributionServerFileType fileType, int fileObjectID)
    {
        if((isMaster() || (replicationType == ReplicationType.REPLICATE_ALL)))
        {
            return (fileObjectID != -1);
        }
        else
        {
            for (DistributionTechnologyInventoryFile file : inventoryFiles)
            {
                if ((file.getType() == fileType) && (file.getFileObjectId() == fileObjectID))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Uses the connection the helper reports as current; if that is null, the three-argument
     * overload returns without doing anything.
     */
    @Override
    public void requestInventoryUpdate()
    {
        requestInventoryUpdate(true,CloudDistributionPointHelper.getCloudDistributionPoint());
    }

    public void requestInventoryUpdate(CloudDistributionPointConnection connection)
    {
        requestInventoryUpdate(true,connection);
    }

    /**
     * Lists the remote directory, builds a new inventory, and stores it before any remote files
     * are deleted. When deleteFiles is true, it removes unwanted files and runs one more pass with
     * deleteFiles false. A null connection or a failed listing leaves the id, epoch and stored
     * inventory untouched.
     */
    public void requestInventoryUpdate(boolean deleteFiles, CloudDistributionPointConnection connection)
    {
        if (connection == null)
        {
            return;
        }

        jamfLog.debug("Requesting Cloud inventory update for " + connection.getTypeDisplay());

        //get a file list from the connection
        List<CloudDistributionPointFileInfo> inventory = connection.getDirectoryListing();

        //if the inventory is null then there was an error and any inventory we have should be preserved
        if (inventory == null)
        {
            jamfLog.debug("Could not retrieve cloud distribution point inventory. Keeping previous inventory.");
            return;
        }

        //now we need to insert the inventory into the database
        int lastInventoryId = getInventoryId();
        int inventoryId = lastInventoryId + 1;
        List<DistributionTechnologyInventoryFile> tempInventory = new ArrayList<DistributionTechnologyInventoryFile>();
        for (CloudDistributionPointFileInfo fileInfo : inventory)
        {
            // The file type comes from the filename alone, and that type picks which kind of
            // object the name is looked up against below.
            DistributionServerFileType fileType = DistributionTechnologyHelper.getFileTypeFromName(fileInfo.getFilename());
            DistributionTechnologyInventoryFile invFile = new DistributionTechnologyInventoryFile();
            invFile.setType(fileType);
            invFile.setFilename(fileInfo.getFilename());
            invFile.setInventoryId(inventoryId);
            // Only these three vendor types supply a checksum; the others store an empty md5,
            // which also skips the package checksum sync below.
            if (( getType() == CloudDistributionPointType.RackspaceCloudfiles)
                    || ( getType() == CloudDistributionPointType.AmazonS3)
                    || ( getType() == CloudDistributionPointType.CloudContentManager))
            {
                invFile.setMd5(fileInfo.getCheckSum());
            }
            else
            {
                invFile.setMd5("");
            }

            //try to match the file to an object
            int id = -1;
            // The switch has no default branch, so file types other than these three keep id -1,
            // as do names that find no object.
            switch (fileType)
            {                
                case PACKAGE:
                    com.pelreren.jss.objects.packages.Package pkg = PackageHelper.getPackageByFilename(fileInfo.getFilename());
                    if (pkg != null)
                    {
                        id = pkg.getId();
                        // When the listing supplies a checksum that differs from the stored one,
                        // the package takes the remote value and is saved with a null account.
                        if (StringUtils.isNotBlank(invFile.getMd5()))
                        {
                            if (!pkg.getMD5().equals(invFile.getMd5()))
                            {
                                // If md5 is different, update
                                pkg.setMD5(invFile.getMd5());
                                pkg.save(null);
                            }
                        }
                    }
                    break;
                case MOBILE_DEVICE_APP:
                    MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByIpaName(fileInfo.getFilename());
                    if (app != null)
                    {
                        id = app.getID();
                    }
                    break;
                case EBOOK:
                    EBook ebook = EBookHelper.getEBookByFileName(fileInfo.getFilename());
                    if (ebook != null)
                    {
                        id = ebook.getID();
                    }
                    break;
            }

            invFile.setFileObjectId(id);
            invFile.setSize(fileInfo.getSize());
            invFile.setLastModified(fileInfo.getLastModifiedEpoch());
            invFile.setStatus(fileInfo.getStatus());

            tempInventory.add(invFile);
        }

        // New rows are inserted, this record is moved to the new id and persisted, and only then
        // is deleteInventory called, so the stored id points at a complete inventory before
        // anything is removed.
        CloudDistributionPointHelper.insertInventory(tempInventory);
        setLastInventoryEpoch(DateUtils.now());
        setInventoryId(inventoryId);
        this.update(null);

        //now that we've updated the inventory we can delete the old inventory from the database
        CloudDistributionPointHelper.deleteInventory(inventoryId);

        //finally, delete files from the CDP that shouldn't exist
        if (deleteFiles)
        {
            // Set only when the connection reports success, so failed deletes trigger no rescan.
            boolean deletedFile = false;

            for (DistributionTechnologyInventoryFile file : tempInventory)
            {
                // Under REPLICATE_ALL on a non-master point, any file that matched no object (id
                // -1) is deleted here.
                if (!shouldHaveFileObject(file.getType(), file.getFileObjectId()))
                {
                    //file shouldn't exist so delete it
                    if (connection.deleteFile(file.getFilename()))
                    {
                        deletedFile = true;
                    }
                }
            }

            //if we deleted any files then recurse through the inventory update function again to regenerate inventory
            if (deletedFile)
            {
                requestInventoryUpdate(false, connection);
            }

            //allow the connection to perform any post-inventory tasks
            connection.performPostInventoryTasks();
        }
    }

    /**
     * Settings come from the shared CcmSettingsHelper instance rather than from this object, and
     * only for the CloudContentManager type; every other type gets null.
     */
    public CcmSettings getCcmSettings()
    {
        if (this.getType() == CloudDistributionPointType.CloudContentManager)
        {
            return CcmSettingsHelper.getInstance().getCcmSettings();
        }
        else
        {
            return null;
        }
    }


    /**
     * For any type other than CloudContentManager this does nothing. Otherwise it saves the
     * settings through the shared helper and then asks CloudDistributionPointHelper to refresh.
     */
    public void setCcmSettings(CcmSettings ccmSettings)
    {
        if (this.getType() == CloudDistributionPointType.CloudContentManager)
        {
            CcmSettingsHelper.getInstance().saveCcmSettings(ccmSettings);
            CloudDistributionPointHelper.triggerRefresh();
        }
    }

    /**
     * Returns true on the first deployed file that is a package with the same id; an empty
     * deployed inventory gives false.
     */
    public boolean hasPackage(com.pelreren.jss.objects.packages.Package p)
    {
        boolean output = false;
        for (DistributionTechnologyInventoryFile file : getDeployedInventoryFiles())
        {
            if ((file.getType() == DistributionServerFileType.PACKAGE) && (file.getFileObjectId() == p.getID()))
            {
                output = true;
                break;
            }
        }
        return output;
    }

    /**
     * Same scan as hasPackage, matching MOBILE_DEVICE_APP entries against the app's id.
     */
    public boolean hasMobileDeviceApp(MobileDeviceApp app)
    {
        boolean output = false;
        for (DistributionTechnologyInventoryFile file : getDeployedInventoryFiles())
        {
            if ((file.getType() == DistributionServerFileType.MOBILE_DEVICE_APP) && (file.getFileObjectId() == app.getID()))
            {
                output = true;
                break;
            }
        }
        return output;
    }

    /**
     * Same scan as hasPackage, matching EBOOK entries against the ebook's id.
     */
    public boolean hasEBook(EBook ebook)
    {
        boolean output = false;
        for (DistributionTechnologyInventoryFile file : getDeployedInventoryFiles())
        {
            if ((file.getType() == DistributionServerFileType.EBOOK) && (file.getFileObjectId() == ebook.getID()))
            {
                output = true;
                break;
            }
        }
        return output;
    }

    public ReplicationType getReplicationType()
    {
        return replicationType;
    }

    public void setReplicationType(ReplicationType replicationType)
    {
        this.replicationType = replicationType;
    }

    /**
     * Bumps the inventory id, stamps the epoch, empties the should-have list, and asks the helper
     * to delete inventory relative to the new id. Unlike requestInventoryUpdate, this method does
     * not call update(), and deployedInventoryFiles is left as it was.
     */
    public void clearInventory()
    {
        setLastInventoryEpoch(DateUtils.now());
        setInventoryId(getInventoryId() + 1);
        setInventoryFiles(new ArrayList<DistributionTechnologyInventoryFile>());
        CloudDistributionPointHelper.deleteInventory(getInventoryId());
    }

    /**
     * One upload-progress row: which distribution point and file, when the upload started and was
     * last updated, and an integer progress value.
     */
    public static class CloudUploadStatus
    {
        private int id;
        private int cloudDPId;
        private String filename;
        private long startedEpoch;
        private long lastUpdateEpoch;
        private int progress;

        /**
         * Leaves id at its default of 0; only the ResultSet constructor or setId assigns it.
         */
        public CloudUploadStatus(int cloudDPId, String filename, long startedEpoch, long lastUpdateEpoch, int progress)
        {
            this.cloudDPId = cloudDPId;
            this.filename = filename;
            this.startedEpoch = startedEpoch;
            this.lastUpdateEpoch = lastUpdateEpoch;
            this.progress = progress;
        }

        public CloudUploadStatus(ResultSet rs) throws SQLException
        {
            this.id = rs.getInt("cloud_distribution_point_upload_id");
            this.cloudDPId = rs.getInt("cloud_distribution_point_id");
            this.filename = rs.getString("file_name");
            this.startedEpoch = rs.getLong("started_epoch");
            this.lastUpdateEpoch = rs.getLong("last_updated_epoch");
            this.progress = rs.getInt("progress");
        }

        public int getId()
        {
            return id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        public int getCloudDPId()
        {
            return cloudDPId;
        }

        public void setCloudDPId(int cloudDPId)
        {
            this.cloudDPId = cloudDPId;
        }

        public String getFilename()
        {
            return filename;
        }

        public void setFilename(String filename)
        {
            this.filename = filename;
        }

        public long getStartedEpoch()
        {
            return startedEpoch;
        }

        public void setStartedEpoch(long startedEpoch)
        {
            this.startedEpoch = startedEpoch;
        }

        public long getLastUpdateEpoch()
        {
            return lastUpdateEpoch;
        }

        public void setLastUpdateEpoch(long lastUpdateEpoch)
        {
            this.lastUpdateEpoch = lastUpdateEpoch;
        }

        public int getProgress()
        {
            return progress;
        }

        public void setProgress(int progress)
        {
            this.progress = progress;
        }
    }

    /**
     * Ignores this object's own settings and delegates to the helper's current connection,
     * returning null when there is none.
     */
    @Override
    public FileDistributionSource.FileSource getFileSource(DeployableFile obj)
    {
        if (CloudDistributionPointHelper.getCloudDistributionPoint()!=null)
        {
            return CloudDistributionPointHelper.getCloudDistributionPoint().getFileSource(obj);
        }
        else
        {
            return null;
        }
    }
    
    //used to handle uploading a private key
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String,String> parameters)
    {
        if (fileItem.getContentType().equals("application/x-x509-ca-cert"))
        {
            PrivateKey privateKeyTemp = null;
            if (fileItem.getName().endsWith(".pem"))
            {
                try
                {
                    privateKeyTemp = SecurityUtils.loadPemPrivateKey(fileItem.getInputStream());
                } catch (IOException e)
                {
                    fileUploadInformation.setErrorMessage("Failed to read PEM private key file");
                }
            }
            else
            {
                try
                {
                    privateKeyTemp = SecurityUtils.loadPrivateKey(IOUtils.toByteArray(fileItem.getInputStream()));
                } catch (IOException e)
                {
                    fileUploadInformation.setErrorMessage("Failed to read private key file");
                }
            }
            // A read failure also leaves privateKeyTemp null, so this branch replaces the read
            // error message with the generic load message.
            if(privateKeyTemp != null)
            {
                setPrivateKey(privateKeyTemp);
            }
            else
            {
                fileUploadInformation.setErrorMessage("Failed to load private key");
            }
        }
        else
        {
            fileUploadInformation.setErrorMessage("Private key file must be a PEM or DER file");
        }

        // Any error message already present on fileUploadInformation, whether set above or
        // earlier, suppresses the key pair id lookup.
        if (StringUtils.isEmpty(fileUploadInformation.getErrorMessage()))
        {
            String keyPairId = getKeyPairIdFromFilename(fileItem.getName());
            if(keyPairId != null)
            {
                // Asks the page to run the named JavaScript function with the extracted id once
                // the upload finishes.
                fileUploadInformation.setRunJavaScriptWhenDone("setKeyPairIdFromFilename");
                fileUploadInformation.setJavascriptParameter(keyPairId);
            }
        }
    }

    /**
     * The whole name must match, and matching is case-sensitive. "pk-ABC123.pem" gives "ABC123",
     * and "my-pk-XY9.der.txt" gives "XY9". "key.pem" and "pk-A.PEM" give null, and "pk-.pem" gives
     * an empty string. The greedy leading part selects the last "pk-", so "pk-A-pk-B.pem" gives
     * "B".
     */
    private static String getKeyPairIdFromFilename(String filename)
    {
        //Key pair IDs appear to be given out in the format pk-<id>.pem
        //with various extensions added to that later. so get the <id> portion
        Pattern keyPairIdExtractor = Pattern.compile(".*pk-([a-zA-Z0-9]*).*\\.(?:pem|der).*");
        Matcher matcher = keyPairIdExtractor.matcher(filename);
        String keyPairId = null;
        if(matcher.matches())
        {
            keyPairId = matcher.group(1);
        }
        return keyPairId;

    }
}
