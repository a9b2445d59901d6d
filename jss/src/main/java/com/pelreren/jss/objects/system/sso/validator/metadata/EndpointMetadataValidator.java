/*
 * Checks a single SAML metadata endpoint. validate reports a missing endpoint as one error.
 * Otherwise it checks the binding and the location separately, so one endpoint can produce up to
 * two errors. Each error carries the fieldId given at construction and a localized message
 * formatted with the endpoint element name, which lets the same class describe different endpoint
 * elements.
 */
package com.pelreren.jss.objects.system.sso.validator.metadata;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.saml2.metadata.Endpoint;

public class EndpointMetadataValidator implements MetadataValidator<Endpoint>
{
    private final String fieldId;
    private final String endpointElementName;

    public EndpointMetadataValidator(String fieldId, String endpointElementName)
    {
        //Constructor params are mandatory
        if (StringUtils.isEmpty(fieldId) || StringUtils.isEmpty(endpointElementName))
        {
            // An empty fieldId or endpointElementName is rejected here, so every instance holds
            // both values.
            throw new IllegalArgumentException(String.format("Constructor arguments cannot be empty: fieldId=%s, endpointElementName=%s",
                    fieldId, endpointElementName));
        }

        this.fieldId = fieldId;
        this.endpointElementName = endpointElementName;
    }

    @Override
    public ValidationResult validate(Endpoint validatedObject, HttpServletRequest request, SSOSettings settings)
    {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();

        // With no endpoint, neither the binding nor the location is checked, so this one error is
        // the only one.
        if (validatedObject == null)
        {
            resultBuilder.addError(fieldId, getErrorMessageWithEndpointName("FIELD_INVALID_METADATA_NO_ENDPOINT", request));
        }
        else
        {
            validateBinding(resultBuilder, validatedObject.getBinding(), request);
            validateLocation(resultBuilder, validatedObject.getLocation(), request);
        }

        return resultBuilder.build();
    }

    private void validateBinding(ValidationResult.Builder resultBuilder, String binding, HttpServletRequest request)
    {
        if (StringUtils.isEmpty(binding))
        {
            resultBuilder.addError(fieldId, getErrorMessageWithEndpointName("FIELD_INVALID_METADATA_INVALID_ENDPOINT_INVALID_BINDING", request));
        }
    }

    private void validateLocation(ValidationResult.Builder resultBuilder, String location, HttpServletRequest request)
    {
        // An empty location fails on the first test, without reaching the URL check.
        if (StringUtils.isEmpty(location) || !StringUtils.isValidURL(location))
        {
            resultBuilder.addError(fieldId, getErrorMessageWithEndpointName("FIELD_INVALID_METADATA_INVALID_ENDPOINT_INVALID_LOCATION", request));
        }
    }

    private String getErrorMessageWithEndpointName(String errorFieldName, HttpServletRequest request)
    {
        // The localized text is used as the format pattern, with endpointElementName as its only
        // argument.
        return String.format(SSOSettings.localizedStringTitle(errorFieldName, request), endpointElementName);
    }
}
