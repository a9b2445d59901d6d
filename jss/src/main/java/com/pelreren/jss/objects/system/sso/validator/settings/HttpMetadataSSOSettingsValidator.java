/*
 * Checks SAML identity-provider metadata loaded from a URL entered in the request. The URL is
 * stored on the settings, then checked for blankness and format; only a well-formed URL leads to
 * an HTTP metadata provider from the factory, which is given a parser pool, initialized and handed
 * to the identity-provider metadata validator. That validator's errors are merged, any exception
 * becomes one generic metadata error on the source-URL field, and a created provider is destroyed
 * afterwards. On success the file source is cleared from the settings.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;
import com.pelreren.jss.objects.system.sso.validator.metadata.IdentityProviderMetadataValidator;
import com.pelreren.jss.sso.saml.metadata.HttpMetadataProviderFactory;
import com.pelreren.jss.sso.saml.metadata.JssHttpMetadataProvider;
import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.BasicParserPool;

/**
 * Validator for metadata sourced from an HTTP URL
 */
public class HttpMetadataSSOSettingsValidator implements Validator<SSOSettings> {
    private static final Logger jamfLog = Logger.getLogger(HttpMetadataSSOSettingsValidator.class);

    private final HttpMetadataProviderFactory metadataProviderFactory;
    private final IdentityProviderMetadataValidator idpMetadataValidator;

    /**
     * Creates a new {@code HttpMetadataSSOSettingsValidator} instance.
     */
    public HttpMetadataSSOSettingsValidator() {
        // Default wiring: the metadata validator reports its errors against the same source-URL
        // field this class uses.
        this(new HttpMetadataProviderFactory(), new IdentityProviderMetadataValidator("FIELD_SOURCE_URL"));
    }

    /**
     * Creates a new {@code HttpMetadataSSOSettingsValidator} instance.
     * @param metadataProviderFactory
     * @param idpMetadataValidator
     * @throws IllegalArgumentException
     */
    HttpMetadataSSOSettingsValidator(HttpMetadataProviderFactory metadataProviderFactory, IdentityProviderMetadataValidator idpMetadataValidator) {
        if (metadataProviderFactory == null || idpMetadataValidator == null) {
            throw new IllegalArgumentException(String.format("Constructor arguments are mandatory: metadataProviderFactory=%s, idpMetadataValidator=%s", metadataProviderFactory, idpMetadataValidator));
        }

        this.metadataProviderFactory = metadataProviderFactory;
        this.idpMetadataValidator = idpMetadataValidator;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelreren.jss.objects.system.sso.validator.Validator#validate(com.pelreren.jss.objects.system.sso.SSOSettings, javax.servlet.http.HttpServletRequest)
     */
    @Override
    public ValidationResult validate(SSOSettings ssoSettings, HttpServletRequest request) {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();

        String idpUrl = request.getParameter("FIELD_SOURCE_URL");
        // Stored before any check, so the entered URL is kept on the settings even when validation
        // fails.
        ssoSettings.setIdpURL(idpUrl);

        if (StringUtils.isBlank(idpUrl)) {
            resultBuilder.addError("FIELD_SOURCE_URL", "");
        } else {
            // The format check comes before any provider is built, so a malformed value gets its
            // own localized message and no metadata load is attempted for it.
            if (!StringUtils.isValidURL(idpUrl)) {
                resultBuilder.addError("FIELD_SOURCE_URL", SSOSettings.localizedStringTitle("FIELD_INVALID_URL_FORMAT", request));
            } else {
                verifyHttpMetadataContent(idpUrl, resultBuilder, request, ssoSettings);
            }
        }

        ValidationResult result = resultBuilder.build();

        // Cache settings: clear other metadata source in state on successful validation
        if (result.isSuccess()) {
            // Clears both the file name and its bytes so that only the URL source remains; a
            // failed validation leaves any earlier uploaded file in place.
            ssoSettings.setMetadataFileName("");
            ssoSettings.setFederationMetadataFile("".getBytes());
        }

        return result;
    }

    private void verifyHttpMetadataContent(String idpUrl, ValidationResult.Builder resultBuilder, HttpServletRequest request, SSOSettings settings) {
        // Declared outside the try so the finally block can destroy a provider that was created
        // even when the validation after it throws; it stays null if creation fails.
        JssHttpMetadataProvider provider = null;
        try {
            provider = createHttpMetadataProvider(idpUrl);
            ValidationResult metadataValidationResult = idpMetadataValidator.validate(provider, request, settings);
            resultBuilder.addErrors(metadataValidationResult.getValidationErrors());
        }
        catch (Exception e) {
            // Any Exception, whether from initialization or from the validator, is logged with its
            // stack trace and reported as one localized error on the URL field.
            jamfLog.error("Error during HTTP metadata validation", e);
            resultBuilder.addError("FIELD_SOURCE_URL", SSOSettings.localizedStringTitle("FIELD_INVALID_METADATA_ERROR", request));
        }
        finally {
            if (provider != null) {
                provider.destroy();
            }
        }
    }

    private JssHttpMetadataProvider createHttpMetadataProvider(String idpUrl) throws MetadataProviderException {
        JssHttpMetadataProvider provider = metadataProviderFactory.create(idpUrl);
        // A fresh parser pool is set for each provider before initialize is called, since the
        // provider uses the pool when it loads the metadata.
        provider.setParserPool(new BasicParserPool());
        provider.initialize();
        return provider;
    }

}
