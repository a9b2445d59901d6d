/*
 * Supplies the signing key, the signing certificate and the certificate chain used to sign flat
 * packages. The constructor loads a PKCS12 keystore from the enrollment's developer certificate
 * identity into static fields shared by every instance. It does this only when signing is enabled
 * and the keystore is not already loaded. If loading fails, the error is logged and both fields
 * are cleared, so isConfigured returns false and the next construction tries again. The key and
 * certificate come from the keystore's last alias, and the chain is read from a PEM file on first
 * use and then cached.
 */
package com.pelreren.jss.flatpackage.quickadd;

import com.pelreren.flatpackage.FlatPackageSignatureException;
import com.pelreren.flatpackage.XARSignatureProvider;
import com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentity;
import com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentityHelper;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.utils.SecurityUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.openssl.PEMReader;

public class QuickAddSignatureProvider extends XARSignatureProvider
{
    private static Logger jamfLog = Logger.getLogger(QuickAddSignatureProvider.class);

    /**
     * The keystore, the identity and the chain are static. Once loaded, they serve every later
     * instance without being read again.
     */
    private static KeyStore signingKeystore;
    private static DeveloperCertificateIdentity dci = null;
    private static List<Certificate> wwdrCerts = null;

    public QuickAddSignatureProvider(){
        initializeSigningKeystore();
    }

    @Override
    protected PrivateKey getSigningKey() throws FlatPackageSignatureException
    {
        try
        {
            String theAlias = findAliasInKeystore();
            // The identity's keystore password is also used as the password for the private key
            // entry.
            return (PrivateKey)signingKeystore.getKey(theAlias, dci.getKeystorePassword().toCharArray());
        }
        catch (Exception e)
        {
            // A keystore that never loaded surfaces here as a NullPointerException and is wrapped
            // like any other failure.
            throw new FlatPackageSignatureException("Could not obtain private key", e);
        }
    }

    @Override
    public Certificate getSigningCertificate() throws FlatPackageSignatureException
    {
        try
        {
            String theAlias = findAliasInKeystore();
            return signingKeystore.getCertificate(theAlias);
        }
        catch (Exception e)
        {
            throw new FlatPackageSignatureException("Could not obtain signing certificate", e);
        }
    }

    /**
     * Returns the cached chain from the PEM file, not anything taken from the keystore.
     */
    public List<? extends Certificate> getCertificates() throws FlatPackageSignatureException
    {
        try
        {
            return getWWDRCertificate();
        }
        catch (Exception e)
        {
            throw new FlatPackageSignatureException("Could not obtain certificate chain", e);
        }
    }

    private void initializeSigningKeystore(){
        try
        {
            // If either field is null, the keystore is loaded again. Once both are set,
            // isSigningEnabled is not checked again on later constructions.
            if (dci == null || signingKeystore == null)
            {
                Enrollment enrollment = EnrollmentHelper.getEnrollment();
                // When signing is disabled, the fields are left as they are, which is null on a
                // first call, so isConfigured returns false.
                if (enrollment.isSigningEnabled()) {
                    dci = DeveloperCertificateIdentityHelper.getDeveloperCertByID(enrollment.getDeveloperCertificateIdentityID());
                    KeyStore ks = KeyStore.getInstance("PKCS12");
                    ks.load(new ByteArrayInputStream(dci.getIdentityKeystore()), dci.getKeystorePassword().toCharArray());
                    // The field is assigned only after load succeeds, so a failed load never
                    // leaves a half-loaded keystore visible.
                    signingKeystore = ks;
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error loading QuickAdd package signing keystore");
            jamfLog.debug("Exception", e);

            // Both fields are cleared together so that the null check above reloads on the next
            // construction.
            signingKeystore = null;
            dci = null;
        }
    }

    /**
     * Walks every alias and keeps the last one. With a single-entry PKCS12 file, that is its only
     * entry. An empty keystore throws IllegalStateException, which the callers wrap.
     */
    private String findAliasInKeystore() throws IllegalStateException, KeyStoreException
    {
        String theAlias = null;
        Enumeration<String> aliases = signingKeystore.aliases();

        while(aliases.hasMoreElements())
            theAlias = aliases.nextElement();

        if(null == theAlias) {
            throw new IllegalStateException("Unable to find an alias from keystore");
        }

        return theAlias;
    }

    private synchronized List<Certificate> getWWDRCertificate() throws CertificateException, IOException
    {
        // An empty list counts as not cached. A PEM file holding no certificates is therefore read
        // again on every call.
        if (wwdrCerts == null || wwdrCerts.isEmpty())
        {
            wwdrCerts = new ArrayList<Certificate>();
            PEMReader pemReader = new PEMReader(new FileReader(ServerUtils.getPathOfFile("WEB-INF/frontend/enrollment/osxenroll/FlatPackageCertChain.pem")),
                    SecurityUtils.getPasswordFinderNull(), SecurityUtils.getBouncyCastleProvider().getName());
            Certificate cert = (Certificate) pemReader.readObject();
            // readObject returns null at the end of the file, so the loop collects every
            // certificate in file order.
            while (cert != null)
            {
                wwdrCerts.add(cert);
                cert = (Certificate) pemReader.readObject();
            }
            pemReader.close();
        }

        return wwdrCerts;
    }

    public boolean isConfigured(){
        return signingKeystore != null;
    }
}
