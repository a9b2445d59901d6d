/*
 * Holds the one cloud distribution point's configuration and its live vendor connection in static
 * fields, and does the SQL for that configuration and related tables. The tables are the files it
 * should replicate, inventory snapshots of what it holds, and upload progress rows. refresh reads
 * the configuration and builds the matching vendor connection, and the static checks such as
 * whether the point is enabled or master read what refresh left behind. update replaces the stored
 * configuration wholesale and may claim the master role. The inventory and upload methods are
 * separate JDBC calls that log any exception and return an empty list, null, false or -1 instead
 * of throwing.
 */
package com.pelreren.jss.objects.clouddistributionpoint;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint.CloudUploadStatus;
import com.pelreren.jss.objects.clouddistributionpoint.akamai.Akamai;
import com.pelreren.jss.objects.clouddistributionpoint.amazon.AmazonS3;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CcmSettingsHelper;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CcmTokenRefresh;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CloudContentManager;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.CcmClientFactoryImpl;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.FileStatus;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyInventoryFile;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A CRUD helper for a table holding a single configuration: create and delete do nothing, read
 * ignores its ID, and update rewrites the row.
 */
public class CloudDistributionPointHelper extends CRUDHelper<CloudDistributionPoint> {
    private static Logger jamfLog = Logger.getLogger(CloudDistributionPointHelper.class);
    /**
     * Live vendor connection. It stays null before refresh and when the configured type is None,
     * and isCloudDistributionPointEnabled tests exactly that.
     */
    private static CloudDistributionPointConnection cloudDistributionPoint = null;
    /**
     * Last configuration read by refresh or set directly. Static checks such as
     * isMasterDistributionTechnology read it.
     */
    private static CloudDistributionPoint cloudDistributionPointObject = null;

    /**
     * Replaces only the cached configuration; the live connection is rebuilt only by the next
     * refresh, so until then the two can describe different setups.
     */
    public static void setCloudDistributionPointObject(CloudDistributionPoint cdp) {
        cloudDistributionPointObject = cdp;
    }

    public CloudDistributionPointHelper() {
        super(new CloudDistributionPoint());
    }

    /**
     * Does nothing and reports success; rows are written only by update.
     */
    @Override
    protected boolean create(CloudDistributionPoint object) {
        return true;
    }

    @Override
    protected CloudDistributionPoint read(int ID) {
        CloudDistributionPoint cdp = new CloudDistributionPoint();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM cloud_distribution_point";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                cdp = new CloudDistributionPoint(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Deployed files come from the inventory snapshot named by the configuration. The files it
        // should have come from the replicate table, keyed by the point's own ID.
        cdp.setDeployedInventoryFiles(lookupInventory(cdp.getInventoryId()));
        cdp.setInventoryFiles(lookupFilesCloudShouldHave(cdp.getID()));

        return cdp;
    }

    /**
     * The master test reads the live connection left by the previous refresh. So when a point is
     * already enabled, saving it again does not claim master here even if no servers or
     * distribution points exist.
     */
    @Override
    protected boolean update(CloudDistributionPoint cdp) {
        // First check if we should be master of distribution technology, and set accordingly
        if (DistributionServerHelper.getDistributionServers().isEmpty() &&
                !isCloudDistributionPointEnabled() && DistributionPointHelper.getDistributionPoints().isEmpty()) {
            cdp.setMaster(true);
        }

        PreparedStatement ps = null;
        boolean output = false;
        try {
            // The table keeps one row: it is emptied and the new row inserted as separate
            // statements. If anything throws after the truncate, the exception is logged and
            // update returns false.
            String STATEMENT_TRUNCATE = "TRUNCATE cloud_distribution_point";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);

            String STATEMENT_UPDATE = "INSERT INTO cloud_distribution_point (cloud_vendor, username, password_encrypted, directory, cdn_url, upload_url, download_url, master, cloud_distribution_point_inventory_id, last_inventory_epoch, replication_type, secondary_auth_enabled, secondary_auth_status_code, secondary_auth_ttl, amazon_sign_urls, amazon_key_pair_id, amazon_expiration, amazon_private_key_encrypted) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setInt(1, cdp.getType().getCode());
            ps.setString(2, cdp.getUsername());
            // The password is stored encrypted. Column 18 takes the encrypted encoded private key
            // bytes, or SQL null when no key is set, since privateKey stays null.
            ps.setString(3, PasswordService.encrypt(cdp.getPassword()));
            ps.setString(4, cdp.getDirectory());
            ps.setString(5, cdp.getCdnURL());
            ps.setString(6, cdp.getUploadUrl());
            ps.setString(7, cdp.getDownloadUrl());
            ps.setInt(8, cdp.isMaster() ? 1 : 0);
            ps.setInt(9, cdp.getInventoryId());
            ps.setLong(10, cdp.getLastInventoryEpoch());
            ps.setInt(11, cdp.getReplicationType().getValue());
            ps.setInt(12, cdp.isSecondaryAuthRequired() ? 1 : 0);
            ps.setInt(13, cdp.getSecondaryAuthStatusCode());
            ps.setLong(14, cdp.getSecondaryAuthTtl());
            ps.setInt(15, cdp.isSignUrls() ? 1 : 0);
            ps.setString(16, cdp.getKeyPairId());
            ps.setLong(17, cdp.getExpiration());
            byte[] privateKey = null;
            if (cdp.getPrivateKey() != null) {
                privateKey = PasswordService.encrypt(cdp.getPrivateKey().getEncoded());
            }
            ps.setBytes(18, privateKey);
            DataSource.execute(ps);

            STATEMENT_TRUNCATE = "TRUNCATE cloud_distribution_point_files_to_replicate";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);

