/*
 * Builds an SSLSocketFactory whose only trust anchor is the certificate passed to the constructor.
 * getLpsSslSocketFactory runs the steps in a fixed order. It creates an empty JKS key store and
 * puts the certificate in it, then initialises a default-algorithm TrustManagerFactory from that
 * store. Last, it initialises a TLSv1.2 SSLContext with the resulting trust managers and returns
 * its socket factory. Each step lives in its own overridable method, and checked exceptions during
 * setup go to handler methods that rethrow them as IllegalStateException, so a subclass can
 * replace a step or change how failures are reported.
 */
package com.pelreren.jss.objects.system.ldap;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * Provides an SSLSocketFactory that trusts the supplied JSAM Server Certificate.
 * <p>
 * The key store, trust manager factory and SSL context are each obtained and set up in separate
 * overridable methods.
 */
public class LpsSslSocketFactorySupplier {

    private static Logger jamfLog = Logger.getLogger(LpsSslSocketFactorySupplier.class);
    public static final String KEYSTORE_ALIAS_DEVICE_CERT = "com.pelreren.jsam.deviceCert";
    public static final String KEYSTORE_INSTANCE = "JKS";
    public static final String SSL_PROTOCOL = "TLSv1.2";

    protected X509Certificate jsamCertificate;

    public LpsSslSocketFactorySupplier(final X509Certificate jsamCertificate) {
        // Fails fast with a NullPointerException carrying the message, so every later step can
        // assume a certificate is present.
        this.jsamCertificate = Preconditions.checkNotNull(jsamCertificate, "Jsam Certificate should not be null");
    }

    /**
     * Each step consumes the previous step's output: the filled key store feeds the trust manager
     * factory, and its trust managers feed the SSL context. Reordering would hand an unloaded
     * store or an uninitialised factory along and end in an exception. A new store, factory and
     * context are built on every call.
     */
    public SSLSocketFactory getLpsSslSocketFactory() {
        KeyStore keyStore = getKeystore();
        setupKeyStore(keyStore);
        TrustManagerFactory trustManagerFactory = getTrustManagerFactory();
        setupTrustManagerFactory(trustManagerFactory, keyStore);
        SSLContext sslContext = getSslContext();
        initializeSslContext(sslContext, trustManagerFactory);
        return sslContext.getSocketFactory();
    }

    protected KeyStore setupKeyStore(KeyStore keyStore) {
        try {
            // Loading with a null stream creates an empty store; a KeyStore must be loaded before
            // setCertificateEntry, which otherwise throws KeyStoreException.
            keyStore.load(null);
            // Stored as a trusted-certificate entry under the fixed alias; a second call on the
            // same store replaces the entry under that alias.
            keyStore.setCertificateEntry(KEYSTORE_ALIAS_DEVICE_CERT, jsamCertificate);
        } catch (NoSuchAlgorithmException e) {
            keyStoreExceptionHandler(e);
        } catch (CertificateException e) {
            keyStoreExceptionHandler(e);
        } catch (IOException e) {
            keyStoreExceptionHandler(e);
        } catch (KeyStoreException e) {
            keyStoreExceptionHandler(e);
        }
        return keyStore;
    }

    protected TrustManagerFactory setupTrustManagerFactory(TrustManagerFactory trustManagerFactory, KeyStore keyStore) {
        try {
            // The trust managers built from this store accept only peers whose chain leads to the
            // certificates it holds, here the single supplied certificate.
            trustManagerFactory.init(keyStore);
        } catch (KeyStoreException e) {
            trustManagerFactoryExceptionHandler(e);
        }
        return trustManagerFactory;
    }

    protected SSLContext initializeSslContext(SSLContext sslContext, TrustManagerFactory trustManagerFactory) {
        try {
            // Null key managers mean no client certificate is offered; a null SecureRandom lets
            // the platform pick its default source.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        } catch (KeyManagementException e) {
            sslExceptionHandler(e);
        }
        return sslContext;
    }

    public KeyStore getKeystore() {
        try {
            return KeyStore.getInstance(KEYSTORE_INSTANCE);
        } catch (KeyStoreException e) {
            throw new IllegalStateException("Unable to get instance of Keystore", e);
        }
    }

    protected SSLContext getSslContext() {
        try {
            return SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unable to get instance of SslContext", e);
        }
    }

    protected TrustManagerFactory getTrustManagerFactory() {
        try {
            return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Unable to get instance of TrustManagerFactory", e);
        }
    }

    /**
     * These handlers always throw, so the setup methods return normally only after success; an
     * override that returns instead lets the chain continue with a partly set up object.
     */
    protected void keyStoreExceptionHandler(Exception e) {
        throw new IllegalStateException("setupKeystore", e);
    }

    protected void trustManagerFactoryExceptionHandler(Exception e) {
        throw new IllegalStateException("setupTrustManagerFactory", e);
    }

    protected void sslExceptionHandler(Exception e) {
        throw new IllegalStateException("initializeSslContext", e);
    }
}
