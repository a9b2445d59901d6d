/*
 * Periodic task that refreshes this node's cached CRUD helpers when other cluster nodes have
 * recorded newer updates. Each run waits until the server-initializing flag is cleared. Then, if
 * clustering is enabled, it reads one class ID and last-update epoch per row of
 * jss_cluster_updates and refreshes each registered helper whose last refresh is older. Failures
 * are logged and, when an SMTP server is configured, mailed to accounts subscribed to the
 * cluster-down notification. Two static timestamps record the end of the last run and of the last
 * completed digest; their getters are public.
 */
package com.pelreren.jss.objects.system.clustering;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.system.smtpserver.SMTPServerHelper;
import com.pelreren.jss.objects.system.smtpserver.SendMail;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ClusterThread extends PriorityRunnable
{
    private static final String subject = "JSS Clustering Error";
    private static Logger jamfLog = Logger.getLogger(ClusterThread.class);
    /**
     * Per instance; once set it stays true, so the context attribute is no longer checked.
     */
    private boolean serverStarted = false;
    /**
     * Static, so it is shared by every instance; it is set after every run that got past the
     * startup check, including failed ones.
     */
    private static long lastRunTime = 0;
    private static long lastDigestRunTime = 0;

    @Override
    public void run()
    {
        // When the server is starting up we don't want the update thread going
        // as the data may not be current. Once the initializing flag is cleared
        // we know we're good
        if (!serverStarted) {
            if (ServerUtils.getContext().getAttribute(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS) == null) {
                serverStarted = true;
            } else {
                // Don't do anything until the server is initialized
                return;
            }
        }

        try {
            // Settings are read on every run, so disabling clustering stops refreshes from the
            // next tick on.
            Clustering c = ClusteringHelper.getClustering();

            if (c.isClusteringEnabled()) {
                // Find out what objects need to update and in what order
                List<ClusterUpdate> updates = getCurrentUpdates();

                // Update objects as needed
                digestUpdates(updates);
            }
        } catch (Exception t) {
            jamfLog.error("Error updating objects", t);

            try {
                // Nested so that a mail failure is logged here and run still reaches the
                // lastRunTime update.
                sendEmailNotification(t);
            } catch (Exception t1) {
                jamfLog.warn("Unable to send email alert. " + t1.getLocalizedMessage());
                jamfLog.debug("Exception", t1);
            }
        }

        lastRunTime = DateUtils.now();
    }

    /**
     * On a query error it mails a notification and returns whatever rows were read before the
     * failure, possibly none, and the digest proceeds with those. An exception from that mail call
     * is not caught here and reaches the catch in run.
     */
    private List<ClusterUpdate> getCurrentUpdates()
    {
        jamfLog.debug("Retrieving the current update times from the database...");

        List<ClusterUpdate> updates = new LinkedList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String SQL_STRING = "SELECT * FROM jss_cluster_updates";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                updates.add(new ClusterUpdate(rs.getInt("class_id"), rs.getLong("last_update_epoch")));
            }
        } catch (Exception t) {
            jamfLog.error("Error selecting update times from jss_cluster_updates", t);
            sendEmailNotification(t);
        } finally {
            // Runs on success and failure, so the statement and result set are always closed.
            DataSource.closeResultSet(ps, rs);
        }

        jamfLog.debug("Found entries for " + updates.size() + " objects.");

        return updates;
    }

    private void digestUpdates(List<ClusterUpdate> updates)
    {
        jamfLog.debug("Processing cluster updates. Checking to see what objects are out of date.");

        for (ClusterUpdate update : updates) {
            // If the webapp is shutting down we don't want to continue running more cluster updates as this prevents the server from complete shutdown
            if (ThreadPool.shouldNotContinue()) {
                jamfLog.debug("Webapp shutdown, skipping cluster updates");

                return;
            }

            // The row's class_id is the key into the helper map; rows with no registered helper
            // are skipped below.
            CRUDHelper<? extends CRUDObject> helper = CRUDHelper.getCRUDHelperMap().get(update.getObjectID());

            // Thread.interrupted clears the flag, so it is set again before leaving, letting the
            // thread pool see the interrupt, such as one from future.cancel(true) in
            // ClusterThreadHelper.
            if (Thread.interrupted()) {
                jamfLog.debug("Cluster thread interrupted. Exiting...");

                Thread.currentThread().interrupt();

                break;
            }

            if (helper != null) {
                // Only a strictly newer row triggers a refresh: for example, a helper refreshed at
                // 1000 with a row at 1500 is refreshed, and a row at 1000 is not.
                if (helper.getLastRefreshEpoch() < update.getLastUpdateEpoch()) {
                    jamfLog.debug(helper.getClass().getSimpleName() +
                                  " is out of date. Refreshing...");
                    helper.refresh();
                    jamfLog.debug(helper.getClass().getSimpleName() +
                                  " has been refreshed");
                }
            }
        }

        // Skipped by the shutdown return but still reached after the interrupt break.
        lastDigestRunTime = DateUtils.now();
    }

    /**
     * Does nothing when no SMTP server is configured; the message names this node by its
     * identifier.
     */
    private void sendEmailNotification(Throwable t)
    {
        if (SMTPServerHelper.isSMTPServerConfigured()) {
            String message = "An exception has caused clustering to fail on the server \"" + ClusteringHelper.getClustering().getNodeIdentifier() + "\". Information on this node will be out of date.\r\n" +
                             "Error: " + t.getLocalizedMessage();

            List<Account> users = AccountHelper.getUsersForNotificationEvent(UserNotifications.UserNotificationEvent.CLUSTER_INSTANCE_STATUS_DOWN);

            SendMail.sendMessage(users, subject, message, true);
        }
    }

    /**
     * Holds one row of jss_cluster_updates: the class ID and its last-update epoch.
     */
    private class ClusterUpdate
    {
        private int objectID;
        private long lastUpdateEpoch;

        public ClusterUpdate(int objectId, long updateEpoch)
        {
            this.objectID = objectId;
            this.lastUpdateEpoch = updateEpoch;
        }

        public int getObjectID()
        {
            return objectID;
        }

        public long getLastUpdateEpoch()
        {
            return lastUpdateEpoch;
        }

    }

    public static long getLastRunTime()
    {
        return lastRunTime;
    }

    public static long getLastDigestRunTime()
    {
        return lastDigestRunTime;
    }
}
