/*
 * Forwards each KeyManager method to one replaceable target held in a single field; the
 * constructor sets the first target and setKeyManager swaps it at any later time, with no locking
 * around the swap or the forwarded calls.
 */
package com.pelreren.jss.sso.saml;

import java.security.cert.X509Certificate;
import java.util.Set;

import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.security.credential.Credential;
import org.springframework.security.saml.key.KeyManager;

/**
 * The key manager bean the SAML components hold. It passes every call on to the key manager
 * installed last, so a new SSO keystore takes effect without rebuilding those components.
 */
public class KeyManagerDelegate implements KeyManager
{
    /**
     * Volatile so that a target set by one thread is seen by requests running on other threads; a
     * null target would make every forwarding call throw NullPointerException.
     */
    private volatile KeyManager keyManager;

    public KeyManagerDelegate(KeyManager keyManager)
    {
        this.keyManager = keyManager;
    }

    public void setKeyManager(KeyManager keyManager)
    {
        this.keyManager = keyManager;
    }

    @Override
    public Credential getCredential(String keyName)
    {
        return keyManager.getCredential(keyName);
    }

    @Override
    public Credential getDefaultCredential()
    {
        return keyManager.getDefaultCredential();
    }

    @Override
    public String getDefaultCredentialName()
    {
        // Each call reads the field once, so a name returned here can belong to a different
        // manager than a later getCredential call if setKeyManager runs in between.
        return keyManager.getDefaultCredentialName();
    }

    @Override
    public Set<String> getAvailableCredentials()
    {
        return keyManager.getAvailableCredentials();
    }

    @Override
    public X509Certificate getCertificate(String alias)
    {
        return keyManager.getCertificate(alias);
    }

    @Override
    public Iterable<Credential> resolve(CriteriaSet criteria) throws SecurityException
    {
        return keyManager.resolve(criteria);
    }

    @Override
    public Credential resolveSingle(CriteriaSet criteria) throws SecurityException
    {
        return keyManager.resolveSingle(criteria);
    }
}
