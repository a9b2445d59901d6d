/*
 * Handles one prestage enrollment request on top of the configurator step. shouldProcessStep
 * records the first failing check in requestState, processRejection turns that state into a
 * response, and processStep writes the enrollment profile when the device is processed. Prestage
 * and account are taken from the helper at construction; a null helper leaves both null, so the
 * prestage check fails. The checks run in a fixed order: prestage presence, then authentication,
 * then signature.
 */
package com.pelreren.jss.frontend.enrollment.cloud;

import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.frontend.enrollment.MDMEnrollable;
import com.pelreren.jss.frontend.enrollment.configurator.ConfiguratorEnrollmentStep;
import com.pelreren.jss.mdm.enrollment.MDMProfileWriter;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestage;
import com.pelreren.jss.objects.user.Account;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSSignedData;

public class DEPEnrollmentStep extends ConfiguratorEnrollmentStep {

    private static Logger jamfLog = Logger.getLogger(DEPEnrollmentStep.class);
    private DeviceEnrollmentPrestage prestage;
    private Account account;

    public <T extends CRUDObject & MDMEnrollable> DEPEnrollmentStep(HttpServletRequest request, HttpServletResponse response, CMSSignedData requestData, DEPEnrollmentHelper<T> helper) {
        super(request, response, requestData, helper);
        // Without a helper, prestage stays null and shouldProcessStep reports
        // FAILED_PRESTAGE_CHECK.
        if (helper != null) {
            prestage = helper.getPrestage();
            this.account = helper.getAccount();
        }
    }

    @Override
    public void processStep() throws IOException, ServletException {
        // Only when processDevice succeeds: the command queue is cleared, the profile is written
        // with the helper's invitation, the helper is told the profile was written, and the device
        // is then associated with the prestage.
        if (processDevice()) {
            // The final object must implement the interface it is cast to here, or the cast
            // throws.
            UpdateMDMCommandQueue.clearMDMQueue((AppleMDMCapable) getHelper().getFinalObject());
            MDMProfileWriter.writeProfile(getResponse(), getHelper().getFinalObject(), null, getHelper().getEnrollmentInvitation());

            getHelper().mdmProfileWritten();

            EnrollmentAssociationHelper.createAssociation(getHelper().getFinalObject(), getHelper().getEnrollmentObject());
        }
    }

    @Override
    public boolean shouldProcessStep() {
        // The prestage check comes first because isAuthenticationRequired and
        // getAuthenticationPrompt dereference prestage.
        if (!isPrestageLegit()) {
            requestState = State.FAILED_PRESTAGE_CHECK;
        } else if (isAuthenticationRequired()) {
            requestState = State.AUTH_REQUIRED;
        } else if (!isSignatureLegit()) {
            requestState = State.FAILED_SIGNATURE_CHECK;
        }

        // No branch sets SUCCESS, so true is returned only when requestState already held SUCCESS
        // and none of the checks failed.
        return requestState == State.SUCCESS;
    }

    @Override
    public void processRejection() throws IOException {
        jamfLog.warn("Processing device rejection: " + requestState);

        // Any other state produces only the warning logged above.
        if (requestState == State.FAILED_PRESTAGE_CHECK) {
            processPrestageFailure();
        } else if (requestState == State.AUTH_REQUIRED) {
            processAuthRequired();
        } else if (requestState == State.FAILED_SIGNATURE_CHECK) {
            processSignatureFailure();
        }
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // For example, a prestage that requires authentication with no account resolved from the
        // request gives true; with an account present it gives false.
        return prestage.isRequireAuthentication() && account == null;
    }

    public DeviceEnrollmentPrestage getPrestage() {
        return prestage;
    }

    private boolean isPrestageLegit() {
        return prestage != null;
    }

    private void processPrestageFailure() {
        jamfLog.error("Unable to find prestage for enrollment request");

        // Only the 403 status is set; no body is written here.
        getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
    }

    @Override
    public String getAuthenticationPrompt() {
        return prestage.getAuthenticationPrompt();
    }

    @Override
    public DeviceType getSignatureDeviceType() {
        // Only a ComputerPrestage switches to DEP_OXS; every other prestage, and a null one, since
        // instanceof is false for null, keeps DEP.
        DeviceType deviceType = DeviceType.DEP;
        if (prestage instanceof ComputerPrestage) {
            deviceType = DeviceType.DEP_OXS;
        }
        return deviceType;
    }
}
