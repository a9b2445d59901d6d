/*
 * Builds throwaway PKCS12 keystores and checks how SigningCertificateHelper and SigningCertificate
 * read them. One case opens a keystore holding a key, then reloads its export with the returned
 * password to confirm the private key survives. The other checks that a keystore with only a
 * certificate yields null, and that load succeeds with the right password and throws
 * KeystoreDecryptionException with a wrong one.
 */
package com.pelreren.jss.security.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelreren.jss.exceptions.pushnotification.KeystoreDecryptionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * A signing certificate from an uploaded keystore: its key and certificate, the PKCS12 export that
 * is put in profiles, and the keystores it refuses.
 */
public class SigningCertificateTest
{
    /**
     * Generates a fresh 1024-bit RSA pair and a self-signed certificate valid from one minute ago
     * to one hour ahead, so it is valid while the test runs. With withKey it stores a key entry
     * protected by password, with the certificate as a one-element chain. Otherwise it stores only
     * the certificate.
     */
    private static KeyStore keystore(boolean withKey, String password) throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Signing Test");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1)), new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be set, and loading with nulls creates an
        // empty one.
        ks.load(null, null);
        if (withKey)
        {
            ks.setKeyEntry("signing", kp.getPrivate(), password.toCharArray(), new Certificate[] { cert });
        }
        else
        {
            ks.setCertificateEntry("ca", cert);
        }
        return ks;
    }

    @Test
    public void exportHoldsTheKeyUnderTheReturnedPassword() throws Exception
    {
        SigningCertificate sc = SigningCertificateHelper.createFromKeystore(keystore(true, "secret"), "secret");
        assertEquals("CN=Signing Test", sc.getSigningCertificate().getSubjectX500Principal().getName());
        // The chain holds one certificate because the keystore helper stores a single self-signed
        // certificate.
        assertEquals(1, sc.getCertificateChain().size());

        ExportedKeystore exported = sc.export();
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        // The export is only usable with the password it returns, so both come from the same
        // ExportedKeystore.
        pkcs12.load(new ByteArrayInputStream(exported.getContents()), exported.getPassword().toCharArray());
        // The export is read by its first alias, which assumes it holds a single entry.
        String alias = pkcs12.aliases().nextElement();
        PrivateKey key = (PrivateKey) pkcs12.getKey(alias, exported.getPassword().toCharArray());
        assertEquals(sc.getPrivateKey(), key);
    }

    @Test
    public void unusableKeystoresAreRefused() throws Exception
    {
        // A keystore with a certificate and no private key cannot sign, so the helper returns null
        // instead of throwing.
        assertNull(SigningCertificateHelper.createFromKeystore(keystore(false, "secret"), "secret"));

        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The keystore is serialized under the same password that protects the key entry, so one
        // password opens both.
        keystore(true, "secret").store(stored, "secret".toCharArray());
        assertNotNull(SigningCertificate.load(3, stored.toByteArray(), "secret", "PKCS12"));
        try
        {
            // A wrong password must surface as KeystoreDecryptionException, not as a null result.
            SigningCertificate.load(3, stored.toByteArray(), "wrong", "PKCS12");
            fail("opened with a wrong password");
        }
        catch (KeystoreDecryptionException e)
        {
            // expected
        }
    }
}
