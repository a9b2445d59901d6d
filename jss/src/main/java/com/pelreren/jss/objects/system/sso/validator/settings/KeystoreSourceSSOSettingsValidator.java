/*
 * Picks a keystore validator by the certificate setup type selected in the request and returns
 * that validator's errors as its own. The default constructor maps the NONE, GENERATED and
 * UPLOADED setup types to a validator each; the package-private constructor takes a
 * caller-supplied map and rejects null. A setup type with no entry in the map produces an empty,
 * successful result.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOKeystoreSetupType;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class KeystoreSourceSSOSettingsValidator implements Validator<SSOSettings> {

    /**
     * Keyed by setup type. The default constructor fills it with one validator per type, while the
     * map-taking constructor replaces it as a whole.
     */
    private Map<SSOKeystoreSetupType, Validator> validatorMap = new HashMap<SSOKeystoreSetupType, Validator>();

    /**
     * Default constructor
     */
    public KeystoreSourceSSOSettingsValidator() {
        validatorMap.put(SSOKeystoreSetupType.NONE, new NoneKeystoreSSOSettingsValidator());
        validatorMap.put(SSOKeystoreSetupType.GENERATED, new GeneratedKeystoreSSOSettingsValidator());
        validatorMap.put(SSOKeystoreSetupType.UPLOADED, new UploadedKeystoreSSOSettingsValidator());
    }

    KeystoreSourceSSOSettingsValidator(Map<SSOKeystoreSetupType, Validator> validatorMap) {
        if (validatorMap == null) {
            throw new IllegalArgumentException("Validator map cannot be null");
        }

        this.validatorMap = validatorMap;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelreren.jss.objects.system.sso.validator.Validator#validate(com.pelreren.jss.objects.system.sso.SSOSettings, javax.servlet.http.HttpServletRequest)
     */
    @Override
    public ValidationResult validate(SSOSettings ssoSettings, HttpServletRequest request) {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();
        // If the parameter maps to a type that has no entry, or to null, get returns null and no
        // delegate runs, so the result has no errors.
        SSOKeystoreSetupType keystoreSetupType = SSOKeystoreSetupType.forName(request.getParameter("FIELD_SELECT_CERTIFICATE"));
        Validator validator = validatorMap.get(keystoreSetupType);

        if (validator != null) {
            ValidationResult keystoreValidationResult = validator.validate(ssoSettings, request);
            resultBuilder.addErrors(keystoreValidationResult.getValidationErrors());
        }

        return resultBuilder.build();
    }

}
