/*
 * Base for handling an MDM request from a device. The constructor reads the command UUID and the
 * error chain from a data layer, then looks up the queued command that the UUID answers.
 * Subclasses implement process; verifySignature checks the request's CMS signature against the
 * device's stored MDM certificate. takeComputerCertFromRequest instead stores the signing
 * certificate on the computer record and reloads the device. getCommandCompletedEventsObject
 * builds a completion event from a fresh lookup of the command.
 */
package com.pelreren.jss.mdm.actions;

import com.pelreren.eventnotifications.events.MobileDeviceCommandCompleted;
import com.pelreren.jss.mdm.actions.requests.MDMError;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.utils.CMSVerificationResult;
import com.pelreren.jss.utils.CMSVerificationResultSet;
import com.pelreren.jss.utils.SecurityUtils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class MDMRequestAction<T extends MDMRequestDataLayer> {
    private static Logger jamfLog = Logger.getLogger(MDMRequestAction.class);

    /**
     * The raw detached signature and the signed request body; each signature check passes them
     * together to CMS validation.
     */
    protected byte[] mdmSignature;
    protected byte[] requestContent;
    private AppleMDMCapable device;
    private boolean signatureRequired;
    private List<MDMError> errorChain;
    private String commandUUID;
    private T dataLayer;
    /**
     * Looked up once at construction, so it does not reflect later changes, and it may be null
     * when no command matches the UUID.
     */
    private MobileDeviceManagementCommand prevCommand = null;

    public MDMRequestAction(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, boolean signatureRequired, T dataLayer) {
        this.mdmSignature = mdmSignature;
        this.requestContent = requestContent;
        this.device = device;
        this.signatureRequired = signatureRequired;
        this.dataLayer = dataLayer;
        // Order matters: dataLayer must already be assigned because both fill methods read it
        // through getDataLayer, and the UUID must be filled before getCommandByUUID uses it on the
        // next lines.
        fillCommandUDID();
        fillErrorChain();
        prevCommand = MDMHelper.getCommandByUUID(commandUUID, getDevice());
    }

    public T getDataLayer() {
        return dataLayer;
    }

    //region Parsing minutiae
    private void fillCommandUDID() {
        commandUUID = getDataLayer().getCommandUUID();
    }

    private void fillErrorChain() {
        // Copies the layer's errors into a new mutable list, so this action's chain can be changed
        // or replaced without touching the layer's collection.
        errorChain = new ArrayList<MDMError>();
        errorChain.addAll(getDataLayer().getErrorChain());
    }
    //endregion


    public abstract boolean process(HttpServletRequest request, HttpServletResponse response);

    //region Signature verification
    public boolean verifySignature() {
        // Unsigned request types pass outright, as do all requests when message signature
        // verification is turned off in client security.
        if (signatureRequired == false) {
            return true;
        }

        boolean verifySigs = ClientSecurityHelper.getJSSClientSecurity().isVerifyMessageSignatures();

        if (verifySigs == false) {
            return true;
        } else {
            //Do some signature verification
            DeviceType deviceType = this.device.getManageableType();

            // Android devices are validated as ANDROID whatever getManageableType reports.
            if (device instanceof Android) {
                deviceType = DeviceType.ANDROID;
            }

            CMSVerificationResultSet cmsResult = SecurityUtils.validateCMSSignature(mdmSignature, requestContent, device.getMDMCertificate(), deviceType);


            List<CMSVerificationResult> signers = cmsResult.getResultForStatus(CMSVerificationResult.VerificationStatus.SUCCESS);

            boolean deviceCertMatches = true;

            X509Certificate signer = signers.isEmpty() ? null : signers.get(0).getCertificate();

            // With no SUCCESS signer, the code falls back to a FAILED_DEVICE_CHECK signer. That
            // case still returns false, but it logs a different message from having no signer at
            // all.
            if (signer == null) {
                deviceCertMatches = false;
                signers = cmsResult.getResultForStatus(CMSVerificationResult.VerificationStatus.FAILED_DEVICE_CHECK);
                signer = signers.isEmpty() ? null : signers.get(0).getCertificate();
            }

            if (signer == null) {
                jamfLog.error("Cert invalid");
                return false;
            }
            if (deviceCertMatches == false) {
                jamfLog.error("Device cert doesn't match");
                return false;
            }

        }


        return true;
    }
    //endregion

    //region Getters and Setters


    public List<MDMError> getErrorChain() {
        return this.errorChain;
    }

    public MDMError getLastErrorInChain() {
        // Also guards null, since setErrorChain accepts any list; otherwise the result is the last
        // element, for example the third of three errors.
        if (this.getErrorChain() == null || this.getErrorChain().isEmpty()) {
            return null;
        }

        return this.getErrorChain().get(this.getErrorChain().size() - 1);
    }

    public String getCommandUUID() {
        return commandUUID;
    }

    protected void setCommandUUID(String commandUUID) {
        this.commandUUID = commandUUID;
    }

    public AppleMDMCapable getDevice() {
        return device;
    }
    //endregion


    public MobileDeviceManagementCommand getPrevCommand() {
        return prevCommand;
    }

    public MobileDeviceCommandCompleted getCommandCompletedEventsObject() {
        // Re-reads the command instead of using prevCommand, so the event carries the command's
        // state at the time of this call. The method returns null when no command is found or the
        // device is not a MobileDeviceShell.
        MobileDeviceManagementCommand freshPrevCommand = MDMHelper.getCommandByUUID(commandUUID, getDevice());
        if ((freshPrevCommand != null) && (getDevice() instanceof MobileDeviceShell)) {
            MobileDeviceShell shell = (MobileDeviceShell) getDevice();
            MobileDeviceCommandCompleted mdcc = new MobileDeviceCommandCompleted(shell.getEventObject());

            mdcc.setCommandUUID(getCommandUUID());
            if (getErrorChain().isEmpty() == false) {
                // Takes the first error in the chain, unlike getLastErrorInChain, which returns
                // the last.
                MDMError error = getErrorChain().get(0);
                mdcc.setErrorCode((int) error.getErrorCode());
                mdcc.setErrorDomain(error.getErrorDomain());
                mdcc.setErrorLocalizedDescription(error.getLocalizedDescription());
            }

            mdcc.setCommand(freshPrevCommand.getCommandName());
            mdcc.setLastPushSent(freshPrevCommand.getLastPushNotificationSent().getTime());
            mdcc.setProfileID(freshPrevCommand.getProfileID());
            mdcc.setProfileUUID(freshPrevCommand.getProfileUDID());
            mdcc.setResultStatus(freshPrevCommand.getApnsResultStatus());
            return mdcc;
        }
        return null;
    }

    protected void setErrorChain(List<MDMError> chain) {//allows subclasses to set their own error chains
        this.errorChain = chain;
    }

    /**
     * Subclasses override this default of true for requests that can be handled without a device.
     */
    public boolean isDeviceRequired() {
        return true;
    }

    /**
     * Default of no override command; subclasses may return one.
     */
    public MobileDeviceManagementCommand getOverrideCommand() {
        return null;
    }


    public void takeComputerCertFromRequest() {
        if (signatureRequired == false) {
            return;
        }

        // Always validated as a COMPUTER signature; a null device passes a null certificate for
        // the check.
        CMSVerificationResultSet results = SecurityUtils.validateCMSSignature(mdmSignature, requestContent, getDevice() == null ? null : getDevice().getMDMCertificate(), DeviceType.COMPUTER);

        X509Certificate signingCert = null;
        // A FAILED_DEVICE_CHECK signer is accepted here as well as a SUCCESS one, so a signing
        // certificate that differs from the stored one is still taken and saved.
        if (results.getResultForStatus(CMSVerificationResult.VerificationStatus.SUCCESS).size() != 0) {
            signingCert = results.getResultForStatus(CMSVerificationResult.VerificationStatus.SUCCESS).get(0).getCertificate();
        } else if (results.getResultForStatus(CMSVerificationResult.VerificationStatus.FAILED_DEVICE_CHECK).size() != 0) {
            signingCert = results.getResultForStatus(CMSVerificationResult.VerificationStatus.FAILED_DEVICE_CHECK).get(0).getCertificate();
        } else {
            jamfLog.debug("Message was not signed correctly");
            return;
        }

        if (signingCert != null) {
            Computer computer = ComputerHelper.lookupDetailedComputer(getDevice().getID());
            if (computer == null) {
                jamfLog.debug("Comptuer could not be created");
                return;
            }

            computer.setMDMCertificate(signingCert);
            computer.setMdmCertDirty(false);
            // After saving with recalculation, the device is reloaded by UDID so that later calls
            // on this action see the stored record.
            computer.update(null, CRUDHelper.UpdateCriteria.RECALCULATE);

            //Re-set the device from the database
            device = ComputerHelper.getComputerByUDID(computer.getUdid());
        }
    }

}
