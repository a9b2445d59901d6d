/*
 * Stores software update server records in the software_update_servers table and keeps a static
 * in-memory cache of them for fast lookup. create inserts an empty row to obtain a generated ID
 * and then writes every column through update, while read, update and delete each run one prepared
 * statement that is closed in finally. refresh reloads all rows into fresh collections and swaps
 * them into the static fields only after the query succeeds, then calls the parent refresh. The
 * static lookup methods read those cached collections, so they reflect the last successful refresh
 * rather than the live table.
 */
package com.pelreren.jss.objects.softwareupdateserver;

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

public class SoftwareUpdateServerHelper extends CRUDHelper<SoftwareUpdateServer> {

    /**
     * Each catch block logs through this logger and swallows the exception, so callers learn of
     * failure only from a false or null return.
     */
    private static Logger jamfLog = Logger.getLogger(SoftwareUpdateServerHelper.class);

    public SoftwareUpdateServerHelper() {
        super(new SoftwareUpdateServer());
    }

    /**
     * These caches are assigned only by refresh and stay null until a refresh completes; each
     * refresh replaces all three together.
     */
    private static List<SoftwareUpdateServer> softwareUpdateServers = null;
    private static Map<Integer, SoftwareUpdateServer> softwareUpdateServersByID = null;
    /**
     * Keys are lowercased display names, and rows with a null name are left out; when two names
     * differ only by case, the row later in display_name order overwrites the earlier one.
     */
    private static Map<String, SoftwareUpdateServer> softwareUpdateServersByName = null;



