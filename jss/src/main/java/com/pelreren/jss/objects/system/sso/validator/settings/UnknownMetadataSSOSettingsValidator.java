/*
 * Always fails validation: each call returns a result holding one error on the metadata source
 * selection field, without reading the settings or the request.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;

import javax.servlet.http.HttpServletRequest;

public class UnknownMetadataSSOSettingsValidator implements Validator<SSOSettings> {

    @Override
    public ValidationResult validate(SSOSettings ssoSettings, HttpServletRequest request) {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();
        resultBuilder.addError("FIELD_SELECT_METADATA_SOURCE","");
        return resultBuilder.build();
    }
}
