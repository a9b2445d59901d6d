/*
 * Builds a key manager from the SSO settings and installs it into the shared KeyManagerDelegate on
 * every call. The result is a JKS key manager over the configured keystore when SSO is enabled and
 * a keystore type other than NONE is set, and an EmptyKeyManager otherwise.
 */
package com.pelreren.jss.sso.saml.configurator;

import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOKeystoreHelper;
import com.pelreren.jss.objects.system.sso.SSOKeystoreType;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.sso.saml.KeyManagerDelegate;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.key.EmptyKeyManager;
import org.springframework.security.saml.key.JKSKeyManager;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.stereotype.Component;

@Component
public class KeyManagerConfigurator implements SamlComponentConfigurator
{
    private final KeyManagerDelegate keyManagerDelegate;

    @Autowired
    public KeyManagerConfigurator(KeyManagerDelegate keyManagerDelegate)
    {
        if (keyManagerDelegate == null)
            throw new IllegalArgumentException("KeyManagerDelegate cannot be null");

        this.keyManagerDelegate = keyManagerDelegate;
    }

    @Override
    public void applyConfiguration(SSOSettings ssoSettings)
    {
        KeyManager localKeyManager;
        SSOSettings localSettings = new SSOSettings(ssoSettings);

        // Starting from EmptyKeyManager means that disabling SSO or removing the keystore still
        // replaces whatever manager the delegate held before.
        localKeyManager = new EmptyKeyManager();
        SSOKeystore keystoreSettings = localSettings.getKeystore();

        if (localSettings.isEnabledJss() && keystoreSettings.getType() != SSOKeystoreType.NONE)
        {
            localKeyManager = createJksKeyManager(keystoreSettings);
        }
        keyManagerDelegate.setKeyManager(localKeyManager);
    }

    /**
     * The key map has exactly one entry, mapping the configured key name to its password; for
     * example, key "sp" with password "x" gives {sp=x}. The configured default key is passed
     * alongside.
     */
    private JKSKeyManager createJksKeyManager(SSOKeystore keystoreSettings)
    {
        // The KeyStore itself is obtained through the helper built from the same keystore
        // settings.
        SSOKeystoreHelper keystoreHelper = SSOKeystoreHelper.newInstance(keystoreSettings);
        Map<String, String> keyMap = new HashMap<>();
        keyMap.put(keystoreSettings.getKey(), keystoreSettings.getPass());
        return new JKSKeyManager(keystoreHelper.getKeyStore(),
                                 keyMap, keystoreSettings.getDefaultKey());
    }
}
