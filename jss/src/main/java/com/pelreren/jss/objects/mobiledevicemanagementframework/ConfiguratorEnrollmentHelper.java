/*
 * Stores the single Configurator enrollment settings row in configurator_enrollment and caches it
 * in a static field. refresh reads the row into that cache, which getConfiguratorEnrollment
 * returns, so the getter gives null until refresh has run once. create and delete always return
 * false, and update replaces the whole table with one row.
 */
package com.pelreren.jss.objects.mobiledevicemanagementframework;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class ConfiguratorEnrollmentHelper extends CRUDHelper<ConfiguratorEnrollment> {

    private static Logger jamfLog = Logger.getLogger(ConfiguratorEnrollmentHelper.class);

    public ConfiguratorEnrollmentHelper() {
        super(new ConfiguratorEnrollment());
    }

    /**
     * Shared across all helper instances; written only by refresh.
     */
    private static ConfiguratorEnrollment configuratorEnrollment = null;

    @Override
    public void refresh() {
        // read ignores its id, so 0 just selects the single settings row.
        configuratorEnrollment = new ConfiguratorEnrollmentHelper().read(0);
        super.refresh();
    }

    @Override
    protected boolean create(ConfiguratorEnrollment object) {
        return false;
    }

    @Override
    protected ConfiguratorEnrollment read(int id) {
        // Default settings returned when the table is empty or the query fails.
        ConfiguratorEnrollment configuratorEnrollment = new ConfiguratorEnrollment();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
//@formatter:off
            final String STATEMENT_SELECT = "SELECT * FROM configurator_enrollment";
//@formatter:on
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);

            rs = DataSource.executeQuery(ps);
            // Only the first row is used.
            if (rs.next()) {
                configuratorEnrollment = new ConfiguratorEnrollment(rs);
            }
        } catch (Exception e) {
            // Errors are logged and the default object is returned instead.
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return configuratorEnrollment;
    }

    @Override
    protected boolean update(ConfiguratorEnrollment object) {

        ConfiguratorEnrollment configuratorEnrollment = object;

        PreparedStatement ps = null;
        try {
//@formatter:off
            final String STATEMENT_TRUNCATE = "TRUNCATE configurator_enrollment";
//@formatter:on
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);

            // The table is emptied before the insert, so it holds at most the row written here.
            DataSource.execute(ps);

//@formatter:off
            final String STATEMENT_UPDATE = "INSERT INTO configurator_enrollment " +
                    " (allow_url_enrollment, allow_invitation_enrollment, require_authentication, authentication_prompt)" +
                    " VALUES (?, ?, ?, ?)";
//@formatter:on
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            // Booleans are stored as 1 or 0.
            ps.setInt(1, configuratorEnrollment.isUrlEnrollmentAllowed() ? 1 : 0);
            ps.setInt(2, configuratorEnrollment.isInvitationEnrollmentAllowed() ? 1 : 0);
            ps.setInt(3, configuratorEnrollment.isAuthenticationRequired() ? 1 : 0);
            ps.setString(4, configuratorEnrollment.getAuthenticationPrompt());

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
    protected boolean delete(ConfiguratorEnrollment object) {
        return false;
    }

    public static ConfiguratorEnrollment getConfiguratorEnrollment() {
        return configuratorEnrollment;
    }

    /**
     * Counts the rows in configurator_enrollment under a blank metric type.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        //@formatter:off
        return buildFrequencyDistributionList(
                "SELECT COUNT(*) AS cnt,'' AS metricType FROM configurator_enrollment");
        //@formatter:on
    }
}
