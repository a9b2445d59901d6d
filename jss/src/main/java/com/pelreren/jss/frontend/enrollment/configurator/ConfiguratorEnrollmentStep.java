/*
 * Decides whether a Configurator enrollment request, or a DEP request that found no prestage, may
 * go ahead, and if so saves the device and returns an MDM profile. shouldProcessStep runs three
 * checks in order (enrollment enabled, authentication, signature) and records the first failure in
 * requestState. The controller then calls either processStep or processRejection, and
 * processRejection reads that same field to choose the HTTP reply. Unlike the parent, the profile
 * is written without the request's signing certificate, and the parent's certificate and plist
 * checks are not consulted.
 */
package com.pelreren.jss.frontend.enrollment.configurator;

import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.frontend.enrollment.MDMEnrollable;
import com.pelreren.jss.frontend.enrollment.MDMEnrollmentDeviceHelper;
import com.pelreren.jss.frontend.enrollment.MobileDeviceEnrollmentHelper;
import com.pelreren.jss.frontend.enrollment.ota.MDMProfileEnrollmentStep;
import com.pelreren.jss.mdm.enrollment.MDMProfileWriter;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue;
import com.pelreren.jss.objects.mobiledevicemanagementframework.ConfiguratorEnrollmentHelper;
import com.pelreren.jss.utils.CMSVerificationResult;
import com.pelreren.jss.utils.CMSVerificationResultSet;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSSignedData;

public class ConfiguratorEnrollmentStep extends MDMProfileEnrollmentStep
{
    private static Logger jamfLog = Logger.getLogger(ConfiguratorEnrollmentStep.class);

    protected enum State
    {
        SUCCESS,
        FAILED_PRESTAGE_CHECK,
        FAILED_SIGNATURE_CHECK,
        AUTH_REQUIRED,
        CONFIGURATOR_ENROLLMENT_DISABLED;
    }

    /**
     * Starts as SUCCESS and is only ever overwritten with a failure, so once a check fails on this
     * instance the state stays failed even if shouldProcessStep is called again.
     */
    protected State requestState = State.SUCCESS;

    public ConfiguratorEnrollmentStep(HttpServletRequest request, HttpServletResponse response, CMSSignedData requestData, MDMEnrollmentDeviceHelper<? extends MDMEnrollable> helper)
    {
        super(request, response, requestData, helper);
    }

    @Override
    public void processStep() throws IOException, ServletException
    {
        if (processDevice())
        {
            // Same order as the parent: processDevice saves the device first, then its queued MDM
            // commands are cleared, the profile is written, the helper is told, and the enrollment
            // association is recorded. Passing null instead of signingCertificate is the only
            // difference from the parent.
            UpdateMDMCommandQueue.clearMDMQueue((AppleMDMCapable)getHelper().getFinalObject());
            MDMProfileWriter.writeProfile(getResponse(), getHelper().getFinalObject(), null);
            getHelper().mdmProfileWritten();
            EnrollmentAssociationHelper.createAssociation(getHelper().getFinalObject(), getHelper().getEnrollmentObject());
        }
    }

    @Override
    public boolean shouldProcessStep()
    {
        // The first failing check wins, so with enrollment disabled neither authentication nor the
        // signature is examined. Example: enrollment enabled, no account and authentication
        // required gives AUTH_REQUIRED even when the signature would also fail.
        if (!isConfiguratorEnrollmentEnabled())
            requestState = State.CONFIGURATOR_ENROLLMENT_DISABLED;
        else if (isAuthenticationRequired())
            requestState = State.AUTH_REQUIRED;
        else if (!isSignatureLegit())
            requestState = State.FAILED_SIGNATURE_CHECK;
        return requestState == State.SUCCESS;
    }

    @Override
    public void processRejection() throws IOException
    {
        // States without a branch below (SUCCESS, FAILED_PRESTAGE_CHECK) only produce this log
        // line and leave the response untouched.
        jamfLog.warn("Processing device rejection: " + requestState);
        if (requestState == State.CONFIGURATOR_ENROLLMENT_DISABLED)
            processEnrollmentDisabled();
        else if (requestState == State.AUTH_REQUIRED)
            processAuthRequired();
        else if (requestState == State.FAILED_SIGNATURE_CHECK)
            processSignatureFailure();
    }

    private void processEnrollmentDisabled()
    {
        jamfLog.error("Configurator OTA enrollment is not enabled");
        getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
    }

    protected void processAuthRequired() throws IOException
    {
        // A 401 with a Basic challenge asks the client to resend with credentials; the configured
        // prompt text is sent as the body, and commons-io writes nothing for a null prompt.
        getResponse().setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        getResponse().setHeader("WWW-Authenticate", "Basic");
        IOUtils.write(getAuthenticationPrompt(), getResponse().getOutputStream());
    }

    protected void processSignatureFailure()
    {
        jamfLog.error("Unable to process signature for enrollment request");
        getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
    }

    private boolean isConfiguratorEnrollmentEnabled()
    {
        boolean allowed = false;
        boolean invitationPresent = false;
        // Only a MobileDeviceEnrollmentHelper can carry an invitation; any other helper is judged
        // by the URL-enrollment setting alone.
        if (getHelper() instanceof MobileDeviceEnrollmentHelper)
        {
            MobileDeviceEnrollmentHelper helper = (MobileDeviceEnrollmentHelper)getHelper();
            invitationPresent = helper.getInvitation() != null;
            // With an invitation, both the invitation-enrollment setting and the invitation's
            // validity must hold. Because invitationPresent is then true, the URL setting below is
            // skipped, so an invalid invitation is refused even when URL enrollment is allowed.
            if (invitationPresent)
                if (ConfiguratorEnrollmentHelper.getConfiguratorEnrollment().isInvitationEnrollmentAllowed())
                    if (helper.getInvitation().isValid())
                        allowed = true;
        }
        if (!invitationPresent)
            if (ConfiguratorEnrollmentHelper.getConfiguratorEnrollment().isUrlEnrollmentAllowed())
                allowed = true;
        return allowed;
    }

    protected boolean isAuthenticationRequired()
    {
        // An account already on the helper satisfies the requirement, so only requests without one
        // are challenged.
        return getHelper().getAccount() == null && ConfiguratorEnrollmentHelper.getConfiguratorEnrollment().isAuthenticationRequired();
    }

    protected boolean isSignatureLegit()
    {
        boolean shouldVerify = ClientSecurityHelper.getJSSClientSecurity().isVerifyMessageSignatures();
        // With message-signature verification switched off globally, every request passes this
        // check.
        if (!shouldVerify)
            return true;
        CMSVerificationResultSet rs = SecurityUtils.validateCMSSignature(getRequestData(), null, getSignatureDeviceType());
        // Passes when the CMS signature verifies for the DEP device type, and also when any result
        // in the set carries FAILED_DEVICE_CHECK.
        return rs.isVerified() || !rs.getResultForStatus(CMSVerificationResult.VerificationStatus.FAILED_DEVICE_CHECK).isEmpty();
    }

    public String getAuthenticationPrompt()
    {
        return ConfiguratorEnrollmentHelper.getConfiguratorEnrollment().getAuthenticationPrompt();
    }

    public DeviceType getSignatureDeviceType()
    {
        return DeviceType.DEP;
    }

}
