/*
 * Abstract base whose subclasses decide whether a device certificate's issuer passes.
 */
package com.pelreren.jss.utils.security;

import java.security.cert.X509Certificate;

public abstract class CertificateIssuerVerifier
{
    public abstract boolean isIssuerValid(X509Certificate deviceCertificate);
}
