/*
 * Keeps a single stored activation code. update replaces the contents of the activation_code table
 * with one row, read loads that row back, and refresh caches the loaded value in a static field
 * that getActivationCode and isTrialExpired read. On hosted instances, refresh also asks the cloud
 * content manager whether the code is a valid subscription, stores that flag in the CCM settings
 * and starts a distribution point refresh before the base refresh runs. Create and delete both
 * return false, so the row changes only through update.
 */
package com.pelreren.jss.objects.system.activationcode;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.cloud.JAMFCloudHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointType;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CcmSettings;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CcmSettingsHelper;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CloudContentManager;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.CcmClientFactoryImpl;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class ActivationCodeHelper extends CRUDHelper<ActivationCode> {

    private static final Logger jamfLog = Logger.getLogger(ActivationCodeHelper.class);
    /**
     * Shared by the whole process and null until refresh runs; isTrialExpired treats null as
     * expired.
     */
    private static ActivationCode activationCode = null;

    public ActivationCodeHelper() {
        super(new ActivationCode());
    }

    @Override
    protected boolean create(ActivationCode obj) {
        // Creating is refused; a new code is stored through update, which replaces whatever row
        // exists.
        return false;
    }

    @Override
    protected ActivationCode read(int id) {
        // Returned blank when the table has no rows, and returned as it stands when the query
        // throws.
        ActivationCode code = new ActivationCode();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT = "SELECT * FROM activation_code";

            // Get data
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);

            // The id argument is not used: every row is read and the last one wins, which is the
            // single row that update leaves behind.
            while (rs.next()) {
                code = new ActivationCode(rs);

            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return code;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return code;
    }

    @Override
    protected boolean update(ActivationCode obj) {
        ActivationCode code = obj;
        PreparedStatement ps = null;
        try {
            String STATEMENT_TRUNCATE = "TRUNCATE activation_code";

            // Clear the stored activation code before inserting the new one
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            // The table is truncated first so that it holds only the inserted row; if the insert
            // then fails, the table is left empty and false is returned.
            DataSource.execute(ps);

            String STATEMENT_INSERT =
                "INSERT INTO activation_code " +
                    "(activation_code, institution_name) VALUES (?, ?)";

            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setString(1, code.getActivationCode());
            ps.setString(2, code.getInstitutionName());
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
    protected boolean delete(ActivationCode obj) {
        // Deleting is refused; the stored row can only be replaced through update.
        return false;
    }

    public void refresh() {
        // Loads through a fresh helper into the static cache, so every later call to
        // getActivationCode sees this value.
        activationCode = new ActivationCodeHelper().read(0);

        if (JAMFCloudHelper.isHosted()) {
            try {
                // Any exception from here on, including while reading or saving the settings, is
                // logged as a warning and the rest of refresh still runs.
                CcmSettings ccmSettings = CcmSettingsHelper.getInstance().getCcmSettings();

                // Put in a mock CloudDistributionPoint object with CCM type for the CCMClientFactory
                CloudDistributionPoint cloudDistributionPoint = new CloudDistributionPoint();
                cloudDistributionPoint.setType(CloudDistributionPointType.CloudContentManager);

                CloudContentManager cloudContentManager = new CloudContentManager(cloudDistributionPoint, new CcmClientFactoryImpl());

                // Check if the jss is a valid subscription and set it
                ccmSettings.setIsValidSubscription( cloudContentManager.isJSSValidForCCM(activationCode.getActivationCode()) );

                // Save it back into the database
                CcmSettingsHelper.getInstance().saveCcmSettings(ccmSettings);

                // Start the CCM Job
                CloudDistributionPointHelper.triggerRefresh();
            } catch (Exception e) {

                /*
                 * A failure here shouldn't disrupt the cloud activation process. So just warn and log.
                 */

                jamfLog.warn("Error communicating with JAMF Cloud Content Manager.", e);
            }
        }

        // Runs after the cache is set and, when hosted, after the CCM check, whether or not that
        // check threw.
        super.refresh();
    }

    /**
     * Returns the code cached by the last refresh, or null if refresh has never run.
     */
    public static synchronized ActivationCode getActivationCode() {
        return activationCode;
    }

    public static boolean isTrialExpired() {
        // A missing or empty code counts as an expired trial.
        if (activationCode == null || activationCode.getActivationCode().equals("")) {
            jamfLog.debug("No activation code found.");
            return true;
        } else {

            // If this instance has a trial and is invalid, than trial expired.
            if (activationCode.getACValidator().getLicenseType().equals("Trial") && !activationCode.getACValidator().isValid(0)) {
                // isValid(0) skips the computer count check, so only a trial code that is past its
                // expiry or fails to decode reaches this line.
                jamfLog.debug("Trial activation code expired.");
                return true;
            }

            // all other scenarios should show the jss is still open...
            // aka commercial jss is always fine.
            return false;
        }
    }
    
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Always null; this helper supplies no frequency metric.
        return null;
    }
}
