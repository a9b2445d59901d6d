/*
 * Sets whether the identity provider's logout requests and responses must be signed, based on the
 * keystore setting: both are off with no keystore, and both are on for any other keystore type.
 * The flags are stored on the injected IdpExtendedMetadataFactory, which
 * MetadataManagerConfigurator calls to build the identity provider's extended metadata.
 */
package com.pelreren.jss.sso.saml.configurator;

import com.pelreren.jss.objects.system.sso.SSOKeystoreType;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.sso.saml.metadata.IdpExtendedMetadataFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IdpExtendedMetadataConfigurator implements SamlComponentConfigurator
{
    private IdpExtendedMetadataFactory idpExtendedMetadataFactory;

    @Autowired
    public IdpExtendedMetadataConfigurator(IdpExtendedMetadataFactory idpExtendedMetadataFactory)
    {
        // Rejecting null here makes a missing factory fail at wiring time rather than on the first
        // settings change.
        if (idpExtendedMetadataFactory == null)
            throw new IllegalArgumentException("idpExtendedMetadataFactory cannot be null");

        this.idpExtendedMetadataFactory = idpExtendedMetadataFactory;
    }

    @Override
    public void applyConfiguration(SSOSettings ssoSettings) throws Exception
    {
        // Precondition: getKeystore() must not return null, since its type is read
        // unconditionally.
        if (ssoSettings.getKeystore().getType() == SSOKeystoreType.NONE)
        {
            idpExtendedMetadataFactory.setRequireLogoutResponseSigned(false);
            idpExtendedMetadataFactory.setRequireLogoutRequestSigned(false);
        }
        else
        {
            idpExtendedMetadataFactory.setRequireLogoutResponseSigned(true);
            idpExtendedMetadataFactory.setRequireLogoutRequestSigned(true);
        }
    }
}
