/*
 * Reads the SSO provider choice from two request fields and copies it onto the settings. A known
 * provider sets both the type index and the name from its SSOProviders entry. Choosing Other also
 * stores the free-text name. An empty selection, or Other with empty text, adds an error keyed by
 * that form field's name.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOProviders;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;
import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

public class ProviderSSOSettingsValidator implements Validator<SSOSettings> {

    @Override
    public ValidationResult validate(SSOSettings ssoSettings, HttpServletRequest request) {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();

        String provider = request.getParameter("FIELD_SELECT_PROVIDER");
        String otherProvider = request.getParameter("FIELD_OTHER_PROVIDER");

        if (StringUtils.isEmpty(provider)) {
            resultBuilder.addError("FIELD_SELECT_PROVIDER","");
        } else if (!provider.equals(SSOProviders.Other.providerName())) {
            SSOProviders ssoProvider = SSOProviders.getProvider(provider);
            ssoSettings.setProviderType(ssoProvider.providerIndex());
            ssoSettings.setProviderName(ssoProvider.providerName());
        } else {   // other
            if (StringUtils.isEmpty(otherProvider)) {
                resultBuilder.addError("FIELD_OTHER_PROVIDER","");
            }
            // The settings are updated even when the Other text is missing, so only the returned
            // errors, not the settings state, show the failure.
            ssoSettings.setProviderName(provider);
            ssoSettings.setOtherProviderTypeName(otherProvider);
            ssoSettings.setProviderType(SSOProviders.getProvider(provider).providerIndex());
        }
        return resultBuilder.build();
    }
}
