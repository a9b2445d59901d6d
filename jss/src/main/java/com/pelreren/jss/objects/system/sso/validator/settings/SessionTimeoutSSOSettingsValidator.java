/*
 * Parses the session timeout field as an integer and stores it on the settings. It reports an
 * error on that field when the value is below 1 or cannot be parsed.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;
import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

public class SessionTimeoutSSOSettingsValidator implements Validator<SSOSettings> {
    @Override
    public ValidationResult validate(SSOSettings ssoSettings, HttpServletRequest request) {

        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();

        String sessionTimeout = request.getParameter("FIELD_SESSION_TIMEOUT");
        try {
            // The value is stored before the range check, so a parsed 0 or negative number is kept
            // on the settings while an error is added. A parse failure throws here and leaves the
            // previous timeout untouched.
            ssoSettings.setSessionTimeout(Integer.valueOf(sessionTimeout));
            if (StringUtils.isBlank(sessionTimeout) || Integer.valueOf(sessionTimeout) < 1) {
                resultBuilder.addError("FIELD_SESSION_TIMEOUT","");
            }
        }catch (NumberFormatException nfe){
            resultBuilder.addError("FIELD_SESSION_TIMEOUT", "Timeout is too long.");
        }
        return resultBuilder.build();
    }
}
