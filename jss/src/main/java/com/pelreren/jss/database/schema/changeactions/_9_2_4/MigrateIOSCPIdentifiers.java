/*
 * Copies each configuration profile's payload identifier and payload UUID, read from its payloads,
 * into the mobile_device_configuration_profiles row with that profile's id. It covers both the
 * profiles returned by getProfiles(false) and the deleted ones. Each row is updated by its own
 * statement, so a failed update is logged and marks the run failed while later profiles are still
 * processed.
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
public class MigrateIOSCPIdentifiers extends DatabaseVersionAction
{
    private static final Logger jamfLog = Logger.getLogger(MigrateIOSCPIdentifiers.class);

    @Override
    public boolean process()
    {
        boolean output = true;

        /*
         * Loop through all profiles, update with indexed identifiers
         */
        try {
            List<IOSConfigurationProfile> profiles = IOSConfigurationProfileHelper.getProfiles(false);
            // Deleted profiles are appended so their rows are updated too; this needs the returned
            // list to accept additions, and an exception here goes to the outer catch.
            profiles.addAll(IOSConfigurationProfileHelper.getDeletedProfiles());

            for (IOSConfigurationProfile profile : profiles) {
                // These calls sit outside the inner try, so an exception here skips every
                // remaining profile through the outer catch rather than just this one.
                String payloadIdentifier = profile.getPayloads().getPayloadIdentifier();
                String payloadUUID = profile.getPayloads().getPayloadUUID();

                PreparedStatement ps = null;
                ResultSet rs = null;

                try {
                    final String SQL_STRING =
                            "UPDATE mobile_device_configuration_profiles SET " +
                                "payload_identifier = ?, payload_uuid = ? " +
                            "WHERE mobile_device_configuration_profile_id = ?";

                    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                    ps.setString(1, payloadIdentifier);
                    ps.setString(2, payloadUUID);
                    ps.setInt(3, profile.getID());

                    DataSource.execute(ps);
                } catch (Throwable t) {
                    // Catching Throwable keeps the loop going, but output stays false, so the
                    // action reports failure even if every other row was updated.
                    jamfLog.error("Error updating iOS Configuration Profile - " + profile, t);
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
