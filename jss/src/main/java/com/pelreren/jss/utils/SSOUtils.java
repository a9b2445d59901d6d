/*
 * Holds static SSO helpers. One pushes SSO settings into the Spring bean named "samlConfigurator".
 * One creates a new RSA key and a certificate signed by the given issuer, then packs both into an
 * in-memory JKS keystore returned as an SSOKeystore. The last reads the server's HTTPS URL with
 * one trailing slash removed.
 */
package com.pelreren.jss.utils;

import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURL;
import com.pelreren.jss.objects.system.sso.KeystoreCreationException;
import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOKeystoreSetupType;
import com.pelreren.jss.objects.system.sso.SSOKeystoreType;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.security.certificateauthority.X509CertificateIssuer;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.spring.AppContextManager;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.sso.saml.configurator.SamlConfigurator;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.springframework.context.ApplicationContext;

public class SSOUtils {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private SSOUtils() {
    }

    /**
     * Applies the given settings to the SAML configurator.
     *
     * @param settings the SSO settings to apply
     */
    public static void refreshSsoConfiguration(SSOSettings settings) {
        ApplicationContext context = AppContextManager.getApplicationContext();
        // The bean is fetched by name and cast, so it must be registered as a SamlConfigurator.
        SamlConfigurator ssoConfigurator = (SamlConfigurator) context.getBean("samlConfigurator");

        ssoConfigurator.applyConfiguration(settings);
    }

    /**
     * Generates an RSA key pair, has the issuer sign an SSO certificate for it and stores both
     * in a new password protected JKS keystore.
     *
     * @param certificateIssuer the certificate issuer
     * @return an object with a valid keystore and password that can be saved to the database.
     */
    public static SSOKeystore createSignedKeystore(X509CertificateIssuer certificateIssuer) {
        try {

            // The same 64-character random string protects both the keystore and the private key
            // entry.
            String pass = SecurityUtils.generateRandomString(64);
            final String keyName = "saml";
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA", SecurityUtils.getBouncyCastleProvider());

            // Initialize with an explicit secure random source.
            kpGen.initialize(2048, SecurityUtils.getSecureRandom());
            KeyPair kp = kpGen.generateKeyPair();
            // The certificate subject puts the web server's common name in its CN. The issuer
            // signs the public key using the SSO certificate template.
            X509Certificate webCertificate = certificateIssuer.createCertificate(kp.getPublic(), new X500Name((String.format("CN=SSO: %s,OU=JSS,O=Example Org,L=Example City,ST=EX,C=US", ServerUtils.getWebServerCommonName()))),
                    CertificateTemplateType.SSO_CERTIFICATE.getTemplate());

            KeyStore keyStore = KeyStore.getInstance("JKS");
            // Loading from a null stream creates an empty keystore, and a keystore must be loaded
            // before setKeyEntry can be called.
            keyStore.load(null, pass.toCharArray());

            Certificate[] certs = new Certificate[1];
            certs[0] = webCertificate;

            // The private key is stored under the alias "saml" with a chain of just the one signed
            // certificate.
            keyStore.setKeyEntry(keyName, kp.getPrivate(), pass.toCharArray(), certs);

            //serialize to this stream.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            keyStore.store(bout, pass.toCharArray());
            bout.close();

            SSOKeystore keystore = new SSOKeystore();
            // The serialized bytes hold the whole keystore. The stored alias and passwords must
            // match what was written, or the keystore cannot be opened later.
            keystore.setKeystoreFile(bout.toByteArray());
            keystore.setStorePass(pass);
            keystore.setKey(keyName);
            keystore.setDefaultKey(keyName);
            keystore.setPass(pass);
            keystore.setKeystoreSetupType(SSOKeystoreSetupType.GENERATED);
            keystore.setType(SSOKeystoreType.JKS);

            return keystore;
        } catch (Exception e) {
            // Any failure during generation, signing or serialization is rethrown as one unchecked
            // KeystoreCreationException.
            throw new KeystoreCreationException(e);
        }
    }

    public static String getJSSServerURL() {
        JSSServerURL jssServerURL = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL();
        String finalURL = jssServerURL.getHttps();

        // Only one trailing "/" is removed, so a URL ending in "//" still ends in "/" afterwards.
        if (finalURL.endsWith("/")) {
            finalURL = finalURL.substring(0, finalURL.length() - 1);
        }

        return finalURL;
    }
}
