/*
 * Checks an entity descriptor taken from identity provider metadata. validate reports a missing
 * descriptor as a single error. Otherwise it checks that the entity ID is present, passes the
 * descriptor's SAML 2.0 IDP SSO descriptor to an IdpSsoDescriptorMetadataValidator, and copies
 * that validator's errors into its own result. The second constructor accepts that delegate; the
 * first builds one with the same fieldId.
 */
package com.pelreren.jss.objects.system.sso.validator.metadata;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;

public class EntityDescriptorMetadataValidator implements MetadataValidator<EntityDescriptor>
{

    /**
     * Protocol URI given to getIDPSSODescriptor, so only an IDP role declaring SAML 2.0 support is
     * selected.
     */
    private static final String SAML_2_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";

    private final String fieldId;
    private final IdpSsoDescriptorMetadataValidator idpSsoDescriptorValidator;

    public EntityDescriptorMetadataValidator(String fieldId)
    {
        this(fieldId, new IdpSsoDescriptorMetadataValidator(fieldId));
    }

    public EntityDescriptorMetadataValidator(String fieldId, IdpSsoDescriptorMetadataValidator idpSsoDescriptorValidator)
    {
        //Constructor params are mandatory
        if (StringUtils.isEmpty(fieldId) || idpSsoDescriptorValidator == null)
        {
            // An empty fieldId or a null delegate is rejected here, so every instance has both.
            throw new IllegalArgumentException(String.format("Constructor arguments are mandatory: fieldId=%s, idpSsoDescriptorValidator=%s",
                    fieldId, idpSsoDescriptorValidator));
        }
        this.fieldId = fieldId;
        this.idpSsoDescriptorValidator = idpSsoDescriptorValidator;
    }

    @Override
    public ValidationResult validate(EntityDescriptor validatedObject, HttpServletRequest request, SSOSettings settings)
    {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();

        if (validatedObject == null)
        {
            resultBuilder.addError(fieldId, SSOSettings.localizedStringTitle("FIELD_INVALID_METADATA_NO_VALID_ENTITY_DESCRIPTOR", request));
        }
        else
        {
            validateEntityId(resultBuilder, validatedObject.getEntityID(), request);
            // Both the entity ID check and the IDP check run, so one call can report errors from
            // each; if no matching IDP descriptor is found, the delegate receives it unchanged.
            validateIdpSsoDescriptor(resultBuilder, validatedObject.getIDPSSODescriptor(SAML_2_PROTOCOL), request, settings);
        }

        return resultBuilder.build();
    }

    private void validateEntityId(ValidationResult.Builder resultBuilder, String entityId, HttpServletRequest request)
    {
        if (StringUtils.isEmpty(entityId))
        {
            resultBuilder.addError(fieldId, SSOSettings.localizedStringTitle("FIELD_INVALID_METADATA_INVALID_ENTITY_ID", request));
        }
    }

    private void validateIdpSsoDescriptor(ValidationResult.Builder resultBuilder, IDPSSODescriptor descriptor,
                                          HttpServletRequest request, SSOSettings settings)
    {
        ValidationResult idpSsoDescriptorValidationResult = idpSsoDescriptorValidator.validate(descriptor, request, settings);
        // The delegate's errors are appended after any entity ID error, in their original order.
        resultBuilder.addErrors(idpSsoDescriptorValidationResult.getValidationErrors());
    }
}
