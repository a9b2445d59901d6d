/*
 * Buffers the whole request body in memory once, then parses it into a JAMFMessage and reads the
 * device signature, invitation, accept-encryption settings, credentials flag and caller account
 * from the headers, all inside the constructor. Later getInputStream calls replay the buffered
 * bytes, so code further down the chain can read the body again after the parse here has consumed
 * it. Most values are fixed at construction. The invitation, accept-encryption algorithm and
 * certificate, and credentials flag have setters that overwrite those values without changing the
 * headers themselves.
 */
package com.pelreren.jss.client.communication;

import com.pelreren.communication.JAMFMessageFactory;
import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.exceptions.JAMFCommunicationException;
import com.pelreren.jss.client.communication.auth.JAMFHttpAuthenticationFactory;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.security.JAMFCommunicationSignature;
import com.pelreren.jss.security.SignatureAlgorithm;
import com.pelreren.jss.security.encryption.EncryptionAlgorithm;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Wraps an HTTP request, keeping its message body so it can be read
 * repeatedly, and exposes the parsed JAMF message and headers.
 */
public class JAMFHttpServletRequest extends HttpServletRequestWrapper {

    private static final Logger jamfLog = Logger.getLogger(
            JAMFHttpServletRequest.class);
    /**
     * Full body as read from the wrapped request; every stream from getInputStream starts again at
     * its first byte.
     */
    private final byte[] messageBodyBytes;
    private final JAMFMessage jamfMessage;
    /**
     * Built from JAMF-Device-Sig, or from mdm-signature when that is blank; getDeviceSignature and
     * getMessageSignature both return this same object.
     */
    private final JAMFCommunicationSignature deviceSignature;
    private String invitationString;
    private boolean credentialsProvided;
    private final Account user;
    private final String acceptCharset;
    private final String acceptLanguage;
    private final String contentLength;
    private EncryptionAlgorithm acceptEncryptionAlg;
    private X509Certificate acceptEnryptionCertificate;

    /**
     * Wraps a non-null request object. May not be null.
     *
     * @param request HttpServletRequest instance to wrap
     * @throws IOException
     * @throws JAMFCommunicationException
     * @throws JSSCommunicationException
     */
    public JAMFHttpServletRequest(HttpServletRequest request) throws IOException, JAMFCommunicationException, JSSCommunicationException {
        super(request);

        // The wrapped stream is drained here. The next statement calls the overriding
        // getInputStream, which reads from this buffer, so this assignment has to come first.
        messageBodyBytes = IOUtils.toByteArray(request.getInputStream());
        jamfMessage = JAMFMessageFactory.createJAMFMessage(
                getInputStream(), request.getContentType());

        String signatureAlgString = getHeader("JAMF-Device-Alg");
        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.SHA256withRSA;
        invitationString = getHeader("JAMF-Invitation");
        acceptEncryptionAlg = EncryptionAlgorithm.fromString(
                getHeader("JAMF-Accept-Encrypt-Alg"));
        acceptEnryptionCertificate = CertificateUtils.byteToCert(
                EncodingUtils.base64Decode(
                        getHeader("JAMF-Accept-Encrypt-Cert")));

        // Only the presence of the Authorization header on the wrapped request is recorded here,
        // not whether its credentials are valid.
        credentialsProvided = (request.getHeader("Authorization") != null);
        // The factory receives this wrapper while it is still being built: the body, message,
        // invitation, accept-encryption settings and credentials flag are set by now, but
        // deviceSignature and the Accept-Charset, Accept-Language and Content-Length values are
        // not.
        user = JAMFHttpAuthenticationFactory.getUserForRequest(this);

        // A non-blank JAMF-Device-Alg must match a SignatureAlgorithm constant name exactly, or
        // valueOf throws IllegalArgumentException. Otherwise a non-blank mdm-signature header
        // selects CMS, and with neither header SHA256withRSA stays. For example, a request
        // carrying only mdm-signature gets CMS, and its signature bytes are also taken from that
        // header below.
        if (StringUtils.isNotBlank(signatureAlgString)) {
            signatureAlgorithm = SignatureAlgorithm.valueOf(signatureAlgString);
        } else if (StringUtils.isNotBlank(getHeader("mdm-signature"))) {
            signatureAlgorithm = SignatureAlgorithm.CMS;
        }

        String signature = getHeader("JAMF-Device-Sig");
        if (StringUtils.isBlank(signature)) {
            signature = getHeader("mdm-signature");
        }
        byte[] signatureBytes = EncodingUtils.base64Decode(signature);
        deviceSignature = new JAMFCommunicationSignature(signatureAlgorithm, signatureBytes);

        acceptCharset = getHeader("Accept-Charset");
        acceptLanguage = getHeader("Accept-Language");
        contentLength = getHeader("Content-Length");
    }

