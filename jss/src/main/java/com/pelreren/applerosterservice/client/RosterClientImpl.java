/*
 * Downloads the roster service's persons, courses, locations and classes page by page and hands
 * each record to a MultipartCallbackFuture. A get call queues a Download on the caller's executor.
 * That Download fetches pages through requestPage, decodes each record with Gson, queues its
 * handling on the same executor and follows the cursor until a page says nothing more follows. A
 * retryable failure ends the run and schedules the same Download again, so its cursor and failure
 * count carry over. One shared HTTP client, built lazily and rebuilt after a proxy change, serves
 * every download of the singleton.
 */
package com.pelreren.applerosterservice.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;
import com.pelreren.applerosterservice.dto.AppleClass;
import com.pelreren.applerosterservice.dto.AppleCourse;
import com.pelreren.applerosterservice.dto.AppleLocation;
import com.pelreren.applerosterservice.dto.ApplePerson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Client of the school roster service.
 * <p>
 * Each kind of record is a resource under the base URL: "persons", "courses", "locations" and
 * "classes". A resource is read page by page: a POST of {@code {"limit": 1000, "cursor": "..."}}
 * (no cursor for the first page) with the session token in the X-ADM-Auth-Session header, which
 * answers {@code {"<resource>": [records...], "cursor": "...", "more_to_follow": true|false}}.
 * A refused session token (401 or 403) is renewed once and the page asked again; a busy or
 * failing service (429, 5xx) or a broken connection is retried after the Retry-After time, or
 * after 10, 20, 40 and 80 seconds, before the download fails.
 */
public class RosterClientImpl implements RosterClient
{
    private static final Logger jamfLog = Logger.getLogger(RosterClientImpl.class);

    /**
     * Shared instance returned by getInstance; the package-private constructor lets code in the
     * same package make separate ones.
     */
    private static final RosterClientImpl instance = new RosterClientImpl();

    /**
     * Number of records asked for per page, sent as the limit field.
     */
    static final int PAGE_LIMIT = 1000;
    /**
     * Counts consecutive failures of one page, so a page is tried at most five times: the first
     * try and four retries.
     */
    static final int MAX_ATTEMPTS = 5;
    /**
     * First backoff delay, doubled for each later failure.
     */
    static final long FIRST_RETRY_SECONDS = 10;
    /**
     * Used for both the connect and socket timeouts, one minute each.
     */
    private static final int TIMEOUT_MILLIS = 60000;

    private final Gson gson = new Gson();
    /**
     * Volatile because setBaseUrl may run on a different thread from the one starting downloads;
     * the value is read once per download, when the URL is built.
     */
    private volatile String baseUrl;
    /**
     * proxy, proxyCredentials and client are read and written only inside synchronized methods or
     * in closeClient, which initializeProxy calls while holding the lock.
     */
    private HttpHost proxy;
    private CredentialsProvider proxyCredentials;
    private CloseableHttpClient client;

    public static RosterClientImpl getInstance()
    {
        return instance;
    }

    RosterClientImpl()
    {
    }

