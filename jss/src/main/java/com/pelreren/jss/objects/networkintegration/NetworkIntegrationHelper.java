/*
 * Stores network integration settings and their compliance rows for two device types through
 * DataSource, and keeps a static cache of all integrations indexed by id and by site. create
 * inserts an empty settings row to get a generated id and then hands off to update, which writes
 * the settings columns and upserts the compliance row for each device type. read and refresh load
 * settings rows and attach both compliance records through fillComplianceSettings. refresh fills
 * temporary collections and assigns the static fields at the end, so the static getters,
 * getAvailableSites and getDependsOn work on the last refreshed data and find nothing before the
 * first refresh. The remaining static methods turn enum values, saved searches and sites into
 * select options for the front end.
 */
package com.pelreren.jss.objects.networkintegration;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHelper;
import com.pelreren.jss.objects.advancedsearch.AdvancedSearch;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;

public class NetworkIntegrationHelper extends com.pelreren.jss.objects.CRUDHelper<com.pelreren.jss.objects.networkintegration.NetworkIntegration>
{

    private static final org.apache.log4j.Logger jamfLog = org.apache.log4j.Logger.getLogger(com.pelreren.jss.objects.networkintegration.NetworkIntegrationHelper.class);
    /**
     * Sentinel option value. getSitesAsSelectOptions adds it only when the integration is new and
     * every site, NO_SITE included, already has an integration.
     */
    public static final int NO_SITES_AVAILABLE = -2;

    /**
     * Shared by all helper instances and replaced wholesale by refresh, never edited in place.
     */
    private static java.util.List<com.pelreren.jss.objects.networkintegration.NetworkIntegration> networkIntegrations;
    /**
     * Keyed by the id of the site each integration belongs to. A later row for the same site
     * overwrites an earlier one, so one integration per site is indexed.
     */
    private static java.util.Map<Integer, NetworkIntegration> networkIntegrationBySite;
    private static java.util.Map<Integer, NetworkIntegration> networkIntegrationById;

    public NetworkIntegrationHelper()
    {
        super(new com.pelreren.jss.objects.networkintegration.NetworkIntegration());
    }