    /**
     * Inserts an empty row to get a generated ID, then fills in the columns through update. The
     * method returns false when the insert or the update fails.
     */
    @Override
    protected boolean create(SoftwareUpdateServer softwareUpdateServer) {

        PreparedStatement ps = null;

        try {

            final String STATEMENT_INSERT
                    = "INSERT INTO software_update_servers () VALUES ()";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            // The ID must be set before update runs, because update's WHERE clause matches on it.
            softwareUpdateServer.setID(DataSource.executeInsertAndReturnAutoID(ps));
            if (!update(softwareUpdateServer)) return false;

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected SoftwareUpdateServer read(int id) {

        SoftwareUpdateServer softwareUpdateServer = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            final String STATEMENT_SELECT_BY_ID =
                    "SELECT * FROM software_update_servers WHERE software_update_server_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);

            // If several rows matched, the last one read would be kept; with no match the result
            // stays null.
            while (rs.next()) {
                softwareUpdateServer = new SoftwareUpdateServer(rs);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            // On a failed query this is normally still null, since the object is built only after
            // a row is read.
            return softwareUpdateServer;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return softwareUpdateServer;
    }

    @Override
    protected boolean update(SoftwareUpdateServer softwareUpdateServer) {

        PreparedStatement ps = null;
        try {

            final String STATEMENT_UPDATE =
                    "UPDATE software_update_servers"
                    + " SET display_name=?,"
                    + " server_address = ?,"
                    + " port = ?,"
                    + " system_wide = ?"
                    + " WHERE software_update_server_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setString(1, softwareUpdateServer.getName());
            ps.setString(2, softwareUpdateServer.getAddress());
            ps.setInt(3, softwareUpdateServer.getPort());
            // The boolean is stored as the integer 1 or 0.
            ps.setInt(4, softwareUpdateServer.isSystemWide() ? 1 : 0);
            // Parameter 5 is the WHERE key; the method reports true whenever no exception is
            // thrown, without checking how many rows changed.
            ps.setInt(5, softwareUpdateServer.getID());

            DataSource.execute(ps);

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected boolean delete(SoftwareUpdateServer softwareUpdateServer) {

        PreparedStatement ps = null;
        try {

            final String STATEMENT_DELETE
                    = "DELETE FROM software_update_servers WHERE software_update_server_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, softwareUpdateServer.getID());

            DataSource.execute(ps);

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    public void refresh() {
        // Building into temporary collections keeps the previous cache visible and complete until
        // the swap below; on an exception the method returns early, the old cache stays, and
        // super.refresh is skipped.
        List<SoftwareUpdateServer> softwareUpdateServersTmp = new ArrayList<SoftwareUpdateServer>();
        Map<Integer, SoftwareUpdateServer> softwareUpdateServersByIDTmp = new HashMap<Integer, SoftwareUpdateServer>();
        Map<String, SoftwareUpdateServer> softwareUpdateServersByNameTmp = new HashMap<String, SoftwareUpdateServer>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            final String STATEMENT_SELECT_ALL
                    = "SELECT * FROM software_update_servers ORDER BY display_name";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                SoftwareUpdateServer d = new SoftwareUpdateServer(rs);
                softwareUpdateServersTmp.add(d);
                softwareUpdateServersByIDTmp.put(d.getID(), d);
                // Lowercasing here pairs with the lowercased lookup in
                // getSoftwareUpdateServerByName.
                if (d.getName() != null) softwareUpdateServersByNameTmp.put(d.getName().toLowerCase(), d);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // The fields are swapped only after the result set has been fully read and closed.
        softwareUpdateServers = softwareUpdateServersTmp;
        softwareUpdateServersByID = softwareUpdateServersByIDTmp;
        softwareUpdateServersByName = softwareUpdateServersByNameTmp;

        // Runs only after the new caches are in place.
        super.refresh();
    }



    //  --------------------  static helper methods below - (not specific to an instance)  --------------------

    /**
     * Gets all software update servers cached by the last refresh.
     */
    public static synchronized List<SoftwareUpdateServer> getSoftwareUpdateServers() {
        return softwareUpdateServers;
    }



    /**
     * Looks each ID up in the cache, drops IDs with no cached server, and returns the sortByName
     * result; a repeated ID adds the same server twice.
     */
    public static synchronized List<SoftwareUpdateServer> getSoftwareUpdateServers(List<Integer> susIDs) {
        List<SoftwareUpdateServer> sus = new ArrayList<SoftwareUpdateServer>();

        for (Integer id : susIDs) {
            SoftwareUpdateServer s = getSoftwareUpdateServerByID(id);
            if (s != null) sus.add(s);
        }

        return sortByName(sus);
    }


    private static Map<Integer, SoftwareUpdateServer> getSoftwareUpdateServersByID() {
        return softwareUpdateServersByID;
    }

    private static Map<String, SoftwareUpdateServer> getSoftwareUpdateServersByName() {
        return softwareUpdateServersByName;
    }



    /**
     * Find a software update server by software update server id.
     *
     * @param id
     * @return software update server. Null if no object found.
     */
    public static SoftwareUpdateServer getSoftwareUpdateServerByID(int id) {
        return getSoftwareUpdateServersByID().get(id);
    }

    public static SoftwareUpdateServer getSoftwareUpdateServerByID(String StringID) {
        int id = -1;
        // A non-numeric string leaves id at -1, so for example "abc" is looked up under the key
        // -1.
        try {id = Integer.parseInt(StringID);} catch (NumberFormatException e) {}

        return getSoftwareUpdateServersByID().get(id);
    }

    /**
     * Find a software update server by software update server name.
     *
     * @param name
     * @return software update server. Null if no object found.
     */
    public static SoftwareUpdateServer getSoftwareUpdateServerByName(String name) {
        // Lowercasing makes the lookup case-insensitive, so "SUS-Main" and "sus-main" return the
        // same cached server.
        return getSoftwareUpdateServersByName().get(name.toLowerCase());
    }



    public static boolean nameExists(SoftwareUpdateServer softwareUpdateServer){
        SoftwareUpdateServer existing = getSoftwareUpdateServerByName(softwareUpdateServer.getName());

        // A match with the same ID is the record's own name, so saving server 4 under its current
        // name gives false, while a different server holding that name gives true.
        return ((existing != null) && (existing.getID() != softwareUpdateServer.getID()));
    }



    public static InputField.SelectOptions getSoftwareUpdateServersAsSelectOptions(boolean includeNoSoftwareUpdateServer) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        // -1 is the option value for "None"; the remaining options follow the cached list's
        // display_name order.
        if (includeNoSoftwareUpdateServer) options.addOption(-1, "None");
        for (SoftwareUpdateServer o : getSoftwareUpdateServers()) {
            options.addOption(o);
        }
        return options;
    }

    /**
     * Total count of software update servers.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric(){
        // The query yields a single row holding the total count with an empty metricType.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM software_update_servers");
    }


}
