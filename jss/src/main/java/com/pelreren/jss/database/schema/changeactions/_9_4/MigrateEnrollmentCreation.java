package com.pelreren.jss.database.schema.changeactions._9_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.enrollment.Enrollment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;

/**
 * Builds one combined Enrollment record from the legacy computer and mobile device enrollment
 * settings and the optional management_framework_preferences table, then saves it with
 * update(null). Computer account, SSH, Self Service and signing settings are copied only when
 * computer enrollment was enabled. The flush and protected-enrollment flags are OR-ed across all
 * sources, so the migrated flag is on if any source had it on.
 */
@VersionChange(version = "9.4", order = VersionActionOrder.AFTER_CHANGE_ACTIONS)
public class MigrateEnrollmentCreation extends DatabaseVersionAction
{
    private static Logger jamfLog = Logger.getLogger(MigrateEnrollmentCreation.class);

    @Override
    public boolean process()
    {
        // This start time is used only for the elapsed-time debug message at the end.
        long start = System.currentTimeMillis();
        jamfLog.debug("Starting running MigrateEnrollmentCreation " + start);

        boolean success = true;

        // Any setting not assigned below keeps whatever default a new Enrollment has.
        Enrollment enrollment = new Enrollment();
        ComputerEnrollment computerEnrollment = ComputerEnrollment.loadComputerEnrollment();
        MobileDeviceEnrollment mobileDeviceEnrollment = MobileDeviceEnrollment.loadMobileDeviceEnrollment();

        boolean flushLocationInformationEnabled = false;
        boolean flushManagementHistoryEnabled = false;
        boolean protectedEnrollmentEnabled = false;

        // migrate the mac endpoint values
        if (computerEnrollment.isEnableEnrollment())
        {
            enrollment.setOsxEnableEnterpriseEnrollment(true);
            enrollment.setUserName(computerEnrollment.getUserName());
            enrollment.setPasswordType(computerEnrollment.getPasswordType());
            enrollment.setRandomPasswordLength(computerEnrollment.getRandomPasswordLength());
            enrollment.setPassword(computerEnrollment.getPassword());
            enrollment.setCreateAccount(computerEnrollment.isCreateAccount());
            enrollment.setConfigureSSH(computerEnrollment.isConfigureSSH());
            enrollment.setHideAccount(computerEnrollment.isHideAccount());
            enrollment.setLaunchSelfService(computerEnrollment.isLaunchSelfService());
            enrollment.setEnsureSSHRunning(computerEnrollment.isEnsureSSHRunning());
            enrollment.setDeveloperCertificateIdentityID(computerEnrollment.getDeveloperCertificateIdentityID());
            enrollment.setSigningEnabled(computerEnrollment.isSigningEnabled());
        }
        // These flags are taken from the computer settings even when computer enrollment was
        // disabled.
        flushLocationInformationEnabled = computerEnrollment.isFlushLocationInformationEnabled();
        flushManagementHistoryEnabled = computerEnrollment.isFlushPolicyHistoryEnabled();
        protectedEnrollmentEnabled = computerEnrollment.isProtectedEnrollment();

        // migrate the mobile device values
        enrollment.setIosEnableEnterpriseEnrollment(mobileDeviceEnrollment.isAllowEnrollmentWithoutInvitation());
        // BYO enrollment is always turned off for iOS and Android, whatever the legacy data held.
        enrollment.setIosEnableBYOEnrollment(false);
        enrollment.setAndroidEnableBYOEnrollment(false);

        // The flags are OR-ed together; for example, if computer enrollment has flush-location
        // false and mobile has it true, the result is true.
        flushLocationInformationEnabled |= mobileDeviceEnrollment.isFlushLocationInformationEnabled();
        flushManagementHistoryEnabled |= mobileDeviceEnrollment.isFlushManagementHistoryEnabled();
        protectedEnrollmentEnabled |= mobileDeviceEnrollment.isProtectedEnrollment();

        // the legacy table may already be dropped, in which case this throws and is ignored
        try
        {
            PreparedStatement ps = null;
            ResultSet rs = null;
            String SQL_STRING = "SELECT flush_management_history_on_remanage FROM management_framework_preferences";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                // Only the first row's value is used, and only a value of exactly 1 turns the flag
                // on.
                flushManagementHistoryEnabled |= rs.getInt(1) == 1;
            }
            DataSource.closeResultSet(ps, rs);

            SQL_STRING = "SELECT flush_location_information_on_remanage FROM management_framework_preferences";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                flushLocationInformationEnabled |= rs.getInt(1) == 1;
            }
            DataSource.closeResultSet(ps, rs);
        }
        catch (Throwable t)
        {
            // Any error here, including a missing table, is logged at debug level, and migration
            // continues with the flags gathered so far.
            jamfLog.debug("Exception checking for legacy values in the management_framework_preferences. This exception is expected if your upgrading from a version (9.0+) that has already dropped that table.", t);
        }

        // The combined protected-enrollment flag becomes the re-enrollment restriction on the new
        // record.
        enrollment.setRestrictRenrollment(protectedEnrollmentEnabled);
        enrollment.setFlushLocationInformationEnabled(flushLocationInformationEnabled);
        enrollment.setFlushPolicyHistoryEnabled(flushManagementHistoryEnabled);

        // The record is saved once, after every source has been merged.
        enrollment.update(null);

        jamfLog.debug("Finished running MigrateEnrollmentCreation " + DurationFormatUtils.formatDuration((System.currentTimeMillis() - start) , "HH:mm:ss:SS"));

        // success is never set to false, so this action always reports success.
        return success;
    }
}
