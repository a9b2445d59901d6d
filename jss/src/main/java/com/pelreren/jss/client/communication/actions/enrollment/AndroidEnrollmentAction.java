/*
 * Enrolls an Android device as a personal (BYO) device. verifyContent runs the checks first:
 * Android personal enrollment must be on, the request must have command data, and there must be a
 * valid invitation, either found by the request's invitation string or created for an
 * authenticated user. processContent then issues a client certificate for the device's public key
 * and records the invitation's progress at each stage. It then saves the device with its user,
 * location and site, and links the device to the enrollment. The invite and profile fields carry
 * state from verifyContent into processContent, so both must be called in that order on the same
 * instance.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.AndroidEnrollmentRequest;
import com.pelreren.communication.beans.AndroidEnrollmentResponse;
import com.pelreren.communication.beans.CertificateResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.InvalidPermissionsException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.exceptions.security.CertificateCreationException;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.byoprofile.BYOProfile;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationType;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.StringUtils;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

@ActionMapping(command = "com.pelreren.jamf.androidenrollmentrequest")
public class AndroidEnrollmentAction extends ClientCommunicationAction {

    private static final Logger jamfLog = Logger.getLogger(AndroidEnrollmentAction.class);
    /**
     * Set by verifyContent, either found or newly created. processContent writes its last action
     * and device ID back through inviteHelper.
     */
    MobileDeviceInvitation invite;
    MobileDeviceInvitationHelper inviteHelper = new MobileDeviceInvitationHelper();
    /**
     * Holds the enabled BYO profile that checkBYOProfileEnabled found for the invitation's site or
     * the user's current site.
     */
    BYOProfile profile;

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        AndroidEnrollmentRequest enrollmentBean = getRequestContent().getCommandData().getAndroidEnrollment();

        AndroidEnrollmentResponse enrollmentResponse = new AndroidEnrollmentResponse();
        // A fresh ResponseCommandData is installed so that the enrollment response can be attached
        // to it once the certificate exists.
        getResponseContent().setCommandData(new ResponseCommandData());

        byte[] pkBytes = enrollmentBean.getPublicKey();
        // The certificate below is issued for this key, so the device keeps the matching private
        // key.
        PublicKey pk = CertificateUtils.bytesToPublicKey(pkBytes);

        // A device the request already matched is reused. Otherwise a new shell is built from the
        // reported device information, and newDevice makes the save step create a record instead
        // of updating one.
        ManagementShell managementShell = getDevice();
        MobileDeviceShell deviceShell;

        boolean newDevice = false;

        if (managementShell != null) {
            deviceShell = (MobileDeviceShell) managementShell;
        } else {
            deviceShell = MobileDeviceHelper.createMobileDeviceShell(getDeviceInformation());
            newDevice = true;
        }

        // The progress is saved before any certificate work, so a failure leaves the invitation at
        // CertificateRequested.
        invite.setLastAction(MobileDeviceInvitationLastAction.CertificateRequested);
        inviteHelper.update(invite,null);


        // Any failure while naming, signing or encoding is logged with the UDID and rethrown as
        // CertificateCreationException, so none of the later steps run.
        try {
            X500Name name = AndroidEnrollmentAction.createNameForDevice(deviceShell);
            // The subject comes from createNameForDevice, for example CN=<udid>, OU=JAMF Device
            // Certificate, and the CLIENT_CERTIFICATE template is used for signing.
            X509Certificate deviceCertificate = JAMFCertificateAuthority.getInstance().createCertificate(pk, name, CertificateTemplateType.CLIENT_CERTIFICATE.getTemplate());


            deviceShell.setDeviceCertificate(deviceCertificate);

            CertificateResponse cr = new CertificateResponse();
            // The certificate is returned to the device in its DER encoding.
            cr.setCertificate(deviceCertificate.getEncoded());

            enrollmentResponse.setClientCertificate(cr);
            getResponseContent().getCommandData().setAndroidEnrollment(enrollmentResponse);

        } catch (Exception e) {
            jamfLog.error("Unable to create device certificate for device " + deviceShell.getUdid(), e);
            throw new CertificateCreationException(e);
        }
        invite.setLastAction(MobileDeviceInvitationLastAction.CertificateWritten);
        inviteHelper.update(invite,null);

        // The full Android object is built from the shell that now carries the certificate.
        Android mobileDevice = AndroidHelper.getInstance().inflate(deviceShell);

        // The serial number is always taken from the request. The name is only set when it is
        // non-empty, so an empty report does not blank an existing name.
        mobileDevice.setSerialNumber(getDeviceInformation().getSerialNumber());

        String name = getDeviceInformation().getName();

        if(!StringUtils.isEmpty(name)){
            mobileDevice.setName(name);
        }

        // This user is replaced further down by the resolved user, which may come from the
        // directory.
        mobileDevice.setUser(UserHelper.getUserByUsername(invite.getUsername()));
        mobileDevice.setSiteForEdit(invite.getSite().getID());
        mobileDevice.setPersonal(true);
        mobileDevice.setLastEnrolledDate(Long.valueOf(DateUtils.now()));
        mobileDevice.setManaged(true);

        // A local user is looked up by the invitation's username. If there is none but the
        // directory knows the name, a local user is created from the directory entry. If neither
        // finds the name, the user stays null.
        User user = UserHelper.getUserByUsername(invite.getUsername());
        LDAPObject ldapObject = LDAPLookupHelper.lookupUserByUsername(invite.getUsername(), null);
        LocationInformation location = null;
        if (user == null && ldapObject != null) {
            user = ldapObject.toUser();
            user.create(null);
        }
        // Location comes from the directory entry when there is one, and is otherwise an empty
        // LocationInformation.
        if (ldapObject != null) {
            location = ldapObject.toLocationInformation();
        } else {
            location = new LocationInformation();
        }

        mobileDevice.setUser(user);
        mobileDevice.setLocationInformation(location);

        // newDevice was fixed at the start, so a shell that matched a known device is updated and
        // never duplicated.
        if (newDevice) {
            //create  mobileDevice object
            AndroidHelper.getInstance(mobileDevice).create(mobileDevice, null);
        } else {
            //update existing mobileDevice object
            AndroidHelper.getInstance(mobileDevice).update(mobileDevice, null);
        }

        //assign to site
        Site site = SiteHelper.getSiteByID(invite.getEnrollIntoSiteID());
        // Site membership uses the enroll-into site ID, which is separate from invite.getSite()
        // used for the edit site above.
        SiteHelper.updateSiteForObject(mobileDevice, new Site[]{site});

        //if user migration occurred, update the device's user
        if (UserHelper.hasUserMigrationOccurred()) {
            // After a user migration the device's user is only reassigned when the location
            // carries a non-blank username.
            if (location != null && !StringUtils.isBlank(location.getUsername())) {
                MobileDeviceHelper.getInstance(mobileDevice).updateUser(mobileDevice, user, location);
            }
        }

        // URL invitations are associated by the string "URL". Every other type is associated with
        // the invitation object itself.
        Object enrollment = invite.getInvitationType() == MobileDeviceInvitationType.URL ? "URL" : invite;

        EnrollmentAssociationHelper.createAssociation(mobileDevice, enrollment);

        // The device ID and the EnrollmentComplete state are saved together as the invitation's
        // final update.
        invite.setMobileDeviceID(mobileDevice.getID());
        invite.setLastAction(MobileDeviceInvitationLastAction.EnrollmentComplete);
        inviteHelper.update(invite,null);

        return Arrays.asList(getResponseContent());
    }



    @Override
    public boolean isValidSignatureRequired() {
        // Returning false lets an unsigned request through. Access then rests on the setting,
        // invitation and privilege checks in verifyContent.
        return false;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // The global Android BYO setting is checked first, before the request is even examined.
        Enrollment settings = EnrollmentHelper.getEnrollment();

        if(!settings.isAndroidEnableBYOEnrollment()){
            throw new com.pelreren.jss.exceptions.security.SecurityException("Personal enrollment is disabled");
        }

        if (this.getRequestContent() == null || this.getRequestContent().getCommandData() == null) {
            throw new InvalidContentException("The command data could not be read");
        }
        // The invitation string from the request decides which branch applies below.
        invite = MobileDeviceInvitationHelper.getMobileDeviceInvitationByInvitationString(getInvitationString());

        if (invite != null) {
            // A found but invalid invitation is rejected rather than falling back to user
            // authentication.
            if (!invite.isValid()) {
                throw new InvalidPermissionsException("A valid invitation or user was not specified. Unable to enroll a device without the proper credentials");
            }
            profile = checkBYOProfileEnabled(invite.getEnrollIntoSiteID());
        } else {
            Account authUser = getUser();
            // This blank MobileDevice only supplies the create and update privilege names to check
            // against the account.
            MobileDevice mdPrivTemp = MobileDeviceHelper.getDefaultInstance().createNewObject();
            // The account must exist and must either hold both the create and update privileges or
            // be a directory user.
            if (authUser == null || (!authUser.isPrivileged(mdPrivTemp.getPrivilegeCreate(), mdPrivTemp.getPrivilegeUpdate()) && !authUser.isDirectoryUser())) {
                throw new InvalidPermissionsException("A valid user or invitation was not specified. Unable to enroll a device without the proper credentials");
            }
            profile = checkBYOProfileEnabled(authUser.getCurrentSiteID());

            // An invitation is created for the account's name and current site, so processContent
            // follows the same path as for invitation-based requests.
            invite = MobileDeviceInvitationHelper.createAndroidCommInvitation(authUser.getName(), authUser.getCurrentSiteID());
            invite.setSiteForEdit(authUser.getCurrentSiteID());
        }

    }

    /**
     * Looks up the BYO profile for the site and throws SecurityException when there is none or it
     * is disabled. On success it returns the profile.
     */
    private BYOProfile checkBYOProfileEnabled(int siteID) throws com.pelreren.jss.exceptions.security.SecurityException {
        BYOProfile profile = SpringBridge.beans().getBYOProfileHelper().getBYOProfileBySiteID(siteID);
        if(profile == null || !profile.isEnabled()){
            throw new com.pelreren.jss.exceptions.security.SecurityException("Personal enrollment is disabled for site");
        }

        return profile;
    }


    /**
     * Builds the certificate subject from the device UDID, adding CN first and then a fixed OU. A
     * null or empty UDID throws InvalidContentException, so no certificate is issued without one.
     */
    public static X500Name createNameForDevice(MobileDeviceShell md) throws InvalidContentException {
        String cn = md.getUdid();

        if (cn == null || cn.isEmpty()) {
            throw new InvalidContentException("Unable to create device certificate. Device does not have a valid UUID");
        }

        X500Name name = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, cn)
                .addRDN(BCStyle.OU, "JAMF Device Certificate")
                .build();

        return name;
    }


}
