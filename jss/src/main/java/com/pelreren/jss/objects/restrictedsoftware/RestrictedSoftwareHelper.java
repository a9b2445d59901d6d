package com.pelreren.jss.objects.restrictedsoftware;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * CRUD helper for the {@link RestrictedSoftware} object
 */
@DependsOn(value = {
        LDAPServerHelper.class
})
public class RestrictedSoftwareHelper extends CRUDHelper<RestrictedSoftware>
{

    // Every catch block logs the exception as both the message and the throwable.
    private static Logger jamfLog = Logger.getLogger(RestrictedSoftwareHelper.class);

    public RestrictedSoftwareHelper()
    {
        super(new RestrictedSoftware());
    }

    // Each cache is replaced as a whole by refresh and never changed in place here.
    private static List<RestrictedSoftware> restrictedSoftwareTitles = null;
    private static Map<Integer, RestrictedSoftware> restrictedSoftwareTitlesByID = null;
    // Keys are lowercased display names. If two names differ only in case, the one later in
    // display-name order overwrites the earlier.
    private static Map<String, RestrictedSoftware> restrictedSoftwareTitlesByName = null;


    @Override
    protected boolean create(RestrictedSoftware restrictedSoftware)
    {

        PreparedStatement ps = null;

        try {
            // All columns are left at their defaults. The insert exists only to obtain the
            // generated ID that update then targets.
            String STATEMENT_INSERT = "INSERT INTO restricted_software () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            // The ID must be set before update, because update's WHERE clause binds it.
            restrictedSoftware.setID(DataSource.executeInsertAndReturnAutoID(ps));

            // A failed update makes create return false even though the insert itself succeeded.
            if (!update(restrictedSoftware))
                return false;

        } catch (Exception err) {
            jamfLog.error(err, err);
            return false;
        } finally {


            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected RestrictedSoftware read(int id)
    {

        RestrictedSoftware restrictedSoftware = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM restricted_software WHERE restricted_software_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // Only the first matching row is used. No match leaves the result null.
            if (rs.next()) {
                restrictedSoftware = new RestrictedSoftware(rs);
            }

        } catch (Exception err) {
            jamfLog.error(err, err);
            // The object is assigned only after a row is fully read, so an error here returns
            // null.
            return restrictedSoftware;

        } finally {


            // The result set and statement are closed whether or not the query threw.
            DataSource.closeResultSet(ps, rs);
        }

        return restrictedSoftware;
    }

    @Override
    protected boolean update(RestrictedSoftware restrictedSoftware)
    {

        PreparedStatement ps = null;

        try {

            String STATEMENT_UPDATE = "UPDATE restricted_software SET display_name=?,process_name=?, " +
                                      "match_exact_process_name=?, send_notification=?, kill_process=?, delete_executable=?, display_message=? WHERE restricted_software_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setString(1, restrictedSoftware.getName());
            ps.setString(2, restrictedSoftware.getProcess());
            // Booleans are stored as 1 or 0.
            ps.setInt(3, restrictedSoftware.isMatchExactProcess() ? 1 : 0);
            ps.setInt(4, restrictedSoftware.isSendNotificationToAdmins() ? 1 : 0);
            ps.setInt(5, restrictedSoftware.isKillProcess() ? 1 : 0);
            // This flag is stored as 1 only when exact matching is also on. For example,
            // delete=true with matchExact=false stores 0.
            ps.setInt(6, (restrictedSoftware.isDeleteExecutable() && restrictedSoftware.isMatchExactProcess()) ? 1 : 0);
            ps.setString(7, restrictedSoftware.getDisplayMessageToUser());
            // Success depends only on no exception being thrown. An ID with no row still returns
            // true here.
            ps.setInt(8, restrictedSoftware.getID());

            DataSource.execute(ps);

        } catch (Exception err) {
            jamfLog.error(err, err);
            return false;
        } finally {


            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected boolean delete(RestrictedSoftware restrictedSoftware)
    {

        PreparedStatement ps = null;

        try {
            // Only the main row is deleted here. Deployment or scope rows are not touched by this
            // statement.
            String STATEMENT_DELETE = "DELETE FROM restricted_software WHERE restricted_software_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, restrictedSoftware.getID());

            DataSource.execute(ps);

        } catch (Exception err) {
            jamfLog.error(err, err);
            return false;
        } finally {


            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    public void refresh()
    {
        // Building into locals means readers of the static fields keep seeing the previous full
        // cache until the swap below.
        List<RestrictedSoftware> restrictedSoftwareTitlesTmp = new ArrayList<RestrictedSoftware>();
        Map<Integer, RestrictedSoftware> restrictedSoftwareTitlesByIDTmp = new HashMap<Integer, RestrictedSoftware>();
        Map<String, RestrictedSoftware> restrictedSoftwareTitlesByNameTmp = new HashMap<String, RestrictedSoftware>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // This ordering fixes the list order and also decides which entry wins a case-only
            // name collision in the name map.
            String STATEMENT_SELECT_ALL = "SELECT * FROM restricted_software ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                RestrictedSoftware restrictedSoftware = new RestrictedSoftware(rs);
                restrictedSoftwareTitlesTmp.add(restrictedSoftware);
                restrictedSoftwareTitlesByIDTmp.put(restrictedSoftware.getID(), restrictedSoftware);
                // A null display name would throw here. The catch logs it and the old caches stay
                // in place.
                restrictedSoftwareTitlesByNameTmp.put(restrictedSoftware.getName().toLowerCase(), restrictedSoftware);
            }

        } catch (Exception err) {
            jamfLog.error(err, err);
            // Returning early keeps the previous caches and skips super.refresh.
            return;
        } finally {


            DataSource.closeResultSet(ps, rs);
        }

        // Scope data is loaded for the whole batch before any of it becomes visible through the
        // static fields.
        DeployableObject.lookupScope(restrictedSoftwareTitlesTmp);

        restrictedSoftwareTitles = restrictedSoftwareTitlesTmp;
        restrictedSoftwareTitlesByID = restrictedSoftwareTitlesByIDTmp;
        restrictedSoftwareTitlesByName = restrictedSoftwareTitlesByNameTmp;
        // The superclass refresh runs only after all three caches point at the new data.
        super.refresh();
    }

    public static List<RestrictedSoftware> getRestrictedSoftwareTitles()
    {
        // Returns the cached list itself, which is null before the first successful refresh.
        return restrictedSoftwareTitles;
    }

    public static Map<Integer, RestrictedSoftware> getRestrictedSoftwareTitlesByID()
    {
        return restrictedSoftwareTitlesByID;
    }

    public static Map<String, RestrictedSoftware> getRestrictedSoftwareTitlesByName()
    {
        return restrictedSoftwareTitlesByName;
    }

    public static List<RestrictedSoftware> getRestrictedSoftwareTitlesForDevice(ComputerShell computer) throws NamingException
    {
        // Filters the cached list against the computer. A NamingException from the scope check
        // propagates to the caller.
        return DeployableObject.<RestrictedSoftware>getInScope(computer, null, getRestrictedSoftwareTitles());
    }


    public static RestrictedSoftware getRestrictedSoftwareTitleByID(int id)
    {

        // The int is boxed to an Integer key. An unknown ID yields null.
        return getRestrictedSoftwareTitlesByID().get(id);
    }

    public static RestrictedSoftware getRestrictedSoftwareTitleByID(String StringID)
    {

        // Starts at -1 so unparsable input falls through to a lookup with that key.
        int id = -1;

        try {
            id = Integer.parseInt(StringID);

        } catch (NumberFormatException e) {
            // unparsable ids stay at -1 and find nothing
        }
        // For example, "12" looks up 12, while "abc" or null makes parseInt throw
        // NumberFormatException, so -1 is looked up.
        RestrictedSoftware rs = getRestrictedSoftwareTitlesByID().get(id);
        return rs;
    }


    public static RestrictedSoftware getRestrictedSoftwareTitleByName(String name)
    {

        // The name is lowercased to match the map keys, so "Foo" and "foo" find the same rule. A
        // null name throws NullPointerException.
        RestrictedSoftware rs = getRestrictedSoftwareTitlesByName().get(name.toLowerCase());

        return rs;
    }


    //////////////////////////////////////////////////////////////////////////
    //Dependency methods
    //Anything that can affect restricted software
    //  1. an ldap server being removed
    //  2. a site being removed
    //////////////////////////////////////////////////////////////////////////

    /**
     * Returns all restricted software that depends on the passed in object
     *
     * @param dependency
     * @return all affected restricted software
     */
    @Override
    public List<RestrictedSoftware> getDependsOn(CRUDObject dependency)
    {

        // A dependency that is neither an LDAP server nor a site gets an empty list.
        List<RestrictedSoftware> software = new ArrayList<RestrictedSoftware>();

        if (dependency instanceof LDAPServer) {
            // Reads from the database rather than the cache, so these are new objects, separate
            // from the cached ones, with no scope lookup done on them.
            software.addAll(getRestrictedSoftwareByLDAPServer(dependency.getID()));
        } else if (dependency instanceof Site) {
            Site site = (Site) dependency;
            // 5 is the site resource type for restricted software
            for (Integer restrictedSoftwareID : site.getIDsForType(ObjectConstants.TYPE_RESTRICTED_SOFTWARE)) {
                // An ID the site lists but the cache lacks adds a null element to the result.
                software.add(getRestrictedSoftwareTitleByID(restrictedSoftwareID));
            }
        }

        return software;
    }

    //Gets all restricted software whose deployment targets the given LDAP server
    private static List<RestrictedSoftware> getRestrictedSoftwareByLDAPServer(int serverID)
    {

        List<RestrictedSoftware> software = new ArrayList<RestrictedSoftware>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // The deployment table name comes from a blank instance. A title with several
            // deployment rows for the same server appears once per matching row.
            String sql = "SELECT a.* FROM restricted_software a  JOIN " +
                         new RestrictedSoftware().getDeploymentTable() + " b"
                         + " on a.restricted_software_id = b.restricted_software_id "
                         + " WHERE b.target_ldap_server_id = ?";

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, serverID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                software.add(new RestrictedSoftware(rs));
            }

        } catch (Exception err) {
            jamfLog.error(err, err);
            // On error, whatever rows were read before the failure are returned.
            return software;

        } finally {


            DataSource.closeResultSet(ps, rs);
        }

        return software;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {

        // Counts every row as one metric value with an empty metric type.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM restricted_software");
    }

}
