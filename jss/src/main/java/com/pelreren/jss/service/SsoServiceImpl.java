/*
 * Spring service that answers single sign-on queries for SsoService by delegating the enabled
 * check to a static helper and returning a fixed login path.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.service.SsoService;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;

import org.springframework.stereotype.Service;

@Service
public class SsoServiceImpl implements SsoService {
    @Override
    public boolean isSsoEnabledForJss() {
        return SSOSettingsHelper.isSsoEnabledForJss();
    }

    @Override
    public String getUapiSamlLoginUri() {
        return "/uapisamllogin";
    }
}
