/*
 * Wraps one Apache Commons HttpClient 3 client and its single-connection manager for subclasses
 * that call outside web services with GET or POST. doGet and doPost each build a method object and
 * hand it to doInternal. doInternal reads the current proxy settings, runs the request and returns
 * the body stream, which the public method then copies into the caller's OutputStream before
 * returning the HTTP status. Every call on one instance shares the client, any proxy credentials
 * stored in its state, and the operation counter. Call close when finished, which shuts down the
 * connection manager.
 */
package com.pelreren.jss.services;

import com.pelreren.jss.objects.vppservice.contentlookup.JssUserAgent;
import com.pelreren.jss.utils.externalcomm.ExternalCommunicationSettingsHelper;
import com.pelreren.jss.utils.externalcomm.HttpProxySettings;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ClosedInputStream;
import org.apache.log4j.Logger;

/**
 * Base class for web service requests sharing a single HttpClient and connection manager,
 * honouring the configured HTTP proxy settings.
 */
public abstract class ManagedServiceConnection implements Closeable {
    private static final Logger LOGGER = Logger.getLogger(ManagedServiceConnection.class);

    /**
     * Used in milliseconds for both the connect timeout and the socket read timeout, so 30000
     * gives each one 30 seconds.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
    /**
     * Field initialisers run before any constructor body, so the constructors can set params on
     * this manager. SimpleHttpConnectionManager holds one connection at a time for this instance.
     */
    protected SimpleHttpConnectionManager connectionManager = new SimpleHttpConnectionManager();
    protected HttpClient client;
    protected long operationCount;

    public ManagedServiceConnection() {
        // Default construction applies the 30-second timeouts built by
        // getDefaultConnectionManagerParameters.
        this(getDefaultConnectionManagerParameters());
    }

    /**
     * Subclasses can pass their own manager params. The client is created only after the params
     * are set, so it runs on the configured manager.
     */
    public ManagedServiceConnection(HttpConnectionManagerParams params) {
        connectionManager.setParams(params);
        client = new HttpClient(connectionManager);
        operationCount = 0;
    }

    /**
     * Performs a GET request and copies the response body to the output stream.
     *
     * @return the response status code
     * @throws IOException
     */
    public int doGet(URI uri, OutputStream os, Collection<Header> headers, NameValuePair... params) throws IOException {
        GetMethod method = new GetMethod();
        method.setURI(uri);
        method.setQueryString(params);
        // A null header collection is allowed and simply skips the loop. setRequestHeader replaces
        // any header with the same name, so when names repeat the last one wins.
        if (headers != null) {
            for (Header h : headers) {
                method.setRequestHeader(h);
            }
        }

        // Set after the caller's headers, so it replaces any User-Agent the caller passed in.
        method.setRequestHeader(getUserAgentHeader());
        // Copies the body to end of stream. When the response has no body nothing is written,
        // because doInternal then returns an already-closed stream.
        IOUtils.copy(doInternal(method), os);
        // The status comes back as-is because HttpClient does not throw on 4xx or 5xx, so callers
        // must check it themselves.
        return method.getStatusCode();
    }

    /**
     * Performs a POST request and copies the response body to the output stream.
     *
     * @return the response status code
     * @throws IOException
     */
    public int doPost(URI uri, OutputStream os, RequestEntity entity, NameValuePair... params) throws IOException {
        PostMethod method = new PostMethod();
        method.setURI(uri);
        method.setRequestEntity(entity);
        method.setQueryString(params);
        IOUtils.copy(doInternal(method), os);
        return method.getStatusCode();
    }

    /**
     * Executes the method through the configured proxy, applying proxy credentials when set.
     *
     * @return the response body stream, empty when the response has no body
     * @throws IOException
     */
    private InputStream doInternal(HttpMethod method) throws IOException {
        // Proxy settings are read on every request, so a settings change takes effect on the next
        // call without building a new client.
        HttpProxySettings proxySettings = ExternalCommunicationSettingsHelper.getHttpProxySettings();
        HostConfiguration hostConfiguration = ExternalCommunicationSettingsHelper.getHostConfig(proxySettings, method.getURI());

        // Credentials are applied only when the username is non-null and non-empty. AuthScope.ANY
        // matches any host, port and realm, and once set the credentials stay in the shared client
        // state for later requests.
        if (proxySettings.getAuthUsername() != null && !proxySettings.getAuthUsername().isEmpty()) {
            AuthScope authScope = AuthScope.ANY;
            Credentials credentials = new UsernamePasswordCredentials(proxySettings.getAuthUsername(), proxySettings.getAuthPassword());
            client.getState().setProxyCredentials(authScope, credentials);
        }

        // Connection or protocol failures surface as IOException before the counter is
        // incremented, so operationCount counts only requests that received a response.
        client.executeMethod(hostConfiguration, method);
        operationCount++;
        InputStream body = method.getResponseBodyAsStream();
        // Substitutes an empty closed stream for null so callers can always copy from the result.
        return body != null ? body : ClosedInputStream.CLOSED_INPUT_STREAM;
    }

    /**
     * @return the operationCount
     */
    public long getOperationCount() {
        return operationCount;
    }

    @Override
    public void close() throws IOException {
        try {
            // Any exception, checked or unchecked, is logged at debug level and swallowed, so a
            // failed shutdown does not make close throw.
            connectionManager.shutdown();
        } catch (Exception e) {
            LOGGER.debug("An error occurred while shutting down the connection: " + e, e);
        }
    }

    private static HttpConnectionManagerParams getDefaultConnectionManagerParameters() {
        HttpConnectionManagerParams params = new HttpConnectionManagerParams();
        params.setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
        params.setSoTimeout(DEFAULT_CONNECTION_TIMEOUT);
        return params;
    }

    private Header getUserAgentHeader() {
        return new Header("User-Agent", JssUserAgent.getJssUserAgent());
    }
}
