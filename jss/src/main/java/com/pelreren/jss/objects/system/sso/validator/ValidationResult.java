/*
 * Immutable outcome of a validation: a list of ValidationError copies and a success flag that is
 * true exactly when no errors were given. Results are assembled through the nested Builder, whose
 * build passes its list to the private constructor. That constructor and getValidationErrors both
 * copy every error, so neither the Builder nor a caller can change a result once it is built.
 */
package com.pelreren.jss.objects.system.sso.validator;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult
{
    private final List<ValidationError> errors = new ArrayList<ValidationError>();
    private final boolean isSuccess;

    private ValidationResult(List<ValidationError> errors)
    {
        if (errors != null)
        {
            for (ValidationError error : errors)
            {
                this.errors.add(new ValidationError(error));
            }
        }
        // Example: a builder holding two errors yields isSuccess false, while an empty or null
        // list yields true.
        this.isSuccess = (errors == null) || errors.isEmpty();
    }

    public boolean isSuccess()
    {
        return isSuccess;
    }

    /**
     * A new list of fresh copies is returned on each call, so changes a caller makes to it do not
     * reach this result.
     */
    public List<ValidationError> getValidationErrors()
    {
        List<ValidationError> errors = new ArrayList<ValidationError>();
        for (ValidationError error : this.errors)
        {
            errors.add(new ValidationError(error));
        }
        return errors;
    }

    public static class Builder
    {
        private final List<ValidationError> errors = new ArrayList<ValidationError>();

        /**
         * A null error is ignored here, while the string overload below always adds an entry, even
         * when both arguments are null.
         */
        public void addError(ValidationError error)
        {
            if (error != null)
            {
                this.errors.add(error);
            }
        }

        public void addError(String fieldId, String errorMessage)
        {
            errors.add(new ValidationError(fieldId, errorMessage));

        }

        /**
         * Chainable form of addError, for building a result in one expression.
         */
        public Builder withError(String fieldId, String errorMessage)
        {
            addError(fieldId, errorMessage);
            return this;
        }

        /**
         * A null list is ignored; the entries of a non-null list are added as they are.
         */
        public void addErrors(List<ValidationError> errors)
        {
            if (errors != null)
            {
                this.errors.addAll(errors);
            }
        }

        public ValidationResult build()
        {
            return new ValidationResult(errors);
        }
    }
}
