/*
 * Chooses the issuer check from the device type. DEP and DEP_OXS devices get path building through
 * the supplied chain to the configured trust anchors. Every other type gets a signature check
 * against the CA certificates that PKIUtils returns for that type, and the chain is ignored.
 */
package com.pelreren.jss.utils.security;

import com.pelreren.jss.exceptions.security.PKIException;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.utils.PKIUtils;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;

public class CertificateIssuerVerifierFactory
{
    public static CertificateIssuerVerifier getVerifier(X509Certificate deviceCertificate, Collection<X509CertificateHolder> chain, DeviceType type) throws PKIException
    {
        if (type == DeviceType.DEP || type == DeviceType.DEP_OXS)
        {
            return new CloudEnrollmentIssuerVerifier(chain);
        }
        else
        {
            // A PKIException from loading the CA certificates propagates to the caller.
            List<Certificate> caCerts = PKIUtils.getCACertificates(type);
            return new JSSInternalIssuerVerifier(caCerts);
        }
    }
}
