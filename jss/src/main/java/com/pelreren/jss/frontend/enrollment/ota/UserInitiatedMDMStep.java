/*
 * Finishes a user-initiated over-the-air enrollment by serving the MDM profile. When processDevice
 * succeeds, the device's MDM command queue is cleared and the profile is written with the
 * inherited signingCertificate. The helper is then notified, and the invitation is stamped with
 * the action, time and device ID and saved. Last, the device is associated with the enrollment
 * object. On failure this method writes nothing and sets no status.
 */
package com.pelreren.jss.frontend.enrollment.ota;

import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.frontend.enrollment.MDMEnrollable;
import com.pelreren.jss.frontend.enrollment.MDMEnrollmentDeviceHelper;
import com.pelreren.jss.mdm.enrollment.MDMProfileWriter;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;
import com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue;
import com.pelreren.jss.utils.DateUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.cms.CMSSignedData;

public class UserInitiatedMDMStep extends MDMProfileEnrollmentStep
{
    private MobileDeviceInvitation invitation;
    
    public UserInitiatedMDMStep(HttpServletRequest request,
                                 HttpServletResponse response,
                                 CMSSignedData requestData,
                                 MDMEnrollmentDeviceHelper<? extends MDMEnrollable> helper,
                                 MobileDeviceInvitation invitation)
    {
        super(request, response, requestData, helper);
        this.invitation = invitation;
    }
    
    @Override
    public void processStep() throws IOException, ServletException 
    {
        if (processDevice()) 
        {
            // The cast requires the helper's final object to implement AppleMDMCapable; any other
            // type throws ClassCastException before a profile is written.
            UpdateMDMCommandQueue.clearMDMQueue((AppleMDMCapable) getHelper().getFinalObject());
            // Passes the invitation's getInvitation value and personal flag through to the profile
            // writer.
            MDMProfileWriter.writeProfile(getRequest(), getResponse(), getHelper().getFinalObject(), signingCertificate, invitation.getInvitation(), invitation.isPersonal());
            getHelper().mdmProfileWritten();
            
            //record on the invitation that the MDM profile has been written for this device
            invitation.setLastAction(MobileDeviceInvitationLastAction.MDMProfileWritten);
            invitation.setLastActionDateEpoch(DateUtils.now());
            invitation.setMobileDeviceID(getHelper().getFinalObject().getID());
            // Saved once, after all three fields are set, so action, time and device ID are stored
            // together.
            invitation.update(null);
            // Runs after the invitation update, so an exception from that update leaves the device
            // without an association.
            EnrollmentAssociationHelper.createAssociation(getHelper().getFinalObject(), getHelper().getEnrollmentObject());
        }
    }
}
