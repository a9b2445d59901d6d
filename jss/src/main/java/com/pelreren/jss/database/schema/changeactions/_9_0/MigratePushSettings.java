/*
 * Copies the push batch size and the delay between batches from
 * mobile_device_management_framework_preferences into push_notification_framework_settings with
 * one INSERT ... SELECT. If the statement throws, the error is logged and process returns false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class MigratePushSettings extends DatabaseChangeAction {

    private static Logger jamfLog = Logger.getLogger(MigratePushSettings.class);

    @Override
    public boolean process() {
        boolean succeeded = true;
        PreparedStatement ps = null;
        try {
            // One row is inserted per source row, so an empty source table inserts nothing and
            // process still returns true.
            final String STATEMENT_MIGRATE = "INSERT INTO push_notification_framework_settings (max_push_notifications_to_send_in_batch,delay_between_push_notification_batches) " +
                    "(SELECT max_push_notifications_to_send_in_batch, delay_between_push_notification_batches FROM mobile_device_management_framework_preferences)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);
        } catch (Exception e) {
            succeeded = false;
            jamfLog.error("Error migrating push settings", e);
        } finally {
            DataSource.closeStatement(ps);
        }

        return succeeded;
    }
}
