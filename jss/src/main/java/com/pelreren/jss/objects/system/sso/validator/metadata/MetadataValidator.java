package com.pelreren.jss.objects.system.sso.validator.metadata;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;

import javax.servlet.http.HttpServletRequest;

/**
 * Validates metadata {@code T}
 */
public interface MetadataValidator<T> {
    /**
     * Validates the supplied {@code validatedObject}.
     * @param validatedObject object to be validated
     * @param request the current http request, if any
     * @return {@link ValidationResult} containing validation errors
     */
    public ValidationResult validate(T validatedObject, HttpServletRequest request, SSOSettings settings);
}
