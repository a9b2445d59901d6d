/*
 * Confirms that the generated keystore held in the settings' cache yields an SSO certificate, then
 * makes that cached keystore the active one on the settings.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOKeystoreHelper;
import com.pelreren.jss.objects.system.sso.SSOKeystoreSetupType;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;

import javax.servlet.http.HttpServletRequest;

public class GeneratedKeystoreSSOSettingsValidator implements Validator<SSOSettings> {

    /*
     * (non-Javadoc)
     *
     * @see com.pelreren.jss.objects.system.sso.validator.Validator#validate(com.pelreren.jss.objects.system.sso.SSOSettings, javax.servlet.http.HttpServletRequest)
     */
    @Override
    public ValidationResult validate(SSOSettings ssoSettings, HttpServletRequest request) {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();

        SSOKeystore keystore = ssoSettings.getKeystoreFromCache(SSOKeystoreSetupType.GENERATED);

        // A missing certificate puts an error on the certificate-generation label; the keystore
        // below is assigned whatever the outcome.
        if (SSOKeystoreHelper.newInstance(keystore).getSSOCertificate() == null) {
            resultBuilder.addError("LABEL_CERT_GENERATE", "");
        }

        // Assigned even when the check fails, so after this call the settings always hold the
        // cached generated keystore.
        ssoSettings.setKeystore(keystore);

        return resultBuilder.build();
    }

}
