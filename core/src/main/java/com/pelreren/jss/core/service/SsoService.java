/*
 * Reports whether SSO is enabled and gives the SAML login URI.
 */
package com.pelreren.jss.core.service;

public interface SsoService {
    boolean isSsoEnabledForJss();
    String getUapiSamlLoginUri();
}
