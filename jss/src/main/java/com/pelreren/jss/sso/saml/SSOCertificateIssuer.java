/*
 * Implements an X509CertificateIssuer by passing each issuer property (signature algorithm, serial
 * numbers, CA certificate, key pair and issuer name) to the authority returned by
 * JAMFCertificateAuthority.getInstance() at construction. When that authority cannot be created,
 * the constructor throws an unchecked SSOCertificateIssuerException instead.
 */
package com.pelreren.jss.sso.saml;

import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.security.SignatureAlgorithm;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.X509CertificateIssuer;
import com.pelreren.jss.security.certificateauthority.templates.JAMFCertificateTemplate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;

public class SSOCertificateIssuer extends X509CertificateIssuer  {

    private final JAMFCertificateAuthority ca;

    public SSOCertificateIssuer() {
        try {
            ca = JAMFCertificateAuthority.getInstance();
        } catch (CertificateAuthorityCreationException e) {
            // Wrapping the checked creation error keeps it out of the constructor's signature.
            throw new SSOCertificateIssuerException(e);
        }
    }

    @Override
    public SignatureAlgorithm getSignatureAlgorithm() {
        return ca.getSignatureAlgorithm();
    }

    @Override
    public BigInteger generateSerialNumber(JAMFCertificateTemplate template) {
        return ca.generateSerialNumber(template);
    }

    @Override
    public X509Certificate getCACertificate() {
        return ca.getCACertificate();
    }

    @Override
    public KeyPair getCAKeyPair() {
        return ca.getCAKeyPair();
    }

    @Override
    public X500Name getIssuerName() {
        return ca.getIssuerName();
    }
}
