/*
 * Keeps a static cache of limited access settings keyed by node address, loaded from the
 * limited_access_mode_settings table, and writes changes back to that table. This node's own
 * address is the host part of the database user, read again by every create and refresh. Both the
 * cache and that address are static, so all helper instances share them.
 * getCurrentLimitedAccessSettings refreshes when the cache or this node's entry is missing, and
 * creates a record when none exists. update writes the whole cache back row by row, so in-memory
 * changes, such as modes read from the settings form, reach the database only through it.
 */
package com.pelreren.jss.objects.system.limitedaccess;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.LimitedAccessMode;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.objects.system.clustering.JSSNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helper class for working with database records for limited access
 *
 */
public class LimitedAccessSettingsHelper extends CRUDHelper<LimitedAccessSettings> {

    private static final Logger jamfLog = Logger.getLogger(LimitedAccessSettings.class);
    /**
     * Null until the first refresh; refresh swaps in a new map rather than editing this one, so a
     * caller holding the old map keeps seeing its old contents.
     */
    private static Map<String, LimitedAccessSettings> settingsByAddress = null;
    /**
     * Becomes an empty string when the address query fails or returns no row.
     */
    private static String thisNodesAddress = null;

    public LimitedAccessSettingsHelper() {
        super(new LimitedAccessSettings());
    }

    /**
     * Creates the record for this node's address, then rewrites all known records.
     */
    @Override
    protected boolean create(LimitedAccessSettings object) {
        boolean success = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The address is read again before each create and replaces whatever address the
            // object carried.
            updateCurrentNodeAddress();
            object.setAddress(thisNodesAddress);
            // Deleting first keeps a single row per address even if one already exists.
            ps = DataSource.prepareStatementForExecute("DELETE FROM limited_access_mode_settings WHERE address=?");
            ps.setString(1, object.getAddress());
            DataSource.execute(ps);
            ps = DataSource.prepareStatementForExecute("INSERT INTO limited_access_mode_settings (address, access_mode) VALUES(?,?)");
            ps.setString(1, object.getAddress());
            ps.setInt(2, object.getLimitedAccessMode().getValue());
            DataSource.execute(ps);
            // Also rewrites every cached entry, so mode changes held only in the cache are stored
            // along with the new row.
            update(object);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return success;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return success;
    }

    /**
     * Call this before accessing the limited access settings for this address. Sets the address of this
     * node to the host part of the current database user.
     */
    private static void updateCurrentNodeAddress() {
        String tmpNodeAddress = "";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT USER()";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                tmpNodeAddress = rs.getString(1);
                if (tmpNodeAddress.contains("@")) {
                    tmpNodeAddress = tmpNodeAddress.substring(tmpNodeAddress.indexOf('@') + 1);
                }
            }

            DataSource.closeResultSet(ps, rs);
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        thisNodesAddress = tmpNodeAddress;
    }

    @Override
    protected LimitedAccessSettings read(int id) {
        // The id is ignored and the entry for this node's address comes from the cache, so the
        // result is null before the first refresh or when this node has no record.
        return settingsByAddress.get(thisNodesAddress);
    }

    /**
     * Returns the limited access settings that this node should listen to, based on the
     * address of this node as seen by the database.
     */
    public static LimitedAccessSettings getCurrentLimitedAccessSettings() {
        // Refreshes when the cache was never loaded, the address is unknown, or this node has no
        // entry, for instance after the database user's host changed.
        if (settingsByAddress == null || thisNodesAddress == null || settingsByAddress.get(thisNodesAddress) == null) {
            new LimitedAccessSettingsHelper().refresh();
        }
        // If refresh still found no record, one is created; CRUDHelper.create reloads the cache,
        // so it includes the new record.
        if (settingsByAddress.get(thisNodesAddress) == null) {
            LimitedAccessSettings settings = new LimitedAccessSettings();
            settings.create(null);
        }
        return settingsByAddress.get(thisNodesAddress);
    }

    /**
     * Rewrite all records in the database from the current in-memory data.
     */
    @Override
    protected boolean update(LimitedAccessSettings object) {
        boolean success = true;
        // Iterates the cache, not the argument, so the passed object is written only if it is one
        // of the cached instances.
        for (String address : settingsByAddress.keySet()) {
            String sql = "DELETE FROM limited_access_mode_settings WHERE address=?";
            PreparedStatement ps = null;
            try {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setString(1, address);
                DataSource.execute(ps);
            } catch (Exception e) {
                // Errors in either statement are logged and the loop goes on to the next address;
                // the result stays true.
                jamfLog.error(e, e);
            } finally {
                DataSource.closeStatement(ps);
            }
            sql = "INSERT INTO limited_access_mode_settings (address, access_mode) VALUES(?,?)";
            ps = null;
            try {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setString(1, address);
                ps.setInt(2, settingsByAddress.get(address).getLimitedAccessMode().getValue());
                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error(e, e);
            } finally {
                DataSource.closeStatement(ps);
            }

        }
        return success;
    }

    @Override
    protected boolean delete(LimitedAccessSettings object) {
        boolean success = true;
        String sql = "DELETE FROM limited_access_mode_settings WHERE address=?";
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            // Removes only the database row; the cached entry stays until the next refresh.
            ps.setString(1, object.getAddress());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return success;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Refresh the values of all the limited access settings for all addresses on the list
     */
    @Override
    public void refresh() {
        Map<String, LimitedAccessSettings> settingsByAddressTmp = new HashMap<String, LimitedAccessSettings>();
        // Read before the query so each row can be compared with the addresses of the current
        // cluster nodes.
        List<JSSNode> connectedNodes = ClusteringHelper.getClustering().getNodes();
        String sql = "SELECT * FROM limited_access_mode_settings";
        PreparedStatement ps = null;
        ResultSet rs = null;
        updateCurrentNodeAddress();
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            // A repeated address overwrites the earlier entry in the map, so the last row read
            // wins.
            while (rs.next()) {
                LimitedAccessSettings las = new LimitedAccessSettings();
                las.setAddress(rs.getString("address"));
                las.setLimitedAccessMode(LimitedAccessMode.typeForValue(rs.getInt("access_mode")));
                boolean matchesConnectedNode = false;
                for (JSSNode node : connectedNodes) {
                    // Marked deleteable only when no connected node has this record's address.
                    if (las.getAddress().equals(node.getAddress())) {
                        matchesConnectedNode = true;
                    }
                }
                if (!matchesConnectedNode) {
                    las.setDeleteable(true);
                }
                settingsByAddressTmp.put(las.getAddress(), las);
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Assigned even when the query failed, so a failure leaves an empty or partial cache in
        // place.
        settingsByAddress = settingsByAddressTmp;
        // Runs after the static cache is replaced, so whatever the parent refresh does sees the
        // new data.
        super.refresh();
    }

    /**
     * Returns the live shared map, not a copy; changing its entries changes what update writes
     * out.
     */
    public static Map<String, LimitedAccessSettings> getSettingsByAddress() {
        return settingsByAddress;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }
}
