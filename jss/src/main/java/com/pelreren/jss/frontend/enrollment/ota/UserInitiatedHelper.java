/*
 * Adapts a MobileDeviceInvitation into enrollment answers for a user-started enrollment. The
 * personal flag and the enrollment object come from the invitation, and the account is resolved
 * from the invitation's username.
 */
package com.pelreren.jss.frontend.enrollment.ota;

import com.pelreren.jss.frontend.enrollment.MobileDeviceEnrollmentHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationType;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

public class UserInitiatedHelper extends MobileDeviceEnrollmentHelper
{
    public UserInitiatedHelper(MobileDeviceInvitation invitation)
    {
        super(invitation);
    }
    
    @Override
    public boolean isPersonal()
    {
        return getInvitation().isPersonal();
    }
    
    @Override
    public Account getAccount()
    {
        // A directory user found by name is returned. With no account and SSO enabled, a new
        // Account holding only the name is built. A local non-directory account, or no account
        // without SSO, gives null.
        Account account = AccountHelper.getUserByName(getInvitation().getUsername(), true);
        if (account != null && account.isDirectoryUser())
        {
            return account;
        }
        else if (account == null && SSOSettingsHelper.isSsoEnabledForJss())
        {
            account = new Account();
            account.setName(getInvitation().getUsername());
            return account;
        }
        
        return null;
    }

    @Override
    public Object getEnrollmentObject()
    {
        // URL-type invitations yield the literal string "URL" in place of the invitation; any
        // other type yields the invitation itself.
        return getInvitation().getInvitationType() == MobileDeviceInvitationType.URL ? "URL" : getInvitation();
    }
}
