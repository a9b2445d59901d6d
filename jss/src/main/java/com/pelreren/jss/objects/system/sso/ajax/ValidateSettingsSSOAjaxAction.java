/*
 * Reports as an AJAX response whether the SSO settings pass a supplied validator. The Validator is
 * injected through the constructor. process hands it the settings and the request, writes is_valid
 * as "true" or "false", and on failure adds a single validation_message element.
 */
package com.pelreren.jss.objects.system.sso.ajax;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationError;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;
import com.pelreren.jss.utils.XMLUtils;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ValidateSettingsSSOAjaxAction implements SSOAjaxAction
{
    public static final String AJAX_RESPONSE_IS_VALID_FIELD = "is_valid";
    public static final String AJAX_RESPONSE_VALIDATION_MESSAGE_FIELD = "validation_message";

    private Validator<SSOSettings> validator;

    public ValidateSettingsSSOAjaxAction(Validator<SSOSettings> validator)
    {
        this.validator = validator;
    }

    @Override
    public int process(Document xmldoc, Element root, SSOSettings ssoSettings, HttpServletRequest request)
    {
        ValidationResult validationResult = validator.validate(ssoSettings, request);

        XMLUtils.addElementToDocument(xmldoc, root, AJAX_RESPONSE_IS_VALID_FIELD, String.valueOf(validationResult.isSuccess()));
        // A failed result holds at least one error, because ValidationResult marks success exactly
        // when its error list is empty, so get(0) below has an element to return.
        if (!validationResult.isSuccess())
        {
            // Show only the first validation message
            ValidationError validationError = validationResult.getValidationErrors().get(0);
            XMLUtils.addElementToDocument(xmldoc, root, AJAX_RESPONSE_VALIDATION_MESSAGE_FIELD, validationError.getMessage());
        }

        // Returns -1 whether or not validation passed; the outcome travels only in is_valid.
        return -1;
    }
}