    public String getAcceptCharset() {
        return acceptCharset;
    }

    public String getAcceptLanguage() {
        return acceptLanguage;
    }

    @Override
    public ServletInputStream getInputStream() {
        return new ServletInputStream() {
            private final ByteArrayInputStream bais
                    = new ByteArrayInputStream(messageBodyBytes);

            @Override
            public int read() throws IOException {
                return bais.read();
            }
        };
    }

    /**
     * @return the jamfMessage
     */
    public JAMFMessage getJamfMessage() {
        return jamfMessage;
    }

    /**
     * @return the messageBodyBytes
     */
    public byte[] getMessageBodyBytes() {
        // Returns the buffer itself, not a copy, so changing its contents changes what later
        // getInputStream streams yield.
        return messageBodyBytes;
    }

    /**
     * @return the deviceSignature
     */
    public JAMFCommunicationSignature getMessageSignature() {
        return deviceSignature;
    }

    /**
     * @return the user
     */
    public Account getUser() {
        return user;
    }

    /**
     * Get invitation string (JAMF-Invitation header)
     */
    public String getInvitationString() {
        return invitationString;
    }

    /**
     * @param invitationString the invitationString to set
     */
    public void setInvitationString(String invitationString) {
        // Replaces the value taken from JAMF-Invitation; getHeader still returns the original
        // header.
        this.invitationString = invitationString;
    }

    /**
     * @return the acceptEncrytpionAlg
     */
    public EncryptionAlgorithm getAcceptEncrytpionAlg() {
        return acceptEncryptionAlg;
    }

    /**
     * @param acceptEncrytpionAlg the acceptEncrytpionAlg to set
     */
    public void setAcceptEncrytpionAlg(EncryptionAlgorithm acceptEncrytpionAlg) {
        this.acceptEncryptionAlg = acceptEncrytpionAlg;
    }

    /**
     * @return the acceptEnryptionCertificate
     */
    public X509Certificate getAcceptEnryptionCertificate() {
        return acceptEnryptionCertificate;
    }

    /**
     * @param acceptEnryptionCertificate the acceptEnryptionCertificate to set
     */
    public void setAcceptEnryptionCertificate(
            X509Certificate acceptEnryptionCertificate) {
        this.acceptEnryptionCertificate = acceptEnryptionCertificate;
    }

    /**
     * @return the deviceSignature
     */
    public JAMFCommunicationSignature getDeviceSignature() {
        return deviceSignature;
    }

    @Override
    public int getContentLength() {
        try {
            // A missing header reaches parseInt as null, which also throws NumberFormatException.
            // Both an absent value and a non-numeric one such as "abc" therefore fall through to
            // the wrapped request's own length.
            return Integer.parseInt(contentLength);
        } catch (NumberFormatException e) {
            // missing or invalid header, fall back to the wrapped request
        }

        return super.getContentLength();
    }

    public EncryptionAlgorithm getAcceptEncryptionAlg() {
        return acceptEncryptionAlg;
    }

    public boolean isCredentialsProvided() {
        return credentialsProvided;
    }

    public void setCredentialsProvided(boolean credentialsProvided) {
        // Overwrites the flag derived from the Authorization header; the user already resolved in
        // the constructor is not recomputed.
        this.credentialsProvided = credentialsProvided;
    }
}
