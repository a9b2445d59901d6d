/*
 * Servlet filter that decrypts the body of inbound requests before the rest of the chain reads it.
 * The algorithm comes from a request header, and a decryption cipher is built over the request's
 * input stream. The request is then wrapped so that later readers see the decrypted stream instead
 * of the raw one. Failures are logged, and the request continues unchanged.
 */
package com.pelreren.jss.client.communication;

import com.pelreren.jss.exceptions.security.CryptographicException;
import com.pelreren.jss.security.encryption.EncryptionAlgorithm;
import com.pelreren.jss.security.encryption.JAMFCipher;
import com.pelreren.jss.security.encryption.JAMFCipherFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * A filter for inbound encrypted requests
 */
public class ClientCommunicationFilter implements Filter {
    private static final Logger jamfLog = Logger.getLogger(ClientCommunicationFilter.class);

    @Override
    public void destroy() { }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        try {
            JAMFCipher cipher = JAMFCipherFactory.decryptionCipherForAlgorithm(EncryptionAlgorithm.fromString(httpRequest.getHeader("JAMF-Content-Encrypt-Alg")), httpRequest.getInputStream());
            // decrypt yields the plaintext as a stream; the wrapper replaces the original input
            // stream with it.
            InputStream is = cipher.decrypt(null);
            // overrides the streams.
            httpRequest = new OverrideableInputStreamHttpServletRequest(httpRequest, is);
        } catch (CryptographicException e) {
            jamfLog.error("Unable to create cipher for request: " + e.getLocalizedMessage());
            jamfLog.debug("Exception", e);
        } catch (Exception e) {
            jamfLog.error("Unable to create cipher for request: " + e.getLocalizedMessage());
            jamfLog.debug("Exception", e);
        }
        // Runs in every case: after a failure httpRequest is still the original request, so the
        // chain sees the undecrypted body.
        chain.doFilter(httpRequest, response);
    }

    @Override
    public void init(FilterConfig fConfig) throws ServletException { }
}