    @Override
    protected boolean create(com.pelreren.jss.objects.networkintegration.NetworkIntegration object)
    {
        boolean success = true;
        java.sql.PreparedStatement ps = null;
        // Inserts a row with only default values so the database assigns the id. The real column
        // values are written by update afterwards.
        String sql = "INSERT INTO network_integration_settings () VALUES ()";
        try
        {
            ps = DataSource.prepareStatementForAutoID(sql);
            int id = DataSource.executeInsertAndReturnAutoID(ps);
            object.setID(id);
            // Writes the fields and both compliance rows under the id just assigned to the object.
            update(object);
        }
        catch (Exception t)
        {
            jamfLog.error("", t);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    @Override
    protected com.pelreren.jss.objects.networkintegration.NetworkIntegration read(int id)
    {
        // Stays null when no row matches or the query throws, so callers get null rather than an
        // exception.
        com.pelreren.jss.objects.networkintegration.NetworkIntegration result = null;
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        String sql = "SELECT * FROM network_integration_settings WHERE network_integration_settings_id=?";
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                result = new com.pelreren.jss.objects.networkintegration.NetworkIntegration(rs);
            }
        }
        catch (Exception t)
        {
            jamfLog.error("", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // Compliance rows are loaded only after the settings result set is closed, each through
        // its own query.
        if (result != null)
        {
            fillComplianceSettings(result);
        }
        return result;
    }

    /**
     * After this runs, both compliance fields are non-null: a missing compliance row becomes a
     * default NetworkIntegrationCompliance. getDependsOn relies on this when it dereferences them
     * for every cached integration.
     */
    private void fillComplianceSettings(NetworkIntegration ni)
    {
        // device type 1 holds the computer settings, 21 the mobile device settings
        com.pelreren.jss.objects.networkintegration.NetworkIntegration.NetworkIntegrationCompliance computerCompliance =
                readComplianceSetting(ni.getID(), 1);
        if (computerCompliance == null)
        {
            computerCompliance =
                    new com.pelreren.jss.objects.networkintegration.NetworkIntegration.NetworkIntegrationCompliance();
        }
        ni.setComputerCompliance(computerCompliance);
        com.pelreren.jss.objects.networkintegration.NetworkIntegration.NetworkIntegrationCompliance mobileDeviceCompliance =
                readComplianceSetting(ni.getID(), 21);
        if (mobileDeviceCompliance == null)
        {
            mobileDeviceCompliance =
                    new com.pelreren.jss.objects.networkintegration.NetworkIntegration.NetworkIntegrationCompliance();
        }
        ni.setMobileDeviceCompliance(mobileDeviceCompliance);
    }

    @Override
    protected boolean update(com.pelreren.jss.objects.networkintegration.NetworkIntegration object)
    {
        boolean success = true;
        java.sql.PreparedStatement ps = null;
        String sql = "UPDATE network_integration_settings" +
                " SET name=?," +
                " network_integration_type=?," +
                " computer_passcode_encrypted=?," +
                " computer_passcode_type=?" +
                " WHERE network_integration_settings_id=?";
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            int i = 1;
            ps.setString(i++, object.getName());
            ps.setInt(i++, object.getNetworkIntegrationType().getTypeId());
            // The passcode goes through PasswordService.encrypt before it is stored.
            ps.setString(i++, com.pelreren.jss.utils.PasswordService.encrypt(object.getComputerPasscode()));
            ps.setInt(i++, object.getComputerPasscodeType().getValue());
            ps.setInt(i++, object.getID());
            DataSource.execute(ps);
            // Reached only when the settings UPDATE did not throw. An exception there skips the
            // compliance rows and makes update return false.
            updateComplianceSettings(object);
        }
        catch (Exception t)
        {
            jamfLog.error("", t);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * Null compliance objects are replaced with defaults, so a row is still written for both
     * device types even for integrations built without compliance settings.
     */
    private void updateComplianceSettings(com.pelreren.jss.objects.networkintegration.NetworkIntegration networkIntegration)
    {
        com.pelreren.jss.objects.networkintegration.NetworkIntegration.NetworkIntegrationCompliance computerCompliance =
                networkIntegration.getComputerCompliance();
        if (computerCompliance == null)
        {
            computerCompliance =
                    new com.pelreren.jss.objects.networkintegration.NetworkIntegration.NetworkIntegrationCompliance();
        }
        updateComplianceSetting(networkIntegration.getID(),
                1,
                computerCompliance.getSavedSearchId(),
                computerCompliance.getFailureReason(),
                computerCompliance.getRemediation());
        com.pelreren.jss.objects.networkintegration.NetworkIntegration.NetworkIntegrationCompliance mobileDeviceCompliance =
                networkIntegration.getMobileDeviceCompliance();
        if (mobileDeviceCompliance == null)
        {
            mobileDeviceCompliance =
                    new com.pelreren.jss.objects.networkintegration.NetworkIntegration.NetworkIntegrationCompliance();
        }
        updateComplianceSetting(networkIntegration.getID(),
                21,
                mobileDeviceCompliance.getSavedSearchId(),
                mobileDeviceCompliance.getFailureReason(),
                mobileDeviceCompliance.getRemediation());
    }

    /**
     * Upsert in three steps. A SELECT checks whether a row exists for this integration and device
     * type, an INSERT creates the bare row if it does not, and an UPDATE then sets the search id,
     * failure reason and remediation. Errors are logged and swallowed, so the caller cannot tell
     * whether the row was saved.
     */
    private void updateComplianceSetting(int networkIntegrationId, int typeId, int searchId, String failureReason, String remediation)
    {
        boolean exists = false;
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        String sql = "SELECT * FROM network_integration_compliance" +
                " WHERE network_integration_settings_id=?" +
                " AND device_type=?";
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, networkIntegrationId);
            ps.setInt(2, typeId);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                exists = true;
            }
        }
        catch (Exception t)
        {
            jamfLog.error("", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // If the SELECT threw, exists is still false, so an insert is attempted before the update.
        if (!exists)
        {
            insertComplianceSetting(networkIntegrationId, typeId);
        }
        sql = "UPDATE network_integration_compliance" +
                " SET saved_search_id=?," +
                " failure_reason=?," +
                " remediation=?" +
                " WHERE network_integration_settings_id=?" +
                " AND device_type=?";
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, searchId);
            ps.setString(2, failureReason);
            ps.setString(3, remediation);
            ps.setInt(4, networkIntegrationId);
            ps.setInt(5, typeId);
            DataSource.execute(ps);
        }
        catch (Exception t)
        {
            jamfLog.error("", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Creates the row with only its key columns. The other columns hold their database defaults
     * until the UPDATE in updateComplianceSetting fills them.
     */
    private void insertComplianceSetting(int networkIntegrationId, int typeId)
    {
        java.sql.PreparedStatement ps = null;
        String sql = "INSERT INTO network_integration_compliance" +
                " (network_integration_settings_id, device_type)" +
                " VALUES (?,?)";
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, networkIntegrationId);
            ps.setInt(2, typeId);
            DataSource.execute(ps);
        }
        catch (Exception t)
        {
            jamfLog.error("", t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Returns null when there is no row for this integration and device type, or when the query
     * fails. fillComplianceSettings turns that null into a default object.
     */
    private com.pelreren.jss.objects.networkintegration.NetworkIntegration.NetworkIntegrationCompliance readComplianceSetting(int networkIntegrationId, int typeId)
    {
        com.pelreren.jss.objects.networkintegration.NetworkIntegration.NetworkIntegrationCompliance result = null;
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        String sql = "SELECT * FROM network_integration_compliance" +
                " WHERE network_integration_settings_id=?" +
                " AND device_type=?";
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, networkIntegrationId);
            ps.setInt(2, typeId);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                result = new com.pelreren.jss.objects.networkintegration.NetworkIntegration.NetworkIntegrationCompliance();
                result.setSavedSearchId(rs.getInt("saved_search_id"));
                result.setFailureReason(rs.getString("failure_reason"));
                result.setRemediation(rs.getString("remediation"));
            }
        }
        catch (Exception t)
        {
            jamfLog.error("", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return result;
    }

    /**
     * The query filters only on the integration id, so it removes the compliance rows of both
     * device types at once.
     */
    private void deleteComplianceSettings(int networkIntegrationId)
    {
        java.sql.PreparedStatement ps = null;
        String sql = "DELETE FROM network_integration_compliance" +
                " WHERE network_integration_settings_id=?";
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, networkIntegrationId);
            DataSource.execute(ps);
        }
        catch (Exception t)
        {
            jamfLog.error("", t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * The return value reports only the settings DELETE. The compliance rows and the API mapping
     * are removed afterwards whether or not that DELETE succeeded.
     */
    @Override
    protected boolean delete(com.pelreren.jss.objects.networkintegration.NetworkIntegration object)
    {
        boolean success = true;
        java.sql.PreparedStatement ps = null;
        String sql = "DELETE FROM network_integration_settings" +
                " WHERE network_integration_settings_id=?";
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
        }
        catch (Exception t)
        {
            jamfLog.error("", t);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        deleteComplianceSettings(object.getID());
        NetworkIntegrationApiMappingHelper.deleteApiMapping(object.getID());
        return success;
    }

    /**
     * Builds fresh collections locally and assigns them to the static fields only after compliance
     * settings and API mappings are filled. Each static field is therefore replaced by a fully
     * populated collection.
     */
    @Override
    public void refresh()
    {
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        String sql = "SELECT * FROM network_integration_settings";
        java.util.List<NetworkIntegration> networkIntegrationsTmp =
                new java.util.ArrayList<NetworkIntegration>();
        java.util.Map<Integer, NetworkIntegration> networkIntegrationBySiteTmp =
                new java.util.HashMap<Integer, NetworkIntegration>();
        java.util.Map<Integer, NetworkIntegration> networkIntegrationByIdTmp =
                new java.util.HashMap<Integer, NetworkIntegration>();
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                NetworkIntegration ni = new NetworkIntegration(rs);
                // The site is resolved for each row. If two integrations resolve to the same site
                // id, the later row wins in the by-site map.
                int siteId =
                        SiteHelper.getSiteForObject(ni).getID();
                networkIntegrationsTmp.add(ni);
                networkIntegrationBySiteTmp.put(siteId, ni);
                networkIntegrationByIdTmp.put(ni.getID(), ni);
            }
        }
        catch (Exception t)
        {
            // If reading fails partway, the rows read so far are still filled and published below.
            jamfLog.error("", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // Compliance queries run after the settings result set has been closed.
        for (NetworkIntegration ni : networkIntegrationsTmp)
        {
            fillComplianceSettings(ni);
        }
        // The API mapping helper receives the list after compliance is filled but before it is
        // published.
        NetworkIntegrationApiMappingHelper.updateMappings(networkIntegrationsTmp);
        networkIntegrations = networkIntegrationsTmp;
        networkIntegrationBySite = networkIntegrationBySiteTmp;
        networkIntegrationById = networkIntegrationByIdTmp;
        super.refresh();
    }

    /**
     * Returns the cached list itself, not a copy, and null until refresh has run once.
     */
    public static java.util.List<com.pelreren.jss.objects.networkintegration.NetworkIntegration> getNetworkIntegrations()
    {
        return networkIntegrations;
    }

    /**
     * Returns null when no integration is bound to that site id.
     */
    public static com.pelreren.jss.objects.networkintegration.NetworkIntegration getNetworkIntegrationBySite(int siteId)
    {
        return networkIntegrationBySite.get(siteId);
    }

    public static com.pelreren.jss.objects.networkintegration.NetworkIntegration getNetworkIntegrationById(int networkIntegrationId)
    {
        return networkIntegrationById.get(networkIntegrationId);
    }

    /**
     * Groups by the stored type id, so each distinct network_integration_type yields one count
     * under the cnt and metricType aliases.
     */
    @Override
    public java.util.List<com.pelreren.jss.objects.metrics.FreqWrapper> getFrequencyDistributionMetric()
    {
        return buildFrequencyDistributionList(
                "SELECT COUNT(*) AS cnt,network_integration_type AS metricType " +
                        "FROM network_integration_settings " +
                        "GROUP BY network_integration_type");
    }

    /**
     * Option values are type ids, so the None constant contributes -1 alongside the real types.
     */
    public static InputField.SelectOptions getTypeOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (NetworkIntegrationType type : NetworkIntegrationType.values())
        {
            options.addOption(type.getTypeId(), type.getDisplayValue());
        }
        return options;
    }

    /**
     * The -1 None entry comes first. The search list is copied into a new ArrayList, so
     * filterArrayList trims the copy and not the helper's list.
     */
    public static Object getComputerComplianceSearches(Site currentSite)
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(-1, "None");

        java.util.List<AdvancedComputerSearch> inSite =
                new java.util.ArrayList<AdvancedComputerSearch>(AdvancedComputerSearchHelper.getComputerSearches());
        // A null site, or a site with id -1, skips filtering, so all computer searches are
        // offered.
        if (currentSite != null && currentSite.getID() != -1)
        {
            currentSite.filterArrayList(inSite);
        }
        for (AdvancedComputerSearch s : inSite)
        {
            options.addOption(s.getID(), s.getName());
        }
        return options;
    }

    public static Object getMobileDeviceComplianceSearches(Site currentSite)
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(-1, "None");

        // Copied for the same reason as in the computer variant, so site filtering does not alter
        // the helper's list.
        java.util.List<AdvancedMobileDeviceSearch> inSite =
                new java.util.ArrayList<AdvancedMobileDeviceSearch>(AdvancedMobileDeviceSearchHelper.getMobileDeviceSearches());
        if (currentSite != null && currentSite.getID() != -1)
        {
            currentSite.filterArrayList(inSite);
        }
        for (AdvancedMobileDeviceSearch s : inSite)
        {
            options.addOption(s.getID(), s.getName());
        }
        return options;
    }

    /**
     * Option values come from getValue, the same number update stores in computer_passcode_type.
     */
    public static Object getComputerPasscodeTypeOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (NetworkIntegration.ComputerPasscodeType type : NetworkIntegration.ComputerPasscodeType.values())
        {
            options.addOption(type.getValue(), type.getDisplayValue());
        }
        return options;
    }

