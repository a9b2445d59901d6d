/*
 * Stores sites in the sites table and each object's site memberships in the site_objects table,
 * and keeps an in-memory snapshot of all sites for the static lookups. refresh loads every site
 * ordered by name and fills its object list from site_objects, plus the ID of every licensed
 * software template. It builds the list, an ID map and a lower-cased name map in temporaries, then
 * swaps all three in. The public static methods that change memberships write site_objects
 * directly and then call updateClustersLastUpdateEpoch and refresh, so cached reads only see a
 * change after that refresh. Errors are logged rather than thrown, so callers learn of failures
 * only through return values such as row counts, null or false.
 */
package com.pelreren.jss.objects.site;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.byoprofile.BYOProfile;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.licensedsoftware.templates.LicensedSoftwareTemplate;
import com.pelreren.jss.objects.licensedsoftware.templates.LicensedSoftwareTemplateHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.networkintegration.NetworkIntegration;
import com.pelreren.jss.objects.networkintegration.NetworkIntegrationHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CRUDObjectUtils;
import com.pelreren.jss.utils.ObjectUtils;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * CRUD helper for Site whose site cache lives in static fields shared by every instance, including
 * the throwaway instances created only to call refresh.
 */
@Component
public class SiteHelper extends CRUDHelper<Site>
{
    private static Logger jamfLog = Logger.getLogger(SiteHelper.class);
    /**
     * Replaced as a whole by refresh; getSites hands out this list itself, not a copy.
     */
    private static List<Site> sites = new ArrayList<Site>();
    /**
     * Keyed by site ID; read by getSiteByID and getSiteByIDNoSite.
     */
    private static Map<Integer, Site> sitesByID = new HashMap<Integer, Site>();
    /**
     * Keyed by lower-cased site name, so name lookups ignore case; two sites whose names differ
     * only in case share one key, and the one read last wins.
     */
    private static Map<String, Site> sitesByName = new HashMap<String, Site>();

    //@formatter:off
    private static final String INSERT_SQL = "INSERT INTO site_objects (site_id, object_type, object_id) VALUES (?,?,?)";

    /**
     * %batch% is left for DataSource.batchExecute; the executor in addSiteToObjectIds binds only
     * the first two parameters, object type then site ID.
     */
    private static final String BATCH_DELETE_SQL = "DELETE FROM site_objects WHERE object_type = ? AND site_id = ? AND object_id IN %batch%";

    //@formatter:on

    public SiteHelper()
    {
        super(new Site());
    }

