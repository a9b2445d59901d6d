/*
 * Holds a signature algorithm and its signature bytes, and checks them against a message using a
 * certificate. A CMS signature is checked by SecurityUtils.validateCMSSignature against the whole
 * certificate. Any other algorithm is checked against the certificate's public key through the
 * private overload.
 */
package com.pelreren.jss.security;

import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.utils.CMSVerificationResultSet;
import com.pelreren.jss.utils.SecurityUtils;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class JAMFCommunicationSignature
{

    private SignatureAlgorithm signatureAlgorithm;
    private byte[] signatureBytes;

    public JAMFCommunicationSignature(SignatureAlgorithm signatureAlgorithm, byte[] signatureBytes)
    {
        this.signatureAlgorithm = signatureAlgorithm;
        this.signatureBytes = signatureBytes;
    }

    /**
     * Returns false without calling SecurityUtils when any input or field is null, so a missing
     * algorithm or signature reads as a failed check.
     */
    private boolean verify(PublicKey pk, byte[] messageBytes)
    {
        if (pk == null || messageBytes == null || signatureBytes == null || signatureAlgorithm == null)
        {
            return false;
        }

        return SecurityUtils.validateSignature(signatureBytes, messageBytes, pk, signatureAlgorithm);
    }

    public boolean verify(X509Certificate cert, byte[] messageBytes)
    {
        if (cert == null)
        {
            return false;
        }

        // A CMS signature carries its own digest data, so it is checked against the full
        // certificate rather than a bare key.
        if (signatureAlgorithm == SignatureAlgorithm.CMS)
        {
            CMSVerificationResultSet rs = SecurityUtils.validateCMSSignature(signatureBytes, messageBytes, cert, DeviceType.ANDROID);
            return rs.isVerified();
        }
        else
        {
            return verify(cert.getPublicKey(), messageBytes);
        }
    }
}
