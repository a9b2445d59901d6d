/*
 * Consolidates MCX payloads in stored macOS configuration profiles in two phases. First it reads
 * every non-deleted profile row into memory and closes the query. Then it asks each profile's
 * payload configuration to consolidate its MCX payloads, and writes the regenerated payload bytes
 * back only when that call returns true. Errors on a single row or profile are logged and skipped,
 * and the method reports success whatever happens.
 */
package com.pelreren.jss.database.schema.changeactions._9_3_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@VersionChange(version = "9.32")
public class ConsolidateMCXProfiles extends DatabaseVersionAction
{

    /**
     * This is an instance field, unlike the static loggers in the other actions, so each action
     * object gets its own reference.
     */
    Logger jamfLog = Logger.getLogger(ConsolidateMCXProfiles.class);

    @Override
    public boolean process ()
    {
        jamfLog.debug("ConsolidateMCXProfiles");
        List<OSXConfigurationProfile> osxProfiles = new ArrayList<OSXConfigurationProfile>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM os_x_configuration_profiles";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                try
                {
                    // A row that cannot be turned into a profile is logged and skipped, so one bad
                    // row does not stop the rest from loading.
                    OSXConfigurationProfile profile = new OSXConfigurationProfile(rs);
                    if (!profile.isDeleted())
                        osxProfiles.add(profile);
                }
                catch (Exception e)
                {
                    jamfLog.error("Error creating OSXConfigurationProfiles:", e);
                }

            }

        }
        catch (Exception e)
        {
            jamfLog.error("Error reading all OSXConfigurationProfiles:", e);
        }
        finally
        {
            // The select is fully read and closed before any update runs, so no update executes
            // while the query cursor is still open.
            DataSource.closeResultSet(ps, rs);
        }

        for (OSXConfigurationProfile configProfile : osxProfiles)
        {
            Configuration configuration = configProfile.getPayloads();

            // Only profiles for which consolidation returns true are written back, so unchanged
            // profiles cost no update.
            boolean takeAction = configuration.consolidateMCXPayloads();

            if (takeAction)
            {
                try
                {
                    final String STATEMENT_UPDATE = "UPDATE os_x_configuration_profiles SET setting = ? WHERE os_x_configuration_profile_id = ?";
                    ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
                    // The profile's regenerated payload content replaces the setting column, and
                    // the row is matched by the profile's id.
                    ps.setBytes(1, configProfile.getPayloadContent(null, null));
                    ps.setInt(2, configProfile.getID());
                    DataSource.execute(ps);
                }
                catch (Exception e)
                {
                    jamfLog.error("Error updating OSXConfigurationProfile:", e);
                }
                finally
                {
                    DataSource.closeStatement(ps);
                }
            }
        }

        // The method always returns true, so a failed profile update never reports this action as
        // failed.
        return true;
    }

}
