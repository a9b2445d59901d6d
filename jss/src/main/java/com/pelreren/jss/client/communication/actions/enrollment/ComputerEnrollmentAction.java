/*
 * Enrolls a computer: it reads the device's key material, finds or creates the computer record,
 * applies an invitation's site, credentials and ownership rules, issues a client certificate,
 * saves the computer and records the outcome on the invitation. processContent drives the whole
 * path and calls getAccount, setDeviceCert (which uses getCertRequest or createNameForDevice) and
 * updateInvitationStatus along the way. Subclasses bind the concrete request and response types
 * through the abstract accessors, and the response object collects the local account settings and
 * the certificate as the steps run. verifyContent refuses requests with no key bytes, the input
 * processContent starts from.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.CertificateResponse;
import com.pelreren.communication.beans.EnrollmentRequest;
import com.pelreren.communication.beans.EnrollmentResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.exceptions.operations.CRUDOperationException;
import com.pelreren.jss.exceptions.security.CertificateCreationException;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.invitation.Invitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationStatus;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationType;
import com.pelreren.jss.objects.invitation.computerinvitationusage.ComputerInvitationUsage;
import com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue;
import com.pelreren.jss.objects.pki.PKI;
import com.pelreren.jss.objects.pki.PKIHelper;
import com.pelreren.jss.objects.policy.history.PolicyHistoryHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.scep.client.ExternalCaCertificateIssuer;
import com.pelreren.jss.security.certificateauthority.scep.client.JSSCertificateRequest;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.server.bin.OSXVersionDetector;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * An abstract {@link EnrollmentAction} for the creation of management shells for Apple computers. Builds an {@link EnrollmentResponse}
 * using an {@link ManagementShell} and the properly inflated Jamf Pro entity
 * @param <T> The {@link EnrollmentRequest} being processed
 * @param <U> The {@link EnrollmentResponse} returning
 */
public abstract class ComputerEnrollmentAction<T extends EnrollmentRequest, U extends EnrollmentResponse> extends EnrollmentAction {

    private static final Logger jamfLog = Logger.getLogger(ComputerEnrollmentAction.class);
    /**
     * Read once at class load from a throwaway Computer instance; updatePermission is also the
     * privilege checked when an enrollment would change a computer's owner.
     */
    private static final String CREATE_PERMISSION = new Computer().getPrivilegeCreate();
    private static final String UPDATE_PERMISSION = new Computer().getPrivilegeUpdate();

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        // Command data is attached before any branch, so the early access-denied return also
        // carries it.
        ResponseContent responseContent = getResponseContent();
        responseContent.setCommandData(new ResponseCommandData());

        Account account = null;
        Enrollment enrollment = EnrollmentHelper.getEnrollment();

        // The key field holds either a raw public key or a PEM certificate signing request; at
        // most one of pk and csr ends up set, and if both parses fail neither is, so setDeviceCert
        // only logs and no certificate is issued.
        byte[] pkBytes = getRequest().getPublicKey();
        PublicKey pk = null;
        PKCS10CertificationRequest csr = null;
        try {
            pk = CertificateUtils.bytesToPublicKey(pkBytes);
        } catch (InvalidContentException e) {
            jamfLog.debug("not a public key, trying as a csr");
            PEMParser pemp = null;
            try {
                pemp = new PEMParser(new InputStreamReader(new ByteArrayInputStream(getRequest().getPublicKey())));
                Object pemObject = pemp.readObject();
                // A PEM object of another type makes this cast throw, which the generic handler
                // below catches, leaving csr null.
                csr = (PKCS10CertificationRequest) pemObject;
            } catch (IOException ioe1) {
                jamfLog.error("not a csr");
            } catch (Exception e2) {
                jamfLog.error("Error casting CSR");
            } finally {
                // Closing in finally releases the reader whether parsing succeeded, failed or
                // threw.
                try {
                    if (pemp != null) {
                        pemp.close();
                    }
                } catch (IOException ioe) {
                    jamfLog.error("Error closing PEM parser", e);
                }
            }
        }


        // Client-supplied credentials are used only by the fallback branch when no valid
        // invitation applies.
        String sshUsername = getRequest().getSshUsername();
        String sshPassword = getRequest().getSshPassword();

        ManagementShell managementShell = getDevice();
        ComputerShell computerShell = null;
        Site enrollToSite = null;
        boolean isNewDevice;

        // For a known computer the stored management password replaces the one sent, so the
        // fallback branch keeps the stored password and takes only the username from the request.
        if (managementShell != null) {
            isNewDevice = false;
            computerShell = (ComputerShell) managementShell;
            sshPassword = computerShell.getManagementPassword();
        } else {
            isNewDevice = true;
            // isNewDevice later decides whether an invitation may keep the current site, whether
            // ownership checks apply, and whether the full report update runs.
            computerShell = ComputerHelper.createComputerShell(getDeviceInformation());
        }

