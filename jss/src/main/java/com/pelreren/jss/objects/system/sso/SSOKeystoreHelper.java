/*
 * Loads an SSOKeystore into a java.security.KeyStore, caches the X.509 certificates of its key
 * entries by alias, and answers questions about the certificate under the default alias.
 * forCurrentKeystore lazily builds one shared instance from the current SSO settings, refresh
 * reloads it in place, and newInstance builds a separate one. Each load clears and refills the
 * certificate map, and getCertificates hands out that same map. The default-alias getters read the
 * keystore field that loadKeystore sets.
 */
package com.pelreren.jss.objects.system.sso;

import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

@DependsOn(SSOSettingsHelper.class)
public class SSOKeystoreHelper
{
    private final static Logger jamfLog = Logger.getLogger(SSOKeystore.class);
    private final Map<String, X509Certificate> certificates;
    private SSOKeystore keystore;
    private boolean isKeystoreLoaded;

    /**
     * Shared instance, created by forCurrentKeystore on its first call.
     */
    private static SSOKeystoreHelper currentKeystoreHelper;

    public static SSOKeystoreHelper forCurrentKeystore()
    {
        if (currentKeystoreHelper == null)
        {
            currentKeystoreHelper = SSOKeystoreHelper.newInstance(SSOSettingsHelper.getSsoSettings().getKeystore());
        }
        return currentKeystoreHelper;
    }

    public static void refresh()
    {
        if (currentKeystoreHelper != null)
        {
            // Does nothing until the shared instance exists; otherwise it reloads that instance
            // from the settings in place, so existing holders see the new certificates.
            currentKeystoreHelper.loadKeystore(SSOSettingsHelper.getSsoSettings().getKeystore());
        }
    }

    public static SSOKeystoreHelper newInstance(SSOKeystore keystore)
    {
        SSOKeystoreHelper keystoreHelper = new SSOKeystoreHelper();
        keystoreHelper.loadKeystore(keystore);
        return keystoreHelper;
    }

    private SSOKeystoreHelper()
    {
        certificates = new HashMap<>();
        isKeystoreLoaded = false;
    }

    /**
     * Loads the certificates of all key entries from keystore
     *
     * @param keystore : {@link SSOKeystore} to load
     * @return false if any exception occurs or the keystore settings are invalid.
     * @throws IllegalArgumentException if keystore is null
     */
    public boolean loadKeystore(SSOKeystore keystore)
    {
        if (keystore == null)
        {
            throw new IllegalArgumentException("Keystore cannot be null");
        }
        try
        {
            // State is reset first, so a failed or invalid load leaves no certificates and
            // isKeystoreLoaded false rather than the previous keystore's data.
            isKeystoreLoaded = false;
            certificates.clear();
            this.keystore = keystore;
            // Invalid settings return false without logging anything.
            if (isKeystoreSettingsValid())
            {
                KeyStore keyStore = getKeyStore();
                if (keyStore != null)
                {
                    Enumeration<String> aliases = keyStore.aliases();
                    while (aliases.hasMoreElements())
                    {
                        String alias = aliases.nextElement();
                        X509Certificate c = (X509Certificate) keyStore.getCertificate(alias);
                        // Only entries that hold a key and carry a certificate are kept. The cast
                        // throws ClassCastException for a non-X.509 certificate, and the catch
                        // below turns that into a false result.
                        if (c != null)
                        {
                            if (keyStore.isKeyEntry(alias))
                            {
                                certificates.put(alias, c);
                            }
                        }
                    }
                    isKeystoreLoaded = true;
                }
                else
                {
                    isKeystoreLoaded = false;
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error while loading SSO keystore", e);
            isKeystoreLoaded = false;
        }
        return isKeystoreLoaded;
    }

    private boolean isKeystoreSettingsValid()
    {
        // Rejects missing or zero-length keystore bytes and an empty store password. A keystore
        // built with the no-argument constructor has a zero-length array, so it fails here.
        return keystore != null && keystore.getKeystoreFile() != null && keystore.getKeystoreFile().length > 0 && !StringUtils.isEmpty(keystore.getStorePass());
    }

    public boolean isKeystoreLoaded()
    {
        return isKeystoreLoaded;
    }

    public KeyStore getKeyStore()
    {
        try
        {
            // Builds a new KeyStore from the stored bytes on every call, with the type name such
            // as "PKCS12" choosing the implementation. Any failure is logged and gives null, which
            // loadKeystore treats as not loaded.
            KeyStore keyStore = KeyStore.getInstance(keystore.getType().getName());
            keyStore.load(new ByteArrayInputStream(keystore.getKeystoreFile()), keystore.getStorePass().toCharArray());
            return keyStore;
        }
        catch (Exception e)
        {
            jamfLog.error("Error while loading SSO keystore", e);
            return null;
        }
    }

    /**
     * Checks if sso keystore is able to recover key in keystore
     *
     * @return true if valid, false otherwise
     */
    public boolean isSSOCertificateKeyPassValid()
    {
        try
        {
            // Loads the keystore again rather than using the cache, then asks for the key under
            // the default alias with the key password. A wrong password throws and gives false; an
            // alias with no key entry returns null and also gives false.
            KeyStore ks = KeyStore.getInstance(keystore.getType().getName());
            ks.load(new ByteArrayInputStream(keystore.getKeystoreFile()), keystore.getStorePass().toCharArray());
            Key cert = ks.getKey(keystore.getDefaultKey(), keystore.getPass().toCharArray());
            return cert != null;
        }
        catch (Exception e)
        {
            jamfLog.error("Error while validating SSO certificate pass", e);
            return false;
        }
    }

    public Set<String> getCertificateAliases()
    {
        // A live view of the cached map's keys, so it changes on the next load.
        return certificates.keySet();
    }

    public Map<String, X509Certificate> getCertificates()
    {
        return certificates;
    }

    public String getSSOCertificateSubject()
    {
        // Looked up in the cache, so this returns an empty result until a load has put a
        // certificate under the default alias.
        X509Certificate cert = certificates.get(keystore.getDefaultKey());
        if (cert == null)
        {
            return "";
        }
        return cert.getSubjectDN().getName();
    }

    public String getSSOCertificateIssuer()
    {
        X509Certificate cert = certificates.get(keystore.getDefaultKey());
        if (cert == null)
        {
            return "";
        }
        return cert.getIssuerDN().getName();
    }

    public Date getSSOCertificateExpirationDate()
    {
        X509Certificate cert = certificates.get(keystore.getDefaultKey());
        if (cert == null)
        {
            // SSOCertificateExpirationCalculator reads this null as an expired certificate.
            return null;
        }
        return cert.getNotAfter();
    }

    public BigInteger getSSOCertificateSerialNumber()
    {
        X509Certificate cert = certificates.get(keystore.getDefaultKey());
        if (cert == null)
        {
            return null;
        }
        return cert.getSerialNumber();
    }

    public X509Certificate getSSOCertificate()
    {
        return certificates.get(keystore.getDefaultKey());
    }
}
