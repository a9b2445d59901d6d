/*
 * Generic check of an object in the context of an HTTP request, returning a ValidationResult that
 * lists any failures.
 */
package com.pelreren.jss.objects.system.sso.validator;

import javax.servlet.http.HttpServletRequest;

public interface Validator<T>
{
    ValidationResult validate(T validatedObject, HttpServletRequest request);
}