    /**
     * Looks for cached integrations whose compliance points at the given saved search. For
     * example, a COMPUTER search with id 7 returns each integration whose computer compliance
     * saved search id is 7. A dependency that is not an AdvancedSearch, or a search type other
     * than COMPUTER and MOBILE_DEVICE, yields an empty list.
     */
    @Override
    public java.util.List<NetworkIntegration> getDependsOn(CRUDObject dependency)
    {
        java.util.List<NetworkIntegration> results = new java.util.ArrayList<NetworkIntegration>();
        if (dependency instanceof AdvancedSearch)
        {
            AdvancedSearch search = (AdvancedSearch) dependency;
            switch (search.getSearchType())
            {
                case COMPUTER:
                    for (NetworkIntegration ni : NetworkIntegrationHelper.getNetworkIntegrations())
                    {
                        if (ni.getComputerCompliance().getSavedSearchId() == search.getID())
                        {
                            results.add(ni);
                        }
                    }
                    break;
                case MOBILE_DEVICE:
                    for (NetworkIntegration ni : NetworkIntegrationHelper.getNetworkIntegrations())
                    {
                        if (ni.getMobileDeviceCompliance().getSavedSearchId() == search.getID())
                        {
                            results.add(ni);
                        }
                    }
                    break;
            }
        }
        return results;
    }