        boolean usedInvitation = false;
        if (computerInviteIsValid()) {
            usedInvitation = true;
            ComputerInvitation invite = (ComputerInvitation) getInvitation();
            // The use is counted on this invitation object before the ownership check, so it is
            // incremented even when access is denied below.
            invite.incrementUses();
            //get the site
            if (invite.isKeepExistingSiteMembership() && !isNewDevice) {
                enrollToSite = computerShell.getSite();
            } else {
                enrollToSite = SiteHelper.getSiteByID(invite.getEnrollIntoSiteID());
            }
            if (enrollToSite == null) {
                enrollToSite = Site.NO_SITE;
            }

            //assign the usernames / passwords
            computerShell.setManagementUsername(invite.getUsername());
            // The password is derived by EnrollmentHelper from the computer's UDID and the
            // invitation.
            computerShell.setManagementPassword(EnrollmentHelper.getManagementPassword(computerShell.getUDID(), invite));

            LocationInformation currentLocationInfo = computerShell.getLocationInformation();

            boolean isEmailInvite = invite.getComputerInvitationType() == ComputerInvitationType.EMAIL;

            String userIdentifier = invite.getInvitationUser();
            if (StringUtils.isNotBlank(userIdentifier)) {
                // Only an email invitation that does not require login resolves its user by email;
                // every other case resolves by username.
                if (isEmailInvite && !invite.isLoginRequired()) {
                    account = getAccount(userIdentifier, true);
                } else {
                    account = getAccount(userIdentifier, false);
                }
            }

            boolean isValidUser = false;
            // Ownership may change freely when re-enrollment is unrestricted, the device is new,
            // or it has no current owner; otherwise the invitation account must match the current
            // owner, or that account or the request user must hold the update privilege in the
            // target site. Example: restriction on, computer owned by user A, invitation for
            // unprivileged user B and no request user, so the enrollment is denied.
            if (!enrollment.isRestrictRenrollment() || isNewDevice || StringUtils.isBlank(currentLocationInfo.getUsername())) {
                isValidUser = true;
            } else if ((account != null && StringUtils.equals(currentLocationInfo.getUsername(), account.getName()))
                    || (account != null && account.isPrivilegedInSite(updatePermission(), enrollToSite))
                    || (getUser() != null && getUser().isPrivilegedInSite(updatePermission(), enrollToSite))) {
                isValidUser = true;
            }

            // Denial returns before the computer is saved or a certificate is issued, and marks
            // the invitation as failed.
            if (!isValidUser) {
                Status status = new Status();
                status.setTitle("Access Denied");
                status.setCode(StatusCode.GenericAuthenticationError);
                status.setMessage("Not privileged to perform this action");
                status.setExtendedMessage("The invitation user does not have privileges to perform an enrollment that results in a change of ownership");
                status.setTimestamp(System.currentTimeMillis());
                getResponseContent().setStatus(status);
                updateInvitationStatus(ComputerInvitationStatus.ENROLLMENTFAILED);
                return CollectionUtils.arrayListWithObjects(getResponseContent());
            }

            // A blank UDID is filled from the reported UUID; createNameForDevice uses it as the
            // certificate common name.
            if (StringUtils.isBlank(computerShell.getUdid())) {
                computerShell.setUdid(getDeviceInformation().getUuid());
            }

            // The local copy is replaced with an empty object so the merge below cannot restore
            // the cleared fields.
            if(enrollment.isFlushLocationInformationEnabled()) {
                LocationInformationHelper.clearLocation(computerShell);
                currentLocationInfo = new LocationInformation();
            }

            if (enrollment.isFlushPolicyHistoryEnabled()) {
                PolicyHistoryHelper.clearPolicyHistory(computerShell);
            }

            // The account's location is the base and the existing location is merged into it.
            if (account != null) {
                LocationInformation locationInformation = account.toLocationInformation();
                locationInformation.mergeLocationInformation(currentLocationInfo);
                computerShell.setLocationInformation(locationInformation);
            }

            // These response fields tell the client how to set up the local management account.
            getResponse().setCreateAccount(invite.isCreateAccountIfDoesNotExist());
            getResponse().setLocalUsername(computerShell.getManagementUsername());
            getResponse().setLocalPassword(computerShell.getManagementPassword());
            getResponse().setHideAccount(invite.isHideAccount());
            getResponse().setSecureSSH(invite.isLockDownSsh());
        }
        //the invite was invalid -- just take their credentials if they provided them
        else if (StringUtils.isNotBlank(sshUsername) && StringUtils.isNotBlank(sshPassword)) {

            // Both values must be non-blank; otherwise the shell keeps whatever credentials it
            // already had.
            computerShell.setManagementUsername(sshUsername);
            computerShell.setManagementPassword(sshPassword);
        }

