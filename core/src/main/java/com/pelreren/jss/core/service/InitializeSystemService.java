/*
 * Performs first-time setup from server, admin, organization, licence, locale, salt, push and SAML
 * inputs; it may throw any exception.
 */
package com.pelreren.jss.core.service;

import java.util.Locale;

public interface InitializeSystemService {
    void initialize(String serverName, String adminUsername, String adminPassword,
            String organizationName, String licenseKey, Locale locale,
            String salt, boolean enablePush, String samlApiId) throws Exception;
}
