/*
 * Pushes SSO settings into the shared Spring SAML MetadataGenerator. When SSO is enabled, it sets
 * the entity ID, the generator ID and the base URL; when disabled, it sets "none" placeholders. It
 * also sets whether requests are signed, which follows whether a keystore is configured. A lock
 * serializes calls on this instance so that two concurrent updates cannot interleave their setter
 * calls on the generator.
 */
package com.pelreren.jss.sso.saml.configurator;

import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOKeystoreType;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.utils.SSOUtils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.stereotype.Component;

@Component
public class MetadataGeneratorConfigurator implements SamlComponentConfigurator
{
    private final MetadataGenerator metadataGenerator;
    private final Lock lock;

    @Autowired
    public MetadataGeneratorConfigurator(MetadataGenerator metadataGenerator)
    {
        lock = new ReentrantLock();

        if (metadataGenerator == null)
            throw new IllegalArgumentException("metadataGenerator cannot be null");

        this.metadataGenerator = metadataGenerator;
    }

    @Override
    public void applyConfiguration(SSOSettings ssoSettings)
    {
        try
        {
            lock.lock();

            SSOSettings localSettings = new SSOSettings(ssoSettings);
            configureEntityDetails(localSettings);
            configureRequestSignature(localSettings.getKeystore());
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * The entity ID and the generator ID both receive the configured entity ID. When SSO is
     * disabled, the base URL is not touched and keeps its previous value.
     */
    private void configureEntityDetails(SSOSettings ssoSettings)
    {
        if (ssoSettings.isEnabledJss())
        {
            String entityId = ssoSettings.getEntityID();
            metadataGenerator.setEntityId(entityId);
            metadataGenerator.setId(entityId);
            metadataGenerator.setEntityBaseURL(SSOUtils.getJSSServerURL());
        }
        else
        {
            // "none" matches the hosted SP name that MetadataManagerConfigurator sets when SSO is
            // disabled.
            metadataGenerator.setEntityId("none");
            metadataGenerator.setId("none");
        }
    }

    /**
     * Requests are signed for every keystore type except NONE.
     */
    private void configureRequestSignature(SSOKeystore keystoreSettings)
    {
        if (keystoreSettings.getType() == SSOKeystoreType.NONE)
        {
            metadataGenerator.setRequestSigned(false);
        }
        else
        {
            metadataGenerator.setRequestSigned(true);
        }
    }
}
