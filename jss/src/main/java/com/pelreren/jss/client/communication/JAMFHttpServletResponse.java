/*
 * Sends a JAMFMessage as the response body, encrypting it when a certificate is given. The
 * encryption algorithm comes in through the constructor and can be replaced with the setter before
 * writeMessage runs. writeMessage sets its headers first, then wraps the output stream in a cipher
 * if there is a certificate, and finally hands the message to JAMFMessageFactory.
 */
package com.pelreren.jss.client.communication;

import com.pelreren.communication.JAMFMessageFactory;
import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.exceptions.JAMFCommunicationException;
import com.pelreren.jss.exceptions.security.CryptographicException;
import com.pelreren.jss.security.encryption.EncryptionAlgorithm;
import com.pelreren.jss.security.encryption.JAMFCipher;
import com.pelreren.jss.security.encryption.JAMFCipherFactory;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.utils.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

/**
 * Wraps HTTP responses that carry JAMF messages.
 */
public class JAMFHttpServletResponse extends HttpServletResponseWrapper {

    private static final Logger jamfLog = Logger.getLogger(
            JAMFHttpServletResponse.class);
    /**
     * Algorithm writeMessage uses when a certificate is supplied; its name is also sent in the
     * JAMF-Content-Encrypt-Alg header.
     */
    private EncryptionAlgorithm contentEncryptionAlg;
    public static final String VERSION_HEADER_NAME = "JSS-VERSION";

    /**
     * @param response HTTP response object to wrap
     */
    public JAMFHttpServletResponse(HttpServletResponse response,
            EncryptionAlgorithm acceptEncryptionAlg) {
        super(response);
        setContentEncryptionAlg(acceptEncryptionAlg);
    }

    /**
     * Writes a response message to the HTTP response
     *
     * @param responseMessage {@link JAMFMessage} to write out
     * @throws IOException
     * @throws JAMFCommunicationException
     */
    public void writeMessage(JAMFMessage responseMessage, Charset charset, X509Certificate cert) throws IOException, JAMFCommunicationException {
        // Headers are set before any body bytes are written, because headers added after the
        // response is committed are ignored by the servlet container.
        if (StringUtils.isNotBlank(Versions.getJssVersion())) {
            setHeader(VERSION_HEADER_NAME, Versions.getJssVersion());
        }

        OutputStream os = getOutputStream();

        try {
            // A null certificate means the message is written unencrypted and no
            // JAMF-Content-Encrypt-Alg header is set.
            if (cert != null) {
                JAMFCipher cipher = JAMFCipherFactory.
                        encryptionCipherForAlgorithm(contentEncryptionAlg, cert);
                os = cipher.encrypt(os);
                setHeader("JAMF-Content-Encrypt-Alg",
                        contentEncryptionAlg.toString());
            }
        } catch (CryptographicException e) {
            jamfLog.error("Unable to create cipher for response: "
                    + e.getLocalizedMessage());
            jamfLog.debug("Exception", e);
            // The cryptographic failure is logged, with the stack trace only at debug level, and
            // reaches callers as an IOException that carries the cause.
            throw new IOException("Unable to create cipher for response", e);
        }

        // The response's content type is read at this point, so a content type set after
        // writeMessage returns is not seen by the factory.
        JAMFMessageFactory.writeMessage(responseMessage, os, getContentType(),
                charset);
    }

    public EncryptionAlgorithm getContentEncryptionAlg() {
        return contentEncryptionAlg;
    }

    public void setContentEncryptionAlg(
            EncryptionAlgorithm contentEncryptionAlg) {
        this.contentEncryptionAlg = contentEncryptionAlg;
    }
}
