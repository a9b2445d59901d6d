/*
 * Stores the computer inventory collection settings as one row in a preferences table plus tagged
 * rows in a custom-path table. read ignores its id: it loads the first preferences row, then sorts
 * each path row into the application, font or plugin list by its scope column. update replaces
 * everything by truncating both tables and inserting the current values again. create and delete
 * do nothing and return false, so update is the only write path. refresh reloads a static copy
 * that getComputerInventoryCollection hands out, and populateDefaults writes a starting set of
 * flags and then refreshes that copy.
 */
package com.pelreren.jss.objects.computermanagementframework.inventorycollection;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class ComputerInventoryCollectionHelper extends CRUDHelper<ComputerInventoryCollection> {
    private static Logger jamfLog = Logger.getLogger(ComputerInventoryCollectionHelper.class);

    public ComputerInventoryCollectionHelper() {
        super(new ComputerInventoryCollection());
    }

    /**
     * Static, so one cached copy is shared by every helper instance; it stays null until refresh
     * first runs.
     */
    private static ComputerInventoryCollection inventoryCollection = null;

    @Override
    protected boolean create(ComputerInventoryCollection object) {
        return false;
    }

    @Override
    protected ComputerInventoryCollection read(int id) {
        // Starting from a new instance means an empty preferences table still yields an object
        // that the custom paths can be added to.
        ComputerInventoryCollection inventoryCollection = new ComputerInventoryCollection();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT = "SELECT * FROM computer_inventory_collection_preferences";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);
            // Only the first preferences row is read; any further rows are ignored.
            if (rs.next()) {
                inventoryCollection = new ComputerInventoryCollection(rs);

            }
            // The first statement and result set are closed before ps and rs are reused for the
            // custom-path query.
            DataSource.closeResultSet(ps, rs);
            STATEMENT_SELECT = "SELECT * FROM computer_inventory_collection_custom_paths";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // The scope column picks the target list; a row whose scope matches none of APP,
                // FONT or PLUGIN is skipped.
                InventoryPath.PathScope scope = InventoryPath.PathScope.fromString(rs.getString("scope"));
                InventoryPath inventoryPath = new InventoryPath(rs.getString("path"), ComputerPlatform.fromString(rs.getString("platform")));

                if (scope == InventoryPath.PathScope.APP) {
                    inventoryCollection.addCustomApplicationPath(inventoryPath);
                } else if (scope == InventoryPath.PathScope.FONT) {
                    inventoryCollection.addCustomFontPath(inventoryPath);
                } else if (scope == InventoryPath.PathScope.PLUGIN) {
                    inventoryCollection.addCustomPluginPath(inventoryPath);
                }
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            // A failure is logged and the object built so far is still returned, so callers get
            // partial settings rather than an exception.
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        inventoryCollection.getDefaultApplicationPaths();
        inventoryCollection.getDefaultFontPaths();
        inventoryCollection.getDefaultPluginPaths();
        return inventoryCollection;
    }

    /**
     * Steps run in order: truncate preferences, insert one row, truncate custom paths, insert each
     * path; an exception at any step skips the rest and returns false.
     */
    @Override
    protected boolean update(ComputerInventoryCollection inventoryCollection) {
        PreparedStatement ps = null;
        boolean output = false;
        try {
            String STATEMENT_TRUNCATE = "TRUNCATE computer_inventory_collection_preferences";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);

            // Column order here fixes the parameter indexes below, 1 for monitor_usage through 14
            // for monitor_beacons.
            String STATEMENT_INSERT = "INSERT INTO computer_inventory_collection_preferences("
                                      + "monitor_usage, "
                                      + "include_fonts, "
                                      + "include_plugins, "
                                      + "include_packages, "
                                      + "include_swu, "
                                      + "include_accounts, "
                                      + "calculate_sizes, "
                                      + "include_hidden_accounts, "
                                      + "include_printers, "
                                      + " include_services, "
                                      + "collect_synced_mobile_device_info, "
                                      + "update_ldap_info_on_computer_inventory_submissions, "
                                      + " include_swid, "
                                      + "monitor_beacons"
                                      + ")"
                                      + "VALUES("
                                      + "?, "
                                      + "?, "
                                      + "?, "
                                      + "?, "
                                      + "?, "
                                      + "?, "
                                      + "?, "
                                      + "?, "
                                      + "?, "
                                      + "?, "
                                      + "?, "
                                      + "?, "
                                      + "?, "
                                      + "?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);

            // Flags are stored as integers, for example isMonitorApplicationUsage() true writes 1
            // and false writes 0.
            ps.setInt(1, (inventoryCollection.isMonitorApplicationUsage() ? 1 : 0));
            ps.setInt(2, (inventoryCollection.isIncludeFonts() ? 1 : 0));
            ps.setInt(3, (inventoryCollection.isIncludePlugins() ? 1 : 0));
            ps.setInt(4, (inventoryCollection.isIncludePackages() ? 1 : 0));
            ps.setInt(5, (inventoryCollection.isIncludeSWU() ? 1 : 0));
            ps.setInt(6, (inventoryCollection.isIncludeAccounts() ? 1 : 0));
            ps.setInt(7, (inventoryCollection.isCalculateSizes() ? 1 : 0));
            ps.setInt(8, (inventoryCollection.isIncludeHiddenAccounts() ? 1 : 0));
            ps.setInt(9, (inventoryCollection.isIncludePrinters() ? 1 : 0));
            ps.setInt(10, (inventoryCollection.isIncludeServices() ? 1 : 0));
            ps.setInt(11, (inventoryCollection.isCollectSycnedMobileDeviceInfo() ? 1 : 0));
            ps.setInt(12, (inventoryCollection.isUpdateLDAPInfoOnComputerInventorySubmissions() ? 1 : 0));
            ps.setInt(13, (inventoryCollection.isIncludeSWID() ? 1 : 0));
            ps.setInt(14, (inventoryCollection.isMonitorBeacons() ? 1 : 0));

            DataSource.execute(ps);

            STATEMENT_TRUNCATE = "TRUNCATE computer_inventory_collection_custom_paths";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);

            // Each custom path becomes its own row, tagged with the scope that read later uses to
            // put it back in the same list.
            for (InventoryPath ip : inventoryCollection.getCustomApplicationPaths()) {
                STATEMENT_INSERT = "INSERT INTO computer_inventory_collection_custom_paths (scope, path, platform) VALUES (?,?,?)";
                ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
                // The scope is written as the PathScope constant's toString value, which read
                // turns back into a scope through PathScope.fromString.
                ps.setString(1, InventoryPath.PathScope.APP.toString());
                ps.setString(2, ip.getPath());
                ps.setString(3, ip.getPlatform());
                DataSource.execute(ps);
            }

            for (InventoryPath ip : inventoryCollection.getCustomFontPaths()) {
                STATEMENT_INSERT = "INSERT INTO computer_inventory_collection_custom_paths (scope, path, platform) VALUES (?,?,?)";
                ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
                ps.setString(1, InventoryPath.PathScope.FONT.toString());
                ps.setString(2, ip.getPath());
                ps.setString(3, ip.getPlatform());
                DataSource.execute(ps);
            }

            for (InventoryPath ip : inventoryCollection.getCustomPluginPaths()) {
                STATEMENT_INSERT = "INSERT INTO computer_inventory_collection_custom_paths (scope, path, platform) VALUES (?,?,?)";
                ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
                ps.setString(1, InventoryPath.PathScope.PLUGIN.toString());
                ps.setString(2, ip.getPath());
                ps.setString(3, ip.getPlatform());
                DataSource.execute(ps);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return output;
        } finally {
            // Closes the statement held in ps when the method exits, on success or failure.
            DataSource.closeStatement(ps);
        }
        // Reached only when every statement ran without an exception.
        output = true;
        return output;
    }

    @Override
    protected boolean delete(ComputerInventoryCollection object) {
        return false;
    }

    /**
     * Reloads the cached settings returned by getComputerInventoryCollection().
     */
    @Override
    public void refresh() {
        // A new helper reads the tables; the id 0 is not used by read. The static cache is
        // replaced before the base class refresh runs.
        inventoryCollection = new ComputerInventoryCollectionHelper().read(0);
        super.refresh();
    }

    /**
     * Returns the cached copy from the last refresh, or null if refresh has not run yet.
     */
    public static ComputerInventoryCollection getComputerInventoryCollection() {
        return inventoryCollection;
    }

    /**
     * Turns on five flags on a new instance and leaves every other setting at what the new
     * instance holds; update then overwrites both tables, and refresh reloads the cache so it
     * matches what was written.
     */
    public void populateDefaults() {
        ComputerInventoryCollection cic = new ComputerInventoryCollection();

        cic.setIncludeAccounts(true);
        cic.setIncludePrinters(true);
        cic.setIncludeServices(true);
        cic.setIncludePackages(true);
        cic.setMonitorApplicationUsage(true);

        update(cic);
        refresh();
    }

    /**
     * This settings type supplies no frequency distribution; callers receive null.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }
}