    @Override
    public boolean create(Site site)
    {
        PreparedStatement ps = null;

        try
        {
            // No explicit values are given; site_name is written afterwards by update.
            String STATEMENT_INSERT = "INSERT INTO sites () VALUES ()";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            site.setID(DataSource.executeInsertAndReturnAutoID(ps));

            // update targets the row by ID, so it has to run after setID.
            update(site);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        createOneToSiteObjects(site);

        return true;
    }

    /**
     * Returns null when no row matches or the query fails; on a hit it also fills the site's
     * objects through lookupObjects, which runs a second query.
     */
    @Override
    public Site read(int id)
    {
        Site site = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM sites WHERE " + "site_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // If several rows matched, the loop keeps the last one.
            while (rs.next())
            {
                site = new Site(rs);
            }

        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        if (site != null)
        {
            lookupObjects(site);
        }

        return site;
    }

    /**
     * Writes only the name; returns false if the statement throws and true otherwise, including
     * when no row has that ID.
     */
    @Override
    public boolean update(Site site)
    {
        PreparedStatement ps = null;

        try
        {
            String STATEMENT_UPDATE = "UPDATE sites SET site_name=? WHERE site_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, site.getName());
            ps.setInt(2, site.getID());

            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    /**
     * Dependent records are removed first; a failure there is logged but does not stop the
     * deletion of the site row and its site_objects rows.
     */
    @Override
    public boolean delete(Site site)
    {
        try
        {
            deleteOneToSiteObjects(site);
        }
        catch (Exception t)
        {
            jamfLog.error(t, t);
        }

        PreparedStatement ps = null;

        try
        {
            String STATEMENT_DELETE = "DELETE FROM sites WHERE site_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, site.getID());

            DataSource.execute(ps);

            // Clears every membership of the deleted site so that no site_objects row refers to a
            // missing site_id.
            STATEMENT_DELETE = "DELETE FROM site_objects WHERE site_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, site.getID());

            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    /**
     * Fills new collections first and assigns the static fields only at the end, so they are never
     * assigned a partly built collection. If the query fails, the empty or partial temporaries are
     * still swapped in.
     */
    @Override
    public void refresh()
    {
        List<Site> sitesTmp = new ArrayList<Site>();
        Map<Integer, Site> sitesByIDTmp = new HashMap<Integer, Site>();
        Map<String, Site> sitesByNameTmp = new HashMap<String, Site>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT_ALL = "SELECT * FROM sites ORDER BY site_name";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                Site site = new Site(rs);
                sitesTmp.add(site);
                sitesByIDTmp.put(site.getID(), site);
                // Lower-cased to match getSiteByName; a null name would throw here, be logged, and
                // leave only the sites read up to that point.
                sitesByNameTmp.put(site.getName().toLowerCase(), site);
            }

        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // One extra query per site, so a refresh costs one query plus one per site.
        for (Site site : sitesTmp)
        {
            lookupObjects(site);
        }

        sites = sitesTmp;
        sitesByID = sitesByIDTmp;
        sitesByName = sitesByNameTmp;

        super.refresh();
    }

    /**
     * Finds the first site_objects row for the object, then loads that site fresh from the
     * database with read rather than from the cache. Returns null when there is no row, the query
     * fails, or the stored site_id is zero or negative.
     */
    public Site getSiteByIDAndType(int id, int type)
    {
        int siteId = -1;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT_SITE = "SELECT * FROM site_objects WHERE object_id=? AND object_type=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_SITE);
            ps.setInt(1, id);
            ps.setInt(2, type);

            rs = DataSource.executeQuery(ps);

            // Only the first row is used; an object in several sites yields whichever row the
            // database returns first.
            if (rs.next())
            {
                siteId = rs.getInt("site_id");
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        Site site;

        if (siteId > 0)
        {
            site = read(siteId);
        }
        else
        {
            site = null;
        }

        return site;
    }

    /**
     * Adds each site_objects row for this site through addObject, then adds the IDs of every
     * licensed software template returned by LicensedSoftwareTemplateHelper, with no filtering by
     * site.
     */
    private void lookupObjects(Site site)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM site_objects WHERE site_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, site.getID());
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                site.addObject(rs);
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        List<LicensedSoftwareTemplate> templates = LicensedSoftwareTemplateHelper.getLicensedSoftwareTemplates();
        site.getLicensedSoftwareTemplateIDs().addAll(CRUDObjectUtils.getIDs(templates));
    }

    /**
     * Reads the cached list, so the options reflect the last refresh; the optional None entry uses
     * -1, the value the update methods skip as no site.
     */
    public static InputField.SelectOptions getSitesAsSelectOptions(boolean includeNoSite)
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        if (includeNoSite)
        {
            options.addOption(-1, "None");
        }

        for (Site site : sites)
        {
            options.addOption(site.getID(), site.getName());
        }

        return options;
    }

    /**
     * Returns the cached list itself, so a change made by one caller shows up for every reader
     * until the next refresh replaces the list.
     */
    public static synchronized List<Site> getSites()
    {
        return sites;
    }

    /**
     * Site awareness means at least one site was loaded by the last refresh.
     */
    public static boolean isSiteAware()
    {
        return !getSites().isEmpty();
    }

    private static Map<Integer, Site> getSitesByID()
    {
        return sitesByID;
    }

    private static Map<String, Site> getSitesByName()
    {
        return sitesByName;
    }

    public static Site getSiteByID(int id)
    {
        return getSitesByID().get(id);
    }

    /**
     * Returns the Site.NO_SITE constant for its ID instead of consulting the cache; any other ID
     * goes to the ID map.
     */
    public static Site getSiteByIDNoSite(int id)
    {
        if (id == Site.NO_SITE.getID())
        {
            return Site.NO_SITE;
        }
        else
        {
            return getSitesByID().get(id);
        }
    }

    /**
     * Returns null for text that is not a decimal int, such as "abc", "12x" or null, and for an ID
     * not in the cache.
     */
    public static Site getSiteByID(String siteId)
    {
        Site site;

        try
        {
            int id = Integer.parseInt(siteId);

            site = getSiteByID(id);
        }
        catch (NumberFormatException e)
        {
            site = null;
        }

        return site;
    }

    /**
     * Same parsing rule as getSiteByID(String), followed by the NO_SITE mapping of
     * getSiteByIDNoSite(int).
     */
    public static Site getSiteByIDNoSite(String siteId)
    {
        Site site;

        try
        {
            int id = Integer.parseInt(siteId);

            site = getSiteByIDNoSite(id);
        }
        catch (NumberFormatException e)
        {
            site = null;
        }

        return site;
    }

    /**
     * Matches the lower-cased keys built by refresh; a null name throws NullPointerException.
     */
    public static Site getSiteByName(String name)
    {
        return getSitesByName().get(name.toLowerCase());
    }

    /**
     * True only when a different site already uses the name, ignoring case. Example: cached site 3
     * named Main; site 5 saved as MAIN gives true, site 3 saved as main gives false.
     */
    public static boolean nameExists(Site site)
    {
        Site existing = getSiteByName(site.getName());

        return (existing != null && existing.getID() != site.getID());
    }

    /**
     * Reads the cache through getSitesForObject and reduces the result with Sites.getSingleSite.
     */
    public static Site getSiteForObject(CRUDObject object)
    {
        Sites sites = getSitesForObject(object);

        return sites.getSingleSite();
    }

    /**
     * Use this method to get the site id for an object, when you need to get a site id when the object is being updated and
     * has not yet been committed to memory by a site helper refresh. Uses the old style of direct DB hit, should only be used
     * to guarantee that you are getting the site id as it exists in the DB
     *
     * @param object -- the object you want to grab a site id for
     * @return the site id
     */
    public static int getSiteIdForObjectLive(CRUDObject object)
    {
        // -1 is returned for a null or unsaved object, when there is no row, and when the query
        // fails.
        int result = -1;

        String sql = "SELECT site_id FROM site_objects WHERE object_id=? AND object_type=?";

        PreparedStatement ps = null;
        ResultSet rs = null;

        if (object == null || object.getID() == -1)
        {
            return result;
        }

        // The type comes from ObjectConstants here, while updateSiteForObject binds
        // object.getObjectID(); both fill the object_type column.
        int objectType = ObjectConstants.getTypeAsIntForObject(object);

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, object.getID());
            ps.setInt(2, objectType);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                result = rs.getInt("site_id");
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error looking up site for object", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return result;
    }


    /**
     * Reads straight from the database and returns the site's ID and name as a SiteDAO. Returns
     * null for a null object or ID -1, when there is no row, when the query fails, or when the row
     * names a site missing from sites, because of the inner join.
     */
    public static SiteDAO getSiteForObjectLive(CRUDObject object)
    {
        String sql =
                " SELECT s.site_id, s.site_name " +
                " FROM site_objects AS so " +
                "   INNER JOIN sites AS s ON s.site_id = so.site_id " +
                " WHERE so.object_id = ? AND so.object_type = ? ";

        PreparedStatement ps = null;
        ResultSet rs = null;

        if (object == null || object.getID() == -1)
        {
            return null;
        }

        int objectType = ObjectConstants.getTypeAsIntForObject(object);

        SiteDAO site = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, object.getID());
            ps.setInt(2, objectType);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                site = new SiteDAO(rs.getInt("site_id"), rs.getString("site_name"));
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error looking up site for object", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return site;
    }

