/*
 * Immutable pair of a field identifier and a failure message. The copy constructor lets
 * ValidationResult hand out separate instances. The two-argument constructor takes fieldId first,
 * then message.
 */
package com.pelreren.jss.objects.system.sso.validator;

public class ValidationError
{
    private final String message;
    private final String fieldId;

    public ValidationError(String fieldId, String message)
    {
        this.message = message;
        this.fieldId = fieldId;
    }

    public ValidationError(ValidationError validationError)
    {
        this.message = validationError.getMessage();
        this.fieldId = validationError.getFieldId();
    }

    public String getFieldId()
    {
        return fieldId;
    }

    public String getMessage()
    {
        return message;
    }
}
