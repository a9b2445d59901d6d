/*
 * Supplies the signing material for flat-package XAR signatures from the certificate registered
 * for the OSXMDM PKI action type. Each of the three methods fetches that certificate fresh from
 * PublicKeyInfrastructureHelper on every call. Any failure is wrapped in a
 * FlatPackageSignatureException that carries the cause. The signing certificate itself is returned
 * by getSigningCertificate, while getCertificates returns the rest of its chain with the signing
 * certificate taken out.
 */
package com.pelreren.jss.flatpackage.quickadd;

import com.pelreren.flatpackage.FlatPackageSignatureException;
import com.pelreren.flatpackage.XARSignatureProvider;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.security.signing.PublicKeyInfrastructureHelper;
import com.pelreren.jss.security.signing.SigningCertificate;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.Selector;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.log4j.Logger;

public class DEPQuickAddSignatureProvider extends XARSignatureProvider
{
    private static Logger jamfLog = Logger.getLogger(DEPQuickAddSignatureProvider.class);

    @Override
    protected PrivateKey getSigningKey() throws FlatPackageSignatureException
    {
        try
        {
            SigningCertificate signingCert = PublicKeyInfrastructureHelper.getSigningCertificateForType(PKIActionType.OSXMDM);

            return signingCert.getPrivateKey();
        }
        catch (Exception e)
        {
            throw new FlatPackageSignatureException("Could not obtain private key", e);
        }
    }


    @Override
    public Certificate getSigningCertificate() throws FlatPackageSignatureException
    {
        try
        {
            SigningCertificate signingCert = PublicKeyInfrastructureHelper.getSigningCertificateForType(PKIActionType.OSXMDM);

            return signingCert.getSigningCertificate();
        }
        catch (Exception e)
        {
            throw new FlatPackageSignatureException("Could not obtain signing certificate", e);
        }
    }


    @Override
    public List<? extends Certificate> getCertificates() throws FlatPackageSignatureException
    {
        try
        {
            final SigningCertificate signingCert = PublicKeyInfrastructureHelper.getSigningCertificateForType(PKIActionType.OSXMDM);

            List<X509Certificate> certChain = signingCert.getCertificateChain();

            // Drops every chain entry equal to the signing certificate, so it is not listed twice
            // next to getSigningCertificate. If fetching it throws KeyStoreException, the error is
            // logged and that entry is kept, because matches returns false.
            CollectionUtils.remove(certChain, new Selector<X509Certificate>()
            {
                @Override
                public boolean matches(X509Certificate certificate)
                {
                    try
                    {
                        return certificate.equals(signingCert.getSigningCertificate());
                    }
                    catch (KeyStoreException e)
                    {
                        jamfLog.error(e,e);
                    }

                    return false;
                }
            });

            // The list returned is the same one that getCertificateChain produced, after the
            // removal.
            return certChain;
        }
        catch (Exception e)
        {
            throw new FlatPackageSignatureException("Could not obtain certificate chain", e);
        }
    }
}
