/*
 * Stores NetBoot servers in the netboot_servers table and keeps an in-memory cache of all of them
 * for lookups. read, update and delete each run one statement through DataSource, while create
 * inserts a row and then calls update. All four log any exception and report failure by returning
 * false, or null in the case of read. refresh reloads the whole table into a list ordered by
 * display name and into maps keyed by ID and by lower-cased name. The static lookups read only
 * these cached structures, so they reflect the table as of the last successful refresh.
 * ConfigurationOptions pairs each configuration type's label with its stored value for select
 * boxes.
 */
package com.pelreren.jss.objects.netbootserver;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NetbootServerHelper extends CRUDHelper<NetbootServer> {
    private static Logger jamfLog = Logger.getLogger(NetbootServerHelper.class);

    public NetbootServerHelper() {
        super(new NetbootServer());
    }

    /**
     * These caches are built by refresh. All three stay null until the first refresh succeeds and
     * are then replaced together rather than edited in place.
     */
    private static List<NetbootServer> netbootServers = null;
    private static Map<Integer, NetbootServer> netbootServersByID = null;
    private static Map<String, NetbootServer> netbootServersByName = null;

    @Override
    protected boolean create(NetbootServer netbootServer) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_INSERT = "INSERT INTO netboot_servers () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            netbootServer.setID(DataSource.executeInsertAndReturnAutoID(ps));
            if (!update(netbootServer))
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
     * Returns null if no row matches or if the query throws; if several rows were read, the last
     * one is returned.
     */
    @Override
    protected NetbootServer read(int id) {
        NetbootServer netbootServer = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM netboot_servers WHERE server_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
                netbootServer = new NetbootServer(rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return netbootServer;
    }

    /**
     * Writes the getter results, so boot_args, boot_file and boot_device hold the strings derived
     * from configType rather than the raw fields. A specific server therefore saves its built
     * paths, and a default one saves an empty boot_args. Parameter 11 is the ID used in the WHERE
     * clause.
     */
    @Override
    protected boolean update(NetbootServer netbootServer) {
        PreparedStatement ps = null;

        try {
            String STATEMENT_UPDATE = "UPDATE netboot_servers " +
                    " SET display_name=?, server_address=?, config_type=?, sharepoint=?, setname=?, image=?," +
                    "  protocol=?, boot_args=?, boot_file=?, boot_device=? " +
                    "WHERE server_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, netbootServer.getName());
            ps.setString(2, netbootServer.getAddress());
            ps.setString(3, netbootServer.getConfigType());
            ps.setString(4, netbootServer.getSharePoint());
            ps.setString(5, netbootServer.getSetName());
            ps.setString(6, netbootServer.getImageName());
            ps.setString(7, netbootServer.getProtocol());
            ps.setString(8, netbootServer.getBootArgs());
            ps.setString(9, netbootServer.getBootFile());
            ps.setString(10, netbootServer.getBootDevice());
            ps.setInt(11, netbootServer.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    /**
     * Deletes by ID alone; the server's other fields play no part.
     */
    @Override
    protected boolean delete(NetbootServer netbootServer) {
        PreparedStatement ps = null;

        try {
            String STATEMENT_DELETE = "DELETE FROM netboot_servers WHERE server_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, netbootServer.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    /**
     * Builds the new list and maps in local variables and swaps them in only after every row is
     * read, so a failed query leaves the previous cache in place. Name keys are lower-cased, so
     * names that differ only in case share one map entry, and the row read later wins.
     */
    @Override
    public void refresh() {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            List<NetbootServer> netbootServersTmp = new ArrayList<>();
            Map<Integer, NetbootServer> netbootServersByIDTmp = new HashMap<>();
            Map<String, NetbootServer> netbootServersByNameTmp = new HashMap<>();

            String STATEMENT_SELECT_ALL = "SELECT * FROM netboot_servers ORDER BY display_name";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                NetbootServer d = new NetbootServer(rs);
                netbootServersTmp.add(d);
                netbootServersByIDTmp.put(d.getID(), d);
                netbootServersByNameTmp.put(d.getName().toLowerCase(), d);
            }

            NetbootServerHelper.netbootServers = netbootServersTmp;
            NetbootServerHelper.netbootServersByID = netbootServersByIDTmp;
            NetbootServerHelper.netbootServersByName = netbootServersByNameTmp;

            super.refresh();
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    public synchronized static List<NetbootServer> getNetbootServers() {
        return NetbootServerHelper.netbootServers;
    }

    /**
     * Looks up each ID in the cache, drops IDs with no cached server, and returns the rest sorted
     * by name.
     */
    public synchronized static List<NetbootServer> getDockItems(List<Integer> netbootServerIDs) {
        List<NetbootServer> netbootServers = new ArrayList<>();
        for (Integer id : netbootServerIDs) {
            NetbootServer s = NetbootServerHelper.getNetbootServerByID(id.intValue());
            if (s != null) {
                netbootServers.add(s);
            }
        }
        return sortByName(netbootServers);
    }

    private static Map<Integer, NetbootServer> getNetbootServersByID() {
        return NetbootServerHelper.netbootServersByID;
    }

    private static Map<String, NetbootServer> getNetbootServersByName() {
        return NetbootServerHelper.netbootServersByName;
    }

    public static NetbootServer getNetbootServerByID(int id) {
        return NetbootServerHelper.getNetbootServersByID().get(id);
    }

    /**
     * A string that is not a number becomes -1, the ID an unsaved server carries, and that is the
     * key looked up.
     */
    public static NetbootServer getNetbootServerByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
            // intentionally blank
        }
        return NetbootServerHelper.getNetbootServersByID().get(id);
    }

    /**
     * The name is lower-cased to match the keys refresh stores, so the lookup ignores case.
     */
    public static NetbootServer getNetbootServerByName(String name) {
        return NetbootServerHelper.getNetbootServersByName().get(name.toLowerCase());
    }

    /**
     * Returns true only when a server with a different ID already has this name, ignoring case, so
     * a server keeping its own name is never a duplicate. For a new server with ID -1, any
     * existing match counts as a duplicate.
     */
    public static boolean nameExists(NetbootServer netbootServer) {
        NetbootServer existing = getNetbootServerByName(netbootServer.getName());
        if (existing != null && existing.getID() != netbootServer.getID())
            return true;
        return false;
    }

    /**
     * Adds -1 "None" first when asked, then every cached server in display-name order, with its ID
     * as the option value.
     */
    public static InputField.SelectOptions getNetbootServersAsSelectOptions(boolean includeNoNetbootServer) {
        InputField.SelectOptions options = new InputField.SelectOptions();

        if (includeNoNetbootServer) options.addOption(-1, "None");

        for (NetbootServer o : getNetbootServers()) {
            options.addOption(o.getID(), o.getName());
        }

        return options;
    }

    /**
     * The value strings are the same as NetbootServer's IMAGE_ constants, "ip", "specific" and
     * "advanced"; toString gives the label shown to users.
     */
    public enum ConfigurationOptions {
        Default("Use default image", "ip"),
        Specific("Specify image", "specific"),
        Manual("Configure values manually", "advanced");

        private String key;
        private String value;


        ConfigurationOptions(String key, String value) {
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

        /**
         * Each option's value is the stored type string and its label is the display text.
         */
        public static InputField.SelectOptions getOptions() {
            InputField.SelectOptions options = new InputField.SelectOptions();
            for (ConfigurationOptions o : ConfigurationOptions.values()) {
                options.addOption(o.toValue(), o.toString());
            }
            return options;
        }
    }

    /**
     * Combines two grouped counts into one list: servers per config_type and servers per protocol.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        List<FreqWrapper> metrics = new ArrayList<>();

        metrics.addAll(buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,config_type AS metricType FROM netboot_servers GROUP BY config_type"));
        metrics.addAll(buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,protocol AS metricType FROM netboot_servers GROUP BY protocol"));

        return metrics;
    }
}
