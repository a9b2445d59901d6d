/*
 * Represents one distribution server: loads its settings and reported inventory from database
 * rows, checks the files it reports against the packages, e-books and mobile device apps it should
 * host, and contacts it over HTTPS for download status and check-ins. What a server should host
 * follows its place in the parent tree: the root takes every hostable file, a child in ALL mode
 * inherits its parent's set, and other modes use the server's own ID lists. The installed-ID lists
 * read by the replication, removal and count methods reflect only the latest reconciliation call.
 * Additions spread up to ancestors and removals down to descendants, and each changed server is
 * saved with a command queued.
 */
package com.pelreren.jss.objects.distributionserver;

import com.pelreren.communication.beans.DistServerUpdate;
import com.pelreren.communication.beans.DistributionServerFile;
import com.pelreren.communication.beans.FileType;
import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.client.communication.actions.policy.FileDistributionSource;
import com.pelreren.jss.client.communication.actions.policy.ServerSettings;
import com.pelreren.jss.exceptions.operations.ParentCycleException;
import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnology;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyInventoryFile;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyType;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.packages.Package;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.SecurityUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Acts both as a stored management object, through the CRUD methods it overrides, and as a
 * DistributionTechnology that answers which file IDs a server has and should have. Its fields fall
 * into three groups: configuration filled by the row constructor, inventory filled by addDetails,
 * and installed-file lists rebuilt by each reconciliation.
 */
public class DistributionServer extends ManagementShell implements DistributionTechnology {

    private static Logger jamfLog = Logger.getLogger(DistributionServer.class);

    /**
     * Replication mode values for replicatePackagesScripts. The same mode field also decides how
     * needed e-books and mobile device apps are resolved. Only REPLICATE_PACKAGES_ALL and
     * REPLICATE_PACKAGES_SPECIFIC are tested there, and every other value takes a branch identical
     * to SPECIFIC.
     */
    public static final int REPLICATE_PACKAGES_ALL = 1;
    public static final int REPLICATE_PACKAGES_SPECIFIC = 2;
    public static final int REPLICATE_UPDATE_ALL_APPLE = 1;
    public static final int REPLICATE_NETBOOT_IMAGES_ALL = 1;
    public static final int REPLICATE_NETBOOT_IMAGES_SPECIFIC = 2;
    /**
     * Sentinel parent ID that marks the root of the tree. It differs from the -1 default of
     * parentDistributionServerID, so a new server is not the root until its parent is explicitly
     * set to -2, which setMaster(true) does.
     */
    public static final int ROOT_DISTRIBUTION_PARENT = -2;

    private boolean master = false;
    /**
     * Parent in the server tree. It is looked up through
     * DistributionServerHelper.getDistributionServerByID whenever needs or readiness are resolved,
     * and the walking loops stop as soon as that lookup returns null.
     */
    private int parentDistributionServerID = -1;
    private boolean distributionPoint = false;
    /**
     * Replication mode. The default 0 matches neither named constant, so it falls into the branch
     * that uses this server's own ID lists.
     */
    private int replicatePackagesScripts = 0;
    private boolean softwareUpdateServer = false;
    private int replicateUpdates = 0;
    private String baseURL = "";
    /**
     * Certificate the server presents over HTTPS. It is used as an extra trust anchor and as the
     * exact-match certificate in the hostname verifier, and it stays null when the stored blob is
     * absent or unreadable.
     */
    private X509Certificate webServerCertificate;
    private boolean netbootServer = false;
    private int replicateImages = 0;
    private String defaultNetBootImage = "";
    private List<Subnet> subnets = new ArrayList<>();
    private String webDavShareName = "CasperShareDAV";
    /**
     * Explicit file selections, used whenever the mode is not ALL. The getters return these live
     * lists, and the propagation methods edit them in place before saving the server.
     */
    protected List<Integer> packageIDs = new ArrayList<>();
    protected List<Integer> ebookIDs = new ArrayList<>();
    protected List<Integer> mobileDeviceAppIDs = new ArrayList<>();
    /**
     * IDs confirmed present on the server by the last reconciliation. clearInstalledFiles empties
     * them, setFilesInstalled or addInstalledFile refill them, and a child reads its parent's
     * lists to decide what is ready to copy.
     */
    private List<Integer> installedPackageIDs = new ArrayList<>();
    private List<Integer> installedEBookIDs = new ArrayList<>();
    private List<Integer> installedMobileDeviceAppIDs = new ArrayList<>();
    private List<Integer> installedSoftwareUpdateIDs = new ArrayList<>();
    private List<Integer> installedNetBootImageIDs = new ArrayList<>();
    /**
     * Reported files that matched no record. In setFilesInstalled this also covers files whose
     * checksum disagreed with their record. hasFile(String) checks these by name.
     */
    private List<DistributionServerFile> unidentifiedFiles = new ArrayList<>();
    private String binaryVersion = "";
    private String reportedHostname = "";
    private String reportedIpAddress = "";
    private String platform = "";
    private String osVersion = "";
    private String processorArchitecture = "";
    /**
     * Inventory figures start at -1, and lastSUSSync at null, to mean "not reported" until
     * addDetails copies a details row in.
     */
    private long totalRamMB = -1;
    private long freeRamMB = -1;
    private String uptimeReport = "";
    private long primaryDiskSizeKB = -1;
    private long netbootDiskUsageKB = -1;
    private long shadowDiskUsageKB = -1;
    private int afpConns = -1;
    private boolean dhcpdStatus = false;
    private GregorianCalendar lastSUSSync = null;
    private int numOfBranches = -1;
    private long susDiskUsageKB = -1;
    private long packageDiskUsageKB = -1;
    private int percentDiskUsed = -1;
    private boolean certificateCommEnabled;
    private long rateLimit = -1;
    private List<DistServerUpdate> availableSoftwareUpdates = new ArrayList<>();

    //Username and passwords used to manage the distribution server.
    private String webDavReadOnlyUsername = "";
    /**
     * WebDAV credentials. The row constructor stores the passwords already decrypted through
     * PasswordService, so these fields hold the values used as-is.
     */
    private String webDavReadOnlyPassword = "";
    private String webDavReadWriteUsername = "";
    private String webDavReadWritePassword = "";

    /**
     * Sets the privilege names checked for create, read, update and delete, plus the display
     * names. Both constructors call it first, so these are in place before any field is filled.
     */
    @Override
    protected void init() {
        this.privilegeCreate = "Create JDS";
        this.privilegeRead = "Read JDS";
        this.privilegeUpdate = "Update JDS";
        this.privilegeDelete = "Delete JDS";

        this.humanReadableName = "JDS";
        this.humanReadableNamePlural = "JDS";
    }

    public DistributionServer() {
        init();
    }

    /**
     * Builds a server from a configuration row and turns the 0/1 integer columns into booleans.
     * The ID is set before setMaster because setMaster(true) runs the cycle check against this
     * server's ID. The parent ID is set here only through setMaster, so a non-master row keeps the
     * -1 default.
     */
    public DistributionServer(ResultSet rs) throws SQLException {
        init();
        this.setIpAddress(rs.getString("hostname"));
        this.setUdid(rs.getString("identifier"));
        this.setID(rs.getInt("distribution_server_id"));
        this.setName(rs.getString("display_name"));
        this.setMaster(rs.getInt("master") == 1);
        this.setRateLimit(rs.getLong("rate_limit"));
        this.setDistributionPoint(rs.getInt("is_distribution_point") == 1);
        // Runs after setMaster so the stored mode wins. setMaster(true) forces
        // REPLICATE_PACKAGES_ALL, and this line then overwrites it with the row's value.
        this.setReplicatePackagesScripts(rs.getInt("distribution_replication_type"));
        this.setSoftwareUpdateServer(rs.getInt("is_software_update_server") == 1);
        this.setReplicateUpdates(rs.getInt("software_update_replication_type"));
        this.setNetbootServer(rs.getInt("is_netboot_server") == 1);
        this.setReplicateImages(rs.getInt("netboot_image_replication_type"));
        this.setBaseURL(rs.getString("base_url"));
        this.setCertificateCommEnabled(rs.getInt("certificate_communication_enabled") == 1);
        this.setWebDavReadOnlyUsername(rs.getString("webdav_read_only_username"));
        // The stored passwords are encrypted and are decrypted here, once, at load time.
        this.setWebDavReadOnlyPassword(PasswordService.decrypt(rs.getString("webdav_read_only_password")));
        this.setWebDavReadWriteUsername(rs.getString("webdav_read_write_username"));
        this.setWebDavReadWritePassword(PasswordService.decrypt(rs.getString("webdav_read_write_password")));

        // A missing or unparsable certificate blob is logged at debug level and leaves that
        // certificate unset, so the rest of the row still loads. With a null web server
        // certificate, the hostname verifier can pass only on the platform's own check.
        try {
            this.setDeviceCertificate(CertificateUtils.byteToCert(rs.getBytes("identity_certificate")));
        } catch (Exception e) {
            jamfLog.debug("Exception reading device certificate: " + e);
        }

        try {
            this.setWebServerCertificate(CertificateUtils.byteToCert(rs.getBytes("web_server_certificate")));
        } catch (Exception e) {
            jamfLog.debug("Exception reading device certificate: " + e);
        }
    }

