/*
 * Reads the Account Settings fields of a computer prestage form into the prestage's
 * PrestageAccountSettings; subclasses supply the prestage through getPrestage. prepareObjectView
 * puts the user account type options on the request for the page. readObjectChangesFromRequest
 * validates the posted fields and records an error per field. It marks the prestage's account
 * settings as changed when their hash code differs afterwards.
 */
package com.pelreren.jss.objects.streamlinedenrollment.computer;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.PrestageAccountSettings;
import com.pelreren.jss.utils.StringUtils;

/**
 * The Account Settings payload of a computer prestage page: the local administrator account
 * Setup Assistant creates, and the kind of account the person setting up the computer gets.
 * The page itself reads the rest of the prestage.
 */
public abstract class PrestageAdminAccountHTMLResponse extends HTMLResponse<ComputerPrestage>
{
    public static final String FIELD_CREATE_ADMIN_ACCOUNT = "FIELD_CREATE_ADMIN_ACCOUNT";
    public static final String FIELD_ADMIN_USERNAME = "FIELD_ADMIN_USERNAME";
    public static final String FIELD_ADMIN_PASSWORD = "FIELD_ADMIN_PASSWORD";
    public static final String FIELD_HIDE_ADMIN_ACCOUNT = "FIELD_HIDE_ADMIN_ACCOUNT";
    public static final String FIELD_USER_ACCOUNT_TYPE = "FIELD_USER_ACCOUNT_TYPE";

    public abstract DeviceEnrollmentPrestage getPrestage();

    @Override
    protected int prepareObjectView()
    {
        request.setAttribute("userAccountTypeOptions", PrestageAccountSettings.UserAccountType.getSelectOptions());
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Read only while the payload is configured. A new admin account needs a name and a
     * password (entered twice); an unchanged password placeholder keeps the stored one.
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        DeviceEnrollmentPrestage prestage = getPrestage();
        PrestageAccountSettings settings = prestage.getAccountSettings();
        // Without a configured payload the form fields are ignored, and nothing counts as an
        // error.
        if (settings == null || !settings.getPayloadConfigured())
        {
            return true;
        }

        boolean ok = true;
        // Taken before any setter runs and compared at the end to decide whether the account
        // settings changed.
        int originalHashCode = settings.hashCode();

        // A checkbox is posted only when ticked, so its presence alone means true; the hide box
        // below works the same way.
        boolean createAdminAccount = request.getParameter(FIELD_CREATE_ADMIN_ACCOUNT) != null;
        settings.setShouldCreateLocalAdminAccount(createAdminAccount);
        // When the box is unticked, the stored username, password and hidden flag are left as they
        // are.
        if (createAdminAccount)
        {
            String username = request.getParameter(FIELD_ADMIN_USERNAME);
            if (StringUtils.isBlank(username))
            {
                ok = false;
                addErrorToRequest(FIELD_ADMIN_USERNAME, "");
            }
            else
            {
                settings.setAdminUsername(username.trim());
            }

            // The second argument is true only while no admin password is stored.
            VerifyPassword password = new VerifyPassword(FIELD_ADMIN_PASSWORD, StringUtils.isEmpty(settings.getAdminPassword()));
            if (password.isInvalid())
            {
                ok = false;
            }
            else if (!password.isPlaceholder() && StringUtils.isNotEmpty(password.getPassword()))
            {
                settings.setAdminPassword(password.getPassword());
            }
            settings.setHiddenAdminAccount(request.getParameter(FIELD_HIDE_ADMIN_ACCOUNT) != null);
        }

        String userAccountType = request.getParameter(FIELD_USER_ACCOUNT_TYPE);
        // A blank type leaves the stored one. A non-number such as "abc" records an error, while
        // any number is passed to getTypeById as it is.
        if (StringUtils.isNotBlank(userAccountType))
        {
            try
            {
                settings.setUserAccountType(PrestageAccountSettings.UserAccountType.getTypeById(Integer.parseInt(userAccountType)));
            }
            catch (NumberFormatException e)
            {
                ok = false;
                addErrorToRequest(FIELD_USER_ACCOUNT_TYPE, "");
            }
        }

        // Errors do not skip this check, so valid fields read before an error still mark the
        // settings changed.
        if (settings.hashCode() != originalHashCode)
        {
            prestage.setAccountSettingsChanged(true);
        }
        return ok;
    }
}