            // The replicate list is rewritten in full, and an empty list leaves that table empty.
            // In the batch, parameter 1 (the point's ID) is set once and reused while only type
            // and file ID change per row.
            if (!cdp.getInventoryFiles().isEmpty()) {
                STATEMENT_UPDATE = "INSERT INTO cloud_distribution_point_files_to_replicate (cloud_distribution_point_id, file_type, file_id) VALUES(?, ?, ?)";
                ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                ps.setInt(1, cdp.getID());
                for (DistributionTechnologyInventoryFile file : cdp.getInventoryFiles()) {
                    ps.setInt(2, file.getType().getValue());
                    ps.setInt(3, file.getFileObjectId());
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            }
            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }

        // Runs whether or not the writes succeeded. Once this point is master, master is cleared
        // on distribution points and distribution servers so only one technology holds it.
        if (cdp.isMaster()) {
            DistributionPointHelper.removeMaster();
            DistributionServerHelper.removeMaster();
        }

        // True only when every statement in the try block ran without an exception.
        return output;
    }

    @Override
    protected boolean delete(CloudDistributionPoint object) {
        return true;
    }

    @Override
    public void refresh() {
        cloudDistributionPointObject = read(0);
        switch (cloudDistributionPointObject.getType()) {
            case None:
                cloudDistributionPoint = null;
                break;
            case RackspaceCloudfiles:
                cloudDistributionPoint = new RackspaceCloudFiles(cloudDistributionPointObject);
                break;
            case AmazonS3:
                cloudDistributionPoint = new AmazonS3(cloudDistributionPointObject);
                break;
            case Akamai:
                cloudDistributionPoint = new Akamai(cloudDistributionPointObject);
                break;
            case CloudContentManager:
                // Cloud Content Manager settings are loaded from the database before its
                // connection is built.
                CcmSettingsHelper.getInstance().loadSettingsFromDatabase();
                cloudDistributionPoint = new CloudContentManager(cloudDistributionPointObject, new CcmClientFactoryImpl());
                break;
        }
        // The token monitor is updated only after the new connection has been stored.
        CcmTokenRefresh.updateMonitor();
        super.refresh();
    }

    /**
     * Builds a separate connection for any configuration without touching the static fields. It
     * uses the same vendor mapping as refresh, but without loading Cloud Content Manager settings
     * first, and returns null for type None.
     */
    public static CloudDistributionPointConnection getConnectionForObject(CloudDistributionPoint object) {
        CloudDistributionPointConnection connection = null;
        switch (object.getType()) {
            case None:
                connection = null;
                break;
            case RackspaceCloudfiles:
                connection = new RackspaceCloudFiles(object);
                break;
            case AmazonS3:
                connection = new AmazonS3(object);
                break;
            case Akamai:
                connection = new Akamai(object);
                break;
            case CloudContentManager:
                connection = new CloudContentManager(object, new CcmClientFactoryImpl());
                break;
        }
        return connection;
    }

    public static CloudDistributionPoint getCloudDistributionPointObject() {
        return cloudDistributionPointObject;
    }

    /**
     * True only after a refresh that found a vendor type other than None.
     */
    public static boolean isCloudDistributionPointEnabled() {
        return cloudDistributionPoint != null;
    }

    /**
     * The enabled check comes first, so the cached configuration's type is read only once refresh
     * has set both static fields.
     */
    public static boolean isCloudDistributionPointDirectUploadCapable() {
        return isCloudDistributionPointEnabled() && getCloudDistributionPointObject().getType().isDirectUploadCapable();
    }

    public static boolean isCloudDistributionPointMasterAndDirectUpload() {
        return isMasterDistributionTechnology() && isCloudDistributionPointDirectUploadCapable();
    }

    public static CloudDistributionPointConnection getCloudDistributionPoint() {
        return cloudDistributionPoint;
    }

    /**
     * No-op when nothing is cached or the cached point is not master. Otherwise it clears the flag
     * and saves through the object's own update.
     */
    public static void removeMaster() {
        if (cloudDistributionPointObject != null && cloudDistributionPointObject.isMaster()) {
            cloudDistributionPointObject.setMaster(false);
            cloudDistributionPointObject.update(null);
        }
    }

    /**
     * Each file becomes one batched row, and a file with no status is stored as READY. An empty
     * list runs an empty batch.
     */
    public static void insertInventory(List<DistributionTechnologyInventoryFile> files) {
        final String sql = "INSERT INTO cloud_distribution_point_inventory_files (cloud_distribution_point_inventory_id, type, file_object_id, file_name, md5_hash, last_modified_epoch, size, status) VALUES(?,?,?,?,?,?,?,?)";
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            for (DistributionTechnologyInventoryFile invFile : files) {
                ps.setInt(1, invFile.getInventoryId());
                ps.setInt(2, invFile.getType().getValue());
                ps.setInt(3, invFile.getFileObjectId());
                ps.setString(4, invFile.getFilename());
                ps.setString(5, invFile.getMd5());
                ps.setLong(6, invFile.getLastModified());
                ps.setLong(7, invFile.getSize());
                ps.setString(8, invFile.getStatus() == null ? FileStatus.READY.toString() : invFile.getStatus().toString());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t) {
            jamfLog.error("Error inserting inventory files", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    public static void deleteInventory(int inventoryId) {
        // Note the "<>": this removes every row whose inventory ID differs from the argument,
        // keeping only that snapshot. For example, after inserting snapshot 7, deleteInventory(7)
        // drops the rows of 6 and any other ID.
        final String sql = "DELETE FROM cloud_distribution_point_inventory_files WHERE cloud_distribution_point_inventory_id<>?";
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, inventoryId);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting old inventory files", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Reads the first matching row from any snapshot and returns its status, or null when none
     * match or on error. A stored string that is not a FileStatus name makes valueOf throw, which
     * is logged and yields null.
     */
    public static FileStatus lookupFileStatus(int fileObjectId, DistributionServerFileType type) {
        FileStatus status = null;
        final String sql = "SELECT * FROM cloud_distribution_point_inventory_files WHERE file_object_id=? AND type=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, fileObjectId);
            ps.setInt(2, type.getValue());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                status = FileStatus.valueOf(rs.getString("status"));
            }
        } catch (Exception e) {
            jamfLog.error("Error loading cloud inventory file", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return status;
    }

    /**
     * Helper method to see if there are any inventory files of the given status.
     *
     * @param status - FileStatus to check for
     * @return true if there are any file records in the inventory of the given status, or false if there are none.
     */
    public static boolean isAnyFileOfStatus(FileStatus status) {
        // The EXISTS subquery is the same for every outer row. So the outer select returns one row
        // per inventory row when any row has the status, and none otherwise; only whether a first
        // row exists is used.
        final String sql = "SELECT 1 FROM cloud_distribution_point_inventory_files WHERE EXISTS (SELECT 1 FROM cloud_distribution_point_inventory_files WHERE status=?)";
        boolean result = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, status.toString());
            rs = DataSource.executeQuery(ps);
            result = rs.next();
        } catch (Exception e) {
            jamfLog.error("Error loading cloud inventory files", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return result;
    }


    /**
     * Builds one fully populated entry per row of the given snapshot. On an exception the list
     * keeps the entries built before it.
     */
    public static List<DistributionTechnologyInventoryFile> lookupInventory(int inventoryId) {
        List<DistributionTechnologyInventoryFile> list = new ArrayList<>();

        final String sql = "SELECT * FROM cloud_distribution_point_inventory_files WHERE cloud_distribution_point_inventory_id=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, inventoryId);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                DistributionTechnologyInventoryFile file = new DistributionTechnologyInventoryFile();
                file.setFilename(rs.getString("file_name"));
                file.setFileObjectId(rs.getInt("file_object_id"));
                file.setInventoryId(rs.getInt("cloud_distribution_point_inventory_id"));
                file.setMd5(rs.getString("md5_hash"));
                file.setType(DistributionServerFileType.getTypeForValue(rs.getInt("type")));
                file.setLastModified(rs.getLong("last_modified_epoch"));
                file.setSize(rs.getLong("size"));
                file.setStatus(FileStatus.valueOf(rs.getString("status")));
                list.add(file);
            }
        } catch (Exception t) {
            jamfLog.error("Error loading cloud inventory files", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return list;
    }

    /**
     * Entries carry only the file ID and type; name, hash, size and status are left unset.
     */
    public static List<DistributionTechnologyInventoryFile> lookupFilesCloudShouldHave(int cloudDPID) {
        List<DistributionTechnologyInventoryFile> list = new ArrayList<>();

        final String sql = "SELECT * FROM cloud_distribution_point_files_to_replicate WHERE cloud_distribution_point_id=?";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, cloudDPID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                DistributionServerFileType fileType = DistributionServerFileType.getTypeForValue(rs.getInt("file_type"));
                int fileID = rs.getInt("file_id");
                list.add(new DistributionTechnologyInventoryFile(fileID, fileType));
            }
        } catch (Exception t) {
            jamfLog.error("Error deleting old inventory files", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return list;
    }

    /**
     * Reads the cached configuration, so this is false before refresh or
     * setCloudDistributionPointObject has run.
     */
    public static boolean isMasterDistributionTechnology() {
        return getCloudDistributionPointObject() != null && getCloudDistributionPointObject().isMaster();
    }

    /**
     * Returns one status per upload row across all points, or the rows read so far if an error
     * occurs.
     */
    public static List<CloudUploadStatus> getCloudUploadStatus() {
        List<CloudUploadStatus> results = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            final String sql = "SELECT * FROM cloud_distribution_point_upload";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                results.add(new CloudUploadStatus(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up cloud uploads", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return results;
    }

    public static void deleteCloudUploadStatus(CloudUploadStatus cus) {
        PreparedStatement ps = null;
        try {
            final String sql = "DELETE FROM cloud_distribution_point_upload WHERE cloud_distribution_point_upload_id = ?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, cus.getId());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error deleting cloud upload", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Overwrites every column of the row whose ID matches cus.getId(), so cus must already carry
     * the ID from createCloudUploadStatus.
     */
    public static void updateCloudUploadStatus(CloudUploadStatus cus) {
        PreparedStatement ps = null;
        try {
            final String sql = "UPDATE cloud_distribution_point_upload SET cloud_distribution_point_id=?, file_name=?, started_epoch=?, last_updated_epoch=?, progress=? WHERE cloud_distribution_point_upload_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, cus.getCloudDPId());
            ps.setString(2, cus.getFilename());
            ps.setLong(3, cus.getStartedEpoch());
            ps.setLong(4, cus.getLastUpdateEpoch());
            ps.setInt(5, cus.getProgress());
            ps.setInt(6, cus.getId());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error updating cloud upload", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * The generated key is written back into cus. On failure both cus and the return value hold
     * -1, which callers can test for.
     */
    public static int createCloudUploadStatus(CloudUploadStatus cus) {
        int id = -1;
        PreparedStatement ps = null;
        try {
            final String sql = "INSERT INTO cloud_distribution_point_upload (cloud_distribution_point_id, file_name, started_epoch, last_updated_epoch, progress) VALUES (?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForAutoID(sql);
            ps.setInt(1, cus.getCloudDPId());
            ps.setString(2, cus.getFilename());
            ps.setLong(3, cus.getStartedEpoch());
            ps.setLong(4, cus.getLastUpdateEpoch());
            ps.setInt(5, cus.getProgress());
            id = DataSource.executeInsertAndReturnAutoID(ps);
        } catch (Exception t) {
            jamfLog.error("Error inserting cloud upload", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        cus.setId(id);
        return id;
    }

    /**
     * Returns null rather than an empty list.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }

    /**
     * A fresh helper instance is used only to reach the instance methods. It marks the cluster
     * update time first and then reloads the static configuration and connection.
     */
    public static void triggerRefresh() {
        CloudDistributionPointHelper stupidThing = new CloudDistributionPointHelper();
        stupidThing.updateClustersLastUpdateEpoch();
        stupidThing.refresh();
    }

    /**
     * Only a Cloud Content Manager point is checked: if the connection test fails, initialize is
     * called again. Both static fields are dereferenced directly, so refresh must have run first.
     */
    public static void performSanityCheck() {
        switch (cloudDistributionPointObject.getType()) {
            case CloudContentManager:
                if (!cloudDistributionPoint.testConnection()) {
                    cloudDistributionPoint.initialize();
                }
                break;
        }
    }
}
