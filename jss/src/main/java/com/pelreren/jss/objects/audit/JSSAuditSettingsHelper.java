package com.pelreren.jss.objects.audit;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class JSSAuditSettingsHelper extends CRUDHelper<JSSAuditSettings> {

    /**
     * Shared by every helper instance and read by the audit path on each log call; replaced as a
     * whole by refresh, never changed in place.
     */
    private static JSSAuditSettings jssAuditSettings = new JSSAuditSettings();
    /**
     * Logs under the audit helper's logger name, not this class's.
     */
    private static Logger jamfLog = Logger.getLogger(JSSAuditHelper.class);

    /**
     * Creates a helper working on the singleton audit settings
     */
    public JSSAuditSettingsHelper() {
        super(jssAuditSettings);
    }

    /**
     * Returns the singleton audit settings. <p>
     * Warning: Use this for reading settings only. Do not alter the settings
     * directly and save objects. Use the refresh method when updating settings.
     *
     * @return jssAuditSettings
     */
    public static JSSAuditSettings getJssAuditSettings() {
        return jssAuditSettings;
    }

    @Override
    protected boolean create(JSSAuditSettings object) {
        return true;
    }

    @Override
    protected JSSAuditSettings read(int id) {
        JSSAuditSettings settings = new JSSAuditSettings();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(
                    "SELECT * FROM jss_audit_settings;");

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                settings = new JSSAuditSettings(rs);
            }

        } catch (final Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return settings;
    }

    @Override
    protected boolean update(JSSAuditSettings object) {
        return true;
    }

    @Override
    protected boolean delete(JSSAuditSettings object) {
        return true;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }

    /**
     * Refresh the singleton reference
     */
    @Override
    public void refresh() {
        // Replaces the shared reference with a freshly read object before the base refresh, so
        // readers see either the old or the new settings, never half an update.
        JSSAuditSettingsHelper.jssAuditSettings = new JSSAuditSettingsHelper().read(0);
        super.refresh();
    }

}
