/*
 * Loads the push batching settings from the push_notification_framework_settings table into a
 * fresh settings object, whose field initializers act as the defaults. A missing row or a
 * SQLException leaves those defaults in place, so a normal return never gives null.
 */
package com.pelreren.jss.objects.pushnotification;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Reads the push framework settings (push_notification_framework_settings): how many pushes go in
 * one batch, the pause between batches, and how many sent or failed pushes are recorded per
 * database batch. Defaults apply when no row is stored.
 */
public class PushNotificationSettingsHelper
{
    private static final Logger jamfLog = Logger.getLogger(PushNotificationSettingsHelper.class);

    /**
     * Callers only read these values; getPushNotificationSettings writes the private fields
     * directly, which the enclosing class may do.
     */
    public static class PushNotificationSettings
    {
        /**
         * Defaults kept when no row is read: batches of 1000 with no pause between them.
         */
        private int maxPushBatchSize = 1000;
        private int delayBetweenPushBatches = 0;
        private int sentBatchSize = 1000;
        private int failedBatchSize = 1000;

        public int getMaxPushBatchSize()
        {
            return maxPushBatchSize;
        }

        /**
         * In milliseconds.
         */
        public int getDelayBetweenPushBatches()
        {
            return delayBetweenPushBatches;
        }

        public int getSentBatchSize()
        {
            return sentBatchSize;
        }

        public int getFailedBatchSize()
        {
            return failedBatchSize;
        }
    }

    public static PushNotificationSettings getPushNotificationSettings()
    {
        PushNotificationSettings settings = new PushNotificationSettings();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM push_notification_framework_settings");
            rs = DataSource.executeQuery(ps);
            // Only the first row is read. A NULL column gives 0 from getInt, so the default is
            // replaced with 0.
            if (rs.next())
            {
                settings.maxPushBatchSize = rs.getInt("max_push_notifications_to_send_in_batch");
                settings.delayBetweenPushBatches = rs.getInt("delay_between_push_notification_batches");
                settings.sentBatchSize = rs.getInt("sent_push_notifications_batch_size");
                settings.failedBatchSize = rs.getInt("failed_push_notifications_batch_size");
            }
        }
        catch (SQLException e)
        {
            // A failure after some columns were read keeps those values and leaves the rest at
            // their defaults.
            jamfLog.error("Error reading the push notification settings", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return settings;
    }
}
