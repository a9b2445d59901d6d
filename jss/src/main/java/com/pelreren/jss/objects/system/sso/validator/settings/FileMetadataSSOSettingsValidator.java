/*
 * Checks SAML identity-provider metadata that was uploaded as a file and is already held on the
 * settings as a file name plus bytes. When a file name is present, the bytes go to a metadata
 * provider from the factory, which is given a parser pool, initialized and handed to the
 * identity-provider metadata validator, whose errors are merged into the result. Any exception
 * along that path becomes one generic metadata error on the source-file field, and a created
 * provider is destroyed afterwards either way. On success the URL source is cleared from the
 * settings.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;
import com.pelreren.jss.objects.system.sso.validator.metadata.IdentityProviderMetadataValidator;
import com.pelreren.jss.sso.saml.metadata.ByteMetadataProvider;
import com.pelreren.jss.sso.saml.metadata.ByteMetadataProviderFactory;
import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.BasicParserPool;

/**
 * Validator for metadata sourced from a file
 */
public class FileMetadataSSOSettingsValidator implements Validator<SSOSettings> {
    private static final Logger jamfLog = Logger.getLogger(FileMetadataSSOSettingsValidator.class);

    private final ByteMetadataProviderFactory metadataProviderFactory;
    private final IdentityProviderMetadataValidator idpMetadataValidator;

    /**
     * Creates a new {@code FileMetadataSSOSettingsValidator} instance.
     */
    public FileMetadataSSOSettingsValidator() {
        // Default wiring: the metadata validator reports its errors against the same source-file
        // field this class uses for its own errors.
        this(new ByteMetadataProviderFactory(), new IdentityProviderMetadataValidator("FIELD_SOURCE_FILE"));
    }

    /**
     * Creates a new {@code FileMetadataSSOSettingsValidator} instance.
     * @param metadataProviderFactory
     * @param idpMetadataValidator
     * @throws IllegalArgumentException
     */
    FileMetadataSSOSettingsValidator(ByteMetadataProviderFactory metadataProviderFactory, IdentityProviderMetadataValidator idpMetadataValidator) {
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

        // The file name is read from the settings rather than the request, so the uploaded file
        // must already be stored on them before this runs.
        if (StringUtils.isBlank(ssoSettings.getMetadataFileName())) {
            resultBuilder.addError("FIELD_SOURCE_FILE", "");
        } else {
            verifyMetadataContent(ssoSettings, resultBuilder, request);
        }

        ValidationResult result = resultBuilder.build();

        // Cache settings: clear other metadata source in state on successful validation
        if (result.isSuccess()) {
            // Only one metadata source is kept: once the file validates, any earlier URL is
            // blanked, while a failed validation leaves it untouched.
            ssoSettings.setIdpURL("");
        }

        return result;
    }

    private void verifyMetadataContent(SSOSettings settings, ValidationResult.Builder resultBuilder, HttpServletRequest request) {
        // Declared outside the try so the finally block can destroy a provider that was created
        // even when the validation after it throws; it stays null if creation fails.
        ByteMetadataProvider provider = null;
        try {
            provider = createByteMetadataProvider(settings);
            ValidationResult metadataValidationResult = idpMetadataValidator.validate(provider, request, settings);
            resultBuilder.addErrors(metadataValidationResult.getValidationErrors());
        }
        catch (Exception e) {
            // Catching every Exception, not only MetadataProviderException, means initialization
            // and validator failures all collapse into one localized error; the details reach only
            // the log.
            jamfLog.error("Error during file metadata validation", e);
            resultBuilder.addError("FIELD_SOURCE_FILE", SSOSettings.localizedStringTitle("FIELD_INVALID_METADATA_ERROR", request));
        }
        finally {
            if (provider != null) {
                provider.destroy();
            }
        }
    }

    private ByteMetadataProvider createByteMetadataProvider(SSOSettings settings) throws MetadataProviderException {
        ByteMetadataProvider provider = metadataProviderFactory.create(settings.getFederationMetadataFile(), settings.getMetadataFileName());
        // A fresh parser pool is set for each provider before initialize is called, since the
        // provider uses the pool when it loads the metadata.
        provider.setParserPool(new BasicParserPool());
        provider.initialize();
        return provider;
    }

}
