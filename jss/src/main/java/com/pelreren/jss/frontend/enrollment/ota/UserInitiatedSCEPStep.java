/*
 * Decides whether a user-initiated SCEP request may proceed, enforcing the re-enrollment
 * restriction when it is enabled. The decision uses the UDID from the inherited plist, the
 * matching device record and the invitation's user. A refused user also marks the invitation as
 * failed, and a rejected request has its session marker removed.
 */
package com.pelreren.jss.frontend.enrollment.ota;

import com.pelreren.jss.frontend.enrollment.MobileDeviceEnrollmentHelper;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSSignedData;

public class UserInitiatedSCEPStep extends SCEPEnrollmentStep
{
    private static final Logger jamfLog = Logger.getLogger(UserInitiatedSCEPStep.class);
    private MobileDeviceInvitation invitation;
    
    /**
     * Computed once at class load from a freshly created mobile device object; it names the
     * privilege that lets a user re-enroll a device assigned to someone else.
     */
    private static final String UPDATE_PERMISSION = MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeUpdate();
    
    public UserInitiatedSCEPStep(HttpServletRequest request,
                                 HttpServletResponse response,
                                 CMSSignedData requestData,
                                 MobileDeviceEnrollmentHelper helper,
                                 MobileDeviceInvitation invitation)
    {
        super(request, response, requestData, helper);
        this.invitation = invitation;
    }

    
    @Override
    public boolean shouldProcessStep()
    {
        Enrollment enrollment = EnrollmentHelper.getEnrollment();
        boolean isValidUser = false;
        
        // With the restriction off, every user passes this check.
        if (enrollment.isRestrictRenrollment())
        {
            MobileDeviceShell md = MobileDeviceHelper.getMobileDevicesByUdid((String) getPlist().get("UDID"));
            Account user = AccountHelper.getUserByName(invitation.getUsername(), true);
            
            // Allowed when the device is unknown, has an empty assigned username, or is assigned
            // to exactly the invitation's username (a case-sensitive match). It is also allowed
            // when the invitation's user holds the update privilege. For example, a device
            // assigned to user A enrolling through user B's invitation passes only if B has that
            // privilege.
            if(md == null || StringUtils.isEmpty(md.getLocationInformation().getUsername()) ||
               StringUtils.equals(md.getLocationInformation().getUsername(), invitation.getUsername()) ||
               (user != null && user.isPrivileged(UPDATE_PERMISSION)))
            {
                isValidUser = true;
            }
            else
            {
                // Logs the account name when an account was found, otherwise the invitation's
                // username.
                jamfLog.debug("Rejected user " + (user != null ? user.getName() : invitation.getUsername()) + " because they do not own the device and cannot update mobile devices");
            }
        }
        else
        {
            isValidUser = true;
        }
        
        if (!isValidUser)
        {
            // Recorded before returning, so the failure is stored even though the caller only sees
            // false.
            MobileDeviceInvitationHelper.updateInvitationLastAction(invitation.getInvitation(), MobileDeviceInvitationLastAction.EnrollmentProcessFailed);
        }
        
        // Also requires a non-null invitation whose isValid is true; one failing only this check
        // is not marked as failed above.
        return (invitation != null && invitation.isValid() && isValidUser);
    }

    @Override
    public void processRejection() throws IOException, ServletException 
    {
        // getSession() with no argument creates a session if none exists, so the attribute removal
        // always has a session to act on.
        getRequest().getSession().removeAttribute("MDM_SESSION_MARKER");
    }
}