    /**
     * Copies the collection into an array and delegates to the varargs overload.
     */
    @SuppressWarnings("SuspiciousToArrayCall")
    public static void updateSiteForObjects(Collection<? extends CRUDObject> objects, Collection<Site> sites)
    {
        updateSiteForObjects(objects, sites.toArray(new Site[sites.size()]));
    }

    /**
     * Replaces the memberships of every object: all their site_objects rows are deleted first,
     * then one row per valid site is inserted. Computers also get their licensed software
     * membership recalculated and their peripherals moved through a recursive call.
     * removeSiteForObjects refreshes too, so one call refreshes at least twice, and more when
     * peripherals recurse.
     */
    public static void updateSiteForObjects(Collection<? extends CRUDObject> objects, Site... sites)
    {
        removeSiteForObjects(objects);

        for (CRUDObject object : objects)
        {
            for (Site site : sites)
            {
                // Null entries and ID -1 are skipped, so passing only such sites leaves the
                // objects in no site.
                if (site != null && site.getID() != -1)
                {
                    addSite(object, site.getID());

                    if (object instanceof Computer)
                    {
                        ComputerHelper.updateLicensedSoftwareMembership((Computer) object);

                        // Runs once per site, and each call first clears the peripherals' rows;
                        // with several sites the peripherals end up only in the last valid one.
                        updateSiteForObjects(((Computer) object).getPeripherals(), site);
                    }
                }
            }
        }

        new SiteHelper().updateClustersLastUpdateEpoch();
        new SiteHelper().refresh();
    }

