package com.pelreren.flatpackage;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.util.List;

/**
 * The identity that signs a package: an RSA key, its certificate and the certificates that chain
 * it to a trusted root. The signature covers the package's table of contents.
 */
public abstract class XARSignatureProvider
{
    /**
     * Implementations supply the key that both getSignatureLength and sign use. It is fetched
     * again on every call.
     */
    protected abstract PrivateKey getSigningKey() throws FlatPackageSignatureException;

    public abstract Certificate getSigningCertificate() throws FlatPackageSignatureException;

    /**
     * The certificates between the signing certificate and the root, without the signing
     * certificate.
     */
    public abstract List<? extends Certificate> getCertificates() throws FlatPackageSignatureException;

    /**
     * Length in bytes of the signatures the key makes.
     */
    int getSignatureLength() throws FlatPackageSignatureException, FlatPackageAlgorithmException
    {
        PrivateKey key = getSigningKey();
        if (!(key instanceof RSAKey))
        {
            throw new FlatPackageAlgorithmException("Packages can only be signed with RSA keys", null);
        }
        // Rounds the modulus size up to whole bytes. A 2048-bit modulus gives (2048 + 7) / 8 =
        // 256, and a 2047-bit one also gives 256.
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    /**
     * PKCS#1 v1.5 signature of the SHA-1 digest of the data.
     */
    byte[] sign(byte[] data) throws FlatPackageSignatureException, FlatPackageAlgorithmException
    {
        try
        {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(getSigningKey());
            signature.update(data);
            return signature.sign();
        }
        catch (GeneralSecurityException e)
        {
            // Any JCA failure is rethrown with the original exception as its cause, for example an
            // unavailable algorithm or a key the provider rejects.
            throw new FlatPackageAlgorithmException("Unable to sign package", e);
        }
    }
}
