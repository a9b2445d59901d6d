package com.pelreren.jss.security.signing;

import com.pelreren.jss.exceptions.pushnotification.KeystoreDecryptionException;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * A signing certificate held in a keystore: the key entry (its private key and certificate chain,
 * leaf first) plus any further CA certificates stored as certificate entries. An id of -1 means it
 * is not stored in signing_certificates yet.
 */
public class SigningCertificate {

    private int id = -1;
    private final KeyStore keystore;
    private final String password;
    private final String alias;

    /**
     * Wraps a loaded keystore; the alias used is the first one holding a key.
     */
    public SigningCertificate(int id, KeyStore keystore, String password) throws KeyStoreException {
        this.id = id;
        this.keystore = keystore;
        this.password = password;
        String keyAlias = null;
        Enumeration<String> aliases = keystore.aliases();
        // When the keystore holds several keys, the first one in its alias enumeration wins.
        while (aliases.hasMoreElements() && keyAlias == null) {
            String a = aliases.nextElement();
            if (keystore.isKeyEntry(a)) {
                keyAlias = a;
            }
        }
        if (keyAlias == null) {
            // Throwing here means alias is never null in a constructed instance.
            throw new KeyStoreException("The keystore holds no key");
        }
        this.alias = keyAlias;
    }

    /**
     * Loads a stored keystore; a wrong password or unreadable bytes throw
     * KeystoreDecryptionException.
     */
    static SigningCertificate load(int id, byte[] keystoreBytes, String password, String keystoreType) throws KeystoreDecryptionException {
        try {
            // A null keystore type defaults to PKCS12.
            KeyStore ks = KeyStore.getInstance(keystoreType == null ? "PKCS12" : keystoreType);
            ks.load(new ByteArrayInputStream(keystoreBytes), password.toCharArray());
            return new SigningCertificate(id, ks, password);
        } catch (Exception e) {
            throw new KeystoreDecryptionException(e);
        }
    }

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public KeyStore getKeystore() {
        return keystore;
    }

    public String getPassword() {
        return password;
    }

    public X509Certificate getSigningCertificate() throws KeyStoreException {
        return (X509Certificate) keystore.getCertificate(alias);
    }

    public PrivateKey getPrivateKey() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        // The key is recovered with the store password, so both must be the same.
        return (PrivateKey) keystore.getKey(alias, password.toCharArray());
    }

    public KeyPair getKeyPair() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        // The public half comes from the certificate, not from a stored key pair.
        return new KeyPair(getSigningCertificate().getPublicKey(), getPrivateKey());
    }

    /**
     * The chain of the key entry, leaf first, as a new list.
     */
    public List<X509Certificate> getCertificateChain() throws KeyStoreException {
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        Certificate[] certificates = keystore.getCertificateChain(alias);
        // An alias without a chain gives an empty list instead of null.
        if (certificates != null) {
            for (Certificate c : certificates) {
                chain.add((X509Certificate) c);
            }
        }
        return chain;
    }

    /**
     * The whole chain (leaf first), then the certificate entries of the keystore that are not
     * already in it.
     */
    public List<X509Certificate> getAllCACertificates() throws KeyStoreException {
        List<X509Certificate> cas = getCertificateChain();
        Enumeration<String> aliases = keystore.aliases();
        while (aliases.hasMoreElements()) {
            String a = aliases.nextElement();
            if (keystore.isCertificateEntry(a)) {
                X509Certificate c = (X509Certificate) keystore.getCertificate(a);
                // X509Certificate equality compares encoded forms, so a duplicate entry under
                // another alias is added only once.
                if (!cas.contains(c)) {
                    cas.add(c);
                }
            }
        }
        return cas;
    }

    /**
     * The key and chain in a new PKCS12 keystore under a new random password.
     */
    public ExportedKeystore export() throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
        // Each export gets a new 32-character password, which is returned with the bytes.
        String exportPassword = SecurityUtils.generateRandomString(32);
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        // Loading from null creates the empty keystore that setKeyEntry requires.
        pkcs12.load(null, null);
        // Only the key entry and its chain are exported; extra certificate entries are left out.
        // The key uses the same password as the store.
        pkcs12.setKeyEntry(alias, getPrivateKey(), exportPassword.toCharArray(), keystore.getCertificateChain(alias));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        pkcs12.store(baos, exportPassword.toCharArray());
        return new ExportedKeystore(baos.toByteArray(), exportPassword);
    }

    /**
     * The keystore's bytes in its own format, protected by its password.
     */
    byte[] getKeystoreBytes() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The keystore keeps its own type and password, which matches how load reads it back.
        keystore.store(baos, password.toCharArray());
        return baos.toByteArray();
    }
}
