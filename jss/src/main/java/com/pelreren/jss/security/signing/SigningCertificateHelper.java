/*
 * Builds SigningCertificate objects and writes them to signing_certificates. For a PKIActionType
 * it generates a fresh RSA key pair and has the built-in CA issue a certificate with the type's
 * template and a subject from getSubject. It packs the key and chain into a new PKCS12 keystore
 * under a random password and hands it to PublicKeyInfrastructureHelper, which calls store because
 * the id is -1 and then caches it. store saves the keystore bytes, the password encrypted by
 * PasswordService, and the keystore type that loading later reads back.
 */
package com.pelreren.jss.security.signing;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.pushnotification.KeystoreDecryptionException;
import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.exceptions.security.SigningCertificateException;
import com.pelreren.jss.objects.pki.PKI;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.SecurityUtils;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Makes signing certificates: from an uploaded keystore, or issued by the built-in certificate
 * authority for a PKIActionType, and stores them in signing_certificates.
 */
public class SigningCertificateHelper {

    private static final Logger jamfLog = Logger.getLogger(SigningCertificateHelper.class);

    private static final int KEY_SIZE = 2048;

    /**
     * Wraps a keystore holding a key entry; null when it has none.
     */
    public static SigningCertificate createFromKeystore(KeyStore keystore, String password) {
        // The -1 id marks it as not yet stored; the constructor throws when no alias holds a key,
        // which is logged and turned into null, so callers must check for null.
        try {
            return new SigningCertificate(-1, keystore, password);
        } catch (KeyStoreException e) {
            jamfLog.error("The keystore holds no signing key", e);
            return null;
        }
    }

    /**
     * Issues a new certificate for the type from the built-in CA (a new RSA key, the type's
     * template, chain leaf then CA), stores it and makes it the type's signing certificate.
     */
    public static SigningCertificate createSigningCertificateForType(PKIActionType type)
            throws SQLException, SigningCertificateException, KeystoreDecryptionException, KeyStoreException, CertificateAuthorityCreationException {
        JAMFCertificateAuthority ca = JAMFCertificateAuthority.getInstance();
        String password = SecurityUtils.generateRandomString(128);
        KeyStore keystore;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(KEY_SIZE, SecurityUtils.getSecureRandom());
            KeyPair keyPair = kpg.generateKeyPair();

            X509Certificate certificate = ca.createCertificate(keyPair.getPublic(), getSubject(type), type.getTemplateType().getTemplate());

            keystore = KeyStore.getInstance("PKCS12");
            keystore.load(null, null);
            // This is the only entry in the keystore, so the SigningCertificate constructor below
            // picks this alias; the chain is leaf first, then the CA certificate.
            keystore.setKeyEntry(PKI.signingCertAlias, keyPair.getPrivate(), password.toCharArray(), new Certificate[] { certificate, ca.getCACertificate() });
        } catch (KeyStoreException e) {
            throw e;
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new SigningCertificateException("Unable to create the signing certificate for " + type + ": " + e.getMessage());
        }
        SigningCertificate sc = new SigningCertificate(-1, keystore, password);
        // Stores the keystore, sets its new id and makes it the type's certificate; an
        // SQLException here propagates after the certificate has already been issued.
        PublicKeyInfrastructureHelper.setSigningCertificateForType(type, sc);
        return sc;
    }

    private static X500Name getSubject(PKIActionType type) {
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        builder.addRDN(BCStyle.CN, type.getSubjectName());
        try {
            // When no activation code is available, the resulting NullPointerException is caught
            // and the subject holds only the CN.
            builder.addRDN(BCStyle.O, ActivationCodeHelper.getActivationCode().getX500SafeInstitutionName());
        } catch (NullPointerException e) {
            // no activation code yet: the subject has no organization
        }
        return builder.build();
    }

    /**
     * Inserts the certificate's keystore (PKCS12, encrypted password) and returns its new id.
     */
    static int store(SigningCertificate sc) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForAutoID("INSERT INTO signing_certificates(keystore, keystore_password_encrypted, keystore_type) VALUES(?,?,?)");
            // Serializes with the keystore's own password, which is also the value encrypted into
            // the next column.
            ps.setBytes(1, sc.getKeystoreBytes());
            ps.setString(2, PasswordService.encrypt(sc.getPassword()));
            // This type string, for example PKCS12, is what SigningCertificate.load passes to
            // KeyStore.getInstance, and a null type there falls back to PKCS12.
            ps.setString(3, sc.getKeystore().getType());
            return DataSource.executeInsertAndReturnAutoID(ps);
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new SQLException("Unable to store the signing certificate", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }
}