    /**
     * Helper method for {@link #updateSiteForObject(CRUDObject, boolean, Site...) updateSiteForObject}
     *
     * @param object the object that is being set
     * @param sites the sites to set the object to
     */
    public static void updateSiteForObject(CRUDObject object, Collection<Site> sites)
    {
        // Delegates with shouldRefresh set, so a refresh follows any change.
        updateSiteForObject(object, true, sites.toArray(new Site[sites.size()]));
    }

    /**
     * Helper method for {@link #updateSiteForObject(CRUDObject, boolean, Site...) updateSiteForObject}
     *
     * @param object the object that is being set
     * @param sites the sites to set the object to
     */
    public static void updateSiteForObject(CRUDObject object, Site... sites)
    {
        updateSiteForObject(object, true, sites);
    }

    /**
     * Update the site for this object. It will remove this object from any site that is not in this list and add it to any additional
     * sites in this list not previously present.
     *
     * @param object the object that is being set, sites the list of sites to check against
     * @return whether anything was done in this routine
     */
    @SuppressWarnings({
            "TypeMayBeWeakened",
            "BooleanMethodIsAlwaysInverted"
    })
    public static boolean updateSiteForObject(CRUDObject object, boolean shouldRefresh, Site... sites)
    {
        boolean updated = false;

        // IDs to keep; null and -1 entries are dropped, so with no valid site the delete below
        // removes every membership of the object.
        Set<Integer> newSiteIds = new HashSet<Integer>();
        for (Site site : sites)
        {
            if (site != null && site.getID() != -1)
            {
                newSiteIds.add(site.getID());
            }
        }

        // Deletes memberships outside the new set before reading what remains, so the following
        // query sees only sites that are kept.
        int removed = removeFromSitesOtherThan(object, newSiteIds);
        if (removed > 0)
        {
            updated = true;
        }

        // Read from the database rather than the cache, because the cache may predate the delete
        // above.
        Set<Integer> currentSiteIds = new HashSet<Integer>();

        String sql = "SELECT site_id FROM site_objects WHERE object_type=? AND object_id=?";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            // getObjectID is bound as the type and getID as the object ID, in this query's
            // parameter order.
            ps.setInt(1, object.getObjectID());
            ps.setInt(2, object.getID());

            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                currentSiteIds.add(rs.getInt("site_id"));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        for (Site site : sites)
        {
            if (site != null && site.getID() != -1)
            {
                // Add to site if object is not already a member
                if (!currentSiteIds.contains(site.getID()))
                {
                    int added = addSite(object, site.getID());
                    if (added > 0)
                    {
                        updated = true;
                    }
                }

                // A computer counts as updated for every valid site even when its membership was
                // already correct, and setSiteForEdit, license recalculation and peripheral
                // reassignment run per site, so the last valid site wins for the edit site and the
                // peripherals.
                if ((object instanceof Computer))
                {
                    updated = true;
                    Computer computer = (Computer) object;

                    computer.setSiteForEdit(site);

                    ComputerHelper.updateLicensedSoftwareMembership(computer);

                    // updateSiteForObjects always refreshes, so shouldRefresh=false does not
                    // prevent a refresh for computers.
                    updateSiteForObjects(computer.getPeripherals(), site);
                }
            }
        }


        // Callers that pass false must refresh later themselves, for example with triggerRefresh,
        // before cached lookups reflect the change.
        if (shouldRefresh && updated)
        {
            triggerRefresh();
        }

        return updated;
    }