        // The certificate is put on the shell before inflation so it is stored by the create or
        // update below; an issuance error propagates from here before anything is saved.
        setDeviceCert(pk, csr, computerShell);

        // Create or update the computer in the database.
        Computer inflatedShell = computerShell.inflate();
        // An ID of -1 marks a computer not yet stored and is created; any other ID is updated and
        // then has its MDM command queue cleared. If the chosen save fails, the invitation is
        // marked failed and CRUDOperationException is thrown.
        inflatedShell.setLastEnrolledDate(DateUtils.now());
        if (inflatedShell.getID() == -1 && new ComputerHelper().create(inflatedShell, null)) {
            setResponse(getResponse());
        } else if (inflatedShell.getID() != -1 && new ComputerHelper().update(inflatedShell, null)) {
            UpdateMDMCommandQueue.clearMDMQueue(inflatedShell);
            setResponse(getResponse());
        } else {
            updateInvitationStatus(ComputerInvitationStatus.ENROLLMENTFAILED);
            throw new CRUDOperationException();
        }

        // OS name and version are set from the User-Agent header after the save, and only a new
        // device then gets updateWithReportAndOS here.
        if (getRequestContent().getCommandData().getOsxEnrollment() != null || getRequestContent().getCommandData().getOsxReEnrollment() != null) {
            inflatedShell.setOperatingSystemName("Mac OS X");
            inflatedShell.setOperatingSystemVersion(new OSXVersionDetector().osxVersionFromUserAgentString(getUserAgentHeader()));

            if (isNewDevice) {
                inflatedShell.updateWithReportAndOS(null);
            }
        }

        // Runs after create, so the usage record links the computer's assigned ID to the
        // invitation.
        if (usedInvitation) {
            ComputerInvitationUsage usage = new ComputerInvitationUsage();
            usage.setComputerId(inflatedShell.getID());
            usage.setComputerInvitationId(getInvitation().getID());
            usage.create(getUser());
        }

