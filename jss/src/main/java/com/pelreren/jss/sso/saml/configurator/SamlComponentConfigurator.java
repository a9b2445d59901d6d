/*
 * Contract for a step that applies SSO settings to one SAML component.
 */
package com.pelreren.jss.sso.saml.configurator;

import com.pelreren.jss.objects.system.sso.SSOSettings;

public interface SamlComponentConfigurator
{
    void applyConfiguration(SSOSettings ssoSettings) throws Exception;
}
