/*
 * Reads the entity ID from the request, stores it on the settings, and reports an error against
 * the entity ID field when the value is blank.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;
import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * Validates Entity ID value
 */
public class EntityIdSSOSettingsValidator implements Validator<SSOSettings> {
    /*
    * (non-Javadoc)
    *
    * @see
    * com.pelreren.jss.objects.system.sso.validator.Validator#validate(com.
    * pelreren.jss.objects.system.sso.SSOSettings,
    * javax.servlet.http.HttpServletRequest)
    */
    @Override
    public ValidationResult validate(SSOSettings ssoSettings, HttpServletRequest request) {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();

        // The value is written to the settings before it is checked, so a blank entity ID is still
        // stored and the submitted input is kept even when validation fails.
        String entityID = request.getParameter("FIELD_ENTITY_ID");
		ssoSettings.setEntityID(entityID);

        if (StringUtils.isBlank(entityID)) {
            resultBuilder.addError("FIELD_ENTITY_ID", "");
        }

        return resultBuilder.build();
    }

}
