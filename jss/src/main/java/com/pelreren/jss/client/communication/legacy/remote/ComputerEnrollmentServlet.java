/*
 * Handles legacy computer enrollment. GET is refused, while POST and PUT read the whole body and,
 * when it contains a newdevice element, pull udid, mac, altMac, pk and invite out of it by plain
 * string search. The computer is matched by UDID, then by its MAC pair, or created fresh. Access
 * comes from a valid invitation or from the Basic credentials of an account with the Add Hardware
 * privilege, with a fallback that lets existing computers through. A client certificate is issued
 * for the submitted RSA public key and stored on the computer, the record is created or updated,
 * and a DefaultData XML reply with the certificate and the invitation's account settings is
 * returned with status 202; failures become 403 or 400.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.eventnotifications.events.ComputerAdded;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.client.communication.actions.enrollment.ComputerEnrollmentAction;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckInHelper;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.computermanagementframework.removablemacaddress.RemovableMACAddressHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationStatus;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationType;
import com.pelreren.jss.objects.logs.LogHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ComputerEnrollmentServlet extends HttpServlet {

    private static final Logger jamfLog = Logger.getLogger(ComputerEnrollmentServlet.class);

    private static final long serialVersionUID = 1L;

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Replies 405 and names the two methods that process handles.
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        response.setHeader("Allow", "POST, PUT");
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException

    {

        process(request, response);

    }

    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        process(request, response);

    }

    private void process(HttpServletRequest request, HttpServletResponse response) throws IOException {

        try {

            // The entire body is read into memory and decoded with the project's default charset
            // before any parsing.
            String requestData = new String(IOUtils.toByteArray(request.getInputStream()), EncodingUtils.DEFAULT_CHARSET);

            // Bodies without this marker fall through untouched: no status is set and nothing is
            // written.
            if (requestData.indexOf("<newdevice>") >= 0) {

                // Each added constant is the length of the opening tag. Example: in
                // "<newdevice><udid>AB</udid>", "<udid>" starts at 11, so udidStart is 17, udidEnd
                // is 19 and udid is "AB". A missing tag gives indexOf -1, so start 5 and end -1;
                // substring then throws, and the outer catch answers 400. All five tags are
                // therefore required, even when empty.
                int udidStart = requestData.indexOf("<udid>") + 6;
                int udidEnd = requestData.indexOf("</udid>");

                int macStart = requestData.indexOf("<mac>") + 5;
                int macEnd = requestData.indexOf("</mac>");

                int altMacStart = requestData.indexOf("<altMac>") + 8;
                int altMacEnd = requestData.indexOf("</altMac>");

                int pkStart = requestData.indexOf("<pk>") + 4;
                int pkEnd = requestData.indexOf("</pk>");
                
                int inviteStart = requestData.indexOf("<invite>") + 8;
                int inviteEnd = requestData.indexOf("</invite>");
                
                String udid = requestData.substring(udidStart, udidEnd);
                String mac = requestData.substring(macStart, macEnd);
                String altMac = requestData.substring(altMacStart, altMacEnd);
                String invite = requestData.substring(inviteStart, inviteEnd);
                byte[] pk = Base64.decodeBase64(requestData.substring(pkStart, pkEnd).getBytes(EncodingUtils.DEFAULT_CHARSET));
                // A blank invite or the literal text "(null)" counts as no invitation submitted.
                boolean inviteSubmitted = !StringUtils.isBlank(invite) && !invite.equals("(null)");                

                jamfLog.debug("Invite Submitted: " + inviteSubmitted);
                
                // The lookup runs even when nothing was submitted; the result still drives the
                // authorization branches below.
                ComputerInvitation invitation = ComputerInvitationHelper.getByInvitation(invite);
                
                jamfLog.debug("Invite: " + invitation);
                jamfLog.debug("udid: " + udid);
                jamfLog.debug("mac: " + mac);
                jamfLog.debug("altMac: " + altMac);
                jamfLog.debug("pk: " + pk);
                
                // Key parsing sits outside the inner try, so a malformed key raises
                // InvalidKeySpecException to the outer catch and yields 400.
                X509EncodedKeySpec spec = new X509EncodedKeySpec(pk);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                PublicKey publicKey = kf.generatePublic(spec);                

                jamfLog.debug("Public Key: " + publicKey);

                try {

                    Computer computer = null;
                    ComputerShell computerShell = null;
                    
                    // The order matters: altMac is cleared first, so when both addresses are
                    // removable, mac becomes "" as well and the next check rejects the request
                    // with 403.
                    if (RemovableMACAddressHelper.isARemovableMacAddress(altMac)) {
                        jamfLog.debug("Alt MAC address is removable, removing");
                        altMac = "";                        
                    }
                    
                    if (RemovableMACAddressHelper.isARemovableMacAddress(mac)) {
                        jamfLog.debug("MAC address is removable, setting to value: " + altMac);
                        mac = altMac;
                    }

                    if (StringUtils.isBlank(mac) && StringUtils.isBlank(altMac)) {
                        jamfLog.error("Computer (UDID:" + udid + ") has no MAC Addresses");
                        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        return;                    
                    }
                    
                    // UDID is tried first; the MAC pair is used only when the UDID is blank or has
                    // no match.
                    if (StringUtils.isNotBlank(udid)) {

                        computerShell = ComputerHelper.getComputerByUDID(udid);
                    }

                    if (computerShell == null) {
                        computerShell = ComputerHelper.getComputerByMACAddress(mac, altMac);
                    }

                    if (computerShell != null) {
                        computer = ComputerHelper.lookupDetailedComputer(computerShell.getID());
                    }

                    // hasCert is captured before the new certificate is set, and is used at the
                    // end to decide whether management history is flushed.
                    boolean hasCert = false;
                    if (computer != null) {
                        hasCert = computer.getDeviceCertificate() != null;
                    } else {
                        computer = new Computer();
                    }

                    // The submitted identifiers overwrite stored ones for matched computers and
                    // fill in new ones.
                    computer.setMacAddress(mac);
                    computer.setAltMacAddress(altMac);
                    computer.setUdid(udid);

                    computer.updateManagedState();

                    // The invitation's credentials become the computer's management account, and
                    // the managed state is recomputed after they are set.
                    if ((invitation != null) && invitation.hasValidCredentials()) {

                        computer.setManagementUsername(invitation.getUsername());
                        computer.setManagementPassword(invitation.getPassword());
                        computer.updateManagedState();

                        // Location is only changed for invitations with recipients.
                        if (!invitation.getRecipients().isEmpty()) {

                            LocationInformation locationInfo = null;
                            // Email invitations look the user up by email, other types by username
                            // plus the computer's extension attributes. The email-only fallback is
                            // used only when the lookup converts to null and a new Account equals
                            // the computer's current location information. A null result leaves
                            // the existing location as it is.
                            if (invitation.getComputerInvitationType() == ComputerInvitationType.EMAIL) {

                                locationInfo = LDAPLookupHelper.lookupUserByEmail(invitation.getInvitationUser()).toLocationInformation();

                                if (locationInfo == null) {

                                    Account account = new Account();

                                    if (account.equals(computer.getLocationInformation())) {

                                        locationInfo = new LocationInformation();
                                        locationInfo.setEmail(invitation.getInvitationUser());

                                    }

                                }
                            } else {
                                locationInfo = LDAPLookupHelper.lookupUserByUsername(invitation.getInvitationUser(), computer.getExtensionAttributes()).toLocationInformation();
                            }

                            if (locationInfo != null) {
                                computer.setLocationInformation(locationInfo);
                            }
                        }
                    }

                    jamfLog.debug("Determining the current authentication state...");

                    boolean shouldIncrement = false;

                    // A submitted invite that is unknown or invalid is refused with a Basic
                    // challenge before any certificate is issued.
                    if (inviteSubmitted && (invitation == null || !invitation.isValid())) {
                        jamfLog.debug("Bad Invitation");
                        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        response.setHeader("WWW-Authenticate", "Basic");
                        return;
                    }

                    else if ((invitation != null) && invitation.isValid()) {
                        shouldIncrement = true;

                    } else {

                        // Without a usable invitation, the request must carry Basic credentials.
                        String[] credentials = getCredentials(request);

                        Account user = AccountHelper.authenticate(credentials[0], credentials[1], request.getRemoteAddr(), AccountHelper.UserLoginType.OSXEnrollLogin, false);

                        // When there is no privileged account, the request is refused if
                        // certificate communication is required or the computer is not yet stored
                        // (ID -1); otherwise an existing computer continues enrolling.
                        if ((user == null) || !user.isLegacyPrivileged("Add Hardware")) {
                            if (ClientSecurityHelper.getJSSClientSecurity().isRequireCertificateCommunication() || (computer.getID() == -1)) {
                                jamfLog.debug("Bad User");
                                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                                response.setHeader("WWW-Authenticate", "Basic");
                                return;
                            } else
                                jamfLog.debug("Device is allowed through but cannot clear location information.");
                        }
                    }

                    // The certificate is issued before saving so that create or update stores it
                    // along with the computer; its subject name is derived from the computer.
                    X509Certificate cert = JAMFCertificateAuthority.getInstance().createCertificate(publicKey, ComputerEnrollmentAction.createNameForDevice(computer), CertificateTemplateType.CLIENT_CERTIFICATE.getTemplate());

                    computer.setDeviceCertificate(cert);

                    // If creating a new record fails, the request ends with 400 and no certificate
                    // is returned, whereas a failed update of an existing record is only logged
                    // and enrollment carries on.
                    if (computer.getID() == -1) {
                        try {
                            jamfLog.trace("About to create shell computer. id: " + computer.getID() + ", udid=" + computer.getUdid() + ", mac=" + computer.getMacAddress() + ", altmac=" + computer.getAltMacAddress() + ", looked up mac/alt=" + mac + "/" + altMac + ", looked up udid=" + udid);
                        } catch (Exception e) {
                            jamfLog.trace("Debug log error", e);
                        }
                        if (!new ComputerHelper().create(computer, null)) {
                            jamfLog.error("Unable to add device \"" + computer.getDeviceCertificate().getSubjectX500Principal() + "\"");
                            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                            return;
                        }
                    } else if (computer.getID() != -1) {
                        try {
                            jamfLog.trace("About to create shell computer. id: " + computer.getID() + ", udid=" + computer.getUdid() + ", mac=" + computer.getMacAddress() + ", altmac=" + computer.getAltMacAddress() + ", looked up mac/alt=" + mac + "/" + altMac + ", looked up udid=" + udid);
                        } catch (Exception e) {
                            jamfLog.trace("Debug log error", e);
                        }
                        if (!new ComputerHelper().update(computer, null)) {
                            jamfLog.error("Unable to update device \"" + computer.getDeviceCertificate().getSubjectX500Principal() + "\"");
                        }
                    }

                    // An invitation's use is counted only on the valid-invitation branch and only
                    // after the record was saved or the update was attempted.
                    if (shouldIncrement) {
                        invitation.incrementUses();
                        invitation.setInvitationStatus(ComputerInvitationStatus.ENROLLMENTCOMPLETE);
                    }

                    // The event is sent only when monitors are registered, for new and re-enrolled
                    // computers alike.
                    if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.ComputerAdded)) {
                        JAMFEventNotificationCenter.getInstance().eventOccurred(new ComputerAdded(computer.getEventObject()));
                    }

                    response.setStatus(HttpServletResponse.SC_ACCEPTED);

                    OutputStream os = response.getOutputStream();
                    DefaultData returnData = new DefaultData();

                    // Without an invitation, no Username or PasswordEncrypted is sent, and all
                    // three account flags are false.
                    if (invitation == null) {
                        returnData.put("ClientCertificate", cert.getEncoded());
                        returnData.put("CreateAccount", Boolean.valueOf(false));
                        returnData.put("HideAccount", Boolean.valueOf(false));
                        returnData.put("SecureSSH", Boolean.valueOf(false));
                    } else {
                        returnData.put("ClientCertificate", cert.getEncoded());
                        returnData.put("CreateAccount", Boolean.valueOf(invitation.isCreateAccountIfDoesNotExist()));
                        returnData.put("Username", invitation.getUsername());
                        // The password is encrypted with the new certificate's public key, which
                        // is the key submitted in pk, so only the holder of the matching private
                        // key can read it; if encryption fails, empty bytes are sent.
                        returnData.put("PasswordEncrypted", encryptString(invitation.getPassword(), cert));
                        returnData.put("HideAccount", Boolean.valueOf(invitation.isHideAccount()));
                        returnData.put("SecureSSH", Boolean.valueOf(invitation.isLockDownSsh()));
                    }

                    // Write errors are logged and not rethrown, and the stream is closed in
                    // finally either way.
                    try {
                        os.write(returnData.toXML().getBytes(EncodingUtils.DEFAULT_CHARSET));
                    } catch (Exception e) {
                        jamfLog.error("Error writing enrollment response", e);
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                    }

                    jamfLog.debug("Device certificate created for device \"" + cert.getSubjectX500Principal() + "\". Device shell now entered in the database.");

                    // History is flushed only when the flush setting is on and either certificate
                    // communication is required or this is not an existing computer that had no
                    // certificate. Example: an existing computer with no prior certificate and the
                    // requirement off keeps its history.
                    boolean existingComputerWithNoCert = ((computer.getID() != -1) && !hasCert);
                    if (ClientCheckInHelper.getClientCheckIn().isFlushManagementHistoryOnRemanage() && (ClientSecurityHelper.getJSSClientSecurity().isRequireCertificateCommunication() || !existingComputerWithNoCert)) {
                        jamfLog.debug("Flushing managment history for device: \"" + cert.getSubjectX500Principal() + "\".");
                        LogHelper.deleteManagementHistory(computer.getID());
                    }

                } catch (Exception e) {
                    // Any failure during lookup, authorization, certificate issue or saving
                    // becomes 400; the message is only logged.
                    jamfLog.error("Process returned an error: " + e.getMessage());
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }

            }

        }
        catch (NoSuchAlgorithmException e) {
            // These catches also cover key parsing and tag extraction, which run outside the inner
            // try.
            jamfLog.error("Process returned an error: " + e.getMessage());
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        catch (InvalidKeySpecException e) {
            jamfLog.error("Process returned an error: " + e.getMessage());
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } catch (Exception e) {
            jamfLog.error("Process returned an error: " + e.getMessage());
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    private byte[] encryptString(String string, X509Certificate cert) {

        try {

            Cipher rsa;
            try {
                // The BC provider is tried first; if it is not registered, getInstance throws, and
                // the catch registers BouncyCastle and retries once. PKCS#1 padding limits the
                // plaintext to the key size minus 11 bytes, e.g. 245 bytes for a 2048-bit key.
                rsa = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");
                rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());

                return rsa.doFinal(string.getBytes(EncodingUtils.DEFAULT_CHARSET));
            } catch (Exception e1) {
                // Register the BouncyCastle provider and retry
                Security.addProvider(SecurityUtils.getBouncyCastleProvider());
                rsa = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");
                rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());

                return rsa.doFinal(string.getBytes(EncodingUtils.DEFAULT_CHARSET));
            }

        } catch (Exception e) {
            // Any failure, including a null password or a retry that also fails, yields an empty
            // byte array rather than an exception.
            jamfLog.error("Error Encrypting Password: " + e.getLocalizedMessage());
            return "".getBytes();
        }

    }
    
    private static String[] getCredentials(HttpServletRequest httpRequest) {

        // The empty pair is returned on every failure path.
        String[] credentials = { "", "" };

        try {

            // A missing header makes replace throw; the exception is swallowed and the empty pair
            // is returned.
            String httpAuthToken = httpRequest.getHeader("Authorization");
            httpAuthToken = httpAuthToken.replace("Basic ", "");
            httpAuthToken = new String(Base64.decodeBase64(httpAuthToken.getBytes(EncodingUtils.DEFAULT_CHARSET)), EncodingUtils.DEFAULT_CHARSET);

            if ((httpAuthToken == null) || httpAuthToken.isEmpty()) {
                return credentials;
            }

            // Splitting at the first colon only keeps colons in the password, e.g. "admin:pa:ss"
            // gives "admin" and "pa:ss".
            String[] usernameAndPass = httpAuthToken.split(":", 2);

            if (usernameAndPass.length >= 2) {

                String username = usernameAndPass[0];
                String password = usernameAndPass[1];

                // A UUID as user name is a device identifier, not an account
                boolean usernameIsUDID = false;
                // A username that parses as a UUID leaves both credentials empty, so it is never
                // passed on as an account name.
                try {
                    UUID.fromString(username);
                    usernameIsUDID = true;
                } catch (Exception e) {
                }

                if (!usernameIsUDID) {
                    credentials[0] = username;
                    credentials[1] = password;
                }
            }
        } catch (Exception e) {
        }

        return credentials;
    }

}
