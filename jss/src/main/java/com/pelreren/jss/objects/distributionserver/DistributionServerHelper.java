/*
 * Stores distribution servers in the database and keeps a static in-memory cache of them, which
 * the lookup, filter and option methods read. create inserts an empty row to get an ID and then
 * hands off to update, which writes every column, rewrites the replication list, rebuilds the
 * reported inventory through updateInventory, clears the master flag elsewhere when needed, and
 * finishes with refresh. refresh reloads every server through read, which also pulls inventory,
 * software updates and file lists, and then swaps in new lists and maps keyed by ID, UDID and
 * name. delete removes the server and its dependent rows, detaches network segments and moves
 * children up to the deleted server's parent. The remaining methods queue add, remove and service
 * commands for servers, walk parent chains in the database to reject cycles, and build select
 * options for the front end.
 */
package com.pelreren.jss.objects.distributionserver;

import com.pelreren.communication.beans.DistServerBranch;
import com.pelreren.communication.beans.DistServerBranches;
import com.pelreren.communication.beans.DistServerUpdate;
import com.pelreren.communication.beans.DistributionServerFile;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.exceptions.operations.ParentCycleException;
import com.pelreren.jss.frontend.InputField.SelectOptions;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.downloadablefile.DownloadableFile;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.Tuple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;

/**
 * The DependsOn annotation names the app, ebook and package helpers; recalculateCommands looks up
 * objects by ID through those helpers.
 */
@DependsOn({MobileDeviceAppHelper.class, EBookHelper.class, PackageHelper.class})
public class DistributionServerHelper extends CRUDHelper<DistributionServer> {

    // Shared by all instances; most methods log a failed query here and then return a default
    // value instead of rethrowing.
    private static org.apache.log4j.Logger jamfLog = Logger.getLogger(DistributionServerHelper.class);

    // removeFromAllServers creates throwaway instances through this constructor only to reach the
    // instance method update.
    public DistributionServerHelper() {
        super(new DistributionServer());
    }

    // Static, so every helper instance shares one cache and a save made through a throwaway
    // instance is visible to all; it stays null until refresh first runs, and
    // getDistributionServers returns it directly.
    private static List<DistributionServer> distributionServers = null;
    // Filled by refresh in the same pass as the list; the three maps are keyed by ID, UDID and
    // display name respectively.
    private static Map<Integer, DistributionServer> distributionServersByID = null;
    private static Map<String, DistributionServer> distributionServersByUUID = null;
    private static Map<String, DistributionServer> distributionServersByName = null;