    /**
     * Copies the figures the server last reported about itself. The name and address fallbacks run
     * last so they see the freshly set reported values.
     */
    private void addInventoryData(ResultSet rs) throws SQLException {
        this.setBinaryVersion(rs.getString("binary_version"));
        this.setReportedHostname(rs.getString("hostname"));
        this.setReportedIpAddress(rs.getString("reported_ip"));
        this.setPlatform(rs.getString("platform"));
        this.setOsVersion(rs.getString("os_version"));
        this.setProcessorArchitecture(rs.getString("processor_architecture"));
        this.setTotalRamMB(rs.getLong("total_ram_mb"));
        this.setFreeRamMB(rs.getLong("free_ram_mb"));
        this.setUptimeReport(rs.getString("uptime_report"));
        this.setPrimaryDiskSizeKB(rs.getLong("primary_disk_size_kb"));
        this.setNetbootDiskUsageKB(rs.getLong("netboot_disk_usage_kb"));
        this.setShadowDiskUsageKB(rs.getLong("shadow_disk_usage_kb"));
        this.setAfpConns(rs.getInt("active_afp_connections"));
        this.setDhcpdStatus(rs.getInt("dhcp_status") == 1);
        // The stored epoch seconds or milliseconds value is converted to a calendar through
        // DateUtils.
        this.setLastSUSSync(DateUtils.getGCFromEpoch(rs.getLong("last_sus_sync_epoch")));
        this.setNumOfBranches(rs.getInt("branches"));
        this.setSusDiskUsageKB(rs.getInt("sus_disk_usage_kb"));
        this.setPackageDiskUsageKB(rs.getLong("package_disk_usage_kb"));
        this.setPercentDiskUsed(rs.getInt("disk_usage_percent"));

        // A server with no display name takes its reported hostname, and one with no configured
        // address takes its reported IP. Non-empty configured values are kept.
        if (this.getName() == null || this.getName().equals("")) {
            this.setName(this.getReportedHostname());
        }

        if (this.getIpAddress() == null || this.getIpAddress().equals("")) {
            this.setIpAddress(this.getReportedIpAddress());
        }
    }