        // Site precedence: the invitation's site, then NO_SITE when there is no request user, then
        // the request user's current site.
        if (enrollToSite != null) {
            SiteHelper.updateSiteForObject(inflatedShell, enrollToSite);
        } else if (getUser() == null) {
            SiteHelper.updateSiteForObject(inflatedShell, Site.NO_SITE);
        } else {
            Site userCurrentSite = SiteHelper.getSiteByID(getUser().getCurrentSiteID());
            SiteHelper.updateSiteForObject(inflatedShell, userCurrentSite);
        }
        // Reaching here marks the invitation complete; without an invitation the call does
        // nothing.
        updateInvitationStatus(ComputerInvitationStatus.ENROLLMENTCOMPLETE);
        return CollectionUtils.arrayListWithObjects(getResponseContent());
    }

    /**
     * Looks up a local account by email or by username, then falls back to the matching LDAP
     * lookup and converts the result with toAccount(true, false); returns null when neither source
     * finds the user.
     */
    private Account getAccount(String identifier, boolean isEmailInvitation) {
        Account user = null;
        if (isEmailInvitation) {
            user = AccountHelper.getUserByEmail(identifier);
        } else {
            user = AccountHelper.getUserByName(identifier);
        }

        if (user == null) {
            LDAPObject ldapUser;
            if (isEmailInvitation) {
                ldapUser = LDAPLookupHelper.lookupUserByEmail(identifier);
            } else {
                ldapUser = LDAPLookupHelper.lookupUserByUsername(identifier);
            }
            if (ldapUser != null) {
                user = ldapUser.toAccount(true, false);
            }
        }

        return user;
    }

    /**
     * Tags an external issuance with this class's name and a description; with no user and no
     * invitation string the text reads "User:  , Invitation: null" because string concatenation
     * renders null as "null".
     */
    protected JSSCertificateRequest getCertRequest() {
        String userName = ("");
        if (getUser() != null) {
            userName = getUser().getName();
        }
        JSSCertificateRequest certReq = new JSSCertificateRequest(this.getClass().getCanonicalName(), "User: " + userName + " , Invitation: " + getInvitationString());
        return certReq;
    }

    /**
     * Reads PKI record 0: when it proxies an external SCEP service a CSR is required and the
     * external issuer signs it, otherwise a raw public key is required and the internal authority
     * signs it with a name from createNameForDevice. Missing input only logs, so a client that
     * sends a raw key while external proxying is on enrolls without a certificate. Either success
     * path stores the certificate on the shell and its DER bytes in the response; any issuance
     * error is wrapped in CertificateCreationException.
     */
    protected void setDeviceCert(PublicKey pk, PKCS10CertificationRequest csr, ComputerShell computerShell) throws CertificateCreationException {
// Create a client certificate for the device.
        X509Certificate deviceCertificate = null;
        PKI pki = new PKIHelper().read(0, null);

        if (pki != null && pki.isProxyExternalScep()) {
            if (csr != null) {
                JSSCertificateRequest certReq = getCertRequest();
                try {
                    ExternalCaCertificateIssuer ext = new ExternalCaCertificateIssuer(pki);
                    deviceCertificate = ext.createCertificate(null, null, CertificateTemplateType.CLIENT_CERTIFICATE.getTemplate(), csr, certReq);
                    computerShell.setDeviceCertificate(deviceCertificate);
                    CertificateResponse cr = new CertificateResponse();
                    cr.setCertificate(deviceCertificate.getEncoded());
                    getResponse().setClientCertificate(cr);
                } catch (Exception e) {
                    jamfLog.error("", e);
                    throw new CertificateCreationException(e);
                }
            } else {
                jamfLog.error("No CSR!");
            }
        } else {
            if (pk != null) {
                try {
                    X500Name name = createNameForDevice(computerShell);
                    deviceCertificate = JAMFCertificateAuthority.getInstance().createCertificate(pk, name, CertificateTemplateType.CLIENT_CERTIFICATE.getTemplate());
                    computerShell.setDeviceCertificate(deviceCertificate);
                    CertificateResponse cr = new CertificateResponse();
                    cr.setCertificate(deviceCertificate.getEncoded());
                    getResponse().setClientCertificate(cr);
                } catch (Exception e) {
                    jamfLog.error("Unable to create device certificate for device " + computerShell.getUdid(), e);
                    throw new CertificateCreationException(e);
                }
            } else {
                jamfLog.error("No Public Key!");
            }
        }
    }

    /**
     * The common name is the UDID; when that is blank it falls back to the MAC addresses with ':'
     * and '.' removed, joined by '-' when both exist. Example: no UDID, MAC "00:11:22:33:44:55"
     * and no alternate gives "001122334455"; with neither address an InvalidContentException is
     * thrown.
     */
    public static X500Name createNameForDevice(ComputerShell cs) throws InvalidContentException {
        String cn = cs.getUdid();

        if (cn == null || cn.isEmpty()) {
            String macAddress = cs.getMacAddress() == null ? null : cs.getMacAddress().replace(":", "").replace(".", "");
            String altMacAddress = cs.getAltMacAddress() == null ? null : cs.getAltMacAddress().replace(":", "").replace(".", "");
            if (macAddress != null && !macAddress.isEmpty() && altMacAddress != null && !altMacAddress.isEmpty()) {
                cn = macAddress + "-" + altMacAddress;
            } else if (macAddress != null && !macAddress.isEmpty()) {
                cn = macAddress;
            } else if (altMacAddress != null && !altMacAddress.isEmpty()) {
                cn = altMacAddress;
            } else {
                throw new InvalidContentException("Unable to create device certificate. Device does not have a valid UUID or mac address");
            }
        }
        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        nameBuilder.addRDN(BCStyle.CN, cn);
        nameBuilder.addRDN(BCStyle.OU, "JAMF Device Certificate");
        X500Name name = nameBuilder.build();
        return name;
    }

    /**
     * An invitation counts only if a string was sent, it resolves to a stored invitation, and that
     * invitation reports itself valid.
     */
    protected boolean computerInviteIsValid() {
        return getInvitationString() != null && getInvitation() != null && getInvitation().isValid();
    }

    @Override
    public String createPermission() {
        return CREATE_PERMISSION;
    }

    @Override
    public String updatePermission() {
        return UPDATE_PERMISSION;
    }

    @Override
    public Invitation lookupInvitation(String invitation) {
        return ComputerInvitationHelper.getByInvitation(invitation);
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // The key bytes are required even for the CSR path, since both forms arrive in the same
        // field.
        if (getRequest() == null || getRequest().getPublicKey() == null) {
            throw new InvalidContentException("The OS X Enrollment data could not be read");
        }
        super.verifyContent(isSignatureValid);
    }

    @Override
    public boolean isValidSignatureRequired() {
        // Returning false lets unsigned enrollment requests through to the base verification.
        return false;
    }

    /**
     * Subclasses bind the concrete request and response; processContent reads getRequest and fills
     * getResponse throughout.
     */
    protected abstract T getRequest();

    protected abstract void setRequest(T request);

    protected abstract U getResponse();

    protected abstract void setResponse(U response);

    /**
     * Does nothing without an invitation; otherwise sets the status and saves the invitation with
     * the request user as the actor.
     */
    private void updateInvitationStatus(ComputerInvitationStatus status) {
		ComputerInvitation invite = (ComputerInvitation) getInvitation();
		if (invite != null) {
			invite.setInvitationStatus(status);
			invite.update(getUser());
		}
	}
}
