/*
 * Loads and saves the one-row distribution_technology_settings table and caches the result in a
 * static field. refresh reloads the cache through read, and getDistributionTechnologySettings
 * returns it. allScriptsHaveBeenUploaded writes the migration flag and then refreshes. The cache
 * stays null until refresh has run at least once.
 */
package com.pelreren.jss.objects.distributiontechnology;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.user.Account;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class DistributionTechnologySettingsHelper extends CRUDHelper<DistributionTechnologySettings>
{
    private static Logger jamfLog = Logger.getLogger(DistributionTechnologySettingsHelper.class);
    /**
     * Written only by refresh, read by getDistributionTechnologySettings, and shared by all
     * instances.
     */
    private static DistributionTechnologySettings distributionTechnologySettings = null;

    public DistributionTechnologySettingsHelper()
    {
        super(new DistributionTechnologySettings());
    }

    @Override
    protected boolean create(DistributionTechnologySettings dts)
    {
        // Don't add and delete from distribution_technology_settings
        // The single row in the db represents whether script migration is complete or not.
        return false;
    }

    @Override
    protected DistributionTechnologySettings read(int id)
    {
        DistributionTechnologySettings distributionTechSettings = new DistributionTechnologySettings();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // The id argument is not used: every row is selected and only the first one is read.
            String STATEMENT_SELECT = "SELECT * FROM distribution_technology_settings";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                distributionTechSettings = new DistributionTechnologySettings(rs);
            }

            DataSource.closeResultSet(ps, rs);

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // If the table is empty or the query throws, the default settings are returned, with the
        // flag false and the retry limit 0.
        return distributionTechSettings;
    }

    @Override
    protected boolean update(DistributionTechnologySettings distTechSettings)
    {
        PreparedStatement ps = null;
        boolean output = false;

        try {

            // The table is emptied before the insert so that exactly one row remains after a
            // successful update.
            String TRUNCATE = "TRUNCATE distribution_technology_settings";

            ps = DataSource.prepareStatementForExecute(TRUNCATE);
            DataSource.execute(ps);

            String STATEMENT_UPDATE = "INSERT INTO distribution_technology_settings " +
                " (script_migration_complete) VALUES (?)";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            // Only the migration flag is written, and client_http_max_retry is not part of the
            // insert.
            ps.setInt(1, distTechSettings.isScriptMigrationToJSSComplete() ? 1 : 0);

            DataSource.execute(ps);

            // Reached only when both statements ran without an exception, and any failure is
            // logged and false is returned.
            output = true;

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }

        return output;
    }

    @Override
    protected boolean delete(DistributionTechnologySettings object)
    {
        // Don't add and delete from distribution_technology_settings
        // The single row in the db represents whether script migration is complete or not.
        return false;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return null;
    }

    @Override
    public void refresh()
    {
        // A fresh helper reads the row, and the 0 passed in is ignored by read.
        distributionTechnologySettings = new DistributionTechnologySettingsHelper().read(0);

        super.refresh();
    }

    public static DistributionTechnologySettings getDistributionTechnologySettings()
    {
        return distributionTechnologySettings;
    }

    public static boolean allScriptsHaveBeenUploaded(Account user)
    {
        DistributionTechnologySettings dtSettings = new DistributionTechnologySettings();
        dtSettings.setScriptMigrationToJSSComplete(true);

        DistributionTechnologySettingsHelper dtsh = new DistributionTechnologySettingsHelper();
        // On a failed update the cache is not refreshed and false is returned. On success the
        // cache is reloaded, so later callers of getDistributionTechnologySettings see the new
        // flag.
        if (!dtsh.update(dtSettings, user)) {
            return false;
        }
        dtsh.refresh();

        return true;
    }
}
