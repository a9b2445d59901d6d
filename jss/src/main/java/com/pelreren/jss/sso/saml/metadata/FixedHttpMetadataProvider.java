package com.pelreren.jss.sso.saml.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.opensaml.saml2.metadata.provider.AbstractReloadingMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote metadata provider which polls a given HTTP(S) location for a metadata file.
 */
public class FixedHttpMetadataProvider extends AbstractReloadingMetadataProvider {
    /**
     * Class logger.
     */
    private final Logger log = LoggerFactory.getLogger(FixedHttpMetadataProvider.class);
    /**
     * Client used to fetch metadata.
     */
    private final HttpClient httpClient;
    /**
     * URI used to fetch metadata.
     */
    private final URI metadataURI;
    /**
     * Cached ETag of the metadata.
     */
    private String cachedMetadataETag;
    /**
     * Cached Last Modified timestamp of the metadata.
     */
    private String cachedMetadataLastModified;

    /**
     * Constructor.
     *
     * @param client   HTTP client used to fetch the metadata
     * @param metadataURL URL to fetch the metadata
     *
     *
     * @throws MetadataProviderException if the given metadata URL is invalid
     */
    public FixedHttpMetadataProvider(HttpClient client, String metadataURL) throws MetadataProviderException {

        try {
            httpClient = client;
            metadataURI = new URI(metadataURL);
        } catch (URISyntaxException e) {
            throw new MetadataProviderException("Illegal URL syntax", e);
        }
    }

    /**
     * Get the URI used to fetch the metadata.
     *
     * @return the URI used to fetch the metadata
     */
    public String getMetadataURI() {
        return metadataURI.toASCIIString();
    }

    /** {@inheritDoc} */
    protected String getMetadataIdentifier() {
        return metadataURI.toString();
    }

    /** {@inheritDoc} */
    protected byte[] fetchMetadata() throws MetadataProviderException {
        // Built fresh on every refresh so the latest cached ETag and Last-Modified values go into
        // the conditional headers.
        HttpGet httpGet = buildGetMethod();

        try {
            log.debug("Attempting to fetch metadata document from '{}'", metadataURI);

            HttpResponse resp = httpClient.execute(httpGet);
            int httpStatus = resp.getStatusLine().getStatusCode();
            // A 304 only comes back after a request that carried cached validators, so it means
            // the document from the previous fetch is still current.
            if (httpStatus == HttpStatus.SC_NOT_MODIFIED) {
                log.debug("Metadata document from '{}' has not changed since last retrieval", metadataURI);
                // This signals the abstract class that we got the same document & it's OK
                return null;
            } else if (httpStatus != HttpStatus.SC_OK) {
                String errMsg = "Non-ok status code " + httpStatus + " returned from remote metadata source "
                        + metadataURI;
                log.error(errMsg);
                throw new MetadataProviderException(errMsg);
            }

            // Validators are stored only after a 200, so an error response never replaces the
            // values from the last good fetch.
            processConditionalRetrievalHeaders(resp);

            byte[] rawMetadata = getMetadataBytesFromResponse(resp);
            log.debug("Successfully fetched {}bytes of metadata from {}", rawMetadata.length, metadataURI);

            return rawMetadata;
        } catch (IOException e) {
            String errMsg = "Error retrieving metadata from " + metadataURI;
            log.error(errMsg, e);
            throw new MetadataProviderException(errMsg, e);
        } finally {
            // Runs on every path, including the 304 and error paths, so the connection is handed
            // back to the connection manager.
            httpGet.releaseConnection();
        }
    }

    /**
     * Build the HTTP GET method to retrieve the metadata. Adds headers indicating support for gzip and deflate
     * compression and the appropriate headers for conditional HTTP retrieval when cached values are present.
     *
     * @return the built HTTP GET method
     */
    private HttpGet buildGetMethod() {
        HttpGet httpGet = new HttpGet(metadataURI.toASCIIString());
        // Asks the server to close the connection after each poll instead of keeping it open
        // between refreshes.
        httpGet.addHeader("Connection", "close");
        httpGet.setHeader("Accept-Encoding", "gzip,deflate");

        if (cachedMetadataETag != null) {
            httpGet.setHeader("If-None-Match", cachedMetadataETag);
        }
        if (cachedMetadataLastModified != null) {
            httpGet.setHeader("If-Modified-Since", cachedMetadataLastModified);
        }

        return httpGet;
    }

    /**
     * Extracts and handles any conditional retrieval related HTTP headers returned by the HTTP server.
     *
     * @param resp the HTTP response
     */
    private void processConditionalRetrievalHeaders(HttpResponse resp) {
        Header httpHeader = resp.getFirstHeader("ETag");
        if (httpHeader != null) {
            cachedMetadataETag = httpHeader.getValue();
        }

        httpHeader = resp.getFirstHeader("Last-Modified");
        if (httpHeader != null) {
            cachedMetadataLastModified = httpHeader.getValue();
        }
    }

    /**
     * Extracts the metadata from the given response.
     *
     * @param httpResponse the response from the remote server
     *
     * @return the metadata contained in the response
     *
     * @throws MetadataProviderException thrown if the response could not be read
     */
    private byte[] getMetadataBytesFromResponse(HttpResponse httpResponse) throws MetadataProviderException {
        log.debug("Attempting to extract metadata from response to request for metadata from '{}'", metadataURI);

        try {
            InputStream ins = httpResponse.getEntity().getContent();

            Header httpHeader = httpResponse.getFirstHeader("Content-Encoding");
            // Only "deflate" and "gzip" are decoded; any other encoding is read as raw bytes.
            if (httpHeader != null) {
                String contentEncoding = httpHeader.getValue();
                if ("deflate".equalsIgnoreCase(contentEncoding)) {
                    log.debug("Metadata document from '{}' was deflate compressed, decompressing it", metadataURI);
                    ins = new InflaterInputStream(ins);
                }
                if ("gzip".equalsIgnoreCase(contentEncoding)) {
                    log.debug("Metadata document from '{}' was GZip compressed, decompressing it", metadataURI);
                    ins = new GZIPInputStream(ins);
                }
            }

            return inputstreamToByteArray(ins);
        } catch (IOException e) {
            log.error("Unable to read response", e);
            throw new MetadataProviderException("Unable to read response", e);
        }
    }
}