    /**
     * Starts from the sites that have no integration yet. If the integration already exists (id
     * not -1), its own site is taken in networkIntegrationBySite, so that site is added back here.
     * For example, with sites A and B, an integration on A and nothing on B or NO_SITE, the
     * options are B, NO_SITE, then A.
     */
    public static InputField.SelectOptions getSitesAsSelectOptions(NetworkIntegration ni)
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (Site site : getAvailableSites())
        {
            options.addOption(site.getID(), site.getName());
        }

        if (ni.getID() != -1)
        {
            Site site = SiteHelper.getSiteForObject(ni);
            options.addOption(site.getID(), site.getName());
        }

        // The list is empty only when every site and NO_SITE are taken and the integration is new.
        // The sentinel then gives the form a single placeholder entry.
        if (options.isEmpty())
        {
            options.addOption(NO_SITES_AVAILABLE, "No Available Sites");
        }

        return options;
    }

    /**
     * Appends NO_SITE to the known sites and keeps those whose id has no entry in
     * networkIntegrationBySite, so the result depends on refresh having filled that map.
     */
    public static java.util.List<Site> getAvailableSites()
    {
        java.util.List<Site> sites = new java.util.ArrayList<Site>(SiteHelper.getSites());
        sites.add(Site.NO_SITE);
        java.util.List<Site> available = new java.util.ArrayList<Site>(sites.size());
        for (Site site : sites)
        {
            if (networkIntegrationBySite.get(site.getID()) == null)
            {
                available.add(site);
            }
        }
        return available;
    }
}