    /**
     * Deletes the object's rows whose site is not in keepSites; a null or empty set deletes them
     * all. Example: rows for sites 2, 4 and 7 with keepSites {4} delete 2 and 7 and return 2. Does
     * not refresh.
     */
    private static int removeFromSitesOtherThan(CRUDObject object, Set<Integer> keepSites)
    {
        int rowsChanged = 0;

        PreparedStatement ps = null;

        String sql = "DELETE FROM site_objects WHERE object_type=? AND object_id=?";
        if (keepSites != null && !keepSites.isEmpty())
        {
            // The IN list from SQLUtils.generateInClause is appended to the SQL text; only the
            // type and object ID are bound as parameters.
            sql += " AND site_id NOT IN " + SQLUtils.generateInClause(keepSites);
        }

        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, object.getObjectID());
            ps.setInt(2, object.getID());

            rowsChanged = DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return rowsChanged;
    }

    /**
     * Updates the cluster epoch and then reloads the cache, the same pair the other changing
     * methods call; new instances are enough because the cache is static.
     */
    public static void triggerRefresh()
    {
        new SiteHelper().updateClustersLastUpdateEpoch();
        new SiteHelper().refresh();
    }

    /**
     * Ensures exactly one row links the object to this site and leaves its other sites alone. A
     * count of 1 changes nothing and skips the refresh; 0 or a duplicate count such as 2 leads to
     * delete-then-insert and a refresh. A failed count or empty result leaves shouldUpdate false,
     * so nothing is written.
     */
    public static void addSiteToObject(CRUDObject object, int siteId)
    {
        boolean shouldUpdate = false;

        // first need to find out if the site is already added to the object
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql = "SELECT COUNT(*) FROM site_objects WHERE site_id = ? AND object_type = ? AND object_id = ?";

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);

            ps.setInt(1, siteId);
            ps.setInt(2, ObjectConstants.getTypeAsIntForObject(object));
            ps.setInt(3, object.getID());

            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                int count = rs.getInt("COUNT(*)");
                if (count != 1)
                {
                    shouldUpdate = true;
                }
            }
            else
            {
                jamfLog.error("Select count from site_objects failed to return result set");
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Failed to select count from site_objects", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        if (shouldUpdate)
        {
            try
            {
                // first the site must be removed from the object in case it already exists
                ps = DataSource.prepareStatementForExecute("DELETE FROM site_objects WHERE site_id = ? AND object_type = ? AND object_id = ?");

                ps.setInt(1, siteId);
                ps.setInt(2, ObjectConstants.getTypeAsIntForObject(object));
                ps.setInt(3, object.getID());

                // Deleting first collapses duplicates, so the insert below leaves exactly one row.
                DataSource.execute(ps);

                // add the site to the object now that it is not already added
                ps = DataSource.prepareStatementForExecute(INSERT_SQL);
                ps.setInt(1, siteId);
                ps.setInt(2, ObjectConstants.getTypeAsIntForObject(object));
                ps.setInt(3, object.getID());

                DataSource.execute(ps);
            }
            catch (Exception e)
            {
                jamfLog.error("", e);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

            triggerRefresh();
        }
    }

    /**
     * Bulk form for raw IDs of one type: deletes existing rows linking these IDs to this site
     * through DataSource.batchExecute, inserts one row per ID in a single JDBC batch, then
     * refreshes. Other memberships are untouched. Example: IDs 10 and 11 with site 3 end with
     * exactly one row each for site 3.
     */
    public static void addSiteToObjectIds(Collection<Integer> ids, final int objectType, final int siteId)
    {
        DataSource.batchExecute(BATCH_DELETE_SQL, ids, new DataSource.BatchExecutor()
        {
            @Override
            public void prepare(PreparedStatement ps) throws SQLException
            {
                ps.setInt(1, objectType);
                ps.setInt(2, siteId);
            }
        });

        // now add the ids back in
        PreparedStatement ps = null;
        try
        {
            // One statement is reused; each ID adds a batch entry bound in INSERT_SQL's order of
            // site, type and ID.
            ps = DataSource.prepareStatementForExecute(INSERT_SQL);

            for (int id : ids)
            {
                ps.setInt(1, siteId);
                ps.setInt(2, objectType);
                ps.setInt(3, id);

                ps.addBatch();
            }

            ps.executeBatch();
        }
        catch (SQLException e)
        {
            // Only SQLException is caught here; the refresh below still runs after a logged
            // failure.
            jamfLog.error(e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        // refresh all the things!
        triggerRefresh();
    }

    /**
     * Uses the type from ObjectConstants and refreshes if any row was deleted.
     */
    public static int removeSiteForObject(CRUDObject object)
    {
        return removeSiteForObject(object, null, true);
    }

    public static int removeSiteForObject(CRUDObject object, boolean shouldRefreshOnChange)
    {
        return removeSiteForObject(object, null, shouldRefreshOnChange);
    }

    /**
     * A null objectType falls back to ObjectConstants.getTypeAsIntForObject; an explicit value
     * overrides it. Returns the rows deleted, or 0 on failure, and refreshes only when
     * shouldRefreshOnChange is true and at least one row went away.
     */
    public static int removeSiteForObject(CRUDObject object, Integer objectType, boolean shouldRefreshOnChange)
    {
        int rowsChanged = 0;

        if (objectType == null)
        {
            objectType = ObjectConstants.getTypeAsIntForObject(object);
        }

        PreparedStatement ps = null;

        try
        {
            String STATEMENT_DELETE = "DELETE FROM site_objects WHERE object_type=? AND object_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, objectType);
            ps.setInt(2, object.getID());

            rowsChanged = DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        if (shouldRefreshOnChange && rowsChanged >= 1)
        {
            new SiteHelper().updateClustersLastUpdateEpoch();
            new SiteHelper().refresh();
        }

        return rowsChanged;
    }

    /**
     * Groups IDs by getObjectID so each type needs one DELETE with an IN list; objects of type A
     * with IDs 4 and 9 plus one of type B with ID 2 give two statements. Always refreshes, even
     * for an empty collection.
     */
    public static void removeSiteForObjects(Collection<? extends CRUDObject> objects)
    {
        Map<Integer, Collection<Integer>> idsByType = new HashMap<Integer, Collection<Integer>>();

        for (CRUDObject object : objects)
        {
            if (!idsByType.containsKey(object.getObjectID()))
            {
                idsByType.put(object.getObjectID(), new ArrayList<Integer>());
            }

            idsByType.get(object.getObjectID()).add(object.getID());
        }

        for (Integer typeId : idsByType.keySet())
        {
            PreparedStatement ps = null;

            try
            {
                String STATEMENT_DELETE = "DELETE FROM site_objects WHERE object_type=? AND object_id IN " + SQLUtils.generateInClause(idsByType.get(typeId));

                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, typeId);

                DataSource.execute(ps);
            }
            catch (Exception e)
            {
                jamfLog.error(e, e);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }

        new SiteHelper().updateClustersLastUpdateEpoch();
        new SiteHelper().refresh();
    }

    /**
     * Counts all rows of sites as one metric with an empty metricType label;
     * buildFrequencyDistributionList turns the result into FreqWrapper entries.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM sites");
    }

    @SuppressWarnings({"UnusedParameters", "EmptyMethod"})
    private static void createOneToSiteObjects(Site site)
    {
    }

    /**
     * Removes records tied to the site before the site row goes: a BYO profile found by site ID is
     * disabled and saved, then deleted, and a network integration for the site is deleted.
     */
    private static void deleteOneToSiteObjects(Site site) throws Exception
    {
        ObjectUtils.ifNotNull(SpringBridge.beans().getBYOProfileHelper().getBYOProfileBySiteID(site.getID()), new ObjectUtils.ObjectCallback<BYOProfile>()
        {
            @Override
            public void callback(BYOProfile byoProfile) throws Exception
            {
                byoProfile.setEnabled(false);
                byoProfile.update(null);

                byoProfile.delete(null);
            }
        });

        NetworkIntegration ni = NetworkIntegrationHelper.getNetworkIntegrationBySite(site.getID());

        if (ni != null)
        {
            new NetworkIntegrationHelper().delete(ni, null);
        }
    }

    /**
     * Uses the object's own getObjectID as the type.
     */
    public static Sites getSitesForObject(CRUDObject o)
    {
        return getSitesForObject(o.getID(), o.getObjectID());
    }

    /**
     * Scans the cached sites, so the answer reflects the last refresh; the Live methods read the
     * database instead. An ID of zero or below returns an empty Sites, and an object in several
     * sites appears once per site, in site-name order.
     */
    public static Sites getSitesForObject(int objectID, int objectType)
    {
        Sites output = new Sites();
        jamfLog.trace("Search for site for ObjectID:" + objectID);
        try
        {
            if (objectID > 0)
            {
                for (Site s : sites)
                {
                    if (s.containsObject(objectID, objectType))
                    {
                        jamfLog.trace("Found object in Site: " + s);
                        output.add(s);
                    }
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.debug("Error getting site for object", e);
        }

        return output;
    }

    /**
     * Inserts one row without checking for an existing one and without refreshing; returns the
     * count from DataSource.execute, or 0 on failure. The column order here is type, object, site,
     * unlike INSERT_SQL, so the bind order differs too.
     */
    private static int addSite(CRUDObject o, int siteID)
    {
        int numAdded = 0;

        PreparedStatement ps = null;

        try
        {
            String STATEMENT_INSERT = "INSERT INTO site_objects (object_type, object_id, site_id) VALUES(?, ?, ?)";

            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);

            ps.setInt(1, o.getObjectID());
            ps.setInt(2, o.getID());
            ps.setInt(3, siteID);

            numAdded = DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return numAdded;
    }

    /**
     * Returns the non-null entries of sites that user.getSites() does not already contain; a null
     * user yields an empty Sites.
     */
    public static Sites getSitesAddedToUser(User user, Sites sites)
    {
        Sites futureSites = new Sites();

        if (user != null)
        {
            for (Site site : sites)
            {
                if (site != null)
                {
                    if (!user.getSites().containsSite(site.getID()))
                    {
                        futureSites.add(site);
                    }
                }
            }
        }

        return futureSites;
    }

    /**
     * Only full-access accounts get anything: all cached sites minus those the cache links to the
     * user. Any other access level yields an empty Sites.
     */
    public static Sites getAvailableSites(Account account, User user)
    {
        Sites availableSites = new Sites();

        if (account.getAccessLevel() == Account.AccessLevelType.FullAccess)
        {
            availableSites.addAll(SiteHelper.getSites());
            availableSites.removeAll(SiteHelper.getSitesForObject(user));
        }

        return availableSites;
    }

    /**
     * Rewrites the object's memberships from its own getSites() only when at least one site exists
     * and the object reports itself site aware; a change triggers a refresh.
     */
    public static void updateSiteForTargetObjectIfAware(CRUDObject targetObject)
    {
        if (isSiteAware() && targetObject.isSiteAware())
        {
            updateSiteForObject(targetObject, targetObject.getSites());
        }
    }
}
