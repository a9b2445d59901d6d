/*
 * Picks a metadata validator by the metadata source selected in the request, records that source
 * on the settings, and returns the chosen validator's errors. The default constructor maps
 * UNKNOWN, FILE and URL to their validators; the package-private constructor accepts any non-null
 * map. A source with no map entry yields an empty, successful result.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOMetadataSource;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class MetadataSourceSSOSettingsValidator implements Validator<SSOSettings> {
    /**
     * Keyed by metadata source; the map-taking constructor replaces it as a whole and rejects
     * null.
     */
    private Map<SSOMetadataSource, Validator> validatorMap = new HashMap<SSOMetadataSource, Validator>();

    /**
     * Default constructor
     */
    public MetadataSourceSSOSettingsValidator() {
        validatorMap.put(SSOMetadataSource.UNKNOWN, new UnknownMetadataSSOSettingsValidator());
        validatorMap.put(SSOMetadataSource.FILE, new FileMetadataSSOSettingsValidator());
        validatorMap.put(SSOMetadataSource.URL, new HttpMetadataSSOSettingsValidator());
    }

    MetadataSourceSSOSettingsValidator(Map<SSOMetadataSource, Validator> validatorMap) {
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
        SSOMetadataSource metadataSource = SSOMetadataSource.forName(request.getParameter("FIELD_SELECT_METADATA_SOURCE"));

        // Saved before delegating, so the selected source is recorded even when the delegate
        // reports errors or no delegate exists; the file and URL delegates then blank the other
        // source's stored values on success.
        ssoSettings.setMetadataSource(metadataSource);

        Validator validator = validatorMap.get(metadataSource);

        if (validator != null) {
            ValidationResult metadataValidationResult = validator.validate(ssoSettings, request);
            resultBuilder.addErrors(metadataValidationResult.getValidationErrors());
        }

        return resultBuilder.build();
    }

}
