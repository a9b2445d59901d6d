/*
 * Records, for each of the ten retention policies, which database tables it prunes, using one
 * multi-row insert into retention_policy_tables.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class CreateRetentionPolicyTables extends DatabaseChangeAction {

    private static final Logger jamfLog = Logger.getLogger( CreateRetentionPolicies.class );

    @Override
    public boolean process() {

        boolean succeeded = true;

        PreparedStatement ps = null;

        try {

            // Child tables point at their parent via parent_table_id; only parent tables carry key and date columns.

            String STATEMENT_INSERT =
                "INSERT INTO `retention_policy_tables` " +
                    "(" +
                    "`retention_policy_table_id`, " +
                    "`retention_policy_id`, " +
                    "`table_name`, " +
                    "`key_column_name`, " +
                    "`date_column_name`, " +
                    "`parent_table_id`, " +
                    "`qualifier_column_name`" +
                    ")" +
                "VALUES" +
                    "(1, 1, 'application_usage_logs', 'application_usage_log_id', 'application_usage_logs.usage_date_epoch', NULL, '')," +

                    "(2, 2, 'usage_logs', 'usage_log_id', 'usage_logs.date_entered_epoch', NULL, '')," +

                    "(3, 3, 'log_actions', '', '', 4, '')," +
                    "(4, 3, 'logs', 'log_id', 'logs.date_entered_epoch', NULL, 'logs.type')," +
                    "(5, 3, 'policy_history', '', '', 4, '')," +

                    "(6, 4, 'log_actions', '', '', 7, '')," +
                    "(7, 4, 'logs', 'log_id', 'logs.date_entered_epoch', NULL, 'logs.type')," +

                    "(8, 5, 'log_actions', '', '', 9, '')," +
                    "(9, 5, 'logs', 'log_id', 'logs.date_entered_epoch', NULL, 'logs.type')," +

                    "(10, 6, 'log_actions', '', '', 11, '')," +
                    "(11, 6, 'logs', 'log_id', 'logs.date_entered_epoch', NULL, 'logs.type')," +

                    "(12, 7, 'mobile_device_management_commands', 'mobile_device_management_command_id', 'mobile_device_management_commands.date_completed_epoch', NULL, '')," +

                    "(13, 8, 'distribution_server_management_commands', 'distribution_server_management_command_id', 'distribution_server_management_commands.date_completed_epoch', NULL, '')," +

                    "(14, 9, 'applications', '', '', 21, '')," +
                    "(28, 9, 'extension_attribute_values', '', '', 21, '')," +
                    "(15, 9, 'fonts', '', '', 21, '')," +
                    "(16, 9, 'plugins', '', '', 21, '')," +
                    "(17, 9, 'hard_drive_partitions', '', '', 21, '')," +
                    "(18, 9, 'hard_drives', '', '', 21, '')," +
                    "(19, 9, 'hardware_reports', '', '', 21, '')," +
                    "(20, 9, 'operating_systems', '', '', 21, '')," +
                    "(21, 9, 'reports', 'report_id', 'reports.date_entered_epoch', NULL, '')," +

                    "(22, 10, 'mobile_device_details', '', '', 27, '')," +
                    "(23, 10, 'mobile_device_installed_certificates', '', '', 27, '')," +
                    "(24, 10, 'mobile_device_installed_profiles', '', '', 27, '')," +
                    "(25, 10, 'mobile_device_installed_provisioning_profiles', '', '', 27, '')," +
                    "(26, 10, 'mobile_device_installed_applications', '', '', 27, '')," +
                    "(27, 10, 'reports', 'report_id', 'reports.date_entered_epoch', NULL, '')" +
                ";";
            // Row ids are explicit and not in order (28 sits between 14 and 15), so a new row
            // needs an unused id, and each parent_table_id must name an id in this list. Ids 4, 7,
            // 9 and 11 are the logs rows of policies 3 to 6; 21 is reports for policy 9 and 27 is
            // reports for policy 10. The shared logs and log_actions tables appear under four
            // policies, each with logs.type as qualifier_column_name, and reports appears under
            // both policies 9 and 10. Date columns carry their table prefix, as in
            // logs.date_entered_epoch. The retention_policy_id values are the ids inserted by
            // CreateRetentionPolicies.
            ps = DataSource.prepareStatementForExecute( STATEMENT_INSERT );
            DataSource.execute( ps );

        } catch ( Exception e ) {
            // If the database rejects the statement, the action logs the error and returns false.
            succeeded = false;
            jamfLog.error( "Error creating retention policy tables", e );
        } finally {
            DataSource.closeStatement( ps );
        }

        return succeeded;
    }
}
