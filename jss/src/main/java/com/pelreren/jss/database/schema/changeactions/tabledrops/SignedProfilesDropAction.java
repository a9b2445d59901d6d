/*
 * Moves each signed_profiles row into mobile_device_configuration_profiles, copies its scope, and
 * repoints pending MDM commands at the new row. process() runs four passes in a fixed order:
 * getHelpers reads the old rows into DropHelper objects, insertProfiles inserts each one and
 * records its generated ID, migrateScope copies assignments and network segments onto the new
 * profile, and migrateCommands renames the signed-profile commands. The helpers carry the
 * old-to-new ID mapping between passes, and migrationFailed collects failures from the read,
 * insert and scope passes.
 */
package com.pelreren.jss.database.schema.changeactions.tabledrops;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.Table;
import com.pelreren.jss.database.schema.TableDropAction;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.system.ldap.LDAPObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class SignedProfilesDropAction extends TableDropAction
{
    private static final Logger jamfLog = Logger.getLogger(SignedProfilesDropAction.class);
    private static final String InstallSignedProfile = "InstallSignedProfile";
    private static final String RemoveSignedProfile = "RemoveSignedProfile";
    /**
     * Reset at the start of each process() call and set by getHelpers, insertProfiles or
     * migrateScope when a step throws; migrateCommands never sets it.
     */
    private boolean migrationFailed;

    @Override
    public boolean respondsToTable(Table inputTable)
    {
        // The match ignores case, so SIGNED_PROFILES also selects this action.
        return inputTable.getName().equalsIgnoreCase("signed_profiles");
    }

    @Override
    public boolean process()
    {
        migrationFailed = false;
        // insertProfiles must run before the other two passes, because they read getNewID(), which
        // stays 0 on a helper until its insert succeeds.
        List<DropHelper> helpers = getHelpers();
        insertProfiles(helpers);
        migrateScope(helpers);
        migrateCommands(helpers);
        // Every step logs its own failures and carries on with the next profile; a failed query,
        // insert or scope migration is reported so the table is not dropped.
        return !migrationFailed;
    }

    /**
     * For each profile, two updates replace the signed command names with the install and remove
     * command names and swap the old profile_id for the new one. For example, a row with
     * InstallSignedProfile and profile_id 7, whose profile was reinserted as 42, becomes
     * InstallProfile's command name with profile_id 42. Failures are only logged.
     */
    private void migrateCommands(List<DropHelper> helpers)
    {
        for (DropHelper helper : helpers)
        {
            PreparedStatement ps = null;
            try
            {
                String SQL_STRING = "UPDATE mobile_device_management_commands SET command = ?, profile_id = ? WHERE command = ? AND profile_id = ?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setString(1, MDMCommand.InstallProfile.getCommandName());
                ps.setInt(2, helper.getNewID());
                ps.setString(3, InstallSignedProfile);
                ps.setInt(4, helper.getOldID());
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Unable to update mobile_device_management_commands", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }

            try
            {
                String SQL_STRING = "UPDATE mobile_device_management_commands SET command = ?, profile_id = ? WHERE command = ? AND profile_id = ?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setString(1, MDMCommand.RemoveProfile.getCommandName());
                ps.setInt(2, helper.getNewID());
                ps.setString(3, RemoveSignedProfile);
                ps.setInt(4, helper.getOldID());
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Unable to update mobile_device_management_commands", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }
    }

    /**
     * Loads the newly inserted profile, sets its all-devices flag, adds each target from
     * signed_profile_assignments and each network segment, then calls enterScope(). An exception
     * marks the migration failed and skips only that profile.
     */
    private void migrateScope(List<DropHelper> helpers)
    {
        for (DropHelper helper : helpers)
        {
            PreparedStatement ps = null;
            ResultSet rs = null;

            try
            {
                IOSConfigurationProfile profile = IOSConfigurationProfileHelper.getIOSConfigurationProfileByID(helper.getNewID());
                profile.setAllMobileDevices(helper.isAllIphones());

                ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM signed_profile_assignments WHERE signed_profile_id=?");
                ps.setInt(1, helper.getOldID());
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    // Each assignment row adds at most one target: the first positive value among
                    // iphone_id, building_id, department_id and mobile_device_group_id wins. For
                    // example, a row with building_id 3 and department_id 5 adds only building 3.
                    if (rs.getInt("iphone_id") > 0)
                    {
                        profile.getMobileDeviceIDs().add(rs.getInt("iphone_id"));
                    }
                    else if (rs.getInt("building_id") > 0)
                    {
                        profile.getBuildingIDs().add(rs.getInt("building_id"));
                    }
                    else if (rs.getInt("department_id") > 0)
                    {
                        profile.getDepartmentIDs().add(rs.getInt("department_id"));
                    }
                    else if (rs.getInt("mobile_device_group_id") > 0)
                    {
                        profile.getMobileDeviceGroupIDs().add(rs.getInt("mobile_device_group_id"));
                    }
                    else if (!rs.getString("user_group_name").equals(""))
                    {
                        LDAPObject group = new LDAPObject();
                        group.setLDAPServerID(rs.getInt("ldap_server_id"));
                        group.setName(rs.getString("user_group_name"));

                        profile.getUserGroups().add(group);
                    }
                }
                // The first statement and result set are closed here so ps and rs can be reused
                // for the segments query.
                DataSource.closeResultSet(ps, rs);

                ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM signed_profile_network_segments WHERE signed_profile_id=?");
                ps.setInt(1, helper.getOldID());
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    profile.getNetworkSegmentIDs().add(rs.getInt("network_segment_id"));
                }
                DataSource.closeResultSet(ps, rs);

                // enterScope() runs only after both queries have been read, so an exception in
                // either one skips it for this profile.
                profile.enterScope();
            }
            catch (Exception e)
            {
                jamfLog.error("Unable to migrate scope for signed_profile " + helper.getName(), e);
                migrationFailed = true;
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }
        }
    }


    /**
     * Inserts each old profile's name and raw contents and stores the generated key on its helper.
     * A failed insert is logged and marks the migration failed, and the loop moves on to the next
     * helper.
     */
    private void insertProfiles(List<DropHelper> helpers)
    {
        for (DropHelper helper : helpers)
        {
            PreparedStatement ps = null;
            try
            {
                String SQL_STRING = "INSERT INTO mobile_device_configuration_profiles(display_name, setting) VALUES(?,?)";
                ps = DataSource.prepareStatementForAutoID(SQL_STRING);
                ps.setString(1, helper.getName());
                ps.setBytes(2, helper.getContents());
                int id = DataSource.executeInsertAndReturnAutoID(ps);

                helper.setNewID(id);
            }
            catch (Exception t)
            {
                jamfLog.error("Unable to migrate signed_profile " + helper.getName(), t);
                migrationFailed = true;
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }
    }

    /**
     * all_iphones counts as true only when it equals 1. If the query throws partway through, the
     * helpers built before the error are returned.
     */
    private List<DropHelper> getHelpers()
    {
        List<DropHelper> helpers = new LinkedList<DropHelper>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String SQL_STRING = "SELECT * FROM signed_profiles";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                helpers.add(new DropHelper(rs.getBytes("contents"), rs.getInt("signed_profile_id"), rs.getInt("all_iphones") == 1, rs.getString("name")));
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Unable to select from signed_profiles", t);
            migrationFailed = true;

            // return an empty list...
            return helpers;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return helpers;
    }

    /**
     * Holds one signed profile's old values and the ID of its replacement, carrying that mapping
     * from insertProfiles to the later passes.
     */
    private static class DropHelper
    {
        private byte[] contents;
        private int oldID;
        private boolean allIphones;
        private String name;
        private int newID;

        public DropHelper(byte[] contents, int oldID, boolean allIphones, String name)
        {
            this.contents = contents;
            this.oldID = oldID;
            this.allIphones = allIphones;
            this.name = name;
        }

        public byte[] getContents()
        {
            return contents;
        }

        public int getOldID()
        {
            return oldID;
        }

        public boolean isAllIphones()
        {
            return allIphones;
        }

        public String getName()
        {
            return name;
        }

        public int getNewID()
        {
            return newID;
        }

        public void setNewID(int newID)
        {
            this.newID = newID;
        }
    }
}
