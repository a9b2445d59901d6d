/*
 * Stores each configuration profile's isSigned value as 1 or 0 in the is_signed column of its
 * mobile_device_configuration_profiles row, for both the profiles from getProfiles(false) and the
 * deleted ones. Each row gets its own UPDATE, so one failed row is logged and turns the result
 * false while the loop continues; an exception while loading the profile lists returns false after
 * a debug log.
 */
package com.pelreren.jss.database.schema.changeactions._9_2_4;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

@VersionChange(version="9.24", haltStartup=true)
public class PopulateSignedProfileField extends DatabaseVersionAction
{
    private static final Logger jamfLog = Logger.getLogger(PopulateSignedProfileField.class);

    @Override
    public boolean process()
    {
        boolean output = true;

        /*
         * Loop through all profiles, update the signed flag
         */
        try {
            List<IOSConfigurationProfile> profiles = IOSConfigurationProfileHelper.getProfiles(false);
            profiles.addAll(IOSConfigurationProfileHelper.getDeletedProfiles());

            for (IOSConfigurationProfile profile : profiles) {
                // The result is unused; this call runs before isSigned is read and outside the
                // inner try, so an exception from it ends the whole loop through the outer catch.
                profile.getPayloads();

                PreparedStatement ps = null;
                ResultSet rs = null;

                try {
                    final String SQL_STRING =
                            "UPDATE mobile_device_configuration_profiles SET " +
                                "is_signed=? " +
                            "WHERE mobile_device_configuration_profile_id = ?";

                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setInt(1, profile.isSigned() ? 1 : 0);
                    ps.setInt(2, profile.getID());

                    DataSource.execute(ps);
                } catch (Throwable t) {
                    jamfLog.error("Error updating iOS Configuration Profile - " + profile, t);
                    // A failure on one row does not stop later rows, but the action as a whole
                    // reports failure.
                    output = false;
                } finally {
                    DataSource.closeResultSet(ps, rs);
                }
            }
        } catch (Exception e) {
            jamfLog.debug("Unable to update iOS Configuration Profiles", e);
            output = false;
        }

        return output;
    }
}
