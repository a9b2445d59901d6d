/*
 * Handles the SSO case where no keystore is used. It attaches a new, empty SSOKeystore to the
 * settings, replacing the keystore reference they held, and always returns a result with no
 * errors.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;

import javax.servlet.http.HttpServletRequest;

public class NoneKeystoreSSOSettingsValidator implements Validator<SSOSettings> {

    @Override
    public ValidationResult validate(SSOSettings ssoSettings, HttpServletRequest request) {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();
        SSOKeystore ssoKeystore = new SSOKeystore();
        ssoSettings.setKeystore(ssoKeystore);
        return resultBuilder.build();
    }
}
