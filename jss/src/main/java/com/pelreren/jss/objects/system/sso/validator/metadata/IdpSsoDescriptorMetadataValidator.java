package com.pelreren.jss.objects.system.sso.validator.metadata;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.utils.StringUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.SingleSignOnService;

/**
 * Validates {@code IDPSSODescriptor} metadata such as presence of correct endpoints, appropriate signing cert, etc.
 */
public class IdpSsoDescriptorMetadataValidator implements MetadataValidator<IDPSSODescriptor> {

    private static final String SINGLE_SIGN_ON_SERVICE_NAME = "SingleSignOnService";
    private static final String SINGLE_LOGOUT_SERVICE_NAME = "SingleLogoutService";

    private final String fieldId;
    private final SigningKeyMetadataValidator signingKeyValidator;
    private final EndpointMetadataValidator ssoServiceValidator;
    private final EndpointMetadataValidator sloServiceValidator;

    /**
     * Creates a new {@code IdpSsoDescriptorMetadataValidator} instance.
     *
     * @param fieldId field identifier to produce validation errors
     * @throws IllegalArgumentException if {@code fieldId} is empty
     */
    public IdpSsoDescriptorMetadataValidator(String fieldId) {
        this(fieldId,
                new SigningKeyMetadataValidator(fieldId),
                new EndpointMetadataValidator(fieldId, SINGLE_SIGN_ON_SERVICE_NAME),
                new EndpointMetadataValidator(fieldId, SINGLE_LOGOUT_SERVICE_NAME));
    }

    /**
     * Creates a new {@code IdpSsoDescriptorMetadataValidator} instance.
     *
     * @param fieldId               the field identifier to produce validation errors
     * @param signingKeyValidator   validator for signing certificates
     * @param ssoServiceValidator   validator for SSO endpoint
     * @param sloServiceValidator   validator for SLO endpoint
     * @throws IllegalArgumentException if any of the constructor arguments are null or empty
     */
    IdpSsoDescriptorMetadataValidator(String fieldId, SigningKeyMetadataValidator signingKeyValidator,
            EndpointMetadataValidator ssoServiceValidator, EndpointMetadataValidator sloServiceValidator) {
        // The fieldId must be neither null nor empty, because every error this class adds is keyed
        // by it.
        if (StringUtils.isEmpty(fieldId) || signingKeyValidator == null || ssoServiceValidator == null
                || sloServiceValidator == null) {
            throw new IllegalArgumentException(String.format(
                    "All constructor arguments are mandatory: fieldId=%s, signingKeyValidator=%s, "
                    + "ssoServiceValidator=%s, sloServiceValidator=%s", fieldId, signingKeyValidator,
                    ssoServiceValidator, sloServiceValidator));
        }

        this.fieldId = fieldId;
        this.signingKeyValidator = signingKeyValidator;
        this.ssoServiceValidator = ssoServiceValidator;
        this.sloServiceValidator = sloServiceValidator;
    }

    /**
     * Validates the supplied {@link IDPSSODescriptor} {@code descriptor}.
     *
     * @param descriptor {@link IDPSSODescriptor} object containing the IDP metadata
     * @param request    the current http request, if any
     * @return {@link ValidationResult} containing validation information for {@code descriptor}
     */
    @Override
    public ValidationResult validate(IDPSSODescriptor descriptor, HttpServletRequest request, SSOSettings settings) {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();

        // A missing descriptor gives one error and skips the endpoint checks, so the SLO flag on
        // the settings is left as it was.
        if (descriptor == null) {
            resultBuilder.addError(fieldId,
                    SSOSettings.localizedStringTitle("FIELD_INVALID_METADATA_NO_IDPSSODESCRIPTOR", request));
        } else {
            // Signing keys, SSO endpoints and SLO endpoints are all checked, so every problem in
            // one descriptor is reported in a single result instead of stopping at the first.
            validateKeyDescriptors(resultBuilder, descriptor.getKeyDescriptors(), request, settings);
            validateSingleSignOnServices(resultBuilder, descriptor.getSingleSignOnServices(), request, settings);
            validateSingleLogoutServices(resultBuilder, descriptor.getSingleLogoutServices(), request, settings);
        }

        return resultBuilder.build();
    }

    private void validateKeyDescriptors(ValidationResult.Builder resultBuilder, List<KeyDescriptor> keyDescriptors,
            HttpServletRequest request, SSOSettings settings) {
        ValidationResult signingKeyValidationResult = signingKeyValidator.validate(keyDescriptors, request, settings);
        resultBuilder.addErrors(signingKeyValidationResult.getValidationErrors());
    }

    private void validateSingleSignOnServices(ValidationResult.Builder resultBuilder,
            List<SingleSignOnService> services, HttpServletRequest request, SSOSettings settings) {
        // At least one SingleSignOnService is required. A null list and an empty list give the
        // same error, with the service name filled into the localized message.
        if (services == null || services.isEmpty()) {
            resultBuilder.addError(fieldId, String.format(
                    SSOSettings.localizedStringTitle("FIELD_INVALID_METADATA_NO_ENDPOINT", request),
                    SINGLE_SIGN_ON_SERVICE_NAME));
        } else {
            // Each endpoint's errors are added to the result, so two invalid endpoints give two
            // sets of errors.
            for (SingleSignOnService service : services) {
                ValidationResult serviceValidationResult = ssoServiceValidator.validate(service, request, settings);
                resultBuilder.addErrors(serviceValidationResult.getValidationErrors());
            }
        }
    }

    /**
     * Validates the optional Single Logout endpoints. A missing SLO endpoint is not an error. As a side-effect the
     * IDP is marked as supporting Single Logout only when at least one SLO endpoint is present and all of them are
     * valid.
     *
     * @param resultBuilder {@link ValidationResult.Builder} object
     * @param services      optional list of {@link SingleLogoutService}s
     * @param request       the current http request, if any
     * @param settings      the current settings. Used to set the IDP to support Single Logout as a side-effect
     */
    private void validateSingleLogoutServices(ValidationResult.Builder resultBuilder,
            List<SingleLogoutService> services, HttpServletRequest request, SSOSettings settings) {
        boolean sloEnabled = false;

        // Having no SLO endpoints is not an error. In that case it only turns Single Logout off.
        if (services != null && !services.isEmpty()) {
            sloEnabled = true;
            for (SingleLogoutService service : services) {
                ValidationResult serviceValidationResult = sloServiceValidator.validate(service, request, settings);
                resultBuilder.addErrors(serviceValidationResult.getValidationErrors());
                if (!serviceValidationResult.isSuccess()) {
                    // One invalid endpoint turns SLO off for the whole IDP. The loop still runs to
                    // the end so the errors from every endpoint are reported.
                    sloEnabled = false;
                }
            }
        }
        // This is always written, so it overwrites any earlier value, even when other checks in
        // this descriptor failed.
        settings.setEnabledIdpSingleLogout(sloEnabled);
    }

}
