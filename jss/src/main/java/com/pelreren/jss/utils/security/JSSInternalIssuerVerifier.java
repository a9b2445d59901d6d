package com.pelreren.jss.utils.security;

import com.pelreren.jss.utils.SecurityUtils;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Accepts a certificate if it was signed by any of the configured CA certificates.
 * No full chain validation is done.
 */
public class JSSInternalIssuerVerifier extends CertificateIssuerVerifier
{
    private List<Certificate> caCertificates;

    public JSSInternalIssuerVerifier(List<Certificate> caCertificates)
    {
        this.caCertificates = caCertificates;
    }

    @Override
    public boolean isIssuerValid(X509Certificate deviceCert)
    {
        // The first CA whose public key verifies the signature wins; an empty list always returns
        // false.
        for (Certificate caCert : caCertificates)
        {
            try
            {
                // Any failure, such as a bad signature or a key mismatch, moves on to the next CA.
                deviceCert.verify(caCert.getPublicKey(), SecurityUtils.getBouncyCastleProvider().getName());
                return true;
            }
            catch (Exception t) {}
        }

        return false;
    }
}
