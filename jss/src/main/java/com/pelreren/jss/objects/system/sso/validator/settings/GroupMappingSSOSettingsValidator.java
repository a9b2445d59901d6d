/*
 * Reads the group attribute name from the request, stores it on the settings, and reports an error
 * on that field when it is blank.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;
import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * Validator for group attribute mapping
 */
public class GroupMappingSSOSettingsValidator implements Validator<SSOSettings> {

	/*
	 * (non-Javadoc)
	 *
	 * @see com.pelreren.jss.objects.system.sso.validator.Validator#validate(com.pelreren.jss.objects.system.sso.SSOSettings, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public ValidationResult validate(SSOSettings ssoSettings, HttpServletRequest request) {
		ValidationResult.Builder resultBuilder = new ValidationResult.Builder();

		String attributeMapping = request.getParameter("FIELD_GROUP_MAPPING_ATTRIBUTE_NAME");
		// Stored before the blank check, so the settings hold whatever was submitted even when
		// validation fails; unlike the RDN key, a blank value here is an error.
		ssoSettings.setGroupAttributeName(attributeMapping);

        if (StringUtils.isBlank(attributeMapping)) {
            resultBuilder.addError("FIELD_GROUP_MAPPING_ATTRIBUTE_NAME", "");
        }

		return resultBuilder.build();
	}
}
