/*
 * Renews the push proxy access token on a schedule. startMonitor hands refreshIfExpiring to
 * ThreadPool.submitSchedule with a RUN_INTERVAL_MINUTES period and keeps the returned Future, so a
 * later start can cancel the earlier schedule. Each run reads the stored settings through
 * PushProxySettingsHelper and does nothing until the expiry is close. Then requestToken posts the
 * credentials to the proxy's OAuth URL and saves the token with its computed expiry.
 */
package com.pelreren.jss.objects.pushproxy;

import com.pelreren.jss.pushnotification.connection.PushNotificationServerURL;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Keeps the push proxy access token fresh: a scheduled task asks the proxy's OAuth service for a
 * new token (client credentials: the server identifier and authorization key) once the stored one
 * expires within REFRESH_BUFFER_HOURS.
 */
public class PushProxyTokenRefresh {

    private static final Logger log = Logger.getLogger(PushProxyTokenRefresh.class);

    private static final int REFRESH_BUFFER_HOURS = 24;

    private static final int RUN_INTERVAL_MINUTES = 60;

    /**
     * Milliseconds, used for both the connect and the read timeout: 90 seconds each.
     */
    private static final int CONNECTION_TIMEOUT = 90000;

    private static Future<?> future;

    /**
     * Starts the scheduled task, replacing one already running.
     */
    public static synchronized void startMonitor() {
        if (future != null) {
            // cancel(false) lets a run already in progress finish instead of interrupting it.
            future.cancel(false);
        }
        PriorityRunnable run = new PriorityRunnable() {
            public void run() {
                refreshIfExpiring();
            }
        };
        log.info("Starting push proxy token monitor.");
        future = ThreadPool.submitSchedule(run, 0, RUN_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    static void refreshIfExpiring() {
        // Returns quietly when no identifier or key is stored, so the task can run before the
        // proxy is set up.
        if (!PushProxySettingsHelper.isConfigured()) {
            return;
        }
        PushProxySettingsHelper.PushProxySettings settings = PushProxySettingsHelper.getPushProxySettings();
        // Renews when at most 24 hours (86,400,000 ms) remain. A token expiring in 30 hours is
        // kept, while one expiring in 20 hours or already past (a negative difference) is renewed.
        // An expiry of 0 is always renewed.
        if (settings.getExpiresOn() - System.currentTimeMillis() > TimeUnit.HOURS.toMillis(REFRESH_BUFFER_HOURS)) {
            return;
        }
        try {
            log.info("Renewing the push proxy access token.");
            requestToken(settings);
        } catch (Exception e) {
            log.error("Unable to renew the push proxy access token", e);
        }
    }

    private static void requestToken(PushProxySettingsHelper.PushProxySettings settings) throws Exception {
        String url = settings.isDev() ? PushNotificationServerURL.instance().getPushProxyOAuthDevelopmentURL()
                : PushNotificationServerURL.instance().getPushProxyOAuthURL();
        RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT).setSocketTimeout(CONNECTION_TIMEOUT).build();
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
            HttpPost post = new HttpPost(url);
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            form.add(new BasicNameValuePair("grant_type", "client_credentials"));
            form.add(new BasicNameValuePair("client_id", settings.getServerIdentifier()));
            form.add(new BasicNameValuePair("client_secret", settings.getAuthorizationKey()));
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            HttpResponse response = client.execute(post);
            // The body is read before the status check so it can be quoted in the error.
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IllegalStateException("The push proxy answered " + response.getStatusLine().getStatusCode() + ": " + body);
            }
            JSONObject json = new JSONObject(body);
            // expires_in is taken as seconds from now: expires_in 3600 read at 1,000,000 ms stores
            // an expiry of 4,600,000 ms.
            long expiresOn = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(json.getLong("expires_in"));
            // If this save fails the helper logs it and the old expiry stays, so the next run asks
            // again.
            PushProxySettingsHelper.updateAccessToken(json.getString("access_token"), expiresOn);
        }
    }
}
