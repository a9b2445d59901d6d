/*
 * Keeps package records in the packages table in step with their related rows, and serves them
 * from static in-memory caches. create inserts a blank row to get an auto ID and then fills it
 * through update, which also rewrites the self-healing trigger files, the OS installer categories
 * and items, and the payload rows. delete removes the package's links in policies, imaging
 * configurations, autoruns, distribution servers and the cloud distribution point, then the
 * package row. refresh reloads every row into a list plus maps by ID, lowercase name and file
 * name, and the static getters call refresh when a cache is still null. Cached packages are light;
 * the detailed getters run extra queries that attach payloads, self-healing files, package objects
 * and installer data onto the cached object itself.
 */
package com.pelreren.jss.objects.packages;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.client.imaging.ConfigurationHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyInventoryFile;
import com.pelreren.jss.objects.downloadablefile.DownloadableFile;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PackageHelper extends CRUDHelper<Package> {

    private static Logger jamfLog = Logger.getLogger(PackageHelper.class);

    public PackageHelper() {
        super(new Package());
    }

    /**
     * Static caches shared by every PackageHelper instance. They stay null until the first
     * refresh, and the private getters below call refresh when they find null. refresh replaces
     * all four references together after building new collections.
     */
    private static List<Package> packages = null;
    private static Map<Integer, Package> packagesByID = null;
    private static Map<String, Package> packagesByName = null;
    private static Map<String, Package> packagesByFilename = null;

    /**
     * Inserts a row with all defaults to get the database-generated ID and stores that ID on p. It
     * then relies on update to write every column; update's WHERE package_id clause can only find
     * the new row because the ID is set first. Returns false when the insert throws or when update
     * reports failure.
     */
    @Override
    protected boolean create(Package p) {
        PreparedStatement ps = null;
        try {
            // Empty column and value lists let every column take its default, so the row exists
            // before any field is known.
            String STATEMENT_INSERT =
                    "INSERT INTO packages ()" +
                    " VALUES ()";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            p.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // If update fails, false is returned, but the inserted row and the ID already on p
            // remain.
            if (!update(p))
                return false;
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Reads one package straight from the database, bypassing the static caches. A missing ID or a
     * query error leaves p null, and getDetailedPackage then returns null. Otherwise the index
     * flag, the parent's base path and all detail lists are filled in before returning.
     */
    @Override
    protected Package read(int id) {
        Package p = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID =
                    "SELECT * FROM packages" +
                    " WHERE package_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                p = new Package(rs);
            }


        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Indexed means at least one package_contents row exists for this ID. The base path is
        // replaced by the parent's when the package has a parent.
        if (p != null) {
            p.setIndexed(isIndexed(p.getID()));
            p.setBasePath(findParentBasePath(p));
        }
        return getDetailedPackage(p);

    }

    /**
     * Returns the base path a package should use: its own when getParentPackageID is below 1,
     * otherwise the base_path column of the parent row. If the parent row is missing or the query
     * throws, the package's own path is returned. For example, a package with parent ID 4 gets
     * whatever base_path row 4 holds. Each call for a parented package costs one query, so refresh
     * runs one query per such package.
     */
    private static String findParentBasePath(Package p) {
        // The Throwable is passed only so the debug log records the call stack; nothing is thrown.
        jamfLog.debug("Lookup base path for " + p, new Throwable("Parent Path"));

        String path = p.getBasePath();
        if (p.getParentPackageID() < 1) {
            return path;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT base_path FROM packages WHERE package_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, p.getParentPackageID());
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                jamfLog.debug("Foudn base path: " + path);
                path = rs.getString("base_path");
            }


        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        jamfLog.debug("Returning path: " + path);
        return path;
    }

    /**
     * Returns the indexed contents of a package in file order. An empty list means either no rows
     * or a logged query error.
     */
    private static List<PackageFile> lookupPackageFiles(int packageID) {
        List<PackageFile> packageFiles = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT =
                    "SELECT * FROM package_contents" +
                    " WHERE package_id=?" +
                    " ORDER BY file";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, packageID);

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                packageFiles.add(new PackageFile(rs));
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return packageFiles;
    }

    /**
     * Returns the payload rows of a package sorted by short name. An error is logged, and the list
     * then holds only the rows read before it, possibly none.
     */
    private static List<Payload> lookupPayloads(int packageID) {
        List<Payload> payloads = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT =
                    "SELECT * FROM adobe_payloads" +
                    " WHERE package_id=?" +
                    " ORDER BY short_name";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, packageID);

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                payloads.add(new Payload(rs));
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return payloads;
    }

    /**
     * Builds the self-healing trigger files in two passes. The first reads the file name and
     * compare mode from self_healing_trigger_files. Then, if any exist, the matching
     * package_contents rows supply owner, group, date, size, mode and checksum. A trigger file
     * with no indexed content keeps only its name and compare value.
     */
    private static List<PackageFile> lookupSelfHealingFiles(int packageID) {
        List<PackageFile> packageFiles = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT =
                    "SELECT * FROM self_healing_trigger_files" +
                    " WHERE package_id=?" +
                    " ORDER BY file";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, packageID);

            rs = DataSource.executeQuery(ps);

            // Keyed by file name so the second query can find each entry. If two trigger rows
            // share a name, only the later one, which the map holds, receives the indexed details.
            Map<String, PackageFile> files = new HashMap<>();
            while (rs.next()) {
                PackageFile pf = new PackageFile();
                pf.setFile(rs.getString("file"));
                pf.setCompare(rs.getString("compare"));

                packageFiles.add(pf);
                files.put(pf.getFile(), pf);
            }

            // Closed here because ps and rs are reassigned for the join query below; the finally
            // block still closes whichever pair is current.
            DataSource.closeResultSet(ps, rs);

            // Now check if we have content for this file
            if (!files.isEmpty()) {
                // The join pairs each content row with a trigger row of the same package and file.
                // The IS NOT NULL filter keeps only contents that have a trigger.
                STATEMENT_SELECT = "SELECT package_contents.* FROM package_contents LEFT JOIN self_healing_trigger_files ON" +
                        " package_contents.package_id = self_healing_trigger_files.package_id AND self_healing_trigger_files.file = package_contents.file" +
                        " WHERE" +
                        " self_healing_trigger_files.file IS NOT NULL" +
                        " AND self_healing_trigger_files.package_id = ?";

                ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
                ps.setInt(1, packageID);

                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    // Content rows whose file is not among the trigger files read above are
                    // skipped.
                    if (files.containsKey(rs.getString("file"))) {
                        PackageFile pf = files.get(rs.getString("file"));
                        pf.setOwner(rs.getString("owner_name"));
                        pf.setGroup(rs.getString("group_name"));
                        pf.setDate(rs.getString("modification_date"));
                        pf.setSize(rs.getString("size"));
                        pf.setMode(rs.getString("mode"));
                        pf.setChecksum(rs.getString("checksum"));
                    }
                }
                DataSource.closeResultSet(ps, rs);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return packageFiles;
    }

    /**
     * Rebuilds the application, font and plugin lists of p from package_objects in file-name
     * order. The type column decides which list each row goes to.
     */
    private static void lookupPackageObjects(Package p) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT =
                    "SELECT * FROM package_objects" +
                    " WHERE package_id=?" +
                    " ORDER BY file_name";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, p.getID());

            rs = DataSource.executeQuery(ps);

            // The lists are read afresh, so a cached package asked for again holds each file once
            p.clearApplication();
            p.clearFonts();
            p.clearPlugins();
            // Only the types app, font and plugin are recognised; rows of any other type are read
            // and dropped.
            while (rs.next()) {
                // Add various thigns based on type
                if (rs.getString("type").equals("app")) {
                    Application a = new Application();
                    a.setName(rs.getString("file_name"));
                    a.setPath(rs.getString("path"));
                    a.setVersion(rs.getString("version"));
                    p.addApplication(a);
                } else if (rs.getString("type").equals("font")) {
                    Font f = new Font();
                    f.setName(rs.getString("file_name"));
                    f.setPath(rs.getString("path"));
                    f.setVersion(rs.getString("version"));
                    p.addFont(f);
                } else if (rs.getString("type").equals("plugin")) {
                    Plugin pl = new Plugin();
                    pl.setName(rs.getString("file_name"));
                    pl.setPath(rs.getString("path"));
                    pl.setVersion(rs.getString("version"));
                    p.addPlugin(pl);
                }

            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Loads the OS installer categories for p and places each item under the category whose ID it
     * names. Categories are read first into a map keyed by their ID. If there are none, the method
     * returns early and leaves the package's current category list as it is. Otherwise the
     * package's list is cleared and refilled from the map, so its order follows the HashMap, not
     * the database.
     */
    private static void lookupOSInstaller(Package p) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<Integer, OSInstallerCategory> installerCategories = new HashMap<>();
        // Grab categories first
        try {
            String SQL_STRING = "SELECT * FROM os_installer_categories WHERE package_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, p.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                OSInstallerCategory temp = new OSInstallerCategory(rs);
                installerCategories.put(temp.getId(), temp);
            }
        } catch (Exception t) {
            jamfLog.error("Error loading OS installer categories", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // If there are no attached categories then bail now
        if (installerCategories.isEmpty()) {
            return;
        }

        // Now grab Items
        try {
            String SQL_STRING = "SELECT * FROM os_installer_items WHERE package_id = ?";
            ps = DataSource.prepareStatementForExecute("SELECT * FROM os_installer_items WHERE package_id = ?");
            ps.setInt(1, p.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // We now have to enumerate items
                try {
                    // A failure building one item is logged at debug level and only that item is
                    // skipped. Items whose category ID is not in the map are dropped.
                    OSInstallerItem osii = new OSInstallerItem(rs);
                    if (osii != null && installerCategories.containsKey(osii.getCategoryID())) {
                        installerCategories.get(osii.getCategoryID()).getItems().add(osii);
                    }
                } catch (Exception e) {
                    jamfLog.debug("Error loading item for category");
                }
            }
        } catch (Exception t) {
            jamfLog.error("Error loading OS installer items", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        p.getOsInstallerCategories().clear();
        p.getOsInstallerCategories().addAll(installerCategories.values());
    }

    /**
     * Writes every column of the packages row for p.getID(), then rewrites the dependent tables.
     * Self-healing files are replaced whenever the list is non-null, so an empty list clears them.
     * Installer categories and payloads are replaced only when their lists are non-empty, so an
     * empty list leaves the stored rows in place. An escaping exception makes the result false.
     */
    @Override
    protected boolean update(Package p) {
        boolean worked = true;

        //build prepared statement
        PreparedStatement ps = null;

        try {
            String STATEMENT_UPDATE =
                    "UPDATE packages SET" +
                    " package_name=?" +
                    ", category_id=?" +
                    ", info=?" +
                    ", notes=?" +
                    ", priority=?" +
                    ", fill_user_template=?" +
                    ", size=?" +
                    ", format=?" +
                    ", fill_existing_users=?" +
                    ", file_name=?" +
                    ", require_reboot=?" +
                    ", install_only_if_swu_requires=?" +
                    ", os_requirements=?" +
                    ", allow_uninstall=?" +
                    ", required_processor=?" +
                    ", switch_with_package_id=?" +
                    ", self_heal_notify=?" +
                    ", self_heal_action=?" +
                    ", adobe_install=?" +
                    ", adobe_installer_image=?" +
                    ", adobe_updater=?" +
                    ", parent_package_id=?" +
                    ", serial_number=?" +
                    ", base_path=?" +
                    ", ignore_conflicts=?" +
                    ", suppress_from_dock=?" +
                    ", suppress_eula=?" +
                    ", suppress_registration=?" +
                    ", suppress_updates=?" +
                    ", install_language=?" +
                    ", os_installer=?" +
                    ", boot_volume_required=?" +
                    ", md5=?" +
                    ", os_installer_version=?" +
                    " WHERE package_id=? ";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            // The index i advances once per placeholder, so the setters must stay in the same
            // order as the SET list: 34 columns and then the WHERE ID, 35 in all. Boolean fields
            // are stored as 1 or 0.
            int i = 1;
            ps.setString(i++, p.getName());
            ps.setInt(i++, p.getCategoryID());
            ps.setString(i++, p.getInfo());
            ps.setString(i++, p.getNotes());
            ps.setInt(i++, p.getPriority());
            ps.setInt(i++, p.isFillUserTemplate() ? 1 : 0);
            ps.setString(i++, p.getSize());
            ps.setString(i++, p.getFormat());
            ps.setInt(i++, p.isFillExistingUsers() ? 1 : 0);
            ps.setString(i++, p.getFileName());
            ps.setInt(i++, p.isRebootRequired() ? 1 : 0);
            ps.setInt(i++, p.isIfSWU() ? 1 : 0);
            ps.setString(i++, p.getOsRequirements());
            ps.setInt(i++, p.isUninstall() ? 1 : 0);
            ps.setString(i++, p.getRequiredProcessor());
            ps.setInt(i++, p.getSwitchWithPackageID());
            ps.setInt(i++, p.isSelfHealNotify() ? 1 : 0);
            ps.setString(i++, p.getSelfHealingAction());
            ps.setInt(i++, p.isAdobeInstall() ? 1 : 0);
            ps.setInt(i++, p.isAdobeInstallerImage() ? 1 : 0);
            ps.setInt(i++, p.isAdobeUpdater() ? 1 : 0);
            ps.setInt(i++, p.getParentPackageID());
            ps.setString(i++, p.getSerialNumber());
            ps.setString(i++, p.getBasePath());
            ps.setInt(i++, p.isIgnoreConflicts() ? 1 : 0);
            ps.setInt(i++, p.isSuppressFromDock() ? 1 : 0);
            ps.setInt(i++, p.isSuppressEULA() ? 1 : 0);
            ps.setInt(i++, p.isSuppressRegistration() ? 1 : 0);
            ps.setInt(i++, p.isSuppressUpdates() ? 1 : 0);
            ps.setString(i++, p.getInstallLanguage());
            ps.setInt(i++, p.isOSInstall() ? 1 : 0);
            ps.setInt(i++, p.isBootVolumeRequired() ? 1 : 0);
            ps.setString(i++, p.getMD5());
            // A null installer version is stored as an empty string.
            ps.setString(i++, ObjectUtils.ifNull(p.getOSInstallerVersion(), ""));
            ps.setInt(i++, p.getID());

            DataSource.execute(ps);

            if (p.getSelfHealingFiles() != null) {
                worked = updateSelfHealingFiles(p.getId(), p.getSelfHealingFiles());
            }

            // Update OS X Installer categories
            if (p.getOsInstallerCategories() != null && !p.getOsInstallerCategories().isEmpty()) {
                worked = updateOSInstaller(p.getID(), p.getOsInstallerCategories());
            }

            // Update Adobe payloads
            if (p.getPayloads() != null && !p.getPayloads().isEmpty()) {
                worked = updatePayloads(p.getID(), p.getPayloads());
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            worked = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return worked;
    }

    /**
     * Replaces all payload rows of the package: it deletes them, then inserts the given list as
     * one batch. A failed delete is logged and sets the result to false, and the insert still
     * runs.
     */
    private boolean updatePayloads(int packageID, List<Payload> payloads) {
        boolean worked = true;
        PreparedStatement ps = null;
        try {
            String sqlString = "DELETE FROM adobe_payloads WHERE package_id=?";
            ps = DataSource.prepareStatementForExecute(sqlString);
            ps.setInt(1, packageID);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Deleting adobe payloads", e);
            worked = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        try {
            String sqlString = "INSERT INTO adobe_payloads (package_id, adobe_code, long_name, short_name, version)" +
                    " values(?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(sqlString);
            // The package ID is set again for each row because each batch entry carries all five
            // parameters.
            for (Payload payload : payloads) {
                ps.setInt(1, packageID);
                ps.setString(2, payload.getAdobeCode());
                ps.setString(3, payload.getLongName());
                ps.setString(4, payload.getShortName());
                ps.setString(5, payload.getVersion());
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (Exception e) {
            jamfLog.error("Inserting adobe payloads", e);
            worked = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return worked;
    }

    /**
     * Replaces the installer data of a package. Both old tables are cleared first. Categories are
     * then inserted one at a time so each gets its auto ID written back onto the object. Only
     * after that are the items batched, because each item row stores its category's new ID.
     * Running the item insert first would write the category IDs held before the insert. A failure
     * in any step is logged, sets the result to false, and does not stop later steps.
     */
    private boolean updateOSInstaller(int id, List<OSInstallerCategory> categories) {
        PreparedStatement ps = null;
        boolean worked = true;

        try {
            String sqlString = "DELETE FROM os_installer_categories WHERE package_id=?";
            ps = DataSource.prepareStatementForExecute(sqlString);
            ps.setInt(1, id);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Deleting payloads: " + e.toString());
            worked = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        try {
            String sqlString = "DELETE FROM os_installer_items WHERE package_id=?";
            ps = DataSource.prepareStatementForExecute(sqlString);
            ps.setInt(1, id);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Deleting payloads: " + e.toString());
            worked = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // Add the OS Installer categories to the database
        try {

            // Each category needs its own generated key, so these inserts run one by one instead
            // of as a batch.
            for (OSInstallerCategory osInstallerCategory : categories) {

                String SQL_STRING = "INSERT INTO os_installer_categories (package_id, label, description, enabled, visible, value)" +
                        " values(?, ?, ?, ?, ?, ?)";
                ps = DataSource.prepareStatementForAutoID(SQL_STRING);

                ps.setInt(1, id);
                ps.setString(2, osInstallerCategory.getLabel());
                ps.setString(3, osInstallerCategory.getDescription());
                ps.setInt(4, osInstallerCategory.isEnabled() ? 1 : 0);
                ps.setInt(5, osInstallerCategory.isVisible() ? 1 : 0);
                ps.setInt(6, osInstallerCategory.isValue() ? 1 : 0);

                osInstallerCategory.setId(DataSource.executeInsertAndReturnAutoID(ps));
            }


        } catch (Exception t) {
            jamfLog.error("Error entering OS installer categories", t);
            worked = false;
        } finally {
            DataSource.closeStatement(ps);
        }


        // Add the OS Installer Items
        try {
            String SQL_STRING = "INSERT INTO os_installer_items (package_id, category_label, label, description, enabled, visible, value, os_installer_category_id)" +
                    " values(?, ?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            for (OSInstallerCategory osInstallerCategory : categories) {


                for (OSInstallerItem osInstallItem : osInstallerCategory.getItems()) {
                    ps.setInt(1, id);
                    ps.setString(2, osInstallItem.getLabel());
                    ps.setString(3, osInstallItem.getLabel());
                    ps.setString(4, osInstallItem.getDescription());
                    ps.setInt(5, osInstallItem.isEnabled() ? 1 : 0);
                    ps.setInt(6, osInstallItem.isVisible() ? 1 : 0);
                    ps.setInt(7, osInstallItem.isValue() ? 1 : 0);
                    // Uses the ID assigned by the category insert above.
                    ps.setInt(8, osInstallerCategory.getId());
                    ps.addBatch();
                }
            }

            DataSource.executeBatch(ps);

        } catch (Exception t) {
            jamfLog.error("Error entering OS installer items", t);
            worked = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return worked;
    }

    /**
     * Replaces the self-healing trigger files. If the delete fails, the method returns false at
     * once and inserts nothing. Otherwise each file is inserted with its own statement; a failed
     * insert is logged, marks the result false, and the loop goes on to the next file. Only file
     * name and compare mode are stored; the other details are read back from package_contents.
     */
    private boolean updateSelfHealingFiles(int id, List<PackageFile> selfHealingFiles) {
        boolean worked = true;

        PreparedStatement ps = null;
        try {
            String STATEMENT_DELETE = "DELETE FROM self_healing_trigger_files WHERE package_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, id);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        for (PackageFile pf : selfHealingFiles) {
            try {
                String STATEMENT_INSERT =
                        "INSERT INTO self_healing_trigger_files" +
                        " (package_id, file, compare)" +
                        " VALUES (?, ?, ?)";
                ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);

                ps.setInt(1, id);
                ps.setString(2, pf.getFile());
                ps.setString(3, pf.getCompare());

                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        return worked;
    }

    /**
     * Removes a package and what refers to it. For a saved package (ID above 0), the links in
     * policies, imaging configurations, autorun additions and autorun exceptions go first. Any
     * failure there returns false before the package row is touched. The remaining steps log their
     * errors and carry on, and the method then returns true.
     */
    @Override
    protected boolean delete(Package p) {
        PreparedStatement ps = null;

        if (p.getID() > 0) {
            //remove from policies
            int results;
            try {
                String STATEMENT_DELETE =
                        "DELETE FROM policy_packages" +
                        " WHERE package_id=?";

                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, p.getID());
                results = DataSource.execute(ps);

            } catch (Exception e) {
                jamfLog.error(e, e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
            // The policy cache is rebuilt only when the delete reports that at least one policy
            // row lost this package.
            if (results > 0) {
                new PolicyHelper().refresh();
            }

            //remove from imaging
            ps = null;
            try {
                String STATEMENT_DELETE =
                        "DELETE FROM configuration_memberships" +
                        " WHERE package_id=?";

                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, p.getID());
                results = DataSource.execute(ps);

            } catch (Exception e) {
                jamfLog.error(e, e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
            // Likewise, the imaging configuration cache is refreshed only when rows were removed.
            if (results > 0) {
                new ConfigurationHelper().refresh();
            }

            //remove from autoruns
            ps = null;
            try {
                String STATEMENT_DELETE =
                        "DELETE FROM autorun_additions" +
                        " WHERE package_id=?";

                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, p.getID());
                DataSource.execute(ps);

            } catch (Exception e) {
                jamfLog.error(e, e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }

            //remove from autoruns exceptions
            ps = null;
            try {
                String STATEMENT_DELETE =
                        "DELETE FROM autorun_exceptions" +
                        " WHERE package_id=?";

                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, p.getID());
                DataSource.execute(ps);

            } catch (Exception e) {
                jamfLog.error(e, e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }

        }

        //delete from packages
        ResultSet rs = null;
        // The package row is deleted even for an ID of 0 or below, which skips the link cleanup
        // above.
        try {
            String STATEMENT_DELETE =
                    "DELETE FROM packages" +
                    " WHERE package_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, p.getID());
            DataSource.execute(ps);

            // -1 means no downloadable file record was found. The lookup matches the package by ID
            // under the package file type.
            int downloadableFileID = -1;
            String STATEMENT_SELECT = "SELECT downloadable_file_id FROM downloadable_files WHERE type = ? AND file_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            try {
                ps.setInt(1, DistributionServerFileType.PACKAGE.getValue());
                ps.setInt(2, p.getID());


                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    downloadableFileID = rs.getInt("downloadable_file_id");
                }
                DataSource.closeResultSet(ps, rs);
                if (downloadableFileID != -1) {
                    DownloadableFile.deleteFile(downloadableFileID);
                }
            } catch (SQLException e) {
                DataSource.closeStatement(ps);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        try {
            // Pending distribution server commands for this package are matched by resource ID and
            // the package file type.
            String STATEMENT_DELETE = "DELETE FROM distribution_server_management_commands WHERE resource_id = ? AND file_type = ?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, p.getID());
            ps.setInt(2, DistributionServerFileType.PACKAGE.getValue());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Error deleting package from distribution_server_management_commands", e);
        } finally {
            DataSource.closeStatement(ps);
        }


        //remove from server include files
        DistributionServerHelper.removeFromAllServers(p);

        // Delete OS X installer categories
        try {
            String sqlString = "DELETE FROM os_installer_categories WHERE package_id=?";
            ps = DataSource.prepareStatementForExecute(sqlString);
            ps.setInt(1, p.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Deleting installer categories: " + e.toString());
        } finally {
            DataSource.closeStatement(ps);
        }

        // Deleted installer items
        try {
            String sqlString = "DELETE FROM os_installer_items WHERE package_id=?";
            ps = DataSource.prepareStatementForExecute(sqlString);
            ps.setInt(1, p.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Deleting installer items: " + e.toString());
        } finally {
            DataSource.closeStatement(ps);
        }

        // Delete indexed files
        try {
            String sqlString = "DELETE FROM package_contents WHERE package_id=?";
            ps = DataSource.prepareStatementForExecute(sqlString);
            ps.setInt(1, p.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Deleting package_contents: " + e.toString());
        } finally {
            DataSource.closeStatement(ps);
        }

        // Delete file from cloud
        deleteFromCloud(p);

        return true;
    }

    /**
     * Reloads every package in name order and builds the list and the ID, lowercase-name and
     * file-name maps in local collections. It then swaps the static references, so readers see
     * either the old cache or the complete new one. Index flags come from a single DISTINCT query,
     * not one query per package. When two packages share a lowercase name or a file name, the one
     * later in name order replaces the earlier one in that map.
     */
    @Override
    public void refresh() {
        List<Package> tempPackages = new ArrayList<>();
        Map<Integer, Package> tempPackagesByID = new HashMap<>();
        Map<String, Package> tempPackagesByName = new HashMap<>();
        Map<String, Package> tempPackagesByHash = new HashMap<>();
        Map<String, Package> tempPackagesByFilename = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_ALL =
                    "SELECT * FROM packages" +
                    " ORDER BY package_name";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                Package p = new Package(rs);
                tempPackages.add(p);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        List<Integer> indexedPackages = PackageHelper.getIndexedPackageIDs();
        for (Package p : tempPackages) {
            p.setIndexed(indexedPackages.contains(p.getID()));
            tempPackagesByID.put(p.getID(), p);
            tempPackagesByName.put(p.getName().toLowerCase(), p);
            tempPackagesByFilename.put(p.getFileName(), p);
            if (StringUtils.isNotEmpty(p.getMD5())) {
                tempPackagesByHash.put(p.getMD5(), p);
            }

            // Resolves the parent's base path for each package, costing one query for each package
            // that has a parent.
            p.setBasePath(findParentBasePath(p));
        }

        //update active lists
        packages = tempPackages;
        packagesByID = tempPackagesByID;
        packagesByName = tempPackagesByName;
        packagesByFilename = tempPackagesByFilename;

        super.refresh();
    }

    /**
     * Synchronized, so while the cache is empty only one caller at a time runs the load here, and
     * later callers find it filled.
     */
    public static synchronized List<Package> getPackages() {
        if (packages == null) {
            new PackageHelper().refresh();
        }

        return packages;
    }

    /**
     * Lists the packages a policy may use: every ordinary package, and OS installer packages only
     * when isValidOSInstaller accepts them.
     */
    public static List<Package> getPackagesForPolicySelection() {
        List<Package> policyPackages = new ArrayList<>();
        for (Package pakage : getPackages()) {
            if (pakage.isOSInstall()) {
                if (pakage.isValidOSInstaller()) {
                    policyPackages.add(pakage);
                }
            } else {
                policyPackages.add(pakage);
            }
        }
        return policyPackages;
    }

    /**
     * Maps IDs to cached packages, skipping IDs that are not cached, and returns them sorted by
     * name. A repeated ID yields the same package twice.
     */
    public static synchronized List<Package> getPackages(List<Integer> packageIDs) {
        List<Package> packages = new ArrayList<>();

        for (Integer id : packageIDs) {
            Package p = PackageHelper.getPackageByID(id);
            if (p != null) {
                packages.add(p);
            }
        }

        return sortByName(packages);
    }

    private static Map<Integer, Package> getPackagesByID() {
        if (packagesByID == null) {
            new PackageHelper().refresh();
        }

        return packagesByID;
    }

    private static Map<String, Package> getPackagesByName() {
        if (packagesByName == null) {
            new PackageHelper().refresh();
        }

        return packagesByName;
    }

    /**
     * Returns the light cached package, or null if the ID is unknown.
     */
    public static Package getPackageByID(int id) {
        return getPackagesByID().get(id);
    }

    /**
     * Looks up the cached package and loads its details onto that same cached object.
     */
    public static Package getDetailedPackageByID(int id) {
        Package p = getPackagesByID().get(id);
        return getDetailedPackage(p);
    }

    /**
     * A string that is not a number leaves the ID at -1, which is then looked up like any other
     * ID.
     */
    public static Package getPackageByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException nfe) {

        }

        return getPackagesByID().get(id);
    }

    public static Package getDetailedPackageByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException nfe) {

        }
        Package p = getPackagesByID().get(id);
        return getDetailedPackage(p);
    }

    /**
     * Matching ignores case because the map is keyed by lowercase names; name must not be null.
     */
    public static Package getPackageByName(String name) {
        return getPackagesByName().get(name.toLowerCase());
    }

    public static Package getDetailedPackageByName(String name) {
        Package p = getPackagesByName().get(name.toLowerCase());

        return getDetailedPackage(p);
    }

    /**
     * True only when another package, with a different ID, already uses this name ignoring case.
     * For example, a new package with ID 0 named Tools clashes with cached package 12 named tools.
     * Package 12 renamed to TOOLS does not clash, since the match is itself.
     */
    public static boolean nameExists(Package pakage) {
        Package existing = getPackageByName(pakage.getName());
        return existing != null && existing.getID() != pakage.getID();
    }

    /**
     * Loads the costly details (payloads, self-healing files and package objects) onto the given
     * instance. For installer packages it sets categories and items; for Adobe packages it adds
     * the parent's payloads. Because cached packages are passed in, these details stay attached to
     * the shared cached object, replacing those of an earlier call. Null input returns null.
     */
    private static Package getDetailedPackage(Package p) {
        if (p != null) {
            p.setPayloads(lookupPayloads(p.getID()));
            p.setSelfHealingFiles(lookupSelfHealingFiles(p.getID()));

            // Load application and pacakge based details
            lookupPackageObjects(p);


            // If this is an operating system installer....
            if (p.isOSInstall()) {
                lookupOSInstaller(p);
            }

            // Load "Parent" package details if this is an adobe package
            if (p.isAdobeInstall()) {
                // The parent object holds only its ID and payload list; no other parent fields are
                // read.
                Package p2 = new Package();
                p2.setID(p.getParentPackageID());
                p2.setPayloads(lookupPayloads(p2.getID()));

                p.setAdobeParentPackage(p2);
            }

        }
        return p;
    }

    /**
     * Self-healing choices: the first string is the label shown to users, the second the option's
     * stored value. getOptions lists them in declaration order, so Specific becomes option value
     * entire with label Re-Install Entire Package.
     */
    public enum SelfHealingOptions {

        Default("Do Not Re-Install", "nothing"),
        Specific("Re-Install Entire Package", "entire"),
        Manual("Re-Install Triggering Files", "files");

        private String key, value;

        SelfHealingOptions(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return this.key;
        }

        public String toValue() {
            return this.value;
        }

        public static InputField.SelectOptions getOptions() {
            InputField.SelectOptions options = new InputField.SelectOptions();
            for (SelfHealingOptions o : SelfHealingOptions.values()) {
                options.addOption(o.toValue(), o.toString());
            }

            return options;
        }
    }

    /**
     * Builds a select list of all cached packages in name order, optionally headed by -1 labelled
     * None for no package.
     */
    public static InputField.SelectOptions getPackageAsSelectOptions(boolean includeNoPackage) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        if (includeNoPackage) {
            options.addOption(-1, "None");
        }

        for (Package o : PackageHelper.getPackages()) {
            options.addOption(o.getID(), o.getName());
        }

        return options;
    }

    /**
     * True when at least one package_contents row exists for the ID; LIMIT 1 stops after the
     * first. A query error is logged and reported as not indexed.
     */
    public static boolean isIndexed(int packageID) {
        boolean indexed = false;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT =
                    "SELECT package_id FROM package_contents" +
                    " WHERE package_id=? LIMIT 1";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, packageID);

            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                indexed = true;
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return indexed;
    }

    /**
     * Returns each package ID that has indexed contents once, by using DISTINCT. refresh checks
     * every package against this list.
     */
    public static List<Integer> getIndexedPackageIDs() {
        List<Integer> indexedPackages = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT =
                    "SELECT DISTINCT package_id FROM package_contents";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                indexedPackages.add(rs.getInt("package_id"));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return indexedPackages;
    }

    /**
     * Orders by ascending priority number: priorities 3 and 8 give -5, so the package with 3 comes
     * first.
     */
    public static Comparator<Package> ComparePackagePriority = new Comparator<Package>() {

        @Override
        public int compare(Package element1, Package element2) {
            {
                return element1.getPriority() - element2.getPriority();
            }
        }
    };

    /**
     * Sorts in place by name, then by priority, and returns the same list. If the priority sort
     * keeps equal elements in their order, packages of equal priority end up in name order.
     */
    public static List<Package> sortPackages(List<Package> packageList) {
        sortByName(packageList);
        sort(packageList, ComparePackagePriority);
        return packageList;
    }

    /**
     * Reads percent_streamed for the downloadable file whose name equals the package's file name
     * under the package type. Returns 0 when there is no row or the query fails.
     */
    public static int lookupPercentStreamed(Package pkg) {
        int percentStreamed = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT =
                    "SELECT percent_streamed FROM downloadable_files" +
                    " WHERE type=? AND name=?" +
                    " LIMIT 1";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);

            ps.setInt(1, DistributionServerFileType.PACKAGE.getValue());
            ps.setString(2, pkg.getFileName());

            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                percentStreamed = rs.getInt("percent_streamed");
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return percentStreamed;
    }

    /**
     * Hex-encodes the raw hash and delegates to the string form.
     */
    public static Package getPackageByHashAndFileName(byte[] hash, String name) {
        String hashString = EncodingUtils.hexEncode(hash);

        return getPackageByHashAndFileName(hashString, name);
    }

    /**
     * Finds the package by exact file name, then accepts it only if its stored MD5 is blank or
     * equals hash under case-sensitive comparison. For example, a package with an empty stored MD5
     * is returned for any hash. A stored MD5 that differs in any character returns null, as does
     * an unknown file name.
     */
    public static Package getPackageByHashAndFileName(String hash, String name) {
        jamfLog.debug("Looking up packages for name \"" + name + "\" and hash \"" + hash + "\"");
        Package pkg = getPackageByFilename(name);

        if (pkg != null) {
            if (StringUtils.isBlank(pkg.getMD5()) || pkg.getMD5().equals(hash)) {
                return pkg;
            } else {
                return null;
            }
        }

        return null;
    }

    private static Map<String, Package> getPackagesByFilename() {
        if (packagesByFilename == null) {
            new PackageHelper().refresh();
        }

        return packagesByFilename;
    }

    /**
     * File names are matched exactly, including case, unlike package names.
     */
    public static Package getPackageByFilename(String filename) {
        return getPackagesByFilename().get(filename);
    }

    /**
     * Removes the package's file from the cloud distribution point and drops it from that point's
     * inventory. It stops early when no cloud point is enabled, when the file name is blank, or
     * when the parent ID is anything but -1. After deleting the file, it copies the inventory list
     * and removes the PACKAGE entry with this package's ID. The point is then saved and asked to
     * refresh its inventory.
     */
    private void deleteFromCloud(Package p) {
        if (!CloudDistributionPointHelper.isCloudDistributionPointEnabled()) {
            jamfLog.debug("Attempting to delete a package from the cloud but no cloud DP is enabled");
            return;

        }

        if (StringUtils.isBlank(p.getFileName())) {
            jamfLog.debug("Attempting to delete a package from the cloud but no filename specified");
            return;
        }

        if (p.getParentPackageID() != -1) {
            jamfLog.debug("Deleting package that has parent, skipping cloud delete");
            return;
        }

        CloudDistributionPointHelper.getCloudDistributionPoint().deleteFile(p.getFileName());

        // Fix the Inventory
        CloudDistributionPoint cdp = CloudDistributionPointHelper.getCloudDistributionPointObject();
        List<DistributionTechnologyInventoryFile> list = new ArrayList<>(cdp.getInventoryFiles());
        int idx = -1;
        // If several entries match, idx ends on the last one and only that entry is removed.
        for (int i =0; i < list.size(); i++) {
            DistributionTechnologyInventoryFile file = list.get(i);
            if (file.getType() == DistributionServerFileType.PACKAGE && file.getFileObjectId() == p.getId()) {
                idx = i;
            }
        }
        if (idx >= 0) {
            list.remove(idx);
        }
        cdp.setInventoryFiles(list);
        cdp.update(null);
        cdp.requestInventoryUpdate();
    }

    /**
     * Same check as isIndexed but without LIMIT; only the first row is read to set the flag.
     */
    public static boolean packageFilesExist(Package pkg) {
        boolean exists = false;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT package_id FROM package_contents WHERE package_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, pkg.getId());

            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                exists = true;
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return exists;
    }

    /**
     * Reads the indexed file list straight from the database on each call; nothing is cached.
     */
    public static List<PackageFile> getPackageFiles(Package pkg) {
        return lookupPackageFiles(pkg.getId());
    }

    /**
     * Counts packages grouped by the os_installer flag, each labelled OS: plus the stored 1 or 0.
     * For 12 packages of which 2 are installers, the rows are OS:0 with 10 and OS:1 with 2.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,CONCAT('OS:',os_installer) AS metricType FROM packages GROUP BY os_installer");
    }
}
