/*
 * Serves the activation code settings page. There is no list: it redirects straight to the read
 * view. On submit it copies the trimmed institution name and code from the request into the
 * ActivationCode, then checks them. The name must not be blank. The code must have a recognized
 * format, must not be expired, and must report no problems. Each failure adds an error to the
 * request and makes the update return false. castObject must set the code field before
 * readObjectChangesFromRequest runs.
 */
package com.pelreren.jss.objects.system.activationcode;

import com.pelreren.jss.frontend.HTMLResponse;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ActivationCodeHTMLResponse extends HTMLResponse<ActivationCode> {

    private static Logger jamfLog = Logger.getLogger(ActivationCodeHTMLResponse.class);
    // Fields
    public static final String FIELD_ACTIVATION_CODE = "activationCode";
    public static final String FIELD_INSTITUTION_NAME = "institutionName";
    public static final String FIELD_LICENSED_FOR_MANAGED_COMPUTERS = "FIELD_LICENSED_FOR_MANAGED_COMPUTERS";
    public static final String FIELD_LICENSED_FOR_MANAGED_DEVICES = "FIELD_LICENSED_FOR_MANAGED_DEVICES";
    public static final String FIELD_LICENSED_FOR_UNMANAGED_COMPUTERS = "FIELD_LICENSED_FOR_UNMANAGED_COMPUTERS";
    public static final String FIELD_LICENSED_FOR_UNMANAGED_DEVICES = "FIELD_LICENSED_FOR_UNMANAGED_DEVICES";
    public static final String FIELD_USING_MANAGED_COMPUTERS = "FIELD_USING_MANAGED_COMPUTERS";
    public static final String FIELD_USING_UNMANAMGED_COMPUTERS = "FIELD_USING_UNMANAMGED_COMPUTERS";
    public static final String FIELD_USING_MANAGED_DEVICES = "FIELD_USING_MANAGED_DEVICES";
    public static final String FIELD_LICENSE_TYPE_PDM = "FIELD_LICENSE_TYPE_PDM";
    public static final String FIELD_LICENSE_EXPIRES = "FIELD_LICENSE_EXPIRES";
    public static final String FIELD_LICENSE_TYPE = "FIELD_LICENSE_TYPE";
    /**
     * This is null until castObject copies it from targetObject.
     */
    ActivationCode code;

    public ActivationCodeHTMLResponse() {
        respondToURI = "activationCode.html";
        redirectParentURI = "view/settings/system";
        includePageListObjects = "";
        includePageCRUDForObject = "activationCode.jsp";
        targetObject = new ActivationCode();
        parentTabURI = "view/settings/all";

    }

    @Override
    protected void castObject() {
        code = (ActivationCode) targetObject;
    }

    @Override
    protected int prepareListView() {
        redirectRequestToRead();
        // The list view always answers with a temporary redirect to the read view.
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected int prepareObjectView() {
        return 2;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating activation code from request...");
        boolean ok = true;

        // A missing parameter makes getParameter return null, so trim throws.
        code.setInstitutionName(request.getParameter(ActivationCodeHTMLResponse.FIELD_INSTITUTION_NAME).trim());
        if (StringUtils.isBlank(code.getInstitutionName())) {
            ok = false;
            // A blank name is flagged with an empty message, and checking goes on, so code errors
            // are still reported in the same pass.
            this.addErrorToRequest(FIELD_INSTITUTION_NAME, "");
        }

        String ac = request.getParameter(ActivationCodeHTMLResponse.FIELD_ACTIVATION_CODE).trim();
        // Setting the code rebuilds the validator from the trimmed value, so surrounding spaces do
        // not affect the length check.
        code.setActivationCode(ac);
        ActivationCodeInterface acValidator = code.getACValidator();
        if (acValidator == null) {
            ok = false;
            this.addErrorToRequest(FIELD_ACTIVATION_CODE, "Activation code is invalid");
        } else {

            // Expiry is checked before the problems list, so an expired code reports only the
            // expiry error.
            if (acValidator.hasExpired()) {
                ok = false;
                this.addErrorToRequest(FIELD_ACTIVATION_CODE, "Activation code is expired");
            } else {

                // A non-empty problems string from the validator is shown to the user exactly as
                // returned.
                if (!acValidator.getProblems().equals("")) {
                    ok = false;
                    this.addErrorToRequest(FIELD_ACTIVATION_CODE, acValidator.getProblems());
                }
            }
        }

        return ok;
    }
}
