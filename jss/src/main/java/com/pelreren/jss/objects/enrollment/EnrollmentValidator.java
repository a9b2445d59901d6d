/*
 * Checks an Enrollment. Only when isOsxEnableEnterpriseEnrollment() is true does it call
 * rejectIfBlank on FIELD_USER_NAME with the Platforms tab, the platformTabs set and sub-tab 0. It
 * then returns the base class's isValid().
 */
package com.pelreren.jss.objects.enrollment;

import com.pelreren.jss.frontend.BaseValidator;

import javax.servlet.http.HttpServletRequest;

public class EnrollmentValidator
        extends BaseValidator<Enrollment>
{
    private static final String topTab = "Platforms";
    private static final String subTabSet = "platformTabs";
    private static final String subTab = "0";

    public EnrollmentValidator(HttpServletRequest request, Enrollment crudObject, String userAction)
    {
        super(request, crudObject, userAction);
    }

    public boolean validate()
    {
        if (crudObject.isOsxEnableEnterpriseEnrollment()) {
            rejectIfBlank("FIELD_USER_NAME", "", topTab, null, subTabSet, subTab);
        }
        return isValid();
    }
}