    @Override
    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    @Override
    public synchronized void initializeProxy(String host, int port, String username, String password)
    {
        // Credentials are scoped to the proxy's host and port, so they are offered only to the
        // proxy.
        proxy = new HttpHost(host, port);
        proxyCredentials = null;
        if (StringUtils.isNotBlank(username))
        {
            proxyCredentials = new BasicCredentialsProvider();
            proxyCredentials.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(username, password));
        }
        // Drops the current client so the next getClient builds one with the new proxy settings.
        closeClient();
    }

    @Override
    public void getPersons(MultipartCallbackFuture<ApplePerson> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider)
    {
        download("persons", ApplePerson.class, callback, executor, scheduler, tokenProvider);
    }

    @Override
    public void getCourses(MultipartCallbackFuture<AppleCourse> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider)
    {
        download("courses", AppleCourse.class, callback, executor, scheduler, tokenProvider);
    }

    @Override
    public void getLocations(MultipartCallbackFuture<AppleLocation> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider)
    {
        download("locations", AppleLocation.class, callback, executor, scheduler, tokenProvider);
    }

    @Override
    public void getClasses(MultipartCallbackFuture<AppleClass> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider)
    {
        download("classes", AppleClass.class, callback, executor, scheduler, tokenProvider);
    }

    private <T> void download(String resource, Class<T> type, MultipartCallbackFuture<T> callback, ExecutorService executor,
                              ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider)
    {
        // The resource name is appended to the base URL as is, so the base must end with "/" as
        // RosterClient asks. The URL is fixed here, so later setBaseUrl calls do not affect a
        // download already started.
        executor.execute(new Download<T>(baseUrl + resource, resource, type, callback, executor, scheduler, tokenProvider));
    }

    private synchronized CloseableHttpClient getClient()
    {
        if (client == null)
        {
            RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build();
            // At most 8 connections to one host and 16 in all are pooled across concurrent
            // downloads.
            HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(config).setMaxConnPerRoute(8).setMaxConnTotal(16);
            if (proxy != null)
            {
                builder.setProxy(proxy);
                if (proxyCredentials != null)
                {
                    builder.setDefaultCredentialsProvider(proxyCredentials);
                }
            }
            client = builder.build();
        }
        return client;
    }

    private void closeClient()
    {
        if (client != null)
        {
            try
            {
                client.close();
            }
            catch (IOException e)
            {
                jamfLog.debug("Unable to close roster service client", e);
            }
            client = null;
        }
    }

    /**
     * Reads one page of a resource.
     */
    private Page requestPage(String url, String resource, String cursor, OAuthTokenProvider tokenProvider) throws IOException, RetryableException
    {
        // The token is fetched once per page; renewed lets a refused token be replaced at most
        // once for this page.
        String token = tokenProvider.getSessionToken();
        boolean renewed = false;
        while (true)
        {
            JsonObject body = new JsonObject();
            body.addProperty("limit", PAGE_LIMIT);
            if (cursor != null)
            {
                body.addProperty("cursor", cursor);
            }
            HttpPost post = new HttpPost(url);
            post.setHeader("X-ADM-Auth-Session", token);
            post.setHeader("X-Server-Protocol-Version", "3");
            // The request is rebuilt on every pass of the loop, so the pass after a renewal sends
            // the same cursor with the new token.
            post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));

            CloseableHttpResponse response;
            try
            {
                // A failed send is retryable with no Retry-After time, so the download backs off
                // by the doubling delay.
                response = getClient().execute(post);
            }
            catch (IOException e)
            {
                throw new RetryableException("Unable to reach " + url + ": " + e.getMessage(), e, 0);
            }
            try
            {
                int status = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // The body is read in full before the status is checked, so it can go into the
                // error message. An IOException while reading it is not wrapped, so it fails the
                // download instead of being retried.
                String text = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
                // A second 401 or 403 after renewal falls through to the non-200 check and fails
                // the download.
                if ((status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) && !renewed)
                {
                    jamfLog.debug("Roster service refused the session token, renewing it");
                    token = tokenProvider.renewSessionToken();
                    renewed = true;
                    // continue still runs the finally block, so this response is closed before the
                    // next request.
                    continue;
                }
                if (status == 429 || status >= 500)
                {
                    // Retry-After is read as whole seconds; a missing, non-numeric or date value
                    // gives 0, which means the doubling delay is used instead.
                    Header retryAfter = response.getFirstHeader("Retry-After");
                    throw new RetryableException("Roster service returned HTTP " + status + " for " + resource, null,
                            retryAfter == null ? 0 : NumberUtils.toLong(retryAfter.getValue().trim(), 0));
                }
                if (status != HttpStatus.SC_OK)
                {
                    // Any other non-200 status, such as 400 or 404, is final, and the download
                    // fails without a retry.
                    throw new IOException("Roster service returned HTTP " + status + " for " + resource + ": " + text);
                }

                // A body that is not a JSON object throws here, and run treats that as a final
                // failure.
                JsonObject json = new JsonParser().parse(text).getAsJsonObject();
                // A missing or non-array resource field is read as an empty page rather than an
                // error.
                JsonArray records = json.has(resource) && json.get(resource).isJsonArray() ? json.getAsJsonArray(resource) : new JsonArray();
                String nextCursor = json.has("cursor") && !json.get("cursor").isJsonNull() ? json.get("cursor").getAsString() : null;
                // A missing more_to_follow reads as false, which ends the download after this
                // page.
                boolean more = json.has("more_to_follow") && json.get("more_to_follow").getAsBoolean();
                return new Page(records, nextCursor, more);
            }
            finally
            {
                response.close();
            }
        }
    }

    private static class Page
    {
        final JsonArray records;
        final String cursor;
        final boolean moreToFollow;

        Page(JsonArray records, String cursor, boolean moreToFollow)
        {
            this.records = records;
            this.cursor = cursor;
            this.moreToFollow = moreToFollow;
        }
    }

    /**
     * Marks failures worth another try; a retryAfterSeconds of 0 means the server gave no delay.
     */
    private static class RetryableException extends Exception
    {
        private static final long serialVersionUID = 1L;
        final long retryAfterSeconds;

        RetryableException(String message, Throwable cause, long retryAfterSeconds)
        {
            super(message, cause);
            this.retryAfterSeconds = retryAfterSeconds;
        }
    }

    /**
     * Downloads a resource page by page and hands its records to the callback. After a retryable
     * failure it schedules itself again and carries on from the page that failed.
     */
    private class Download<T> implements Runnable
    {
        private final String url;
        private final String resource;
        private final Class<T> type;
        private final MultipartCallbackFuture<T> callback;
        private final ExecutorService executor;
        private final ScheduledExecutorService scheduler;
        private final OAuthTokenProvider tokenProvider;
        /**
         * Null for the first page; after each page it holds the next page's cursor, so a
         * rescheduled run asks again for the page that failed.
         */
        private String cursor = null;
        /**
         * Counts consecutive failures of the current page; every page that loads resets it to 0.
         */
        private int failures = 0;

        Download(String url, String resource, Class<T> type, MultipartCallbackFuture<T> callback, ExecutorService executor,
                 ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider)
        {
            this.url = url;
            this.resource = resource;
            this.type = type;
            this.callback = callback;
            this.executor = executor;
            this.scheduler = scheduler;
            this.tokenProvider = tokenProvider;
        }

        @Override
        public void run()
        {
            try
            {
                // Checked before each page, so once the callback reports done, no further pages
                // are requested.
                while (!callback.isDone())
                {
                    Page page = requestPage(url, resource, cursor, tokenProvider);
                    failures = 0;
                    for (JsonElement element : page.records)
                    {
                        // A record that Gson cannot map to the type throws, which ends the
                        // download through the general catch.
                        hand(gson.fromJson(element, type));
                    }
                    if (!page.moreToFollow)
                    {
                        // Signals only after all records of the last page are queued, though their
                        // handlers may still be running.
                        callback.allPartsSent();
                        return;
                    }
                    // The cursor moves only after the page's records are queued, so a retry asks
                    // again for the page that failed, not the one after it.
                    cursor = page.cursor;
                }
            }
            catch (RetryableException e)
            {
                failures++;
                // With MAX_ATTEMPTS at 5, the fifth consecutive failure gives up.
                if (failures >= MAX_ATTEMPTS)
                {
                    jamfLog.error("Giving up reading " + resource + " from the roster service", e);
                    callback.failed(e);
                    return;
                }
                // Without Retry-After the delay doubles: failures 1 to 4 give 10, 20, 40 and 80
                // seconds.
                long delay = e.retryAfterSeconds > 0 ? e.retryAfterSeconds : FIRST_RETRY_SECONDS << (failures - 1);
                jamfLog.warn(e.getMessage() + "; trying again in " + delay + " seconds");
                // The scheduler only waits; the rerun goes back onto the executor, so the download
                // itself runs on executor threads and never on scheduler threads.
                scheduler.schedule(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        executor.execute(Download.this);
                    }
                }, delay, TimeUnit.SECONDS);
            }
            catch (Exception e)
            {
                // Non-retryable errors, such as a non-200 status or bad JSON, fail the callback at
                // once.
                jamfLog.error("Unable to read " + resource + " from the roster service", e);
                callback.failed(e);
            }
        }

        private void hand(final T record)
        {
            // Counted on the download thread before the handler is queued, so the count runs ahead
            // of the records handled so far.
            callback.incrementReceived();
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Runs on the executor, possibly alongside other records and the next
                        // page's download when the executor has several threads.
                        callback.onReceived(record);
                    }
                    catch (RuntimeException e)
                    {
                        jamfLog.error("Unable to store a record of " + resource + " from the roster service", e);
                        // A single record that cannot be stored fails the whole callback, not just
                        // this record.
                        callback.failed(e);
                    }
                }
            });
        }
    }
}
