/*
 * Checks a User edited through the web form, recording each problem as an error on the request
 * under its field key.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.frontend.BaseValidator;
import com.pelreren.jss.objects.site.SiteChangeAction;
import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

public class UserValidator extends BaseValidator<User> {
    private static final String topTab = "User";

    public UserValidator(HttpServletRequest request, User user, String userAction, SiteChangeAction siteChangeAction) {
        super(request, user, userAction);
    }

    /**
     * Blank username and email are recorded first. An enabled custom photo with no URL then fails
     * at once, which skips the uniqueness check. The name lookup runs only if the username has no
     * error yet, and it flags a clash only with a different ID. The result is true only when no
     * errors were recorded.
     */
    public boolean validate() {
        rejectIfBlank("FIELD_USERNAME", "Username cannot be empty");
        rejectIfBlank("FIELD_EMAIL_ADDRESS", "Email address cannot be empty");

        if (crudObject.isEnableCustomPhotoUrl() && StringUtils.isBlank(crudObject.getCustomPhotoUrl())) {
            addErrorToRequest("FIELD_CUSTOM_PHOTO_URL", "");
            return false;
        }

        if (!errorsInRequest.contains("FIELD_USERNAME")) {
            User sameName = UserHelper.getUserByUsername(crudObject.getUsername());
            if (sameName != null && sameName.getID() != crudObject.getID()) {
                addErrorToRequest("FIELD_USERNAME", "Username " + crudObject.getUsername()
                        + " already exists", topTab, null, null, null);
            }
        }

        return errorsInRequest.size() == 0;
    }
}
