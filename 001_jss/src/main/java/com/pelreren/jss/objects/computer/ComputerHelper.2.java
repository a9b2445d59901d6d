package com.pelreren.jss.objects.computer;

import com.pelreren.eventnotifications.events.ComputerPushCapabilityChanged;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.events.EventLogHelper;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.certs.ComputerInstalledCertificate;
import com.pelreren.jss.objects.certs.InstalledCertificateUtil;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.invitation.computerinvitationusage.ComputerInvitationUsageHelper;
import com.pelreren.jss.objects.report.ReportHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.patch.PatchQueueHelper;
import com.pelreren.jss.spring.SpringBeanAccessor;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Persists and removes a computer's inventory rows. Each update method replaces a whole child
 * table's rows for one computer: it deletes by computer_id and then inserts the current in-memory
 * list.
 */
public class ComputerHelper extends CRUDHelper<Computer>
{

    private static Logger jamfLog = Logger.getLogger(ComputerHelper.class);

    private void updateUserReceipts(Computer computer)
    {
        PreparedStatement ps = null;
        String SQL_STRING = "INSERT INTO user_receipts (computer_id, username, realname, user_id, home_directory, home_directory_size_mb, admin, file_vault_1_enabled, file_vault_2_enabled)"
                + "VALUES(?,?,?,?,?,?,?,?,?)";
        // The delete runs before the batch so the table ends up holding exactly the current
        // accounts. A failed delete is only logged, and the insert still runs. An empty account
        // list leaves the table cleared for this computer.
        deleteByComputerId("user_receipts", computer.getID());
        try
        {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // The computer id is bound once, outside the loop. JDBC keeps parameter values across
            // addBatch, so every batched row reuses it, and the loop only rebinds the per-user
            // columns.
            ps.setInt(1, computer.getID());
            for (Computer.LocalUserAccount user : computer.getLocalUserAccounts())
            {
                ps.setString(2, user.getUsername());
                ps.setString(3, user.getRealname());
                ps.setString(4, user.getUserID());
                ps.setString(5, user.getHomeDirectory());
                ps.setLong(6, user.getHomeDirectorySizeMB());
                // Booleans are stored as 1 or 0 integers.
                ps.setInt(7, user.isAdmin() ? 1 : 0);
                ps.setInt(8, user.isFileVault1Enabled() ? 1 : 0);
                ps.setInt(9, user.isFileVault2Enabled() ? 1 : 0);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting user_receipts", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    private void updateInstalledPrinters(Computer computer)
    {
        PreparedStatement ps = null;
        String SQL_STRING = "INSERT INTO installed_printers (computer_id, printer_name, uri, type, location)"
                + "VALUES(?,?,?,?,?)";
        // This is the same replace-all pattern: clear this computer's printers, then batch-insert
        // the current list. An empty list leaves no rows.
        deleteByComputerId("installed_printers", computer.getID());
        try
        {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            for (Computer.Printer printer : computer.getPrinters())
            {
                ps.setString(2, printer.getPrinterName());
                ps.setString(3, printer.getUri());
                ps.setString(4, printer.getType());
                ps.setString(5, printer.getLocation());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting installed_printers", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    private void updateCachedPackages(Computer computer)
    {
        PreparedStatement ps = null;
        String SQL_STRING = "INSERT INTO cached_packages (computer_id, package_file_name)" + "VALUES(?,?)";
        // Only the package file name is stored. Clearing first keeps the cached list in step with
        // the computer object.
        deleteByComputerId("cached_packages", computer.getID());
        try
        {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            for (com.pelreren.jss.objects.packages.Package p : computer.getCachedPackages())
            {
                ps.setString(2, p.getName());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting cached_packages", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * The de-duplicated list is appended to the computer's certificate list in place before the
     * rows are written.
     */
    protected void updateComputerInstalledCertificates(Computer computer)
    {
        //add the de-duplicated certificate list and then insert each one into the db
        computer.getCertificates().addAll(new InstalledCertificateUtil().deDuplicateCertificateList(computer.getCertificates()));

        PreparedStatement ps = null;
        String SQL_STRING = "INSERT INTO computer_installed_certificates (computer_id, username, common_name, certificate_data, is_identity, expiration_date_epoch) VALUES(?, ?, ?, ?, ?, ?)";
        // Old certificate rows for the computer are removed so the insert below is the complete
        // set.
        deleteByComputerId("computer_installed_certificates", computer.getID());
        try
        {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            for (ComputerInstalledCertificate cert : computer.getCertificates())
            {
                // Null username and common name are written as empty strings, not SQL NULL.
                ps.setString(2, (cert.getUsername() == null ? "" : cert.getUsername()));
                ps.setString(3, (cert.getCommonName() == null ? "" : cert.getCommonName()));
                // A missing certificate is stored as an empty byte array. Otherwise the column
                // holds the encoded form from getEncoded().
                if (cert.getCertificate() == null)
                {
                    ps.setBytes(4, "".getBytes());
                } else
                {
                    ps.setBytes(4, cert.getCertificate().getEncoded());
                }
                ps.setInt(5, cert.isIdentity() ? 1 : 0);
                // The expiration is stored as epoch milliseconds. A null date is written as 0, so
                // readers must treat 0 as unknown.
                ps.setLong(6, (cert.getCertificateExpirationDate() == null ? 0 : cert.getCertificateExpirationDate().getTime()));
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting computer_installed_certificates", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * This clears all four software-id tables for the computer and then re-enters each tag. A
     * failure on one tag is logged and skipped, so the other tags are still written.
     */
    private void updateSWID(Computer computer)
    {
        PreparedStatement ps = null;
        try
        {
            // The tag table and the three license linkage tables are all keyed by computer_id and
            // are cleared together, so no linkage rows are left without their tags.
            String SQL_STRING = "DELETE FROM software_id_tags WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM software_id_license_linkage_activation_statuses WHERE computer_id = ?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM software_id_license_linkage_channel_types WHERE computer_id = ?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM software_id_license_linkage_customer_types WHERE computer_id = ?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            for (SoftwareIdentificationTag softwareTag : computer.getSoftwareIdentificationTags())
            {
                try
                {
                    SoftwareIdentificationTagHelper.enterTagIntoDatabase(softwareTag, computer);
                } catch (Exception e)
                {
                    jamfLog.warn("Unable to insert software tag " + softwareTag + " for computer " + computer.getID() + ".", e);
                    jamfLog.error("Exception", e);
                }
            }
        } catch (Exception t)
        {
            jamfLog.error("Error inserting swid", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * The in-memory list is cleared first so reloading never doubles the profiles already held on
     * the computer.
     */
    private static void loadConfigurationProfiles(Computer computer)
    {
        computer.clearOSXInstalledConfigurationProfiles();
        computer.getInstalledConfigurationProfiles().addAll(lookupOSXInstalledConfigurationProfiles(computer));
    }

    /*
     * Get the list of installed config profiles for the passed user and computer.
     */
    protected static List<OSXInstalledConfigurationProfile> lookupOSXInstalledConfigurationProfiles(ComputerShell computer, String username)
    {

        //get all the installed profiles:
        List<OSXInstalledConfigurationProfile> installedConfigProfiles = lookupOSXInstalledConfigurationProfiles(computer);

        //next filter that list by username:
        List<OSXInstalledConfigurationProfile> installedFilteredByUsername = new LinkedList<OSXInstalledConfigurationProfile>();

        // A null username means no filter, and the full list from the database is returned.
        if (username == null)//just return the whole list:
        {
            return installedConfigProfiles;
        }

        for (OSXInstalledConfigurationProfile profile : installedConfigProfiles)
        {

            // The username match ignores case.
            if (profile.getUsername().equalsIgnoreCase(username))
            {

                installedFilteredByUsername.add(profile);

            }

        }

        return installedFilteredByUsername;
    }

    /*
     * Get the list of installed config profiles for the passed computer
     */
    protected static List<OSXInstalledConfigurationProfile> lookupOSXInstalledConfigurationProfiles(ComputerShell computer)
    {
        List<OSXInstalledConfigurationProfile> profiles = new ArrayList<OSXInstalledConfigurationProfile>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Reads every profile row stored for the computer. On a query error, whatever was
            // collected before the failure is returned and the error is logged.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM "
                    + "os_x_installed_configuration_profiles WHERE computer_id=?");
            ps.setInt(1, computer.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                OSXInstalledConfigurationProfile profile = new OSXInstalledConfigurationProfile();
                profile.setId(rs.getInt("os_x_configuration_profile_id"));
                profile.setUsername(rs.getString("username"));
                profile.setLastInstallEpoch(rs.getLong("last_install_epoch"));
                // The database column records removability, while the object records the opposite.
                // A value of 1 means removable, so removal is allowed; any other value, such as 0,
                // means removal is disallowed.
                profile.setRemovalDisallowed(rs.getInt("is_removable") == 1 ? false : true);
                profiles.add(profile);
            }
        } catch (Exception t)
        {
            jamfLog.error("Error looking up os_x_installed_configuration_profiles", t);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return profiles;
    }

    private void updateConfigurationProfiles(Computer computer)
    {
        PreparedStatement ps = null;
        // The existing profile rows are replaced wholesale by the list held on the computer.
        deleteByComputerId("os_x_installed_configuration_profiles", computer.getID());
        try
        {
            String SQL_STRING = "INSERT INTO "
                    + " os_x_installed_configuration_profiles (computer_id, username, os_x_configuration_profile_id,"
                    + " last_install_epoch, is_removable) VALUES (?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // Profiles whose id is -1 are not written. Only entries with a real profile id get a
            // row.
            for (OSXInstalledConfigurationProfile cp : computer.getInstalledConfigurationProfiles())
            {
                //if the config profile exists
                if (cp.getId() != -1)
                {
                    ps.setInt(1, computer.getID());
                    ps.setString(2, cp.getUsername());
                    ps.setInt(3, cp.getId());
                    ps.setLong(4, cp.getLastInstallEpoch());
                    // This is the inverse of the read mapping. Disallowed is written as
                    // is_removable 0 and allowed as 1, so a load followed by a save round-trips.
                    ps.setInt(5, (cp.isRemovalDisallowed() ? 0 : 1)); //flip to positive
                    ps.addBatch();
                }
            }
            DataSource.executeBatch(ps);
        } catch (Exception t)
        {
            jamfLog.error("Error inserting os_x_installed_configuration_profiles", t);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Each peripheral is given the computer's single site, replacing whatever site it had.
     */
    private void updatePeripheralSites(Computer computer)
    {
        for (Peripheral peripheral : computer.getPeripherals())
        {
            SiteHelper.updateSiteForObject(peripheral, new Site[]{computer.getSite()});
        }
    }

    /**
     * The table name is concatenated into the SQL, so callers pass fixed table names only. Returns
     * true only when the delete executed without an exception.
     */
    private boolean deleteByComputerId(String tableName, int computerId)
    {
        String sql = "DELETE FROM " + tableName + " WHERE computer_id=?";
        boolean output = false;
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, computerId);
            DataSource.execute(ps);
            output = true;
        } catch (Exception t)
        {
            jamfLog.error("Error deleting by computer_id for table " + tableName, t);
        } finally
        {
            DataSource.closeStatement(ps);
        }

        return output;
    }

    /**
     * Removes a computer and everything that refers to it. Any exception in the main block stops
     * the remaining database deletes, is logged, and leaves the result false. The steps after the
     * try block, such as the event, the enrollment association, the user and notifications, still
     * run either way.
     */
    @Override
    protected boolean delete(Computer computer)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        jamfLog.debug("Deleting computer id: " + computer.getID());

        //lists with tables for easy deletion
        List<Integer> logIDs = new ArrayList<Integer>();
        // These tables are cleared with one DELETE ... WHERE computer_id=? each, in list order.
        List<String> tablesWithComputerID = new ArrayList<String>();
        // These tables hang off report ids, not computer ids, and are handed to ReportHelper.
        List<String> tablesWithReportID = new ArrayList<String>();
        // These tables hang off log ids, which must be collected before the logs rows themselves
        // are deleted.
        List<String> tablesWithLogID = new ArrayList<String>();
        //populate the tables required for deletion
        tablesWithComputerID.add("purchasing_information");
        tablesWithComputerID.add("policy_history");
        tablesWithComputerID.add("application_usage_logs");
        tablesWithComputerID.add("usage_logs");
        tablesWithComputerID.add("task_assignments");
        tablesWithComputerID.add("reports");
        tablesWithComputerID.add("location_history");
        tablesWithComputerID.add("reports");
        tablesWithComputerID.add("logs");
        tablesWithComputerID.add("user_receipts");
        tablesWithComputerID.add("installed_printers");
        tablesWithComputerID.add("cached_packages");
        tablesWithComputerID.add("computer_installed_certificates");
        tablesWithComputerID.add("computers_denormalized");
        tablesWithComputerID.add("computers");
        tablesWithComputerID.add("mobile_device_management_commands");
        //**reports tables
        tablesWithReportID.add("applications");
        tablesWithReportID.add("fonts");
        tablesWithReportID.add("plugins");
        tablesWithReportID.add("hardware_reports");
        tablesWithReportID.add("extension_attribute_values");
        tablesWithReportID.add("hard_drive_partitions");
        tablesWithReportID.add("hard_drives");
        tablesWithReportID.add("operating_systems");
        //**logs tables
        tablesWithLogID.add("log_actions");

        SpringBeanAccessor beans = SpringBridge.beans();

        //unassign all file attachments from the computer
        FileAttachmentHelper fileAttachmentHelper = beans.getFileAttachmentHelper();

        // Attachments are only unassigned from the computer, not deleted.
        for (FileAttachment attachment : computer.getAttachments())
        {
            fileAttachmentHelper.unassignAttachmentToObject(attachment, computer);
        }

        //remove all software updates:
        beans.getSoftwareUpdateHelper().deleteByComputerId(computer.getID());

        //remove all package receipts:
        beans.getPackageReceiptHelper().deleteByComputerId(computer.getID());

        // The return value reflects the final configuration-profile delete. It stays false if
        // anything earlier throws.
        boolean success = false;

        try
        {
            //get log ids:
            String SQL_STRING = "SELECT log_id FROM logs WHERE computer_id=?";
            // The log ids are read while the logs rows still exist, because "logs" is deleted
            // later by computer_id.
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, computer.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                logIDs.add(rs.getInt(1));
            }
            // The query resources are closed here because ps is reassigned for the deletes below.
            DataSource.closeResultSet(ps, rs);
            //start deleting db entries for computer records
            
            //delete the reports: use reportHelper here
            ReportHelper.deleteReports(tablesWithReportID, computer);
            //delete the logs:
            if (!logIDs.isEmpty())
            {
                // Each log table gets one batch holding a DELETE per collected log id. This is
                // skipped when the computer has no logs.
                for (String tableName : tablesWithLogID)
                {
                    SQL_STRING = "DELETE FROM " + tableName + " WHERE log_id=?";
                    ps = DataSource.prepareStatementForExecute(SQL_STRING);
                    for (Integer logID : logIDs)
                    {
                        ps.setInt(1, logID);
                        ps.addBatch();
                    }
                    DataSource.executeBatch(ps);
                }
            }

            //delete things depending on computer id:
            for (String tableName : tablesWithComputerID)
            {
                // This runs after the report and log child tables are cleared, so those lookups
                // still found their parent rows.
                SQL_STRING = "DELETE FROM " + tableName + " WHERE computer_id=?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setInt(1, computer.getID());
                DataSource.execute(ps);
            }

            //delete running services:
            beans.getRunningServiceHelper().deleteByComputerId(computer.getID());

            //delete static scoping entries
            DeployableObject.deleteObjectFromScope(computer);

            //delete software identification tags:
            SQL_STRING = "DELETE FROM software_id_tags WHERE computer_id = ?";
            // These are the same four software-id tables cleared by updateSWID.
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM software_id_license_linkage_activation_statuses WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM software_id_license_linkage_channel_types WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM software_id_license_linkage_customer_types WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            //remove MDM commands sent to the computer's user push tokens:
            SQL_STRING = "DELETE FROM mobile_device_management_commands WHERE computer_user_pushtoken_id"
                    + " IN (SELECT computer_user_pushtoken_id FROM computer_user_pushtokens WHERE computer_id = ?)";
            // The subquery resolves the computer's push-token ids, so it must run while
            // computer_user_pushtokens rows for this computer still exist.
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            SQL_STRING = "DELETE FROM file_vault_2_users WHERE computer_id = ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, computer.getID());
            DataSource.execute(ps);

            // This runs after the push-token command delete above.
            deleteMDMUsers(computer);

            ComputerInvitationUsageHelper.deleteForComputerID(computer.getID());

            //delete group memberships, static ones included
            deleteGroupMembership(computer, true);

            //delete licensed software memberships
            deleteLicensedSoftwareMembership(computer);

            //delete configuration profile status'
            success = deleteByComputerId("os_x_installed_configuration_profiles", computer.getID());

            //remove patch entries
            PatchQueueHelper.getInstance().deleteDevice(computer.getID());

        } catch (Exception e)
        {
            jamfLog.error("Error deleting computer - " + e.toString(), e);
            jamfLog.debug("Exception", e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        jamfLog.debug("Deleting computer id: " + computer.getID());

        // The push-capability change event, with the capability set to false, is built only when a
        // monitor is registered for it. It is sent whether or not the database deletes succeeded.
        if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.ComputerPushCapabilityChanged))
        {
            JAMFEventNotificationCenter.getInstance().eventOccurred(new ComputerPushCapabilityChanged(
                    computer.getEventObject(), false));
        }
        //Delete Convienent Enrollment Association if it exists
        EnrollmentAssociationHelper.deleteAssociation(computer);

        //clear the user assignment for this computer
        UserHelper.updateUserForObject(computer, null);

        SelfServiceNotificationHelper.deleteNotificationsForTarget(1, computer.getID());

        EventLogHelper.getInstance().markEventsForTargetToDeleted(computer);

        return success;

    }

    /**
     * Looks up each group by id. Ids that resolve to null are dropped, so the list can be shorter
     * than the membership rows.
     */
    public static List<ComputerGroup> lookupComputerGroupMemberships(int id)
    {
        List<ComputerGroup> groups = new ArrayList<ComputerGroup>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_SELECT = "SELECT computer_group_id FROM computer_group_memberships WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_SELECT);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                ComputerGroup cg = ComputerGroupHelper.getComputerGroupByID(rs.getInt("computer_group_id"));
                if (cg != null)
                {
                    groups.add(cg);
                }
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e)
        {
            jamfLog.error(e, e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return groups;
    }

    /**
     * Extension attribute values are keyed by the computer's report id, not its computer id. The
     * old values for that report are replaced by the current set.
     */
    public static void updateExtensionAttributes(Computer computer)
    {
        PreparedStatement ps = null;
        try
        {
            //delete what is there:
            String DELETE_EAS = "DELETE FROM extension_attribute_values WHERE report_id=?";
            ps = DataSource.prepareStatementForExecute(DELETE_EAS);
            ps.setInt(1, computer.getReportID());
            DataSource.execute(ps);

            //now update the EA's
            jamfLog.debug("extension_attribute_values:" + computer.getExtensionAttributes().size());
            String INSERT_EAS = "INSERT INTO extension_attribute_values"
                    + " (report_id, extension_attribute_id, value_on_client, date_value_epoch) "
                    + " VALUES(?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(INSERT_EAS);
            for (ComputerExtensionAttribute ea : computer.getExtensionAttributes())
            {
                ps.setInt(1, computer.getReportID());
                ps.setInt(2, ea.getID());
                ps.setString(3, ea.getValueOnClient());
                // The raw client value is stored as text, along with an epoch derived from it by
                // DateUtils for date comparisons.
                ps.setLong(4, DateUtils.getStandardDateInMillis(ea.getValueOnClient()));
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception e)
        {
            jamfLog.error(e, e);
        } finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