    // Inserts a row holding only column defaults to obtain a generated ID, decides master or
    // parent, and lets update write the real columns. The emptiness checks read the cache, which
    // does not yet hold the new row because refresh only runs at the end of update. The first
    // server becomes master only when no cloud distribution point is enabled and
    // DistributionPointHelper has no distribution points; otherwise the first server gets
    // ROOT_DISTRIBUTION_PARENT as its parent. Later servers keep whatever master flag and parent
    // the caller set.
    @Override
    protected boolean create(DistributionServer server) {

        PreparedStatement ps = null;

        try {

            String STATEMENT_INSERT = "INSERT INTO distribution_servers () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The ID has to be stored before update runs, because update's WHERE clause and every
            // dependent row key on server.getID().
            server.setID(DataSource.executeInsertAndReturnAutoID(ps));

            if (getDistributionServers().isEmpty() && !CloudDistributionPointHelper.isCloudDistributionPointEnabled() && DistributionPointHelper.getDistributionPoints().isEmpty())
                server.setMaster(true);
            else if (getDistributionServers().isEmpty())
                server.setParentDistributionServerID(DistributionServer.ROOT_DISTRIBUTION_PARENT);

            // create reports failure whenever update returns false.
            if (!update(server))
                return false;

        } catch (Exception e) {
            // Any exception, including a ParentCycleException from setParentDistributionServerID,
            // is logged and turned into false.
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    // Builds a complete server from four sources: the main row, the inventory row, the software
    // update tables and the file tables. When no row has the ID the result is null and none of the
    // follow-up queries run. The parent is applied only after the row is parsed, through a setter
    // that can reject it as a cycle; in that case a warning is logged and the server is still
    // returned.
    @Override
    protected DistributionServer read(int id) {

        DistributionServer server = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Stays -1 when no row is found; it is only used when a server was built.
        int parentID = -1;

        // run through each of our statements and read data
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM distribution_servers WHERE distribution_server_id=?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Should several rows match, the last one wins, and parentID is taken from that same
            // row.
            while (rs.next()) {
                server = new DistributionServer(rs);
                parentID = rs.getInt("parent_distribution_server_id");
            }

            DataSource.closeResultSet(ps, rs);

        } catch (Exception e) {

            jamfLog.error(e, e);

        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // if we have a device, add everything else
        if (server != null) {

            try {
                server.setParentDistributionServerID(parentID);
            } catch (ParentCycleException e1) {
                jamfLog.warn("Unable to set distribution point parent to " + parentID + ". A cycle was introduced.", e1);
            }

            try {
                ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM distribution_server_inventory WHERE distribution_server_id=?");
                ps.setInt(1, id);
                rs = DataSource.executeQuery(ps);

                // Only the first inventory row is used; a server with no inventory row keeps the
                // values its DistributionServer(rs) constructor gave it.
                if (rs.next())
                    server.addDetails(rs);

                DataSource.closeResultSet(ps, rs);

            } catch (Exception e) {

                jamfLog.error(e, e);

            } finally {
                DataSource.closeResultSet(ps, rs);
            }

            // These run even when the inventory query failed, because each helper opens its own
            // statements and logs its own errors.
            loadSoftwareUpdatesFromDatabase(server);
            loadFileFromDatabase(server);
        }

        return server;

    }

    // Clears the server's available update list, then reads the server's update rows into a map
    // keyed by row ID, and in a second pass runs one branch query per update ID. The first result
    // set is closed before the per-update queries begin, so only one is open at a time. A failed
    // branch query for one update is logged and the loop goes on with the next ID.
    private static void loadSoftwareUpdatesFromDatabase(DistributionServer server) {

        server.getAvailableSoftwareUpdates().clear();

        // load the software updates
        Map<Integer, DistServerUpdate> updates = new HashMap<>();
        String SQL_STRING = "SELECT * FROM distribution_server_inventory_software_updates WHERE distribution_server_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, server.getID());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {

                DistServerUpdate update = new DistServerUpdate();
                update.setDate(rs.getLong("date"));
                update.setName(rs.getString("name"));
                update.setProductID(rs.getString("product_id"));
                update.setVersion(rs.getString("version"));

                // Keyed by the row ID because branch rows point at their update through that
                // column, not through the product ID.
                updates.put(rs.getInt("distribution_server_inventory_software_updates_id"), update);

            }

            DataSource.closeResultSet(ps, rs);

        } catch (Exception e) {
            jamfLog.error("Unable to load software updates from database", e);

        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // then load the branches
        for (Integer id : updates.keySet()) {
            try {

                SQL_STRING = "SELECT * FROM distribution_server_inventory_software_update_branches WHERE distribution_server_inventory_software_updates_id = ?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                DistServerUpdate update = updates.get(id);

                ps.setInt(1, id);
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {

                    // The branches holder is only created on the first branch row, so an update
                    // with no branch rows keeps whatever getBranches() returned before.
                    if (update.getBranches() == null) {
                        DistServerBranches branches = new DistServerBranches();
                        update.setBranches(branches);
                    }

                    DistServerBranch branch = new DistServerBranch();
                    branch.setName(rs.getString("name"));

                    update.getBranches().getBranch().add(branch);

                }

                DataSource.closeResultSet(ps, rs);

            } catch (Exception e) {
                jamfLog.error("Unable to load software updates from database", e);
                DataSource.closeStatement(ps);

            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }
    }

    // Clears the installed files, then reads the reported inventory file rows and the configured
    // replication list for the server. Inventory rows are copied into a list first and passed to
    // addInstalledFile only after that result set is closed; replication rows are sorted into the
    // package, ebook and app ID lists by their file_type column.
    private static void loadFileFromDatabase(DistributionServer server) {

        server.clearInstalledFiles();

        // first load the inventory
        String SQL_STRING = "SELECT * FROM distribution_server_inventory_files WHERE distribution_server_id = ?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        DistributionServerFileType dsFileType;
        int fileID;
        String name;
        byte[] checksum;

        // Each row becomes a hashtable with the keys type, fileID, name and checksum, read back by
        // those keys and cast in the loop after the query.
        List<Hashtable<String, Object>> installedFile = new ArrayList<>();

        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, server.getID());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {

                // The stored integer is turned back into a type through getTypeForValue, matching
                // the type.getValue() that insertFileIntoInventory writes.
                dsFileType = DistributionServerFileType.getTypeForValue(rs.getInt("type"));
                fileID = rs.getInt("file_id");
                name = rs.getString("file_name");
                checksum = rs.getBytes("md5_hash");

                Hashtable<String, Object> installedFileHash = new Hashtable<>();
                installedFile.add(installedFileHash);
                installedFileHash.put("type", dsFileType);
                installedFileHash.put("fileID", fileID);
                installedFileHash.put("name", name);
                installedFileHash.put("checksum", checksum);

            }


        } catch (Exception e) {

            jamfLog.error("Unable to load file from database", e);

        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Runs even after a read error, adding whichever rows were collected before it.
        for (Hashtable<String, Object> next : installedFile) {
            server.addInstalledFile((DistributionServerFileType) next.get("type"), (Integer) next.get("fileID"), (String) next.get("name"), (byte[]) next.get("checksum"));
        }

        // then load the files to replicate
        SQL_STRING = "SELECT * FROM distribution_server_files_to_replicate WHERE distribution_server_id = ?";
        try {

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, server.getID());
            rs = DataSource.executeQuery(ps);
            int fileType;

            while (rs.next()) {

                // fileID is reused from the inventory pass; here it holds the ID of a file
                // configured for replication.
                fileType = rs.getInt("file_type");
                fileID = rs.getInt("file_id");

                // The codes are the ObjectConstants values that update writes into
                // distribution_server_files_to_replicate; any other code is logged at debug and
                // dropped.
                switch (fileType) {
                    case ObjectConstants.TYPE_PACKAGE: {
                        server.getPackageIDs().add(fileID);
                        break;
                    }
                    case ObjectConstants.TYPE_EBOOK: {
                        server.getEBookIDs().add(fileID);
                        break;
                    }
                    case ObjectConstants.TYPE_MOBILE_DEVICE_APP: {
                        server.getMobileDeviceAppIDs().add(fileID);
                        break;
                    }
                    default: {
                        jamfLog.debug("Unknown type: " + fileType);
                    }
                }
            }

            DataSource.closeResultSet(ps, rs);

        } catch (Exception e) {
            jamfLog.error("Unable to load file from database", e);
            DataSource.closeStatement(ps);

        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    // Writes the server row, replaces its replication list and rebuilds its inventory; if the
    // server is master, the master flag is then cleared everywhere else, and the cache is
    // reloaded. An exception before the master step returns false and skips both the master step
    // and refresh. The result of updateInventory is ignored, so an inventory failure still returns
    // true.
    @Override
    protected boolean update(DistributionServer server) {

        PreparedStatement ps = null;
        try {

            // update the server itself
            String STATEMENT_UPDATE = "UPDATE distribution_servers SET display_name=?, identifier=?, hostname=?, master=?, " +
                    "parent_distribution_server_id=?, is_distribution_point=?, distribution_replication_type=?, " +
                    "is_software_update_server=?, software_update_replication_type=?, base_url=?, is_netboot_server=?, " +
                    "netboot_image_replication_type=?, identity_certificate=?, web_server_certificate=?, certificate_communication_enabled = ?, " +
                    "rate_limit=?, webdav_read_only_username=?, webdav_read_only_password=?, webdav_read_write_username=?, " +
                    "webdav_read_write_password=? WHERE distribution_server_id=?";

            // The 21 placeholders are bound in the column order of the statement, and the last one
            // is the WHERE key.
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setString(1, server.getName());
            ps.setString(2, server.getUDID());
            ps.setString(3, server.getIpAddress());
            // Booleans are stored as the integers 1 and 0; isMasterPresent and
            // getIsMasterAndParentIDForDistServerID read master back in that form.
            ps.setInt(4, server.isMaster() ? 1 : 0);
            ps.setInt(5, server.getParentDistributionServerID());
            ps.setInt(6, server.isDistributionPoint() ? 1 : 0);
            ps.setInt(7, server.getReplicatePackagesScripts());
            ps.setInt(8, server.isSoftwareUpdateServer() ? 1 : 0);
            ps.setInt(9, server.getReplicateUpdates());
            ps.setString(10, server.getBaseURL());
            ps.setInt(11, server.isNetbootServer() ? 1 : 0);
            ps.setInt(12, server.getReplicateImages());

            // Certificates are stored in encoded form through getEncoded, and a missing
            // certificate becomes SQL NULL.
            if (server.getDeviceCertificate() == null) {
                ps.setBytes(13, null);
            } else {
                ps.setBytes(13, server.getDeviceCertificate().getEncoded());
            }

            if (server.getWebServerCertificate() == null) {
                ps.setBytes(14, null);
            } else {
                ps.setBytes(14, server.getWebServerCertificate().getEncoded());
            }

            ps.setInt(15, server.isCertificateCommEnabled() ? 1 : 0);
            ps.setLong(16, server.getRateLimit());
            ps.setString(17, server.getWebDavReadOnlyUsername());
            // Both WebDAV passwords pass through PasswordService.encrypt before they are stored.
            ps.setString(18, PasswordService.encrypt(server.getWebDavReadOnlyPassword()));
            ps.setString(19, server.getWebDavReadWriteUsername());
            ps.setString(20, PasswordService.encrypt(server.getWebDavReadWritePassword()));
            ps.setInt(21, server.getID());

            DataSource.execute(ps);

            // update the distribution_server_files_to_replicate
            String STATEMENT_DELETE = "DELETE FROM distribution_server_files_to_replicate WHERE distribution_server_id=?";
            // The whole replication list is deleted before any insert, so in any mode other than
            // REPLICATE_PACKAGES_SPECIFIC the table ends up empty for this server, even while the
            // ID lists still hold values.
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, server.getID());
            DataSource.execute(ps);

            if (server.getReplicatePackagesScripts() == DistributionServer.REPLICATE_PACKAGES_SPECIFIC) {

                String STATEMENT_INSERT = "INSERT INTO distribution_server_files_to_replicate (distribution_server_id, file_type\t, file_id) " +
                        "VALUES(?, ?, ?)";
                // One statement carries all three groups: parameter 1 stays bound for every entry
                // and parameter 2 is rebound before each group, since JDBC keeps a bound value
                // until it is set again. For example, packages 4 and 7 plus ebook 2 give the batch
                // rows (id, PACKAGE, 4), (id, PACKAGE, 7) and (id, EBOOK, 2).
                ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
                ps.setInt(1, server.getID());
                ps.setInt(2, ObjectConstants.TYPE_PACKAGE);
                for (int i : server.getPackageIDs()) {
                    ps.setInt(3, i);
                    ps.addBatch();
                }

                ps.setInt(2, ObjectConstants.TYPE_EBOOK);
                for (int i : server.getEBookIDs()) {
                    ps.setInt(3, i);
                    ps.addBatch();
                }

                ps.setInt(2, ObjectConstants.TYPE_MOBILE_DEVICE_APP);
                for (int i : server.getMobileDeviceAppIDs()) {
                    ps.setInt(3, i);
                    ps.addBatch();
                }

                DataSource.executeBatch(ps);

            }

            // update the inventory
            updateInventory(server);

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // Demotion covers DistributionPointHelper and CloudDistributionPointHelper through their
        // removeMaster, then every other cached server flagged master; the ID check keeps the
        // server being saved from clearing its own flag, because its cached copy may also be
        // marked master.
        if (server.isMaster()) {

            DistributionPointHelper.removeMaster();

            CloudDistributionPointHelper.removeMaster();

            for (DistributionServer otherServer : getDistributionServers()) {

                if (otherServer.isMaster() && otherServer.getID() != server.getID()) {
                    otherServer.setMaster(false);
                    otherServer.update(null);
                }
            }

        }

        // refresh rebuilds the whole cache from the database, so each successful update costs a
        // full read of every server.
        refresh();
        return true;
    }

    // Replaces the server's inventory snapshot. deleteInventory first removes the old inventory,
    // update, branch and file rows, then a new inventory row stamped with the current time is
    // inserted, and its generated ID links the file and software update rows written after it.
    // Each software update has its own try block, so a failing one is logged and the rest are
    // still inserted. An exception anywhere else returns false.
    private static boolean updateInventory(DistributionServer server) {

        PreparedStatement ps = null;
        deleteInventory(server);

        try {

            String STATEMENT_UPDATE = "INSERT INTO distribution_server_inventory(distribution_server_id, last_update_epoch, active_afp_connections, " +
                    "binary_version, dhcp_status, free_ram_mb, last_sus_sync_epoch, netboot_disk_usage_kb, branches, " +
                    "os_version, package_disk_usage_kb, platform, primary_disk_size_kb, processor_architecture, reported_ip, " +
                    "shadow_disk_usage_kb, sus_disk_usage_kb, total_ram_mb, uptime_report, disk_usage_percent, hostname) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_UPDATE);

            int i = 1;
            ps.setInt(i++, server.getID());
            // Milliseconds since the epoch at the time of saving; getLastUpdate returns this value
            // later.
            ps.setLong(i++, System.currentTimeMillis());
            ps.setInt(i++, server.getAfpConns());
            ps.setString(i++, server.getBinaryVersion());
            ps.setInt(i++, server.getDhcpdStatus() ? 1 : 0);
            ps.setLong(i++, server.getFreeRamMB());

            // A server that has never synced stores 0 rather than NULL.
            if (server.getLastSUSSync() == null)
                ps.setLong(i++, 0);
            else
                ps.setLong(i++, server.getLastSUSSync().getTimeInMillis());

            ps.setLong(i++, server.getNetbootDiskUsageKB());
            ps.setInt(i++, server.getNumOfBranches());
            ps.setString(i++, server.getOsVersion());
            ps.setLong(i++, server.getPackageDiskUsageKB());
            ps.setString(i++, server.getPlatform());
            ps.setLong(i++, server.getPrimaryDiskSizeKB());
            ps.setString(i++, server.getProcessorArchitecture());
            ps.setString(i++, server.getReportedIpAddress());
            ps.setLong(i++, server.getShadowDiskUsageKB());
            ps.setLong(i++, server.getSusDiskUsageKB());
            ps.setLong(i++, server.getTotalRamMB());
            ps.setString(i++, server.getUptimeReport());
            ps.setLong(i++, server.getPercentDiskUsed());
            // The index is not incremented because this is the twenty-first and last placeholder.
            ps.setString(i, server.getReportedHostname());

            // The generated inventory ID ties every file and software update row below to this
            // snapshot.
            int distInventoryID = DataSource.executeInsertAndReturnAutoID(ps);

            // now, insert the files
            clearFileInventory(server);

            // File rows are written as packages, ebooks, apps, then unidentified files; the
            // overload for each class supplies the file type, ID and hash.
            for (com.pelreren.jss.objects.packages.Package pkg : server.getInstalledPackages())
                insertFileIntoInventory(pkg, server, distInventoryID);
            for (EBook ebook : server.getInstalledEBooks())
                insertFileIntoInventory(ebook, server, distInventoryID);
            for (MobileDeviceApp app : server.getInstalledMobileDeviceApps())
                insertFileIntoInventory(app, server, distInventoryID);
            for (DistributionServerFile file : server.getUnidentifiedFiles())
                insertFileIntoInventory(file, server, distInventoryID);

            // software updates
            for (DistServerUpdate u : server.getAvailableSoftwareUpdates()) {

                String SQL_STRING = "INSERT INTO distribution_server_inventory_software_updates" +
                        "(distribution_server_inventory_id, distribution_server_id, date, name, product_id, version) " +
                        "VALUES(?,?,?,?,?,?)";
                ps = DataSource.prepareStatementForAutoID(SQL_STRING);

                try {
                    // distribution_server_id is stored as well, so deleteInventory can remove
                    // these rows by server alone.
                    ps.setInt(1, distInventoryID);
                    ps.setInt(2, server.getID());
                    ps.setLong(3, u.getDate());
                    ps.setString(4, u.getName());
                    ps.setString(5, u.getProductID());
                    ps.setString(6, u.getVersion());

                    int softwareUpdateID = DataSource.executeInsertAndReturnAutoID(ps);

                    // Both the holder and its inner list are checked, because
                    // loadSoftwareUpdatesFromDatabase leaves the holder unset for updates that
                    // have no branches.
                    if ((u.getBranches() != null) && (u.getBranches().getBranch() != null)) {

                        for (DistServerBranch b : u.getBranches().getBranch()) {

                            SQL_STRING = "INSERT INTO distribution_server_inventory_software_update_branches" +
                                    "(distribution_server_inventory_software_updates_id, name, distribution_server_id) " +
                                    "VALUES(?,?,?)";
                            // Each branch gets a newly prepared statement in ps; the server ID is
                            // stored with the branch so branches can be deleted by server without
                            // going through their update rows.
                            ps = DataSource.prepareStatementForExecute(SQL_STRING);

                            ps.setInt(1, softwareUpdateID);
                            ps.setString(2, b.getName());
                            ps.setInt(3, server.getID());
                            DataSource.execute(ps);

                        }
                    }
                } catch (Exception e) {
                    DataSource.closeStatement(ps);
                    jamfLog.error("Error inserting into database software update " + u.getName(), e);
                } finally {
                    DataSource.closeStatement(ps);
                }
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    // The MD5 is stored as raw bytes decoded from the app's hex string; if decoding fails, the row
    // is still written with a null hash.
    private static void insertFileIntoInventory(MobileDeviceApp file, DistributionServer server, int inventoryID) {
        try {
            insertFileIntoInventory(DistributionServerFileType.MOBILE_DEVICE_APP, file.getFileName(), file.getID(), EncodingUtils.hexDecode(file.getMD5()), server, inventoryID);
        } catch (DecoderException e) {
            jamfLog.debug("Unable to get MD5 for app " + file.getName(), e);
            insertFileIntoInventory(DistributionServerFileType.MOBILE_DEVICE_APP, file.getFileName(), file.getID(), null, server, inventoryID);
        }
    }

    // Same as the app overload, with the EBOOK type.
    private static void insertFileIntoInventory(EBook file, DistributionServer server, int inventoryID) {
        try {
            insertFileIntoInventory(DistributionServerFileType.EBOOK, file.getFileName(), file.getID(), EncodingUtils.hexDecode(file.getMD5()), server, inventoryID);
        } catch (DecoderException e) {
            jamfLog.debug("Unable to get MD5 for ebook " + file.getName(), e);
            insertFileIntoInventory(DistributionServerFileType.EBOOK, file.getFileName(), file.getID(), null, server, inventoryID);
        }
    }

    // Files that the server reported but that match no known object are stored with type NONE,
    // file ID -1 and no hash, known only by name.
    private static void insertFileIntoInventory(DistributionServerFile file, DistributionServer server, int inventoryID) {
        insertFileIntoInventory(DistributionServerFileType.NONE, file.getName(), -1, null, server, inventoryID);
    }

    // Same as the app overload, with the PACKAGE type.
    private static void insertFileIntoInventory(com.pelreren.jss.objects.packages.Package file, DistributionServer server, int inventoryID) {
        try {
            insertFileIntoInventory(DistributionServerFileType.PACKAGE, file.getFileName(), file.getID(), EncodingUtils.hexDecode(file.getMD5()), server, inventoryID);
        } catch (DecoderException e) {
            jamfLog.debug("Unable to get MD5 for package " + file.getName(), e);
            insertFileIntoInventory(DistributionServerFileType.PACKAGE, file.getFileName(), file.getID(), null, server, inventoryID);
        }
    }

    // Inserts one inventory file row and runs side effects only when the insert succeeds: on the
    // root server a typed file is passed by name to DownloadableFile.deleteFile, and for every
    // server the pending install commands for this file ID and type are cleared. A failed insert
    // is logged and skips both.
    private static void insertFileIntoInventory(DistributionServerFileType type, String name, int id, byte[] md5Hash, DistributionServer server, int inventoryID) {

        boolean success = false;
        final String SQL_STRING = "INSERT INTO distribution_server_inventory_files" +
                "(distribution_server_inventory_id, distribution_server_id, type, file_id, file_name, md5_hash) " +
                "VALUES(?,?,?,?,?,?)";
        PreparedStatement ps = null;

        try {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, inventoryID);
            ps.setInt(2, server.getID());
            ps.setInt(3, type.getValue());
            ps.setInt(4, id);
            ps.setString(5, name);
            ps.setBytes(6, md5Hash);
            DataSource.execute(ps);
            success = true;
        } catch (Exception e) {
            jamfLog.error("Unable to save files", e);
            DataSource.closeStatement(ps);
        } finally {
            DataSource.closeStatement(ps);
        }

        // if we were successful, delete the file from the downloads folder when we are the root, and remove the pending commands
        if (success) {

            // Type NONE is excluded, so only names of known packages, ebooks and apps reach
            // deleteFile.
            if (server.isRoot() && type != DistributionServerFileType.NONE)
                DownloadableFile.deleteFile(name);

            // This also runs for type NONE, with file ID -1.
            DistributionServerCommandQueue.clearPendingFileInstallCommands(id, type, server);

        }
    }

    // Removes every inventory file row of the server, whichever inventory ID it belongs to.
    private static void clearFileInventory(DistributionServer server) {

        final String SQL_STRING = "DELETE FROM distribution_server_inventory_files WHERE distribution_server_id = ?";
        PreparedStatement ps = null;

        try {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, server.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Unable to delete files", e);
            DataSource.closeStatement(ps);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    // Removes the server row first; a failure at that step is the only one that aborts at once
    // with false. The replication list and management commands are deleted next, each step logging
    // and continuing on error, and network segments that point at the server are reset. The result
    // is whatever deleteInventory returns; when it fails, children stay as they are and the cache
    // is not refreshed.
    @Override
    protected boolean delete(DistributionServer server) {

        PreparedStatement ps = null;
        try {

            // delete the server itself.
            String STATEMENT_DELETE = "DELETE FROM distribution_servers WHERE distribution_server_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, server.getID());
            DataSource.execute(ps);

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        ps = null;
        try {

            String STATEMENT_DELETE = "DELETE FROM distribution_server_files_to_replicate WHERE distribution_server_id = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, server.getID());
            DataSource.execute(ps);

        } catch (Exception e) {
            jamfLog.error("Unable to remove files from distribution_server_files_to_replicate", e);
            DataSource.closeStatement(ps);
        } finally {
            DataSource.closeStatement(ps);
        }

        // delete the commands
        try {

            String STATEMENT_DELETE = "DELETE FROM distribution_server_management_commands WHERE distribution_server_id = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, server.getID());
            DataSource.execute(ps);

        } catch (Exception e) {
            jamfLog.error("Unable to remove commands from distribution_server_management_commands", e);
            DataSource.closeStatement(ps);
        } finally {
            DataSource.closeStatement(ps);
        }

        // delete references in network segments
        deleteFromNetworkSegments(server);

        boolean inventoryWasDeleted = deleteInventory(server);

        // reassign any children of this server to this server's parent
        if (inventoryWasDeleted) {

            // Children move up one level: with A the parent of B and B the parent of C, deleting B
            // gives C the parent A, and a child of a top-level server takes over that server's own
            // parent value. The scan uses the cache, which still lists the deleted server, so the
            // ID check keeps it from being reparented; each update(ds) also refreshes the cache.
            int parentDSID = server.getParentDistributionServerID();

            for (DistributionServer ds : getDistributionServers()) {
                if (ds.getParentDistributionServerID() == server.getID() && ds.getID() != server.getID()) {
                    try {
                        ds.setParentDistributionServerID(parentDSID);
                        update(ds);
                    } catch (ParentCycleException e) {
                        // When the new parent would form a cycle, the setter throws before update,
                        // so the child keeps its old parent and is not saved.
                        jamfLog.error("Could not find a suitable parent for distribution server " + ds.getName(), e);
                    }
                }
            }
        }

        if (inventoryWasDeleted)
            refresh();

        return inventoryWasDeleted;

    }

    // Iterates a copy of the segment list, so the loop is not disturbed if ns.update changes the
    // helper's own list; each matching segment gets -1 as its distribution server and is saved
    // separately.
    private static void deleteFromNetworkSegments(DistributionServer server) {

        List<NetworkSegment> segments = new ArrayList<NetworkSegment>(NetworkSegmentHelper.getNetworkSegments());
        for (NetworkSegment ns : segments) {
            if (ns.getDistributionServerID() == server.getID()) {
                ns.setDistributionServerID(-1);
                ns.update(null);
            }
        }
    }

    // Deletes the inventory, software update, branch and file rows in that order; the first
    // failure stops the remaining deletes and returns false. Branch rows are matched by server ID,
    // so they can still be removed after their update rows are gone.
    private static boolean deleteInventory(DistributionServer server) {

        PreparedStatement ps = null;
        try {

            String STATEMENT_DELETE = "DELETE FROM distribution_server_inventory WHERE distribution_server_id = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, server.getID());
            DataSource.execute(ps);

            STATEMENT_DELETE = "DELETE FROM distribution_server_inventory_software_updates WHERE distribution_server_id = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, server.getID());
            DataSource.execute(ps);

            STATEMENT_DELETE = "DELETE FROM distribution_server_inventory_software_update_branches WHERE distribution_server_id = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, server.getID());
            DataSource.execute(ps);

            STATEMENT_DELETE = "DELETE FROM distribution_server_inventory_files WHERE distribution_server_id = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, server.getID());
            DataSource.execute(ps);

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    // Rebuilds the whole cache. All IDs are collected and that query is closed before read is
    // called for each one, so read's own queries never overlap the ID scan. The new list and maps
    // are built in local variables and assigned to the static fields only when complete. If the ID
    // query fails the cache becomes empty instead of keeping the old data. super.refresh() runs
    // last, once the new cache is in place.
    @Override
    public void refresh() {

        // read in all of the distribution server ids
        List<DistributionServer> tempDistribution = new ArrayList<DistributionServer>();
        List<Integer> tempIDs = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT distribution_server_id FROM distribution_servers";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
                tempIDs.add(rs.getInt("distribution_server_id"));

            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("Error reading distribution servers", e);

        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // read each distribution server in fully
        for (int i : tempIDs) {
            // Each read runs its own queries for inventory, updates and files, so the cost of
            // refresh grows with the number of servers.
            tempDistribution.add(read(i));
        }

        // now put the distribution servers into the maps
        Map<Integer, DistributionServer> tempDistributionServersByID = new HashMap<Integer, DistributionServer>();
        Map<String, DistributionServer> tempDistributionServersByUUID = new HashMap<String, DistributionServer>();
        Map<String, DistributionServer> tempDistributionServersByName = new HashMap<String, DistributionServer>();

        for (DistributionServer ds : tempDistribution) {
            // When two servers share a UDID or name, the one read later in ID order replaces the
            // earlier one in that map.
            tempDistributionServersByID.put(ds.getID(), ds);
            tempDistributionServersByUUID.put(ds.getUDID(), ds);
            tempDistributionServersByName.put(ds.getName(), ds);
        }

        distributionServers = tempDistribution;
        distributionServersByID = tempDistributionServersByID;
        distributionServersByUUID = tempDistributionServersByUUID;
        distributionServersByName = tempDistributionServersByName;

        super.refresh();

    }

    // Returns the cached list itself, not a copy; refresh replaces the list rather than changing
    // it, so a caller holding it keeps iterating the older snapshot.
    public static List<DistributionServer> getDistributionServers() {
        return distributionServers;
    }

    // Returns the first cached server whose isRoot is true, or null when there is none or the
    // cache is empty.
    public static DistributionServer getRootDistributionServer() {

        DistributionServer output = null;

        for (DistributionServer server : getDistributionServers()) {
            if (server.isRoot()) {
                output = server;
                break;
            }
        }

        return output;
    }

    // Resolves each ID against the cache, quietly skipping IDs that match no server, and returns
    // the result through sortByName.
    public static synchronized List<DistributionServer> getDistributionServers(List<Integer> distributionServerIDs) {
        List<DistributionServer> distributionServers = new ArrayList<DistributionServer>();
        DistributionServer d;
        for (int id : distributionServerIDs) {
            d = getDistributionServerByID(id);
            if (d != null)
                distributionServers.add(d);
        }
        return sortByName(distributionServers);
    }

    public static DistributionServer getDistributionServerByID(int id) {
        return distributionServersByID.get(id);
    }

    // Text that is not an integer falls back to ID -1, which returns null unless a cached server
    // has that ID.
    public static DistributionServer getDistributionServerByID(String StringID) {

        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
            jamfLog.debug("Unable to parse " + StringID + " to a number", e);
        }

        return getDistributionServerByID(id);

    }

    public static DistributionServer getDistributionServerByUDID(String identifier) {
        return distributionServersByUUID.get(identifier);
    }

    public static DistributionServer getDistributionServerByName(String name) {
        return distributionServersByName.get(name);
    }

    // Asks the database, not the cache, whether any row has master = 1. An SQLException is logged
    // and rethrown; any other exception is logged and reported as false.
    public static boolean isMasterPresent() throws SQLException {

        boolean exists = false;
        final String STATEMENT_SELECT_BY_ID = "SELECT distribution_server_id FROM distribution_servers WHERE master = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, 1);
            rs = DataSource.executeQuery(ps);
            exists = rs.next();
            DataSource.closeResultSet(ps, rs);

        } catch (SQLException e) {
            DataSource.closeStatement(ps);
            jamfLog.error("Unable to get distribution servers from the database", e);
            throw e;
        } catch (Exception t) {
            jamfLog.error("Unable to get distribution servers from the database", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return exists;
    }

    public static boolean nameExists(DistributionServer server) {
        return nameExists(server.getName());
    }

    // Exact, case-sensitive lookup in the cached name map.
    public static boolean nameExists(String name) {
        return getDistributionServerByName(name) != null;
    }

    // This and the two role getters after it filter the cache into a new list on each call, so
    // callers may change the result without touching the cache.
    public static List<DistributionServer> getDistributionPoints() {

        List<DistributionServer> servers = new ArrayList<>();
        for (DistributionServer ds : getDistributionServers()) {
            if (ds.isDistributionPoint()) servers.add(ds);
        }
        return servers;
    }

    public static List<DistributionServer> getSoftwareUpdateServers() {

        List<DistributionServer> servers = new ArrayList<>();
        for (DistributionServer ds : getDistributionServers()) {
            if (ds.isSoftwareUpdateServer()) servers.add(ds);
        }
        return servers;
    }

    public static List<DistributionServer> getNetBootServers() {

        List<DistributionServer> servers = new ArrayList<>();
        for (DistributionServer ds : getDistributionServers()) {
            if (ds.isNetbootServer()) servers.add(ds);
        }

        return servers;
    }

    // Stops at the first match and returns false for an empty cache; the two methods after it work
    // the same way for their roles.
    public static boolean haveDistributionPoints() {

        for (DistributionServer ds : getDistributionServers()) {
            if (ds.isDistributionPoint()) return true;
        }

        return false;

    }

    public static boolean haveSoftwareUpdateServers() {

        for (DistributionServer ds : getDistributionServers()) {
            if (ds.isSoftwareUpdateServer()) return true;
        }

        return false;

    }

    public static boolean haveNetBootServers() {

        for (DistributionServer ds : getDistributionServers()) {
            if (ds.isNetbootServer()) return true;
        }

        return false;

    }

    // Builds the parent choices for a server. "None" is offered only to a non-root server that
    // currently has no parent. Each cached server is tested with isParentCyclePresent, which
    // rejects the server's own ID and walks parent chains in the database. Of the rest, the
    // current parent is always listed, and a server that is a distribution point is not offered
    // parents that are not.
    public static SelectOptions getParentServerOptions(DistributionServer thisServer) {

        SelectOptions options = new SelectOptions();

        if (!thisServer.isRoot() && thisServer.getParentDistributionServerID() == -1)
            options.addOption(-1, "None");

        for (DistributionServer server : DistributionServerHelper.getDistributionServers()) {

            if (!isParentCyclePresent(thisServer.getID(), server.getID())) {

                if (thisServer.getParentDistributionServerID() == server.getID()) {
                    options.addOption(server.getID(), server.getName());
                } else if (thisServer.isDistributionPoint() && !server.isDistributionPoint()) {
                    continue;
                } else
                    options.addOption(server.getID(), server.getName());
            }
        }

        return options;
    }

    // Starts the visited list with the server being moved, so any chain from the candidate that
    // leads back to it counts as a cycle.
    public static boolean isParentCyclePresent(int serverID, int possibleParentID) {
        List<Integer> ids = new ArrayList<Integer>();
        ids.add(serverID);
        return isParentCyclePresent(ids, possibleParentID);
    }

    // Walks up from the candidate parent, reading each ancestor's master flag and parent from the
    // database and adding visited IDs to serverIDs, which is changed in place. The walk ends with
    // false at -1, at a missing row or at a master, and with true when an ancestor is already in
    // the list. Example: 3's parent is 2 and 2's parent is 1; asking whether 1 may take 3 as
    // parent looks up 3 (parent 2), adds 3, then looks up 2, whose parent 1 is in the list, so the
    // answer is true.
    private static boolean isParentCyclePresent(List<Integer> serverIDs, int possibleParentID) {

        if (serverIDs == null || serverIDs.isEmpty() || possibleParentID == -1) return false;

        // if serverID is in the list, we obviously have a cycle.
        else if (serverIDs.contains(possibleParentID)) return true;

        try {

            Tuple<Boolean, Integer> isMasterAndParentID = getIsMasterAndParentIDForDistServerID(possibleParentID);
            boolean isMaster = isMasterAndParentID.x;
            int grandparentID = isMasterAndParentID.y;

            if (isMaster) return false; // we know we don't want to go up past a master

            else if (grandparentID == -1) return false; // we don't have any parents, so our parent can be anything.

            else if (serverIDs.contains(grandparentID)) return true; // our parent is already in the list of Distribution Servers, its obvious we're going to create a cycle.

            else {
                serverIDs.add(possibleParentID);
                return isParentCyclePresent(serverIDs, grandparentID);
            }

        } catch (SQLException e) {
            jamfLog.error("Unable to lookup if a cycle exists in distribution servers", e);
        }

        return true; // we had an error above, so just say that there is a cycle
    }

    // Reads one server's master flag and parent straight from the database; a missing row gives
    // (false, -1). An SQLException propagates, so the cycle check treats it as a cycle; other
    // exceptions are logged and the defaults are returned.
    private static Tuple<Boolean, Integer> getIsMasterAndParentIDForDistServerID(int id) throws SQLException {

        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean isMaster = false;
        int parentID = -1;

        try {

            ps = DataSource.prepareStatementForExecuteQuery("SELECT master, parent_distribution_server_id FROM distribution_servers WHERE distribution_server_id = ?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // master is an integer column in which 1 means master, as update writes it.
            if (rs.next()) {
                isMaster = rs.getInt("master") == 1;
                parentID = rs.getInt("parent_distribution_server_id");
            }

            DataSource.closeResultSet(ps, rs);

        } catch (SQLException e) {
            DataSource.closeResultSet(ps, rs);
            throw e;
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return new Tuple<Boolean, Integer>(isMaster, parentID);

    }

    // Each call builds a new SelectOptions, so callers may change the returned options without
    // affecting other callers.
    public static SelectOptions getReplicatePackagesOptions() {
        SelectOptions options = new SelectOptions();
        options.addOption(1, "Contents of Parent");
        options.addOption(2, "Specific Files");

        return options;
    }

    public static SelectOptions getReplicateSWUOptions() {
        SelectOptions options = new SelectOptions();
        options.addOption(1, "Download all updates from Apple");
        return options;
    }

    public static SelectOptions getReplicateNetBootOptions() {
        SelectOptions options = new SelectOptions();
        options.addOption(1, "Download all images from parent");
        options.addOption(2, "Download specific images");
        return options;
    }

    // Returns last_update_epoch in milliseconds as written by updateInventory, or -1 when the
    // server has no inventory row or the query fails.
    public static long getLastUpdate(DistributionServer server) {

        long lastUpdate = -1;
        final String SQL_STRING = "SELECT last_update_epoch FROM distribution_server_inventory WHERE distribution_server_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, server.getID());
            rs = DataSource.executeQuery(ps);

            if (rs.next())
                lastUpdate = rs.getLong("last_update_epoch");

            DataSource.closeResultSet(ps, rs);

        } catch (Exception e) {
            jamfLog.error("Error getting last epoch", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return lastUpdate;
    }

    // The -1 "None" entry is added only when includeNoDSs is true; the rest are cached servers
    // flagged as distribution points, in cache order.
    public static SelectOptions getDistributionPointsAsSelectOptions(boolean includeNoDSs) {

        SelectOptions options = new SelectOptions();

        if (includeNoDSs)
            options.addOption(-1, "None");

        for (DistributionServer o : getDistributionPoints()) {
            options.addOption(o.getID(), o.getName());
        }

        return options;
    }

    // Queues one fileless command for each command type whose isService is true; a database
    // failure on one is logged and the loop moves on to the next type.
    public static void addServiceCommands(DistributionServer server) {

        for (DistributionServerCommandType command : DistributionServerCommandType.values()) {

            if (command.isService()) {

                try {
                    DistributionServerManagementCommand dsCommand = DistributionServerManagementCommand.getFilelessCommand(command, server.getID());
                    DistributionServerCommandQueue.addCommandToQueue(dsCommand);
                } catch (SQLException e) {
                    jamfLog.error("Error adding command " + DistributionServerCommandType.NETBOOT + " to database", e);
                }
            }
        }

    }

    // For each cached server, drops the app from the IDs to replicate and saves the server; then,
    // if the app is in the server's reported inventory, queues a REMOVEFILE command naming the IPA
    // and asks the server to check in. Iteration continues over the list fetched before the first
    // save, because each update replaces the cached list through refresh instead of changing it.
    public static void removeFromAllServers(MobileDeviceApp mobileDeviceApp) {

        // Needed only because update is an instance method.
        DistributionServerHelper dsh = new DistributionServerHelper();
        for (DistributionServer server : getDistributionServers()) {

            if (server.getMobileDeviceAppIDs().contains(mobileDeviceApp.getID())) {

                // The index is looked up first because passing the int ID to remove would call
                // List.remove(int) and drop the element at that position instead; only the first
                // occurrence is removed.
                int index = server.getMobileDeviceAppIDs().indexOf(mobileDeviceApp.getID());
                server.getMobileDeviceAppIDs().remove(index);
                dsh.update(server);

            }

            if (server.getInstalledMobileDeviceApps().contains(mobileDeviceApp)) {

                DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.REMOVEFILE, mobileDeviceApp.getID(), null, mobileDeviceApp.getIpaName(), DistributionServerFileType.MOBILE_DEVICE_APP, DistributionServerManagementCommand.DSCommandStatus.PENDING, server.getID());
                try {
                    DistributionServerCommandQueue.addCommandToQueue(command);
                    server.requestCheckin();
                } catch (SQLException e) {
                    jamfLog.warn("Unable to add " + DistributionServerCommandType.REMOVEFILE + " command to the database.");
                }

            }

        }

    }

    // Same flow as the app version, with the command naming the package's file name.
    public static void removeFromAllServers(com.pelreren.jss.objects.packages.Package pkg) {

        DistributionServerHelper dsh = new DistributionServerHelper();
        for (DistributionServer server : getDistributionServers()) {

            if (server.getPackageIDs().contains(pkg.getID())) {

                int index = server.getPackageIDs().indexOf(pkg.getID());
                server.getPackageIDs().remove(index);
                dsh.update(server);

            }

            if (server.getInstalledPackages().contains(pkg)) {

                DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.REMOVEFILE, pkg.getID(), null, pkg.getFileName(), DistributionServerFileType.PACKAGE, DistributionServerManagementCommand.DSCommandStatus.PENDING, server.getID());
                try {
                    DistributionServerCommandQueue.addCommandToQueue(command);
                    server.requestCheckin();
                } catch (SQLException e) {
                    jamfLog.warn("Unable to add " + DistributionServerCommandType.REMOVEFILE + " command to the database.");
                }

            }

        }

    }

    // Same flow as the app version; the command's file type comes from the ebook's getJDSType
    // rather than a fixed constant.
    public static void removeFromAllServers(EBook ebook) {

        DistributionServerHelper dsh = new DistributionServerHelper();
        for (DistributionServer server : getDistributionServers()) {

            if (server.getEBookIDs().contains(ebook.getID())) {

                int index = server.getEBookIDs().indexOf(ebook.getID());
                server.getEBookIDs().remove(index);
                dsh.update(server);

            }

            if (server.getInstalledEBooks().contains(ebook)) {

                DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.REMOVEFILE, ebook.getID(), null, ebook.getFileName(), ebook.getJDSType(), DistributionServerManagementCommand.DSCommandStatus.PENDING, server.getID());
                try {
                    DistributionServerCommandQueue.addCommandToQueue(command);
                    server.requestCheckin();
                } catch (SQLException e) {
                    jamfLog.warn("Unable to add " + DistributionServerCommandType.REMOVEFILE + " command to the database.");
                }

            }

        }

    }

    // Sorts the given list in place and returns that same list.
    public static <T extends DistributionServerFileCapable> List<T> sortByFilename(List<T> pkgs) {
        Collections.sort(pkgs, new FilenameCompartator());
        return pkgs;
    }

    // Places null elements first and treats two nulls as equal; file names are compared with
    // String.compareTo, so the order is case-sensitive and uppercase sorts before lowercase.
    private static class FilenameCompartator<T extends DistributionServerFileCapable> implements Comparator<T> {

        @Override
        public int compare(T o1, T o2) {

            if (o1 == null && o2 == null) return 0;
            else if (o2 == null) return 1;
            else if (o1 == null) return -1;
            else return o1.getFileName().compareTo(o2.getFileName());

        }

    }

    // Clears the master flag on each cached server that has it and saves each one through the
    // server's own update.
    public static void removeMaster() {
        for (DistributionServer ds : getDistributionServers()) {
            if (ds.isMaster()) {
                ds.setMaster(false);
                ds.update(null);
            }
        }
    }

    // True as soon as any cached server is master; false for an empty cache.
    public static boolean isMasterDistributionTechnology() {
        boolean output = false;

        for (DistributionServer ds : getDistributionServers()) {
            if (ds.isMaster()) {
                output = true;
                break;
            }
        }

        return output;
    }

    // Queues ADDFILE commands for the packages, apps and ebooks the server reports as ready for
    // replication, looking each ID up for its file name, and REMOVEFILE commands with file ID -1
    // for the files it lists for removal. It also queues a web server certificate renewal when
    // that is due. The result is true only if an add or the renewal was queued; removal commands
    // never set it.
    public static boolean recalculateCommands(DistributionServer server) {

        boolean commandAdded = false;

        for (Integer fileID : server.getPackagesReadyForReplication()) {

            try {
                com.pelreren.jss.objects.packages.Package pkg = PackageHelper.getPackageByID(fileID);
                DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.ADDFILE, fileID, null, pkg.getFileName(), DistributionServerFileType.PACKAGE, DistributionServerManagementCommand.DSCommandStatus.PENDING, server.getID());
                DistributionServerCommandQueue.addCommandToQueue(command);
                commandAdded = true;
            } catch (SQLException e) {
                jamfLog.error("Unable to add command " + DistributionServerCommandType.ADDFILE + " to database", e);
            }
        }

        for (Integer fileID : server.getMobileDeviceAppsReadyForReplication()) {

            try {
                MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByID(fileID);
                DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.ADDFILE, fileID, null, app.getFileName(), DistributionServerFileType.MOBILE_DEVICE_APP, DistributionServerManagementCommand.DSCommandStatus.PENDING, server.getID());
                DistributionServerCommandQueue.addCommandToQueue(command);
                commandAdded = true;
            } catch (SQLException e) {
                jamfLog.error("Unable to add command " + DistributionServerCommandType.ADDFILE + " to database", e);
            }

        }

        for (Integer fileID : server.getEBooksReadyForReplication()) {

            try {
                EBook ebook = EBookHelper.getEBookByID(fileID);
                DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.ADDFILE, fileID, null, ebook.getFileName(), DistributionServerFileType.EBOOK, DistributionServerManagementCommand.DSCommandStatus.PENDING, server.getID());
                DistributionServerCommandQueue.addCommandToQueue(command);
                commandAdded = true;
            } catch (SQLException e) {
                jamfLog.error("Unable to add command " + DistributionServerCommandType.ADDFILE + " to database", e);
            }

        }

        for (com.pelreren.jss.objects.packages.Package p : server.getPackagesToRemove()) {

            DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.REMOVEFILE, -1, null, p.getFileName(), DistributionServerFileType.PACKAGE, DistributionServerManagementCommand.DSCommandStatus.PENDING, server.getID());
            try {
                DistributionServerCommandQueue.addCommandToQueue(command);
            } catch (SQLException e) {
                jamfLog.warn("Unable to add " + DistributionServerCommandType.REMOVEFILE + " command to the database.");
            }

        }

        for (MobileDeviceApp app : server.getMobileDeviceAppsToRemove()) {

            DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.REMOVEFILE, -1, null, app.getFileName(), DistributionServerFileType.MOBILE_DEVICE_APP, DistributionServerManagementCommand.DSCommandStatus.PENDING, server.getID());
            try {
                DistributionServerCommandQueue.addCommandToQueue(command);
            } catch (SQLException e) {
                jamfLog.warn("Unable to add " + DistributionServerCommandType.REMOVEFILE + " command to the database.");
            }

        }

        for (EBook book : server.getEbooksToRemove()) {

            DistributionServerManagementCommand command = new DistributionServerManagementCommand(-1, DistributionServerCommandType.REMOVEFILE, -1, null, book.getFileName(), DistributionServerFileType.EBOOK, DistributionServerManagementCommand.DSCommandStatus.PENDING, server.getID());
            try {
                DistributionServerCommandQueue.addCommandToQueue(command);
            } catch (SQLException e) {
                jamfLog.warn("Unable to add " + DistributionServerCommandType.REMOVEFILE + " command to the database.");
            }

        }

        // request a new web server certificate when the current one expires within 30 days
        if (server.getWebServerCertificate() != null) {

            // Time left is notAfter minus now in milliseconds, and it turns negative once the
            // certificate has expired. For example, 10 days left is 864,000,000 ms, below the
            // 2,592,000,000 ms in 30 days, so the renewal is queued; an expired certificate
            // qualifies as well.
            long timeLeftOnWebCert = server.getWebServerCertificate().getNotAfter().getTime() - System.currentTimeMillis();
            if (timeLeftOnWebCert < TimeUnit.DAYS.toMillis(30)) {

                try {
                    DistributionServerManagementCommand command = DistributionServerManagementCommand.getFilelessCommand(DistributionServerCommandType.UPDATEWEBSERVERCERT, server.getID());
                    DistributionServerCommandQueue.addCommandToQueue(command);
                    commandAdded = true;
                } catch (SQLException e) {
                    jamfLog.error("Unable to add command " + DistributionServerCommandType.UPDATEWEBSERVERCERT + " to database", e);
                }

            }

        }

        return commandAdded;
    }

    // Combines two grouped counts over the inventory table: one labelled "Binary version:" plus
    // the version, and one labelled with platform and OS version joined by a space.
    // buildFrequencyDistributionList turns each into FreqWrapper entries.
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {

        List<FreqWrapper> list = new ArrayList<FreqWrapper>();

        list.addAll(buildFrequencyDistributionList("SELECT COUNT(*) AS cnt, CONCAT('Binary version:', binary_version) AS metricType FROM distribution_server_inventory GROUP BY binary_version"));
        list.addAll(buildFrequencyDistributionList("SELECT COUNT(*) AS cnt, CONCAT(platform, ' ', os_version) AS metricType FROM distribution_server_inventory GROUP BY platform, os_version"));

        return list;

    }

}
