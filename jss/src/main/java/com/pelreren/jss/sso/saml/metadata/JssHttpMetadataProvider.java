/*
 * Gives the HTTP metadata provider its own Apache HttpClient. The public constructor builds that
 * client. The package-private constructor takes any CloseableHttpClient. In both cases the
 * provider keeps the client so that destroy can close it before the parent's cleanup.
 */
package com.pelreren.jss.sso.saml.metadata;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;

public class JssHttpMetadataProvider extends FixedHttpMetadataProvider {
    /**
     * Both timeouts are 20,000 ms: 1000 * 20.
     */
    private static final int HTTP_SO_TIMEOUT_IN_MS = 1000 * 20;//20 seconds
    private static final int HTTP_CON_TIMEOUT_IN_MS = 1000 * 20;//20 seconds

    private final Closeable closeableHttpClient;

    public JssHttpMetadataProvider(String metadataUrl)
            throws MetadataProviderException {

        this(createHttpClient(), metadataUrl);
    }

    JssHttpMetadataProvider(CloseableHttpClient closeableHttpClient, String metadataURL) throws MetadataProviderException {
        super(closeableHttpClient, metadataURL);
        this.closeableHttpClient = closeableHttpClient;
    }

    @Override
    public synchronized void destroy() {
        try {
            this.closeableHttpClient.close();
        } catch (IOException e) {
            //nothing to do here, super.destroy() still runs
        } finally {
            // super.destroy sits in finally, so the parent's cleanup runs even when closing the
            // client throws.
            super.destroy();
        }
    }

    private static CloseableHttpClient createHttpClient() {
        RequestConfig rc = RequestConfig.custom()
                .setSocketTimeout(HTTP_SO_TIMEOUT_IN_MS)
                .setConnectTimeout(HTTP_CON_TIMEOUT_IN_MS)
                .build();
        CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setRetryHandler(new DefaultHttpRequestRetryHandler(0,false))
                .setConnectionManager(new BasicHttpClientConnectionManager())
                .setDefaultRequestConfig(rc)
                .build();
        return httpClient;
    }
}
