package com.pelreren.jss.dal.configuration.helper;

import com.pelreren.jss.dal.cache.memcached.CacheUserNotificationCallback;
import com.pelreren.jss.dal.configuration.service.JssCacheConfigurationService;
import com.pelreren.jss.objects.cloud.JAMFCloudHelper;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.usernotification.UserNotificationService;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.servlet.ServletContext;

import net.spy.memcached.MemcachedClient;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tests each configured Memcached endpoint and keeps the failing ones for user notification.
 */
@Component
public class MemcachedConnectionHelper {

    private static Logger logger = Logger.getLogger(MemcachedConnectionHelper.class);

    private static final String ERROR_MESSAGE = "There was a problem connecting to the Memcached Endpoint: %s";

    /**
     * Holds the text of the most recent failure from any endpoint, not one per endpoint.
     */
    private String connectionError = "";

    private List<InetSocketAddress> endpointList = new ArrayList<>();

    /**
     * Entries are removed when their endpoint passes a check, and a new outage adds a fresh entry.
     */
    private HashSet<FailingEndpoint> failingEndpoints = new HashSet<>();

    @Autowired
    private JssCacheConfigurationService jssCacheConfigurationService;

    /**
     * Checks all endpoint connections, reporting when connections are down
     */
    public void checkEndpointConnections() {
        checkEndpointConnections(false, null);
    }

    /**
     * Checks all endpoint connections, reporting when connections are down
     */
    public void checkEndpointConnections(boolean isOnStartup) {
        checkEndpointConnections(isOnStartup, null);
    }

    /**
     * Checks all endpoint connections, reporting when connections are down
     */
    public void checkEndpointConnections(boolean isOnStartup, ServletContext context) {
        // A check passes when any endpoint accepts a write; startup errors are recorded only if
        // all of them fail.
        boolean atLeastOneRunningEndpoint = false;
        String checkString = "ConnectionCheck";

        for (InetSocketAddress endpoint : endpointList) {
            MemcachedClient mcc = null;

            try {
                String testConnectionKey = jssCacheConfigurationService.getMemcachedUniqueIdPrepender()
                        .prependUniqueId(checkString);
                // A new client per endpoint per check, shut down in finally so no connection
                // threads are left running.
                mcc = new MemcachedClient(endpoint);
                // The expiry of 5000 is in seconds under the Memcached protocol.
                mcc.set(testConnectionKey, 5000, "isMemcachedAvailable");
                // Reads the key without the unique id, not the one just written; the result is
                // ignored.
                mcc.get(checkString);
                atLeastOneRunningEndpoint = true;
                failingEndpoints.remove(new FailingEndpoint(endpoint, null));
            } catch (Exception e) {
                reportError(endpoint, e);
            } finally {
                if (mcc != null) {
                    mcc.shutdown();
                }
            }
        }

        if (!atLeastOneRunningEndpoint && isOnStartup) {
            if (context != null) {
                // Set only on startup with a context, and only when every endpoint failed.
                context.setAttribute("mcdError", connectionError);
            }
            logger.error("The JSS was not able to connect to any Memcached Endpoint(s).");
        }
    }

    private void reportError(InetSocketAddress endpoint, Exception e) {
        String message = String.format(ERROR_MESSAGE, endpoint.toString());
        failingEndpoints.add(new FailingEndpoint(endpoint, e));
        logger.error(message, e);
        connectionError = e.toString();
    }

    public void setEndpointList(List<InetSocketAddress> endpointList) {
        this.endpointList = endpointList;
    }

    /**
     * Returns failing endpoints not yet marked as reported; nothing here marks them, so they stay
     * in this list until their endpoint recovers.
     */
    public List<FailingEndpoint> getEndpointsStillToReport() {
        List<FailingEndpoint> stillToReport = new ArrayList<>();

        for (FailingEndpoint endpoint : failingEndpoints) {

            if (!endpoint.isBeenReportedToAdmin()) {
                stillToReport.add(endpoint);
            }
        }

        return stillToReport;
    }

    /**
     * Checks if a Memcached Endpoint(s) is alive.
     * Send notification User Notification
     */
    public void sendMemcachedEndpointWithExceptionFailureNotification() {
        sendMemcachedEndpointWithExceptionFailureNotification(false, null);
    }

    /**
     * Checks if a Memcached Endpoint(s) is alive.
     * Send notification User Notification
     */
    public void sendMemcachedEndpointWithExceptionFailureNotification(boolean isOnStartup, ServletContext context) {
        // Hosted instances skip both the connection check and the notification.
        if (JAMFCloudHelper.isHosted()) {
            return;
        }

        if (isOnStartup) {
            checkEndpointConnections(isOnStartup, context); //Also checks the endpoints
        } else {
            checkEndpointConnections(); //Also checks the endpoints
        }

        // Notifies whenever any failing endpoint is unreported, including ones found by earlier
        // checks.
        if (!getEndpointsStillToReport().isEmpty())
            UserNotificationService.notify(UserNotifications.UserNotificationEvent.MEMCACHED_ENDPOINT_STATUS_DOWN,
                    new CacheUserNotificationCallback());
    }
}
