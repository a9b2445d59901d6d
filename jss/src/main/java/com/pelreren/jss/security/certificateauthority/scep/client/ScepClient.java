/*
 * Wraps the jscep client to fetch CA certificates from a SCEP server and to enroll a CSR with it.
 * Settings are supplied through setters and read on each call, and every call builds a new jscep
 * client for the configured URL. The server's CA certificate is accepted only if it verifies
 * against one of the expected CA chain certificates.
 */
package com.pelreren.jss.security.certificateauthority.scep.client;

import com.pelreren.jss.utils.SecurityUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jscep.client.Client;
import org.jscep.client.ClientException;
import org.jscep.client.EnrollmentResponse;
import org.jscep.client.verification.CertificateVerifier;
import org.jscep.client.verification.PreProvisionedCertificateVerifier;
import org.jscep.transaction.TransactionException;

public class ScepClient {

    private static final Logger jamfLog = Logger.getLogger(ScepClient.class);

    private String serverUrl = null;
    private String challenge = null;
    private String profile = null;
    private String subject = null;
    /**
     * Set to the Bouncy Castle provider in init.
     */
    private Provider securityProvider = null;
    private X509Certificate identityCert = null;
    private KeyPair keyPair = null;
    /**
     * Read by the certificate verifier on every server call, so it must be set before any request.
     */
    private List<X509Certificate> expectedCaIdentityChain = null;

    public ScepClient() {
        init();
    }

    private void init() {
        setSecurityProvider(SecurityUtils.getBouncyCastleProvider());
    }

    /**
     * Returns the full certificate collection for the profile, or null if the URL is malformed or
     * the request or store fails.
     */
    public Collection<? extends Certificate> getCaCerts() {
        Collection<? extends Certificate> certs = null;

        try {
            URL url = new URL(serverUrl);
            Client scepClient = new Client(url, getCertificateVerifier());
            CertStore cs = scepClient.getCaCertificate(profile);
            // A null selector asks the store for all of its certificates.
            certs = cs.getCertificates(null);
        } catch (MalformedURLException e) {
            jamfLog.error("", e);
        } catch (ClientException e) {
            jamfLog.error("", e);
        } catch (CertStoreException e) {
            jamfLog.error("", e);
        }

        return certs;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public X509Certificate getIdentityCert() {
        return identityCert;
    }

    public void setIdentityCert(X509Certificate identityCert) {
        this.identityCert = identityCert;
    }

    /**
     * Returns only the first certificate of the server's store. Any exception, including an empty
     * store, is logged and yields null.
     */
    public Certificate getCaCert() {
        Certificate result = null;

        try {

            URL url = new URL(getServerUrl());
            CertificateVerifier cv =getCertificateVerifier();
            Client scepClient = new Client(url, cv);
            CertStore cs = scepClient.getCaCertificate(getProfile());
            result = cs.getCertificates(null).iterator().next();

        } catch (Exception e) {
            jamfLog.error("", e);
        }

        return result;
    }


    /**
     * Unlike the CA lookups, failures here are thrown rather than logged. A failed or pending
     * enrollment is turned into a CertStoreException.
     */
    public Certificate requestCertificate(PKCS10CertificationRequest csr) throws MalformedURLException,
            ClientException, TransactionException, CertStoreException {
        Certificate result = null;

        URL url = new URL(getServerUrl());
        CertificateVerifier cv =getCertificateVerifier();
        Client scepClient = new Client(url, cv);

        KeyPair kp = getKeyPair();

        X509Certificate identityCert = getIdentityCert();
        // The identity certificate and private key authenticate this client to the server during
        // enrollment.
        EnrollmentResponse er = scepClient.enrol(identityCert, kp.getPrivate(), csr, getProfile());

        // Checked before pending so a failure reports its fail info. Only a completed response
        // reaches the store below.
        if (er.isFailure()) {
            jamfLog.error(er.getFailInfo().toString());
            throw new CertStoreException("SCEP enrolment failed: " + er.getFailInfo());
        }
        if (er.isPending()) {
            throw new CertStoreException("SCEP enrolment is pending");
        }

        CertStore cs = er.getCertStore();
        // The first certificate in the response store is taken as the issued certificate.
        result = cs.getCertificates(null).iterator().next();

        return result;
    }

    /**
     * Built fresh for each client so it reads the current expected chain.
     */
    private CertificateVerifier getCertificateVerifier() {
        // Accepts the server's CA cert if it matches any cert in the expected CA chain
        CertificateVerifier cv = new CertificateVerifier() {

            public boolean verify(X509Certificate cert) {

                // Tries each expected certificate in order and accepts on the first match. An
                // empty chain rejects every server certificate.
                for (X509Certificate caCert : getExpectedCaIdentityChain()) {
                    CertificateVerifier cv = new PreProvisionedCertificateVerifier(caCert);
                    if (cv.verify(cert)) return true;
                }

                return false;
            }
        };
        return cv;
    }

    private Provider getSecurityProvider() {
        return securityProvider;
    }

    private void setSecurityProvider(Provider securityProvider) {
        this.securityProvider = securityProvider;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public List<X509Certificate> getExpectedCaIdentityChain() {
        return expectedCaIdentityChain;
    }

    public void setExpectedCaIdentityChain(List<X509Certificate> expectedCaIdentityChain) {
        this.expectedCaIdentityChain = expectedCaIdentityChain;
    }
}