    @Override
    public boolean isManaged() {
        return true;
    }
    
    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_DISTRIBUTION_SERVER;
    }

    /**
     * The CRUD methods each delegate to a new DistributionServerHelper and return its result
     * unchanged. read loads by this object's ID and returns the helper's object.
     */
    @Override
    public boolean create(Account user) {
        return new DistributionServerHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new DistributionServerHelper().read(this.getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new DistributionServerHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new DistributionServerHelper().delete(this, user);
    }

    @Override
    public void addDetails(ResultSet rs) throws SQLException {
        // Entry point for the inventory details row; it only forwards to addInventoryData.
        addInventoryData(rs);
    }

    public boolean isDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(boolean distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public boolean isSoftwareUpdateServer() {
        return softwareUpdateServer;
    }

    public void setSoftwareUpdateServer(boolean softwareUpdateServer) {
        this.softwareUpdateServer = softwareUpdateServer;
    }

    public boolean isNetbootServer() {
        return netbootServer;
    }

    public void setNetbootServer(boolean netbootServer) {
        this.netbootServer = netbootServer;
    }

    public boolean isMaster() {
        return master;
    }

    /**
     * Returns true if this distribution server is the root of the graph. In this case, root is defined as having -2 as the
     * parent distribution server.
     *
     * @return true if this server is the root of the graph.
     */
    public boolean isRoot() {
        return this.getParentDistributionServerID() == ROOT_DISTRIBUTION_PARENT;
    }

    /**
     * Setting master to true moves the server to the root through setParentDistributionServerID,
     * which also forces REPLICATE_PACKAGES_ALL. If the cycle check rejects that, a warning is
     * logged, the master flag is still set, and the parent stays as it was. Setting false never
     * touches the parent, so a former master remains the root until another parent is assigned.
     */
    public void setMaster(boolean master) {
        if (master) {
            try {
                this.setParentDistributionServerID(ROOT_DISTRIBUTION_PARENT);
            } catch (ParentCycleException e) {
                jamfLog.warn("Unable to make distribution server the root. A cycle was introduced.", e);
            }
        }
        this.master = master;
    }

    public int getReplicatePackagesScripts() {
        return replicatePackagesScripts;
    }

    public void setReplicatePackagesScripts(int replicatePackagesScripts) {
        this.replicatePackagesScripts = replicatePackagesScripts;
    }

    public int getReplicateUpdates() {
        return replicateUpdates;
    }

    public void setReplicateUpdates(int replicateUpdates) {
        this.replicateUpdates = replicateUpdates;
    }

    public int getReplicateImages() {
        return replicateImages;
    }

    public void setReplicateImages(int replicateImages) {
        this.replicateImages = replicateImages;
    }

    public int getParentDistributionServerID() {
        return parentDistributionServerID;
    }

    /**
     * The cycle check runs before any field changes, so a rejected parent leaves both the parent
     * and the mode untouched. Choosing the root forces REPLICATE_PACKAGES_ALL, while choosing any
     * other parent keeps the current mode. Example: server 4 given parent -2 becomes root in ALL
     * mode; later given parent 9, it keeps ALL and so inherits server 9's needs.
     */
    public void setParentDistributionServerID(int parentDistributionServerID) throws ParentCycleException {
        if (DistributionServerHelper.isParentCyclePresent(this.getID(), parentDistributionServerID)) {
            throw new ParentCycleException();
        }

        if(parentDistributionServerID == ROOT_DISTRIBUTION_PARENT) {
            this.setReplicatePackagesScripts(REPLICATE_PACKAGES_ALL);
        }

        this.parentDistributionServerID = parentDistributionServerID;
    }

    public String getBinaryVersion() {
        return binaryVersion;
    }

    public void setBinaryVersion(String binaryVersion) {
        this.binaryVersion = binaryVersion;
    }

    public String getReportedHostname() {
        return reportedHostname;
    }

    public void setReportedHostname(String reportedHostname) {
        this.reportedHostname = reportedHostname;
    }

    @Override
    public String getReportedIpAddress() {
        return reportedIpAddress;
    }

    public void setReportedIpAddress(String reportedIpAddress) {
        this.reportedIpAddress = reportedIpAddress;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getProcessorArchitecture() {
        return processorArchitecture;
    }

    public void setProcessorArchitecture(String processorArchitecture) {
        this.processorArchitecture = processorArchitecture;
    }

    public long getTotalRamMB() {
        return totalRamMB;
    }

    public void setTotalRamMB(long totalRamMB) {
        this.totalRamMB = totalRamMB;
    }

    public long getFreeRamMB() {
        return freeRamMB;
    }

    public void setFreeRamMB(long freeRamMB) {
        this.freeRamMB = freeRamMB;
    }

    public String getUptimeReport() {
        return uptimeReport;
    }

    public void setUptimeReport(String uptimeReport) {
        this.uptimeReport = uptimeReport;
    }

    public long getPrimaryDiskSizeKB() {
        return primaryDiskSizeKB;
    }

    public void setPrimaryDiskSizeKB(long primaryDiskSizeKB) {
        this.primaryDiskSizeKB = primaryDiskSizeKB;
    }

    public long getNetbootDiskUsageKB() {
        return netbootDiskUsageKB;
    }

    public void setNetbootDiskUsageKB(long netbootDiskUsageKB) {
        this.netbootDiskUsageKB = netbootDiskUsageKB;
    }

    public long getShadowDiskUsageKB() {
        return shadowDiskUsageKB;
    }

    public void setShadowDiskUsageKB(long shadowDiskUsageKB) {
        this.shadowDiskUsageKB = shadowDiskUsageKB;
    }

    public int getAfpConns() {
        return afpConns;
    }

    public void setAfpConns(int afpConns) {
        this.afpConns = afpConns;
    }

    public boolean getDhcpdStatus() {
        return dhcpdStatus;
    }

    public void setDhcpdStatus(boolean dhcpdStatus) {
        this.dhcpdStatus = dhcpdStatus;
    }

    public GregorianCalendar getLastSUSSync() {
        return lastSUSSync;
    }

    public void setLastSUSSync(GregorianCalendar lastSUSSync) {
        this.lastSUSSync = lastSUSSync;
    }

    public int getNumOfBranches() {
        return numOfBranches;
    }

    public void setNumOfBranches(int numOfBranches) {
        this.numOfBranches = numOfBranches;
    }

    public long getSusDiskUsageKB() {
        return susDiskUsageKB;
    }

    public void setSusDiskUsageKB(long susDiskUsageKB) {
        this.susDiskUsageKB = susDiskUsageKB;
    }

    public long getPackageDiskUsageKB() {
        return packageDiskUsageKB;
    }

    public void setPackageDiskUsageKB(long packageDiskUsageKB) {
        this.packageDiskUsageKB = packageDiskUsageKB;
    }

    public int getPercentDiskUsed() {
        return percentDiskUsed;
    }

    public void setPercentDiskUsed(int percentDiskUsed) {
        this.percentDiskUsed = percentDiskUsed;
    }

    public boolean isCertificateCommEnabled() {
        return certificateCommEnabled;
    }

    public long getRateLimit() {
        return rateLimit;
    }

    public void setRateLimit(long rateLimit) {
        this.rateLimit = rateLimit;
    }

    public void setCertificateCommEnabled(boolean certificateCommEnabled) {
        this.certificateCommEnabled = certificateCommEnabled;
    }

    /**
     * Records one file the server reports, by type and object ID, after resolving the ID to its
     * record. Types other than the three handled leave file null. A resolved file is marked
     * installed only when both its filename and its MD5 match the record. A mismatch is only
     * logged, so the ID stays out of the installed lists and the file still counts as needing
     * replication. An unresolved ID is kept as an unidentified file. Unlike setFilesInstalled,
     * nothing is cleared first and no removal is queued.
     */
    public void addInstalledFile(DistributionServerFileType type, int fileID, String filename, byte[] checksum) {
        DistributionServerFileCapable file = null;
        if(type == DistributionServerFileType.PACKAGE) {
            file = PackageHelper.getPackageByID(fileID);
        } else if(type == DistributionServerFileType.EBOOK) {
            file = EBookHelper.getEBookByID(fileID);
        } else if(type == DistributionServerFileType.MOBILE_DEVICE_APP) {
            file = MobileDeviceAppHelper.getMobileDeviceAppByID(fileID);
        }

        if(file != null) {
            // The checksum bytes are hex-encoded and compared ignoring case. So a record storing
            // "AB01" matches reported bytes 0xAB 0x01 whichever letter case hexEncode produces.
            String md5 = EncodingUtils.hexEncode(checksum);
            // The filename is checked first, so when both the name and the MD5 differ, only the
            // filename mismatch is logged.
            if(!file.getFileName().equals(filename)) {
                jamfLog.info("Filename mismatch on the JDS \"" + this.getName() + "\". File of type "+type+" with ID " + fileID + " has a filename of " + file.getFileName() + " but this JDS has " + filename + ". This will prompt a re-install if possible.");
            } else if(!md5.equalsIgnoreCase(file.getMD5())) {
                jamfLog.info("MD5 mismatch on the JDS \"" + this.getName() + "\". File of type "+type+" with ID " + fileID + " has a MD5 of " + file.getMD5() + " but this JDS has " + md5 + ". This will prompt a re-install if possible.");
            } else {
                if(type == DistributionServerFileType.PACKAGE) {
                    installedPackageIDs.add(fileID);
                } else if (type == DistributionServerFileType.EBOOK) {
                    this.installedEBookIDs.add(fileID);
                } else if (type == DistributionServerFileType.MOBILE_DEVICE_APP) {
                    this.installedMobileDeviceAppIDs.add(fileID);
                }
            }
        } else {
            DistributionServerFile dsFile = new DistributionServerFile();
            dsFile.setName(filename);
            dsFile.setChecksum(checksum);
            this.getUnidentifiedFiles().add(dsFile);
        }
    }

    /**
     * This method will add files that are found on the distribution server that matches what we expect to find, a Package, E-Book, or Mobile Device App.
     * If we find something unknown to us, this will log a warning and queue a command for its removal. If a known file is not needed on this server,
     * this will also queue a command for its removal.
     *
     * @param filesInstalled file info reported from the distribution server to be parsed.
     */
    public void setFilesInstalled(List<DistributionServerFile> filesInstalled) {
        // Clearing first makes the installed and unidentified lists describe this report alone, so
        // a file absent from it stops counting as installed.
        this.clearInstalledFiles();
        for (DistributionServerFile installedFile : filesInstalled) {
            // lookupFile matches by checksum and name, and returns null when the record's own MD5
            // disagrees. Such a file is then handled below as unknown and queued for removal.
            DistributionServerFileCapable dsFile = lookupFile(installedFile);

            if(dsFile != null) {
                // Backfills a record that has no stored MD5 from the reported checksum and saves
                // it with update(null). A record that already has an MD5 is never overwritten
                // here.
                if( StringUtils.isEmpty(dsFile.getMD5()) && StringUtils.isNotEmpty(EncodingUtils.hexEncode(installedFile.getChecksum()))) {
                    jamfLog.info("Update MD5 (" + EncodingUtils.hexEncode(installedFile.getChecksum()) + ") for file \"" + dsFile.getName() + "\"");
                    dsFile.setMD5(EncodingUtils.hexEncode(installedFile.getChecksum()));
                    dsFile.update(null);
                }

                // addFile records the ID as installed before reporting whether it is needed. So a
                // file queued here for removal still counts as installed until the next report. A
                // failure to queue the command is only logged, and the loop moves on to the next
                // file.
                if(!addFile(dsFile)) {
                    DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.REMOVEFILE, -1, null, installedFile.getName(), dsFile.getJDSType(), DistributionServerManagementCommand.DSCommandStatus.PENDING, this.getID());

                    try {
                        DistributionServerCommandQueue.addCommandToQueue(command);
                    } catch (SQLException e) {
                        jamfLog.warn("Unable to add " + DistributionServerCommandType.REMOVEFILE + " command to the database.", e);
                    }
                }
            } else {
                jamfLog.warn("Unknown file \"" + installedFile.getName() + "\" on distribution server " + this.getName());
                this.unidentifiedFiles.add(installedFile);
                //Queue a removal for this file on the distribution server.
                DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.REMOVEFILE, -1, null, installedFile.getName(), DistributionServerFileType.getDSTypeForFileType(installedFile.getType()), DistributionServerManagementCommand.DSCommandStatus.PENDING, this.getID());

                try {
                    DistributionServerCommandQueue.addCommandToQueue(command);
                } catch (SQLException e) {
                    jamfLog.warn("Unable to add " + DistributionServerCommandType.REMOVEFILE + " command to the database.", e);
                }
            }
        }
    }

    /**
     * Adds the file's ID to the installed list for its type and returns whether this server needs
     * it. Each call recomputes the full needed list, which may walk the parent chain and load
     * records, so reconciling N files does that work N times. A type outside the three returns
     * false without recording anything, which makes setFilesInstalled queue a removal.
     */
    private boolean addFile(DistributionServerFileCapable file) {
        if(file.getJDSType()== DistributionServerFileType.PACKAGE) {
            installedPackageIDs.add(file.getID());
            return getTotalNeededPackageIDs().contains(file.getID());
        } else if (file.getJDSType() == DistributionServerFileType.MOBILE_DEVICE_APP) {
            installedMobileDeviceAppIDs.add(file.getID());
            return getTotalNeededMobileDeviceAppIDs().contains(file.getID());
        } else if (file.getJDSType() == DistributionServerFileType.EBOOK) {
            installedEBookIDs.add(file.getID());
            return getTotalNeededEBookIDs().contains(file.getID());
        }
        return false;
    }

    /**
     * Finds the record for a reported file by checksum and name, treating a missing type as a
     * package. When the record has an MD5, its decoded bytes must equal the reported checksum
     * exactly, or the match is discarded. A record with a blank MD5 is kept, which lets
     * setFilesInstalled backfill it. An MD5 that cannot be hex-decoded is logged, and that match
     * is also kept.
     */
    private DistributionServerFileCapable lookupFile(DistributionServerFile file) {
        DistributionServerFileCapable output = null;
        if((file.getType() == null) || (file.getType() == FileType.PACKAGE)) {
            output = PackageHelper.getPackageByHashAndFileName(file.getChecksum(), file.getName());
        } else if(file.getType() == FileType.MOBILE_DEVICE_APP) {
            output = MobileDeviceAppHelper.getMobileDeviceAppByHashAndIPAName(file.getChecksum(), file.getName());
        } else if(file.getType() == FileType.E_BOOK) {
            output = EBookHelper.getEBookByHashAndFileName(file.getChecksum(), file.getName());
        }
        if (output != null && StringUtils.isNotBlank(output.getMD5())) {
            try {
                byte[] packageChecksum = EncodingUtils.hexDecode(output.getMD5());
                byte[] currentChecksum = file.getChecksum();
                if (!Arrays.equals(packageChecksum, currentChecksum)) {
                    jamfLog.warn(getName() + " reported a file but the checksums do not match.");
                    jamfLog.warn(file.getName() + ": " + EncodingUtils.hexEncode(file.getChecksum()));
                    jamfLog.warn(output.getName() + ": " + output.getMD5());
                    output = null;
                }
            } catch (DecoderException e) {
                jamfLog.error("Unable to parse MD5 for package " + output.getName() + ". MD5: " + output.getMD5());
            }
        }
        return output;
    }

    /**
     * Returns the live list; addInstalledFile appends to it through this getter.
     */
    public List<DistributionServerFile> getUnidentifiedFiles() {
        return unidentifiedFiles;
    }

    public List<DistServerUpdate> getAvailableSoftwareUpdates() {
        return availableSoftwareUpdates;
    }

    public void setAvailableSoftwareUpdates(List<DistServerUpdate> availableSoftwareUpdates) {
        this.availableSoftwareUpdates = availableSoftwareUpdates;
    }

    /**
     * The installed-ID getters return the live lists. A child reads its parent's lists through
     * them, and getFileIdsOnServer copies them before handing them out.
     */
    protected List<Integer> getInstalledPackageIDs() {
        return installedPackageIDs;
    }

    protected List<Integer> getInstalledMobileDeviceAppIDs() {
        return installedMobileDeviceAppIDs;
    }

    protected List<Integer> getInstalledEBookIDs() {
        return installedEBookIDs;
    }

    /**
     * Also empties the software update and NetBoot image lists and the unidentified files, so each
     * reconciliation starts from nothing.
     */
    public void clearInstalledFiles() {
        installedPackageIDs.clear();
        installedEBookIDs.clear();
        installedMobileDeviceAppIDs.clear();
        installedSoftwareUpdateIDs.clear();
        installedNetBootImageIDs.clear();
        unidentifiedFiles.clear();
    }

    /**
     * Counts only packages, e-books and apps; software updates and NetBoot images are not
     * included.
     */
    public int getTotalInstalledFileCount() {
        return installedMobileDeviceAppIDs.size() + installedPackageIDs.size() + installedEBookIDs.size();
    }

    /**
     * Sum of the files still missing. It is zero for a server that is not a distribution point,
     * because each needed-for-replication method returns an empty list then.
     */
    public int getTotalFilesToReplicateCount() {
        return getEBooksNeededForReplication().size() + getMobileDeviceAppsNeededForReplication().size() + getPackagesNeededForReplication().size();
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public String getDefaultNetBootImage() {
        return defaultNetBootImage;
    }

    public String getWebDavReadOnlyUsername() {
        return webDavReadOnlyUsername;
    }

    public void setWebDavReadOnlyUsername(String webDavReadOnlyUsername) {
        this.webDavReadOnlyUsername = webDavReadOnlyUsername;
    }

    public String getWebDavReadOnlyPassword() {
        return webDavReadOnlyPassword;
    }

    public void setWebDavReadOnlyPassword(String webDavReadOnlyPassword) {
        this.webDavReadOnlyPassword = webDavReadOnlyPassword;
    }

    public String getWebDavReadWriteUsername() {
        return webDavReadWriteUsername;
    }

    public void setWebDavReadWriteUsername(String webDavReadWriteUsername) {
        this.webDavReadWriteUsername = webDavReadWriteUsername;
    }

    public String getWebDavReadWritePassword() {
        return webDavReadWritePassword;
    }

    public void setWebDavReadWritePassword(String webDavReadWritePassword) {
        this.webDavReadWritePassword = webDavReadWritePassword;
    }

    public void setDefaultNetBootImage(String defaultNetBootImage) {
        this.defaultNetBootImage = defaultNetBootImage;
    }

    public List<Subnet> getSubnets() {
        return subnets;
    }

    /**
     * Resolves each installed ID to a fresh record and skips IDs whose record no longer loads, so
     * the result can be shorter than the ID list. getInstalledEBooks and
     * getInstalledMobileDeviceApps work the same way.
     */
    public List<Package> getInstalledPackages() {
        List<Package> packages = new ArrayList<>();
        for (int pid : installedPackageIDs) {
            Package p = PackageHelper.getPackageByID(pid);
            if (p != null) {
                packages.add(p);
            }
        }
        return packages;
    }

    public List<EBook> getInstalledEBooks() {
        List<EBook> ebooks = new ArrayList<>();
        for (int eid : installedEBookIDs) {
            EBook ebook = EBookHelper.getEBookByID(eid);
            if (ebook != null) {
                ebooks.add(ebook);
            }
        }
        return ebooks;
    }

    public List<MobileDeviceApp> getInstalledMobileDeviceApps() {
        List<MobileDeviceApp> apps = new ArrayList<>();
        for (int pid : installedMobileDeviceAppIDs) {
            MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByID(pid);
            if (app != null) {
                apps.add(app);
            }
        }
        return apps;
    }

    /**
     * Live selection lists. The propagation methods edit them and then save the server through
     * DistributionServerHelper.update.
     */
    public List<Integer> getPackageIDs() {
        return packageIDs;
    }

    public List<Integer> getEBookIDs() {
        return ebookIDs;
    }

    public List<Integer> getMobileDeviceAppIDs() {
        return mobileDeviceAppIDs;
    }

    /**
     * Tries each FileType in turn and stops at the first that reports the name as installed. A
     * name that resolves to a known record which is not installed keeps the search going. Only
     * after that are the unidentified files checked, by exact name, so a file kept there after a
     * checksum mismatch also answers true.
     */
    public boolean hasFile(String filename) {
        boolean contains = false;
        for (FileType type : FileType.values()) {
            contains = hasFile(filename, type);
            if (contains) {
                break;
            }
        }

        //check if the file is an unidentified file on the distribution server.
        if (!contains) {
            for (DistributionServerFile file : unidentifiedFiles) {
                contains = file.getName().equals(filename);
                if (contains) {
                    break;
                }
            }
        }
        return contains;
    }

    public boolean hasFile(DistributionServerFileCapable file) {
        // Maps the file's own type to its communication FileType and checks by filename.
        return hasFile(file.getFileName(), file.getJDSType().getCommType());
    }

    /**
     * Resolves the filename to a record of the given type and checks whether that record's ID is
     * in the matching installed list. A name with no record, or a type outside the three, gives
     * false.
     */
    public boolean hasFile(String filename, FileType type) {
        if (type == FileType.PACKAGE) {
            Package pack = PackageHelper.getPackageByFilename(filename);
            if (pack != null) {
                return this.installedPackageIDs.contains(pack.getID());
            }
        } else if (type == FileType.MOBILE_DEVICE_APP) {
            MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByIpaName(filename);
            if (app != null) {
                return this.installedMobileDeviceAppIDs.contains(app.getID());
            }
        } else if (type == FileType.E_BOOK) {
            EBook ebook = EBookHelper.getEBookByFileName(filename);
            if (ebook != null) {
                return this.installedEBookIDs.contains(ebook.getID());
            }
        }
        return false;
    }

    /**
     * Returns the IDs of packages this server still needs that are ready to be replicated to it.
     * For the root server these are the needed packages that are available for download; for any other server
     * these are the needed packages already installed on its parent.
     *
     * @return list of packages that are ready to be replicated.
     */
    public List<Integer> getPackagesReadyForReplication() {
        // For a non-root server, a file is ready only when the parent's last report listed it as
        // installed. Example: this server needs 5 and 7 and the parent reported 7 and 9, so the
        // result is [7]. A non-root server whose parent cannot be loaded gets an empty list.
        DistributionServer parent = DistributionServerHelper.getDistributionServerByID(this.parentDistributionServerID);
        List<Integer> output = new ArrayList<>();
        //if this server is the root, every needed package available for download is ready.
        if (this.isRoot()) {
            // At the root nothing sits above, so readiness is the file's own
            // isAvailableForDownload flag. IDs whose record no longer loads are skipped.
            List<Integer> allPackagesNeeded = this.getPackagesNeededForReplication();
            for (Integer i : allPackagesNeeded) {
                Package pkg = PackageHelper.getPackageByID(i);
                if (pkg != null && pkg.isAvailableForDownload()) {
                    output.add(i);
                }
            }
        } else if (parent != null) {
            List<Integer> parentPackages = parent.getInstalledPackageIDs();
            for (Integer i : this.getPackagesNeededForReplication()) {
                if (parentPackages.contains(i)) {
                    output.add(i);
                }
            }
        }
        return output;
    }

    /**
     * This method will return a list of packages that need to be removed from this distribution server.
     *
     * @return list of packages that need to be removed from this distribution server.
     */
    public List<Package> getPackagesToRemove() {
        // Membership relies on Package.equals, because the needed and installed lists hold
        // separately loaded instances. The e-book and app versions below work the same way with
        // their own types.
        List<Package> output = new ArrayList<>();
        List<Package> needed = this.getTotalNeededPackages();
        for (Package p : this.getInstalledPackages()) {
            if (!needed.contains(p)) {
                output.add(p);
            }
        }
        return output;
    }

    /**
     * This method will return a list of Mobile Device apps that need to be removed from this distribution server.
     *
     * @return list of mobile device apps that need to be removed from this distribution server.
     */
    public List<MobileDeviceApp> getMobileDeviceAppsToRemove() {
        List<MobileDeviceApp> output = new ArrayList<>();
        List<MobileDeviceApp> needed = this.getTotalNeededMobileDeviceApps();
        for (MobileDeviceApp app : this.getInstalledMobileDeviceApps()) {
            if (!needed.contains(app)) {
                output.add(app);
            }
        }
        return output;
    }

    /**
     * This method will return a list of ebooks that need to be removed from this distribution server.
     *
     * @return list of ebooks that need to be removed from this distribution server.
     */
    public List<EBook> getEbooksToRemove() {
        List<EBook> output = new ArrayList<>();
        List<EBook> needed = this.getTotalNeededEBooks();
        for (EBook book : this.getInstalledEBooks()) {
            if (!needed.contains(book)) {
                output.add(book);
            }
        }
        return output;
    }

    /**
     * Same rules as getPackagesReadyForReplication, applied to e-books and the parent's installed
     * e-book IDs.
     */
    public List<Integer> getEBooksReadyForReplication() {
        DistributionServer parent = DistributionServerHelper.getDistributionServerByID(this.parentDistributionServerID);
        List<Integer> output = new ArrayList<>();
        //if this server is the root, every needed ebook available for download is ready.
        if (this.isRoot()) {
            List<Integer> allEbooksNeeded = this.getEBooksNeededForReplication();
            for (Integer i : allEbooksNeeded) {
                EBook ebook = EBookHelper.getEBookByID(i);
                if (ebook != null && ebook.isAvailableForDownload()) {
                    output.add(i);
                }
            }
        } else if (parent != null) {
            List<Integer> parentEbooks = parent.getInstalledEBookIDs();
            for (Integer i : this.getEBooksNeededForReplication()) {
                if (parentEbooks.contains(i)) {
                    output.add(i);
                }
            }
        }
        return output;
    }

    /**
     * Same rules as getPackagesReadyForReplication, applied to mobile device apps and the parent's
     * installed app IDs.
     */
    public List<Integer> getMobileDeviceAppsReadyForReplication() {
        DistributionServer parent = DistributionServerHelper.getDistributionServerByID(this.parentDistributionServerID);
        List<Integer> output = new ArrayList<>();
        //if this server is the root, every needed app available for download is ready.
        if (this.isRoot()) {
            List<Integer> allMDANeeded = this.getMobileDeviceAppsNeededForReplication();
            for (Integer i : allMDANeeded) {
                MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByID(i);
                if (app != null && app.isAvailableForDownload()) {
                    output.add(i);
                }
            }
        } else if (parent != null) {
            List<Integer> parentMDA = parent.getInstalledMobileDeviceAppIDs();
            for (Integer i : this.getMobileDeviceAppsNeededForReplication()) {
                if (parentMDA.contains(i)) {
                    output.add(i);
                }
            }
        }
        return output;
    }

    /**
     * Returns the needed IDs minus the installed ones, in the needed list's order. Example: needs
     * 1, 2 and 3 with 2 installed gives [1, 3]. A server that is not a distribution point gets an
     * empty list, whatever it has installed.
     */
    public List<Integer> getPackagesNeededForReplication() {
        List<Integer> output = new ArrayList<>();
        if (this.isDistributionPoint()) {
            List<Package> packagesINeed = this.getTotalNeededPackages();
            List<Integer> packagesIHave = this.getInstalledPackageIDs();
            for (Package pkg : packagesINeed) {
                if (!packagesIHave.contains(pkg.getID())) {
                    output.add(pkg.getID());
                }
            }
        }
        return output;
    }

    public List<Integer> getEBooksNeededForReplication() {
        List<Integer> output = new ArrayList<>();
        if (this.isDistributionPoint()) {
            List<EBook> ebooksINeed = this.getTotalNeededEBooks();
            List<Integer> ebookIHave = this.getInstalledEBookIDs();
            for (EBook s : ebooksINeed) {
                if (!ebookIHave.contains(s.getID())) {
                    output.add(s.getID());
                }
            }
        }
        return output;
    }

    public List<Integer> getMobileDeviceAppsNeededForReplication() {
        List<Integer> output = new ArrayList<>();
        if (this.isDistributionPoint()) {
            List<MobileDeviceApp> appsINeed = this.getTotalNeededMobileDeviceApps();
            List<Integer> appsIHave = this.getInstalledMobileDeviceAppIDs();
            for (MobileDeviceApp a : appsINeed) {
                if (!appsIHave.contains(a.getID())) {
                    output.add(a.getID());
                }
            }
        }
        return output;
    }

    /**
     * Resolves the packages this server should host. The root takes every package from
     * PackageHelper, copied into a new list. ALL mode takes the parent's result, recursing upward
     * and ending at the root or at a parent that yields an empty list. Any other mode, including
     * the default 0, uses this server's packageIDs and skips IDs whose record no longer loads. The
     * recursion relies on an acyclic parent chain, which setParentDistributionServerID checks when
     * the parent is set through it.
     */
    public List<Package> getTotalNeededPackages() {
        List<Package> packages = new ArrayList<>();

        if (distributionPoint) {
            if (isRoot()) {
                packages = new ArrayList<>(PackageHelper.getPackages());
            } else if (replicatePackagesScripts == REPLICATE_PACKAGES_ALL) {
                DistributionServer parent = DistributionServerHelper.getDistributionServerByID(getParentDistributionServerID());
                if (parent != null) {
                    packages.addAll(parent.getTotalNeededPackages());
                }
            } else if (replicatePackagesScripts == REPLICATE_PACKAGES_SPECIFIC) {
                for (Integer id : packageIDs) {
                    Package pkg = PackageHelper.getPackageByID(id);
                    if (pkg != null) {
                        packages.add(pkg);
                    }
                }
            } else {
                for (int pid : packageIDs) {
                    Package p = PackageHelper.getPackageByID(pid);
                    if (p != null) {
                        packages.add(p);
                    }
                }
            }
        }

        return packages;
    }

    /**
     * Checks whether the object ID is among this server's needed files of that type by scanning
     * the resolved list. Any server can be asked, not only the master, and an unhandled type gives
     * false.
     */
    public boolean shouldMasterHaveFileID(DistributionServerFileType fileType, int fileObjectID) {

        if (fileType == DistributionServerFileType.PACKAGE) {
            List<Package> packages = this.getTotalNeededPackages();
            for (Package p : packages) {
                if (p.getID() == fileObjectID) {
                    return true;
                }
            }
            return false;
        } else if (fileType == DistributionServerFileType.EBOOK) {
            List<EBook> ebooks = this.getTotalNeededEBooks();
            for (EBook ebook : ebooks) {
                if (ebook.getID() == fileObjectID) {
                    return true;
                }
            }
            return false;
        } else if (fileType == DistributionServerFileType.MOBILE_DEVICE_APP) {
            List<MobileDeviceApp> mobileDeviceApps = this.getTotalNeededMobileDeviceApps();
            for (MobileDeviceApp mda : mobileDeviceApps) {
                if (mda.getID() == fileObjectID) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Resolves the needed packages and keeps only their IDs; each call recomputes the full
     * resolution.
     */
    public List<Integer> getTotalNeededPackageIDs() {
        List<Integer> packageIDs = new ArrayList<>();
        List<Package> packages = this.getTotalNeededPackages();
        for (Package pkg : packages) {
            packageIDs.add(pkg.getID());
        }
        return packageIDs;
    }

    /**
     * Same resolution as getTotalNeededPackages, driven by the same replicatePackagesScripts mode.
     * At the root, the helper's list of e-books to host is returned directly, whereas the package
     * branch wraps its list in a new ArrayList.
     */
    public List<EBook> getTotalNeededEBooks() {
        List<EBook> ebooks = new ArrayList<>();
        if (this.distributionPoint) {
            if (isRoot()) {
                ebooks = EBookHelper.getEbooksToHostOnDistributionServer();
            } else if (replicatePackagesScripts == REPLICATE_PACKAGES_ALL) {
                DistributionServer parent = DistributionServerHelper.getDistributionServerByID(getParentDistributionServerID());
                if (parent != null) {
                    ebooks.addAll(parent.getTotalNeededEBooks());
                }
            } else if (replicatePackagesScripts == REPLICATE_PACKAGES_SPECIFIC) {
                for (int eid : ebookIDs) {
                    EBook e = EBookHelper.getEBookByID(eid);
                    if (e != null) {
                        ebooks.add(e);
                    }
                }
            } else {
                for (int eid : ebookIDs) {
                    EBook e = EBookHelper.getEBookByID(eid);
                    if (e != null) {
                        ebooks.add(e);
                    }
                }
            }
        }
        return ebooks;
    }

    public List<Integer> getTotalNeededEBookIDs() {
        List<Integer> ebookIDs = new ArrayList<>();
        List<EBook> ebooks = this.getTotalNeededEBooks();
        for (EBook e : ebooks) {
            ebookIDs.add(e.getID());
        }
        return ebookIDs;
    }

    /**
     * Same resolution for mobile device apps. At the root it uses the helper's list of apps to
     * host, returned directly.
     */
    public List<MobileDeviceApp> getTotalNeededMobileDeviceApps() {
        List<MobileDeviceApp> apps = new ArrayList<>();
        if (distributionPoint) {
            if (isRoot()) {
                apps = MobileDeviceAppHelper.getAppsToHostOnDistributionServer();
            } else if (replicatePackagesScripts == REPLICATE_PACKAGES_ALL) {
                DistributionServer parent = DistributionServerHelper.getDistributionServerByID(parentDistributionServerID);
                if (parent != null) {
                    apps.addAll(parent.getTotalNeededMobileDeviceApps());
                }
            } else if (replicatePackagesScripts == REPLICATE_PACKAGES_SPECIFIC) {
                for (int aid : mobileDeviceAppIDs) {
                    MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByID(aid);
                    if (app != null) {
                        apps.add(app);
                    }
                }
            } else {
                for (int aid : mobileDeviceAppIDs) {
                    MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByID(aid);
                    if (app != null) {
                        apps.add(app);
                    }
                }

            }
        }
        return apps;
    }

    public List<Integer> getTotalNeededMobileDeviceAppIDs() {
        List<Integer> appIds = new ArrayList<>();
        List<MobileDeviceApp> apps = this.getTotalNeededMobileDeviceApps();
        for (MobileDeviceApp a : apps) {
            appIds.add(a.getID());
        }
        return appIds;
    }

    /**
     * Resolves all three needed lists again, so it costs as much as the three getTotalNeeded
     * calls.
     */
    public int getTotalNeedFileCount() {
        return getTotalNeededEBooks().size() + getTotalNeededMobileDeviceApps().size() + getTotalNeededPackages().size();
    }

    /**
     * Orders the result as packages first, then e-books, then apps.
     */
    public List<DistributionServerFileCapable> getTotalNeededFiles() {
        List<DistributionServerFileCapable> output = new LinkedList<>();
        output.addAll(this.getTotalNeededPackages());
        output.addAll(this.getTotalNeededEBooks());
        output.addAll(this.getTotalNeededMobileDeviceApps());
        return output;
    }

    public X509Certificate getWebServerCertificate() {
        return webServerCertificate;
    }

    public void setWebServerCertificate(X509Certificate webServerCertificate) {
        this.webServerCertificate = webServerCertificate;
    }

    @Override
    public String getObjectDescription(boolean html) {
        // Adds the tree and replication settings to the base description; inventory figures and
        // credentials are not included.
        ObjectDescriptionWriter desc = super.getObjectDescriptionObject(html);
        desc.addAttribute("Master", this.master);
        desc.addAttribute("Parent Distribution Server ID", this.parentDistributionServerID);
        desc.addAttribute("Distribution Point", this.distributionPoint);
        desc.addAttribute("Replicate Packages/Scripts", this.replicatePackagesScripts);
        desc.addAttribute("Software Update Server", this.softwareUpdateServer);
        desc.addAttribute("Replicate Updates", this.replicateUpdates);
        desc.addAttribute("Netboot Server", this.netbootServer);
        desc.addAttribute("Replicate Images", this.replicateImages);
        return desc.toString();
    }

    /**
     * This method will return the time of the last update for this server.
     *
     * @return last update for this object from the database.
     */
    public long getLastUpdate() {
        return DistributionServerHelper.getLastUpdate(this);
    }

    /**
     * Appends a server element with the ID and file counts under root, then asks the server for
     * its file status and adds what it is downloading. The element is attached before the network
     * call, so on any failure the caller still gets the counts. Any exception is logged at debug
     * level and swallowed.
     */
    public void addCurrentStatusToXML(Document xmldoc, Element root) {
        Element serverElement = xmldoc.createElementNS(null, "server");
        XMLUtils.addElementToDocument(xmldoc, serverElement, "id", this.getID());
        XMLUtils.addElementToDocument(xmldoc, serverElement, "installedFilesCount", this.getTotalInstalledFileCount());
        XMLUtils.addElementToDocument(xmldoc, serverElement, "filesToReplicateCount", this.getTotalFilesToReplicateCount());
        root.appendChild(serverElement);

        try {
            String url = getBaseURL() + "/jds/api/files";
            jamfLog.debug("Attempting to request distribution server status - " + url);
            byte[] buf = new byte[1024];
            InputStream is = new ByteArrayInputStream(buf);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Trusts the internal certificate authority and the stored web server certificate
            // ahead of the platform store, and presents the shared client certificate from
            // getKeyManagers.
            ctx.init(getKeyManagers(), new TrustManager[]{new DefaultTrustManager(getWebServerCertificate())}, new SecureRandom());
            URL serverUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
            conn.setRequestProperty("Accept", "xml");
            // Two-second connect and read timeouts keep an unresponsive server from blocking the
            // caller for long.
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            // The TLS settings apply only when the base URL uses https; a plain http URL is
            // requested without them.
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection sslConn = (HttpsURLConnection) conn;
                sslConn.setSSLSocketFactory(ctx.getSocketFactory());

                sslConn.setHostnameVerifier(getServerHostnameVerifier());
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer rawText = new StringBuffer();
            String line;
            try {
                while ((line = rd.readLine()) != null) {
                    // The response lines are joined with ";" before the text is parsed as JSON.
                    rawText.append(line + ";");
                }
            } finally {
                // Closing in finally releases the reader and connection even when reading fails
                // part way.
                rd.close();
                conn.disconnect();
            }

            String responseString = rawText.toString();
            jamfLog.debug(responseString);

            // A blank body adds nothing beyond the counts.
            if (StringUtils.isNotBlank(responseString)) {
                JSONObject outer = new JSONObject(responseString);
                if(outer.has("file") == false) {
                    jamfLog.debug("file was null");
                }
                if (outer.has("file")) {
                    jamfLog.debug("Found file!");
                    jamfLog.debug(outer.get("file").getClass());
                    // The "file" value can be an array or a single object, and the two are told
                    // apart by class name. In an array, each entry marked Downloading adds its own
                    // currentItem and currentPercent elements.
                    if (outer.get("file").getClass().toString().equals("class org.json.JSONArray")) {
                        jamfLog.debug("Found file as array!");
                        JSONArray results = outer.getJSONArray("file");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            // The status is compared ignoring case, and entries in any other state
                            // are skipped.
                            if (result.get("status").toString().equalsIgnoreCase("Downloading")) {
                                jamfLog.debug(result.toString());
                                XMLUtils.addElementToDocument(xmldoc, serverElement, "currentItem", result.get("name").toString());
                                String s = result.get("percentDownloaded").toString();
                                // The percentage is cut at the decimal point without rounding:
                                // "42.7" becomes "42", and "42" stays as it is.
                                if(s.contains(".")) {
                                    s = s.substring(0, s.indexOf('.'));
                                }
                                jamfLog.debug(s);
                                XMLUtils.addElementToDocument(xmldoc, serverElement, "currentPercent", s);
                            }
                        }
                    } else {
                        jamfLog.debug("Found file as object!");
                        JSONObject result = outer.getJSONObject("file");
                        if (result.get("status").toString().equalsIgnoreCase("Downloading")) {
                            jamfLog.debug(result.toString());
                            XMLUtils.addElementToDocument(xmldoc, serverElement, "currentItem", result.get("name").toString());
                            String s = result.get("percentDownloaded").toString();
                            if(s.contains(".")) {
                                s = s.substring(0, s.indexOf('.'));
                            }
                            jamfLog.debug(s);
                            XMLUtils.addElementToDocument(xmldoc, serverElement, "currentPercent", s);
                        }
                    }
                } else {
                    jamfLog.debug("Could not file!");
                }
            }
            is.close();
        } catch (Exception t) {
            jamfLog.debug("Error contacting distribution server for status", t);
        }
    }

    /**
     * Checks in on a pool thread so the caller never waits on the network. With clustering
     * enabled, the task is delayed by the cluster monitor frequency in seconds; otherwise it is
     * submitted at once.
     */
    public void requestCheckin() {
        PriorityRunnable pr = new PriorityRunnable() {

            @Override
            public void run() {
                requestCheckinHelper();
            }
        };

        if (ClusteringHelper.isClusteringEnabled()) {
            int secondsToDelay = ClusteringHelper.getClustering().getClusterMonitorFrequency();
            ThreadPool.submitDelay(pr, secondsToDelay, TimeUnit.SECONDS);
        } else {
            ThreadPool.submit(pr);
        }
    }

    /**
     * Asks the server to check in with a request to the base URL plus /jds/api/checkin, after
     * first skipping the work when the pool is stopping. Only one byte of the response is read and
     * its content is ignored. Failures are logged at debug level.
     */
    private void requestCheckinHelper() {
        try {
            if (ThreadPool.shouldNotContinue()) {
                jamfLog.warn("Webapp shutdown, cancelling checkin");
                return;
            }

            String url = getBaseURL() + "/jds/api/checkin";
            jamfLog.debug("Attempting to request distribution server checkin - " + url);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(getKeyManagers(), new TrustManager[]{new DefaultTrustManager(getWebServerCertificate())}, new SecureRandom());
            URL serverUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection sslConn = (HttpsURLConnection) conn;
                sslConn.setSSLSocketFactory(ctx.getSocketFactory());

                sslConn.setHostnameVerifier(getServerHostnameVerifier());
            }
            jamfLog.debug("Getting input stream from JDS...");
            InputStream is = conn.getInputStream();
            jamfLog.debug("Reading from input stream from JDS...");
            is.read();
            jamfLog.debug("Closing input stream from JDS...");
            is.close();
            jamfLog.debug("JDS Check-in complete");
        } catch (Exception t) {
            jamfLog.debug("Error contacting distribution server for checkin", t);
        }
    }

    /**
     * Accepts a host when the platform's default verifier accepts it. Failing that, it accepts
     * when the peer's leaf certificate equals the stored web server certificate. This lets a
     * server reached by a name its certificate does not list still connect, as long as it presents
     * exactly the stored certificate. The certificate and default verifier are captured when the
     * verifier is built, and with no stored certificate only the default check can pass.
     */
    private HostnameVerifier getServerHostnameVerifier() {
        final X509Certificate serverCertificate = getWebServerCertificate();
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (defaultVerifier != null && defaultVerifier.verify(hostname, session)) {
                    return true;
                }
                if (serverCertificate == null) {
                    return false;
                }
                try {
                    // Only the first peer certificate, the leaf, is compared. An unverified peer
                    // or an empty chain is rejected.
                    Certificate[] peerCertificates = session.getPeerCertificates();
                    return peerCertificates != null && peerCertificates.length > 0 && serverCertificate.equals(peerCertificates[0]);
                } catch (SSLPeerUnverifiedException e) {
                    return false;
                }
            }
        };
    }


    /**
     * Plain holder for one subnet and netmask pair, both kept as strings that default to empty.
     */
    public static class Subnet {

        private String subnet = "";
        private String netmask = "";

        public String getSubnet() {
            return subnet;
        }

        public void setSubnet(String subnet) {
            this.subnet = subnet;
        }

        public String getNetmask() {
            return netmask;
        }

        public void setNetmask(String netmask) {
            this.netmask = netmask;
        }
    }

    /**
     * Combines two trust managers: one built on the platform's default trust store, and one
     * anchored only on the internal certificate authority and this server's stored web server
     * certificate. Server chains are tried against the anchored manager first and then against the
     * platform one.
     */
    private static class DefaultTrustManager implements X509TrustManager {

        private final X509TrustManager platformTrustManager;
        private final X509TrustManager serverTrustManager;

        DefaultTrustManager(X509Certificate serverCertificate) {
            // Passing null to TrustManagerFactory.init loads the platform's default trust store.
            this.platformTrustManager = loadTrustManager(null);
            X509TrustManager anchored = null;
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) creates an empty in-memory key store to hold the anchors.
                trustStore.load(null, null);
                X509Certificate caCertificate = JAMFCertificateAuthority.getInstance().getCACertificate();
                if (caCertificate != null) {
                    trustStore.setCertificateEntry("jss-ca", caCertificate);
                }
                if (serverCertificate != null) {
                    trustStore.setCertificateEntry("jds-web-server", serverCertificate);
                }
                // The anchored manager is built only when at least one anchor was added. Otherwise
                // it stays null and checks go straight to the platform manager, and any failure in
                // this block has the same effect.
                if (trustStore.size() > 0) {
                    anchored = loadTrustManager(trustStore);
                }
            } catch (Exception e) {
                jamfLog.debug("Unable to load distribution server trust anchors: " + e);
            }
            this.serverTrustManager = anchored;
        }

        /**
         * Returns the first X509TrustManager the factory produces, or null when initialization
         * fails or none is produced.
         */
        private static X509TrustManager loadTrustManager(KeyStore trustStore) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (Exception e) {
                jamfLog.debug("Unable to initialize trust manager: " + e);
            }
            return null;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (platformTrustManager == null) {
                throw new CertificateException("No trust manager available");
            }
            platformTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // If the anchored manager rejects the chain and a platform manager exists, the
            // platform result decides, and the platform's exception propagates rather than the
            // anchored one. The anchored failure is rethrown only when there is no platform
            // manager. With neither manager, a generic exception is thrown.
            CertificateException failure = null;
            if (serverTrustManager != null) {
                try {
                    serverTrustManager.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    failure = e;
                }
            }
            if (platformTrustManager != null) {
                platformTrustManager.checkServerTrusted(chain, authType);
                return;
            }
            throw failure != null ? failure : new CertificateException("No trust manager available");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Advertises only the internal certificate authority, and returns null if it cannot be
            // obtained.
            try {
                return new X509Certificate[]{JAMFCertificateAuthority.getInstance().getCACertificate()};
            } catch (CertificateAuthorityCreationException e) {
                return null;
            }
        }
    }

    /**
     * Holder for the shared key manager. The JVM initializes this class, and so builds the
     * certificate, on the first call to getKeyManagers, and class initialization runs only once
     * even with concurrent callers.
     */
    private static class DefaultKeyManagerHolder {

        public static final DefaultKeyManager INSTANCE = new DefaultKeyManager();
    }

    private static class DefaultKeyManager {

        private KeyManagerFactory kmf;

        /**
         * Generates a key pair, has the internal certificate authority issue a client certificate
         * with a random UUID as its common name, and keeps both in an in-memory PKCS12 store. The
         * same random password protects the key entry and is passed to kmf.init, which needs it to
         * read the key back. Any failure is logged and leaves kmf null.
         */
        public DefaultKeyManager() {
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(1024);
                KeyPair kp = kpg.generateKeyPair();

                UUID randomUDID = UUID.randomUUID();
                X509Certificate cert = JAMFCertificateAuthority.getInstance().createCertificate(kp.getPublic(), new X500Name("CN=" + randomUDID.toString() + ", OU=Distribution Server Checkin Certificate"),
                        CertificateTemplateType.CLIENT_CERTIFICATE.getTemplate());

                // Generate a random password
                String ksPassword = SecurityUtils.generateRandomString(16);
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);
                ks.setKeyEntry("DSCheckin", kp.getPrivate(), ksPassword.toCharArray(), new Certificate[]{cert});
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, ksPassword.toCharArray());
            } catch (Exception e) {
                jamfLog.error("Error create JDS check-in certificate", e);
                kmf = null;
            }
        }
    }

    /**
     * Returns an empty array rather than null when the key manager could not be built; the callers
     * pass the result straight to SSLContext.init.
     */
    private static KeyManager[] getKeyManagers() {
        if (DefaultKeyManagerHolder.INSTANCE.kmf != null) {
            return DefaultKeyManagerHolder.INSTANCE.kmf.getKeyManagers();
        }

        return new KeyManager[0];
    }

    /**
     * Fixed connection settings handed to clients: this server's ID and name, no authorization,
     * the HTTP connection type and the distribution server technology type. The base URL is not
     * part of them; it goes into the file source's full URL instead.
     */
    private ServerSettings getServerSettings() {

        ServerSettings ss = new ServerSettings();
        ss.setId(getID());
        ss.setDisplayName(getName());
        ss.setAuthType(ServerSettings.AuthorizationType.none);
        ss.setConnectionType(ServerSettings.ConnectionType.HTTP);
        ss.setType(DistributionTechnologyType.JamfDistributionServer);

        return ss;
    }

    @Override
    public FileDistributionSource.FileSource getFileSource(DeployableFile obj) {
        FileDistributionSource.FileSource fs = new FileDistributionSource.FileSource();
        fs.serverSettings = getServerSettings();
        String directory;
        switch (obj.getDeployableFileType()) {
            case Package:
                directory = "/CasperShare/";
                break;
            case IPA:
                directory = "/mobileDeviceApps/";
                break;
            case Ebook:
                directory = "/eBooks/";
                break;
            default:
                return null;
        }
        fs.fullUrl = getBaseURL() + directory + EncodingUtils.urlEncode(obj.getDeployableFileName());
        return fs;
    }

    /**
     * These build the same URLs as getFileSource for each type, so their directories must stay in
     * step with it.
     */
    public String getFullURLForFile(Package pack) {
        return getBaseURL() + "/CasperShare/" + EncodingUtils.urlEncode(pack.getFileName());
    }

    public String getFullURLForFile(EBook ebook) {
        return getBaseURL() + "/eBooks/" + EncodingUtils.urlEncode(ebook.getFileName());
    }

    public String getFullURLForFile(MobileDeviceApp mda) {
        return getBaseURL() + "/mobileDeviceApps/" + EncodingUtils.urlEncode(mda.getFileName());
    }

    public String getWebDavShareName() {
        return webDavShareName;
    }

    public void setWebDavShareName(String webDavShareName) {
        this.webDavShareName = webDavShareName;
    }

    /**
     * If this distribution server is a child of a parent JDS, then we need to make sure the file gets added to all parents above.
     *
     * @param pkg package that was added to this distribution server.
     */
    protected void addPackageToParents(Package pkg) {
        // Walks up one ancestor at a time until a parent lookup returns null. Only ancestors in
        // SPECIFIC mode that do not yet need the package change: the ID is appended, the server
        // saved and an inventory update queued. Ancestors in ALL mode already inherit from above,
        // and those in any other mode, including 0, are left as they are. A queue failure is
        // logged and the walk continues, which relies on an acyclic parent chain to end.
        DistributionServer ds = DistributionServerHelper.getDistributionServerByID(this.getParentDistributionServerID());
        while (ds != null) {
            //if this package is not needed and the replication is set to specific files, we need to add this package to the
            //allowed list.
            if (!ds.getTotalNeededPackageIDs().contains(pkg.getID()) && ds.getReplicatePackagesScripts() == REPLICATE_PACKAGES_SPECIFIC) {
                ds.getPackageIDs().add(pkg.getID());
                new DistributionServerHelper().update(ds);
                try {
                    DistributionServerCommandQueue.addCommandToQueue(DistributionServerManagementCommand.getFilelessCommand(DistributionServerCommandType.UPDATEINVENTORY, ds.getID()));
                } catch (SQLException e) {
                    jamfLog.error("Failed to request inventory update from distribution server " + ds, e);
                }
            }
            ds = DistributionServerHelper.getDistributionServerByID(ds.getParentDistributionServerID());
        }
    }

    /**
     * Removes the package from this server's own selection if it is there, saves the server and
     * queues a REMOVEFILE command for it. It then recurses into every server whose parent is this
     * one, clearing the whole subtree. Servers whose own list lacks the package get no command
     * from here. Each level scans every server to find its children.
     */
    protected void removePackageFromChildren(Package pkg) {

        if(this.getPackageIDs().contains(pkg.getID())) {
            // Looking up the index gives the position of the first occurrence; passing the int ID
            // directly to remove would be read as a position, not a value.
            this.getPackageIDs().remove(this.getPackageIDs().indexOf(pkg.getID()));
            new DistributionServerHelper().update(this);
            DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.REMOVEFILE, -1, null, pkg.getFileName(), DistributionServerFileType.PACKAGE, DistributionServerManagementCommand.DSCommandStatus.PENDING, this.getID());

            try {
                DistributionServerCommandQueue.addCommandToQueue(command);
            } catch (SQLException e) {
                jamfLog.warn("Unable to add " + DistributionServerCommandType.REMOVEFILE + " command to the database.");
            }
        }

        for(DistributionServer ds : DistributionServerHelper.getDistributionServers()) {
            if(this.getID() == ds.getParentDistributionServerID()) {
                ds.removePackageFromChildren(pkg);
            }
        }
    }

    /**
     * Same upward walk as addPackageToParents, for e-books and the ancestors' ebookIDs.
     */
    protected void addEBookToParents(EBook ebook) {
        DistributionServer ds = DistributionServerHelper.getDistributionServerByID(this.getParentDistributionServerID());
        while (ds != null) {
            //if this ebook is not needed and the replication is set to specific files, we need to add this ebook to the
            //allowed list.
            if (!ds.getTotalNeededEBookIDs().contains(ebook.getID()) && ds.getReplicatePackagesScripts() == REPLICATE_PACKAGES_SPECIFIC) {
                ds.getEBookIDs().add(ebook.getID());
                new DistributionServerHelper().update(ds);
                try {
                    DistributionServerCommandQueue.addCommandToQueue(DistributionServerManagementCommand.getFilelessCommand(DistributionServerCommandType.UPDATEINVENTORY, ds.getID()));
                } catch (SQLException e) {
                    jamfLog.error("Failed to request inventory update from distribution server " + ds, e);
                }
            }
            ds = DistributionServerHelper.getDistributionServerByID(ds.getParentDistributionServerID());
        }
    }

    /**
     * Same downward removal as removePackageFromChildren, for e-books and each server's ebookIDs.
     */
    protected void removeEBookFromChildren(EBook ebook) {
        if (this.getEBookIDs().contains(ebook.getID())) {
            this.getEBookIDs().remove(this.getEBookIDs().indexOf(ebook.getID()));
            new DistributionServerHelper().update(this);
            DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.REMOVEFILE, -1, null, ebook.getFileName(), DistributionServerFileType.EBOOK, DistributionServerManagementCommand.DSCommandStatus.PENDING, this.getID());

            try {
                DistributionServerCommandQueue.addCommandToQueue(command);
            } catch (SQLException e) {
                jamfLog.warn("Unable to add " + DistributionServerCommandType.REMOVEFILE + " command to the database.");
            }
        }

        for(DistributionServer ds : DistributionServerHelper.getDistributionServers()) {
            if(this.getID() == ds.getParentDistributionServerID()) {
                ds.removeEBookFromChildren(ebook);
            }
        }
    }

    /**
     * Same downward removal as removePackageFromChildren, for mobile device apps and each server's
     * mobileDeviceAppIDs.
     */
    protected void removeMobileDeviceAppsFromChildren(MobileDeviceApp mobileDeviceAppByID) {
        if(this.getMobileDeviceAppIDs().contains(mobileDeviceAppByID.getID())) {
            this.getMobileDeviceAppIDs().remove(this.getMobileDeviceAppIDs().indexOf(mobileDeviceAppByID.getID()));
            new DistributionServerHelper().update(this);
            DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.REMOVEFILE, -1, null, mobileDeviceAppByID.getFileName(), DistributionServerFileType.MOBILE_DEVICE_APP, DistributionServerManagementCommand.DSCommandStatus.PENDING, this.getID());

            try {
                DistributionServerCommandQueue.addCommandToQueue(command);
            } catch (SQLException e) {
                jamfLog.warn("Unable to add " + DistributionServerCommandType.REMOVEFILE + " command to the database.");
            }
        }

        for(DistributionServer ds : DistributionServerHelper.getDistributionServers()) {
            if(this.getID() == ds.getParentDistributionServerID()) {
                ds.removeMobileDeviceAppsFromChildren(mobileDeviceAppByID);
            }
        }
    }

    /**
     * Same upward walk as addPackageToParents, for mobile device apps and the ancestors'
     * mobileDeviceAppIDs.
     */
    protected void addMobileDeviceAppsToParents(MobileDeviceApp mobileDeviceAppByID) {
        DistributionServer ds = DistributionServerHelper.getDistributionServerByID(this.getParentDistributionServerID());
        while (ds != null) {
            //if this mda is not needed and the replication is set to specific files, we need to add this app to the
            //allowed list.
            if (!ds.getTotalNeededMobileDeviceAppIDs().contains(mobileDeviceAppByID.getID()) && ds.getReplicatePackagesScripts() == REPLICATE_PACKAGES_SPECIFIC) {
                ds.getMobileDeviceAppIDs().add(mobileDeviceAppByID.getID());
                new DistributionServerHelper().update(ds);
                try {
                    DistributionServerCommandQueue.addCommandToQueue(DistributionServerManagementCommand.getFilelessCommand(DistributionServerCommandType.UPDATEINVENTORY, ds.getID()));
                } catch (SQLException e) {
                    jamfLog.error("Failed to request inventory update from distribution server " + ds, e);
                }
            }
            ds = DistributionServerHelper.getDistributionServerByID(ds.getParentDistributionServerID());
        }
    }

    /**
     * Returns direct children only, found by scanning every server for this server's ID as its
     * parent; grandchildren are not included.
     */
    public List<DistributionServer> getChildren() {
        List<DistributionServer> children = new ArrayList<>();
        for(DistributionServer ds : DistributionServerHelper.getDistributionServers()) {
            if(ds.getParentDistributionServerID() == this.getID()) {
                children.add(ds);
            }
        }
        return children;
    }

    /**
     * Queues an inventory update command and then requests a check-in. If queuing fails, the error
     * is logged and the check-in still runs.
     */
    @Override
    public void requestInventoryUpdate() {
        try {
            DistributionServerCommandQueue.addCommandToQueue(DistributionServerManagementCommand.getFilelessCommand(DistributionServerCommandType.UPDATEINVENTORY, this.getID()));
        } catch (SQLException e) {
            jamfLog.error("Unable to add command " + DistributionServerCommandType.UPDATEINVENTORY + " to database during enrollment", e);
        }
        this.requestCheckin();

    }

    /**
     * Returns a new list copied from the installed IDs of the given type, so callers can change it
     * without touching this server. An unhandled type gives an empty list.
     */
    @Override
    public List<Integer> getFileIdsOnServer(DistributionServerFileType fileType) {
        List<Integer> output = new LinkedList<>();
        if(fileType == DistributionServerFileType.EBOOK) {
            output.addAll(this.getInstalledEBookIDs());
        } else if (fileType == DistributionServerFileType.MOBILE_DEVICE_APP) {
            output.addAll(this.getInstalledMobileDeviceAppIDs());
        } else if (fileType == DistributionServerFileType.PACKAGE) {
            output.addAll(this.getInstalledPackageIDs());
        }
        return output;
    }

    /**
     * Same as getFileIdsOnServer, but for the needed IDs, which are resolved afresh on every call.
     */
    @Override
    public List<Integer> getFileIdsServerShouldHave(DistributionServerFileType fileType) {
        List<Integer> output = new LinkedList<>();
        if(fileType == DistributionServerFileType.EBOOK) {
            output.addAll(this.getTotalNeededEBookIDs());
        } else if (fileType == DistributionServerFileType.MOBILE_DEVICE_APP) {
            output.addAll(this.getTotalNeededMobileDeviceAppIDs());
        } else if (fileType == DistributionServerFileType.PACKAGE) {
            output.addAll(this.getTotalNeededPackageIDs());
        }
        return output;
    }

    /**
     * Inventory records for the installed files of the given type, skipping IDs whose record no
     * longer loads.
     */
    @Override
    public List<DistributionTechnologyInventoryFile> getFileInfoOnServer(DistributionServerFileType fileType) {
        List<DistributionTechnologyInventoryFile> output = new LinkedList<>();
        if(fileType == DistributionServerFileType.EBOOK) {
            for(EBook e : this.getInstalledEBooks()) {
                output.add(e.getInventoryFile());
            }
        } else if (fileType == DistributionServerFileType.MOBILE_DEVICE_APP) {
            for(MobileDeviceApp app : this.getInstalledMobileDeviceApps()) {
                output.add(app.getInventoryFile());
            }
        } else if (fileType == DistributionServerFileType.PACKAGE) {
            for(Package p : this.getInstalledPackages()) {
                output.add(p.getInventoryFile());
            }
        }
        return output;
    }

    /**
     * Inventory records for the needed files of the given type, resolved afresh on every call.
     */
    @Override
    public List<DistributionTechnologyInventoryFile> getFileInfoServerShouldHave(DistributionServerFileType fileType) {
        List<DistributionTechnologyInventoryFile> output = new LinkedList<>();
        if(fileType == DistributionServerFileType.EBOOK) {
            for(EBook e : this.getTotalNeededEBooks()) {
                output.add(e.getInventoryFile());
            }
        } else if (fileType == DistributionServerFileType.MOBILE_DEVICE_APP) {
            for(MobileDeviceApp app : this.getTotalNeededMobileDeviceApps()) {
                output.add(app.getInventoryFile());
            }
        } else if (fileType == DistributionServerFileType.PACKAGE) {
            for(Package p : this.getTotalNeededPackages()) {
                output.add(p.getInventoryFile());
            }
        }
        return output;
    }

    /**
     * Keys each installed file's inventory record by its file object ID; if two records share an
     * ID, the later one wins.
     */
    @Override
    public Map<Integer, DistributionTechnologyInventoryFile> getFileInfoOnServerMap(DistributionServerFileType fileType) {
        Map<Integer, DistributionTechnologyInventoryFile> output = new HashMap<>();
        for(DistributionTechnologyInventoryFile file : this.getFileInfoOnServer(fileType)) {
            output.put(file.getFileObjectId(), file);
        }
        return output;
    }
}
