/*
 * Fills epoch-millisecond columns from existing datetime columns across many tables while the
 * server initializes. process builds a list of (table, datetime column, epoch column) triples and
 * runs one UPDATE per triple, posting percentage progress through InitializeServerThread. A failed
 * UPDATE is logged as a warning and the loop moves on to the next triple. After the loop, one more
 * UPDATE zeroes small backup-time epochs, and the method returns true in every case.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.utils.Triple;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MigrateDates extends DatabaseChangeAction {

    /**
     * Receives the warnings from failed UPDATEs, so failures are visible only in the log.
     */
    private static Logger jamfLog = Logger.getLogger(MigrateDates.class);

    @Override
    public boolean process() {
        // Nothing assigns false to this, so callers see success even if every statement fails.
        boolean succeeded = true;
        // Shared by the loop and the final update; each statement is closed in its finally block
        // before the variable is reassigned.
        PreparedStatement ps = null;

        InitializeServerThread.updateInitializationStatus("Calculating Date Migrations...");
        List<Triple<String,String,String>> dateColumns = new ArrayList<Triple<String,String,String>>();

        // Table, DateTime Column Name, Epoch Column Name

        dateColumns.add(new Triple<>("application_usage_logs", "usage_date", "usage_date_epoch"));
        dateColumns.add(new Triple<>("certificate_authority_issued", "issued_date", "issued_date_epoch"));
        dateColumns.add(new Triple<>("computer_invitations", "last_status_update", "last_status_update_epoch"));
        dateColumns.add(new Triple<>("computers", "initial_entry_date", "initial_entry_date_epoch"));
        dateColumns.add(new Triple<>("mobile_device_installed_applications", "purchase_date", "purchase_date_epoch"));
        dateColumns.add(new Triple<>("mobile_device_details", "last_backup_time", "last_backup_time_epoch"));
        dateColumns.add(new Triple<>("location_history", "date_assigned", "date_assigned_epoch"));
        dateColumns.add(new Triple<>("logs", "date_entered", "date_entered_epoch"));
        dateColumns.add(new Triple<>("mobile_app_volume_purchase_codes", "date_redeemed", "date_redeemed_epoch"));
        dateColumns.add(new Triple<>("ibook_volume_purchase_codes", "date_redeemed", "date_redeemed_epoch"));
        dateColumns.add(new Triple<>("enrollment_profile_enrollment_history", "enrolled_date", "enrolled_date_epoch"));
        dateColumns.add(new Triple<>("mobile_device_installed_certificates", "expiration_date", "expiration_date_epoch"));
        dateColumns.add(new Triple<>("mobile_device_installed_provisioning_profiles", "expiration_date", "expiration_date_epoch"));
        dateColumns.add(new Triple<>("mobile_device_app_deployment_queue", "date_deployed", "date_deployed_epoch"));
        // A table may appear in several triples; each one becomes its own UPDATE, so the same
        // table is scanned once per column.
        dateColumns.add(new Triple<>("mobile_device_app_deployment_queue", "last_update", "last_update_epoch"));
        dateColumns.add(new Triple<>("mobile_device_management_commands", "date_sent", "date_sent_epoch"));
        dateColumns.add(new Triple<>("mobile_device_management_commands", "date_completed", "date_completed_epoch"));
        dateColumns.add(new Triple<>("mobile_device_management_commands", "push_sent", "push_sent_epoch"));
        dateColumns.add(new Triple<>("mobile_device_management_commands", "command_valid_after", "command_valid_after_epoch"));
        dateColumns.add(new Triple<>("mobile_device_management_invitations", "date_sent", "date_sent_epoch"));
        dateColumns.add(new Triple<>("mobile_device_management_invitations", "last_action_date", "last_action_date_epoch"));
        dateColumns.add(new Triple<>("mobile_device_management_invitations", "expiration_date", "expiration_date_epoch"));
        // The target name here is not the source name plus "_epoch", so every triple must spell
        // out both columns.
        dateColumns.add(new Triple<>("policies", "run_after", "begin_active_period_epoch"));
        dateColumns.add(new Triple<>("policies", "expires", "end_active_period_epoch"));
        dateColumns.add(new Triple<>("policies", "no_execute_start", "no_execute_start_epoch"));
        dateColumns.add(new Triple<>("policies", "no_execute_end", "no_execute_end_epoch"));
        dateColumns.add(new Triple<>("policy_history", "completed", "completed_epoch"));
        dateColumns.add(new Triple<>("pre_stage_logs", "date_entered", "date_entered_epoch"));
        dateColumns.add(new Triple<>("pre_stages", "activation_date", "activation_date_epoch"));
        dateColumns.add(new Triple<>("pre_stages", "expiration_date", "expiration_date_epoch"));
        dateColumns.add(new Triple<>("pre_stages", "lease_date", "lease_date_epoch"));
        dateColumns.add(new Triple<>("pre_stages", "po_date", "po_date_epoch"));
        dateColumns.add(new Triple<>("pre_stages", "warranty_date", "warranty_date_epoch"));
        dateColumns.add(new Triple<>("purchasing_information", "lease_date", "lease_date_epoch"));
        dateColumns.add(new Triple<>("purchasing_information", "po_date", "po_date_epoch"));
        dateColumns.add(new Triple<>("purchasing_information", "warranty_date", "warranty_date_epoch"));
        dateColumns.add(new Triple<>("reports", "date_entered", "date_entered_epoch"));
        dateColumns.add(new Triple<>("usage_logs", "date_entered", "date_entered_epoch"));
        dateColumns.add(new Triple<>("os_x_configuration_profiles", "last_save_date", "last_save_epoch"));

        // For every item in the dateColumns list, perform the below migration

            for(int i=0; i < dateColumns.size(); i++){

                Triple<String,String,String> column = dateColumns.get(i);

                try {
                    // Multiplying before the integer division keeps small fractions from
                    // truncating to zero. With the 39 triples, i=1 gives 100/39=2%, and the last
                    // index, 38, gives 3800/39=97%, so this message never shows 100%.
                    InitializeServerThread.updateInitializationStatus("Migrating Dates (" + 100*i/dateColumns.size() + "% Complete)");
                    // Table and column names cannot be bound parameters, so they are concatenated
                    // from the fixed list. UNIX_TIMESTAMP yields seconds, and the factor of 1000
                    // turns them into milliseconds: a datetime 10 seconds after the epoch becomes
                    // 10000. A NULL source leaves the epoch column NULL.
                    String UPDATE_DATES  = "UPDATE " + column.getFirst() + " SET " + column.getThird() + "=(1000*UNIX_TIMESTAMP(" + column.getSecond() + "))" ;
                    ps = DataSource.prepareStatementForExecute(UPDATE_DATES);
                    DataSource.execute(ps);
                } catch (Exception e) {
                    // Records the exception text together with the triple, so the failed table and
                    // column can be identified.
                    jamfLog.warn(e.toString() + ": " + column.toString());
                } finally {
                    // Runs on both success and failure, so no statement stays open before ps is
                    // reused.
                    DataSource.closeStatement(ps);
                }
            }

            // Reset 'mobile_device_details.last_backup_time_epoch' to 0 where the value is at or before
            // 18000000 ms (1970-01-01 05:00:00 UTC)

            try {
                // This must come after the loop, because the loop writes last_backup_time_epoch
                // first. Zero and negative values also fall under the bound and become 0.
                String UPDATE_DATES = "UPDATE mobile_device_details SET last_backup_time_epoch=0 where last_backup_time_epoch<18000001";
                ps = DataSource.prepareStatementForExecute(UPDATE_DATES);
                DataSource.execute(ps);
            } catch (Exception e) {
                // Only a fixed message is logged here; the exception itself is not included.
                jamfLog.warn("UPDATE mobile_device_details SET last_backup_time_epoch failed");
            } finally {
                DataSource.closeStatement(ps);
            }

        // Returns the initial true, since nothing above changes it.
        return succeeded;

    }
}
