/*
 * Reads the group RDN key from the request, stores it on the settings, and rejects it only when it
 * is non-blank and fails the alphanumeric check.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;
import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * Validator for group attribute mapping RDN key
 */
public class GroupMappingRdnKeySSOSettingsValidator implements Validator<SSOSettings> {

    /*
     * (non-Javadoc)
     *
     * @see com.pelreren.jss.objects.system.sso.validator.Validator#validate
     * (com.pelreren.jss.objects.system.sso.SSOSettings,
     * javax.servlet.http.HttpServletRequest)
     */
    @Override
    public ValidationResult validate(SSOSettings ssoSettings, HttpServletRequest request) {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();

        String directoryKey = request.getParameter("FIELD_GROUP_MAPPING_RDN_KEY");
		ssoSettings.setGroupRdnKey(directoryKey);

        // A blank key is accepted, so the field is effectively optional. For example "CN" passes,
        // an empty value passes, and "C=N" fails the alphanumeric check and gets the localized
        // invalid-key message.
        if (!StringUtils.isBlank(directoryKey) && !StringUtils.isAlphanumeric(directoryKey)) {
            resultBuilder.addError("FIELD_GROUP_MAPPING_RDN_KEY", SSOSettings.localizedStringTitle("FIELD_INVALID_RDN_KEY_ERROR", request));
        }

        return resultBuilder.build();
    }

}
