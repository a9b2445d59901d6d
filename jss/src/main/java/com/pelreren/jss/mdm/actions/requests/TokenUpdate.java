/*
 * Handles an MDM TokenUpdate request by reading the push magic, push token, topic, unlock token
 * and AwaitingConfiguration flag from the request plist and saving them on the matching mobile
 * device, Apple TV or computer record. verifySignature takes the signing certificate from the CMS
 * check, may adopt it as the device's MDM certificate, and then defers to the superclass check.
 * process picks an updateToken overload by device type, and each overload saves the record, clears
 * feedback errors, may request inventory and sends a check-in push. With no known device but a
 * valid enrollment invitation, a new mobile device record is built from the enrollment profile,
 * and computers that are neither managed nor awaiting configuration get a quick-add package
 * install command queued.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.eventnotifications.events.ComputerPushCapabilityChanged;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.MobileDeviceEnrolled;
import com.pelreren.flatpackage.FlatPackageAlgorithmException;
import com.pelreren.flatpackage.FlatPackageXMLException;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.flatpackage.quickadd.DEPFlatPackage;
import com.pelreren.jss.mdm.actions.DeviceConfiguredHelper;
import com.pelreren.jss.mdm.actions.MDMRequestPlistAction;
import com.pelreren.jss.mdm.enrollment.MDMInvitationHelper;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationType;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.EnrollmentProfile;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfileHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobiledevicemanagement.InitialInventoryWatcher;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMAccessRightsHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CMSVerificationResult;
import com.pelreren.jss.utils.CMSVerificationResultSet;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.NumberUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TokenUpdate extends MDMRequestPlistAction
{
    private static Logger jamfLog = Logger.getLogger(TokenUpdate.class);

    /**
     * Set by loadPlist; pushMagic and token are written to a device only when non-empty, so a
     * missing key keeps the stored value.
     */
    private String pushMagic;
    private byte[] token;
    private String topic;
    /**
     * Base64 text of the plist's UnlockToken data, or null when the key is absent or could not be
     * encoded.
     */
    private String unlockToken;
    /**
     * Both final fields are set only in the constructor; deviceUDID comes from the plist's UDID
     * key and, with invitation, decides whether a new mobile device may be created.
     */
    private final String invitation;
    private final String deviceUDID;

    /**
     * Stays false unless the plist carries an AwaitingConfiguration key.
     */
    private boolean awaitingConfiguration;

    /**
     * Public requests always require a signature; the protected constructor lets subclasses pass
     * requiredSignature themselves.
     */
    public TokenUpdate(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device,
            Plist plist, String invitation)
    {
        this(mdmSignature, requestContent, device, plist, true, invitation);
    }

    protected TokenUpdate(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device,
            Plist plist, boolean requiredSignature, String invitation)
    {
        super(mdmSignature, requestContent, device, requiredSignature, plist);
        this.invitation = invitation;
        // The UDID is read here rather than in loadPlist because a final field must be assigned in
        // the constructor.
        deviceUDID = plist.getDict().getString("UDID");
    }

    @Override
    public void loadPlist(Plist plist)
    {
        Dict dict = plist.getDict();
        pushMagic = dict.getString("PushMagic");
        token = dict.getData("Token");
        topic = dict.getString("Topic");

        // The flag is read only when the key is present, so a missing key leaves it false.
        if (dict.containsKey("AwaitingConfiguration"))
        {
            awaitingConfiguration = dict.getBool("AwaitingConfiguration");
        }

        try
        {
            // The raw unlock token bytes are stored as base64 text; a null encoding leaves
            // unlockToken null.
            byte[] b = EncodingUtils.base64Encode(dict.getData("UnlockToken"));
            if (b != null)
            {
                unlockToken = new String(b, "UTF-8");
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error parsing UnlockToken - " + e.toString());
            jamfLog.debug("Error parsing UnlockToken", e);
        }
    }

    protected String getPushMagic()
    {
        return pushMagic;
    }

    protected byte[] getToken()
    {
        return token;
    }

    protected String getTopic()
    {
        return topic;
    }

    protected String getUnlockToken()
    {
        return unlockToken;
    }

    /**
     * Despite the name, this formats the push token bytes, not the topic, through
     * EncodingUtils.convertNSDataToString.
     */
    protected String getHexEncodedTopic()
    {
        return EncodingUtils.convertNSDataToString(token);
    }

    protected String getDeviceUDID()
    {
        return deviceUDID;
    }

    protected boolean isAwaitingConfiguration()
    {
        return awaitingConfiguration;
    }

    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response)
    {
        jamfLog.debug("Processing TokenUpdate for " + getDevice());

        if (getDevice() != null)
        {
            jamfLog.debug("Device on request, ID:" + getDevice().getID()
                    + "DeviceUDID:" + (deviceUDID == null ? "Null" : deviceUDID)
                    + ",Type:" + getDevice().getManageableType()
                    + ",PushMagic:" + (pushMagic == null ? "Null" : pushMagic)
                    + ",Invitation:" + (invitation == null ? "Null" : invitation)
                    + ",UnlockToken:" + (unlockToken == null ? "Null" : "<present>"));
        }
        else
        {
            jamfLog.debug("TokenUpdate device is null");
        }

        // Stays false for device types other than IOS and COMPUTER, such as USER or IOS_USER,
        // since no branch below handles them.
        boolean success = false;

        AppleMDMCapable mdmDevice = null;

        // A request with no known device is treated as iOS; instanceof is false for null, so it
        // takes the mobile device path, which may create a new record from an invitation.
        if (getDevice() == null || getDevice().getManageableType() == DeviceType.IOS)
        {
            if (getDevice() instanceof AppleTV)
            {
                // this line is required to pull in the enrollment specifications for this device
                MobileDeviceHelper.getDefaultInstance().fillMobileDeviceDetails((AppleTV) getDevice());
                // The Apple TV path leaves mdmDevice null, so it sends no event, skips the
                // configuration check and skips the token-flag and feedback step at the end.
                success = updateToken((AppleTV) getDevice());
            }
            else
            {
                // May return null when no device exists and none can be created; updateToken then
                // returns false.
                MobileDevice md = this.getMobileDeviceFromRequest();
                success = updateToken(md);
                if (success)
                {
                    mdmDevice = md;
                    sendEventNotification(md);
                    checkAwaitingConfiguration(mdmDevice);
                }
            }
        }
        else if (getDevice().getManageableType() == DeviceType.COMPUTER)
        {
            Computer comp = this.getComputerFromRequest();
            success = updateToken(comp);
            if (success)
            {
                mdmDevice = comp;
                sendEventNotification(comp);
                checkAwaitingConfiguration(mdmDevice);

                // The quick-add package is sent only to a computer that is not yet managed and is
                // not held in the awaiting-configuration state.
                if (!isAwaitingConfiguration() && !comp.isManaged())
                {
                    sendDEPQuickAddPackage(comp);
                }
            }
        }

        // Runs only after a successful mobile device or computer update; when feedback errors were
        // cleared, another check-in push follows.
        if (mdmDevice != null)
        {
            mdmDevice.updateRequiresTokenUpdate(false);
            if (UpdateMDMCommandQueue.clearFeedbackErrorsForDevice(mdmDevice) > 0)
            {
                PushNotificationUtility.sendCheckInNotification(mdmDevice, true);
            }
        }

        jamfLog.debug("Finished processing TokenUpdate for " + getDevice());

        return success;
    }

    /**
     * Hands the device to DeviceConfiguredHelper only when the request reported
     * AwaitingConfiguration.
     */
    private void checkAwaitingConfiguration(AppleMDMCapable device)
    {
        if (isAwaitingConfiguration())
        {
            DeviceConfiguredHelper deviceConfiguredManager = new DeviceConfiguredHelper(device);
            deviceConfiguredManager.awaitConfigured();
        }
    }

    /**
     * Returns the stored mobile device for a known request device, or builds and saves a new one
     * when there is no device, the invitation and UDID are not blank, and the invitation maps to
     * an enrollment profile; otherwise it returns null.
     */
    private MobileDevice getMobileDeviceFromRequest()
    {
        MobileDevice md = null;

        if (getDevice() == null && StringUtils.isNotBlank(invitation)
                && StringUtils.isNotBlank(deviceUDID))
        {
            EnrollmentProfile ep =
                    MobileDeviceEnrollmentProfileHelper
                            .getInstance()
                            .getEnrollmentProfileByInvitation(
                                    invitation);
            if (ep != null)
            {
                // The new record takes its UDID from the request and its location, purchasing,
                // access rights, site and attachments from the enrollment profile.
                md = MobileDeviceHelper.getDefaultInstance().createNewObject();
                md.setUdid(deviceUDID);
                md.setLocationInformation(ep.getLocation());
                md.setPurchasingInformation(ep.getPurchasing());

                // Access rights depend on the profile's target OS value, looked up through
                // MDMAccessRightsHelper.
                MobileDeviceOS targetOS =
                        MobileDeviceOS.typeForValue(ep.getTargetiOS());
                // apply selected MDM Access Rights
                int accessRights =
                        MDMAccessRightsHelper.getMdmAccessRights()
                                .getAccessRightsForOS(targetOS);
                md.setMdmAccessRights(accessRights);

                // The record is created before the user, site and attachment steps below, which
                // act on it.
                md.create(null);

                if (UserHelper.hasUserMigrationOccurred())
                {
                    // if necessary update user/location sync status
                    MobileDeviceHelper.getDefaultInstance().updateUser(md,
                            ep.getLocation().toUser(), ep.getLocation());
                }
                // Unless the profile keeps existing site membership, the device is put in exactly
                // one site, the profile's enroll-into site.
                if (!ep.isKeepExistingSiteMembership())
                {
                    SiteHelper.updateSiteForObject(md, new Site[]{SiteHelper.getSiteByID(ep.getEnrollIntoSiteID())});
                }
                if (ep.getAttachments() != null)
                {
                    // to avoid duplicates
                    ep.getAttachments().removeAll(md.getAttachments());
                    FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
                    for (FileAttachment fa : ep.getAttachments())
                    {
                        fileAttachmentHelper.assignAttachmentToObject(fa, md);
                    }
                    md.getAttachments().addAll(ep.getAttachments());
                }
            }
        }
        else if (getDevice() != null)
        {
            // A known device is reloaded by ID to get the full MobileDevice.
            md = MobileDeviceHelper.getDefaultInstance().getDevice(getDevice().getID());
        }

        if (md == null)
        {
            jamfLog.debug("MobileDevice could not be created from TokenUpdate");
            return null;
        }

        return md;
    }

    /**
     * Dereferences getDevice(), so a device must be present; returns null for non-computer types
     * or when no computer with that ID is found.
     */
    private Computer getComputerFromRequest()
    {
        Computer computer = null;

        if (getDevice().getManageableType() == DeviceType.COMPUTER)
        {
            computer = ComputerHelper.lookupDetailedComputer(getDevice().getID());
            if (computer == null)
            {
                jamfLog.debug("Comptuer could not be created from TokenUpdate");
                return null;
            }
            // Clears the MDM certificate dirty flag on the loaded copy; it is saved when the
            // caller later updates the computer.
            computer.setMdmCertDirty(false);
        }
        return computer;
    }

    /**
     * Builds and saves a quick-add enrollment package, then queues one InstallApplication command
     * for it and sends a check-in push; any failure while building logs and returns before
     * anything is queued.
     */
    public static void sendDEPQuickAddPackage(Computer device)
    {
        /*
         * 13 is OS Build for 10.9.0
         * 10.9.1+ support InstallApplication Pkg on
         * first checkin
         */
        boolean isDepQuickAddInstallCapable =
                !device.getOperatingSystemBuild().startsWith("13");

        // The first two build characters are parsed as a number, so "15A284" gives 15 and true
        // while "14A389" gives 14 and false; the build must have at least two characters.
        boolean useLaunchdEnrollment =
                NumberUtils.toInt(device.getOperatingSystemBuild().substring(0, 2)) >= 15;

        if (isDepQuickAddInstallCapable)
        {
            jamfLog.debug("Creating DEPQuickAdd...");
            String depPkgId = null;
            try
            {
                Enrollment enrollment = EnrollmentHelper.getEnrollment();
                // The invitation is a URL-type computer invitation that uses the stored enrollment
                // account settings and management password.
                ComputerInvitation invite =
                        ComputerInvitation.createInvite(-1, false, enrollment.getUserName(),
                                EnrollmentHelper.getManagementPassword(null, null),
                                enrollment.isCreateAccount(), enrollment.isHideAccount(),
                                enrollment.isConfigureSSH(),
                                ComputerInvitationType.URL,
                                "", -1, true);

                DEPFlatPackage dfp =
                        DEPFlatPackage.createEnrollmentPackage(invite, null,
                                useLaunchdEnrollment);
                dfp.generatePackage();
                dfp.generateMD5();
                // The package ID is taken before save and becomes the command's profile UDID,
                // which ties the install command to this package.
                depPkgId = dfp.getPackageID();
                dfp.save();
            }
            catch (FlatPackageAlgorithmException e)
            {
                jamfLog.error("FlatPackageAlgorithmException: ", e);
                return;
            }
            catch (IOException e)
            {
                jamfLog.error("IOException: ", e);
                return;
            }
            catch (FlatPackageXMLException e)
            {
                jamfLog.error("FlatPackageXMLException: ", e);
                return;
            }
            catch (NoSuchAlgorithmException e)
            {
                jamfLog.error("NoSuchAlgorithmException: ", e);
                return;
            }
            MobileDeviceManagementCommand deployApp =
                    new MobileDeviceManagementCommand(MDMCapableType.Computer);
            deployApp.setCommand(MDMCommand.InstallApplication);
            deployApp.setProfileID(MDMConstants.INSTALL_DEP_QUICK_ADD_PKG);
            deployApp.setProfileUDID(depPkgId);

            // Checks for a pending quick-add install so repeated TokenUpdates do not queue
            // duplicate commands.
            if (!MDMHelper.commandIsPending(MDMCommand.InstallApplication, MDMConstants.INSTALL_DEP_QUICK_ADD_PKG, device))
            {
                jamfLog.debug("Add InstallApplication DEPQuickAdd...");
                MDMHelper.addToQueue(deployApp,
                        CollectionUtils.arrayListWithObjects(device), -1);

                MdmApnsConnectionHelper.sendCheckInNotification(device);
            }
            else
            {
                jamfLog.debug("Command was pending!");
            }
        }
        else
        {
            jamfLog.debug("OS Build: " + device.getOperatingSystemBuild()
                    + " is not eliglbe for DEPQuickAdd");
        }

    }

    /**
     * Applies push magic and APN token when present, clears feedback errors, requests MDM
     * inventory and pushes a check-in before saving with a full recalculation; returns the result
     * of the save.
     */
    @SuppressWarnings("unchecked")
    private boolean updateToken(Computer comp)
    {

        if (!StringUtils.isBlank(pushMagic))
        {
            comp.setPushMagic(pushMagic);
        }

        if (token != null && token.length > 0)
        {
            comp.setApnToken(convertToken(token));
        }

        // clear any stored feedback errors for this device
        UpdateMDMCommandQueue.clearFeedbackErrorsForDevice(comp);

        // request an MDM inventory update
        ComputerHelper.requestMDMInventoryUpdate(null, comp);

        // Send a push notification now...
        MdmApnsConnectionHelper.sendCheckInNotification(comp);

        return comp.update(null, CRUDHelper.UpdateCriteria.RECALCULATE);
    }

    /**
     * Adopts the request's signing certificate only when the Apple TV has none stored, copies push
     * data, derives the managed flag, and may request inventory before saving.
     */
    @SuppressWarnings("unchecked")
    private boolean updateToken(AppleTV device)
    {
        CMSVerificationResultSet results =
                SecurityUtils.validateCMSSignature(this.mdmSignature, this.requestContent,
                        getDevice() == null ? null : getDevice().getMDMCertificate(),
                        DeviceType.IOS);

        X509Certificate signingCert = null;

        // A certificate that passed verification is preferred, and one that failed only the device
        // check is accepted as the fallback; with neither, signingCert stays null.
        if (results.getResultForStatus(CMSVerificationResult.VerificationStatus.SUCCESS).size() != 0)
        {
            signingCert =
                    (results.getResultForStatus(CMSVerificationResult.VerificationStatus.SUCCESS)).get(0)
                            .getCertificate();
        }
        else if (results.getResultForStatus(CMSVerificationResult.VerificationStatus.FAILED_DEVICE_CHECK).size() != 0)
        {
            signingCert =
                    (results.getResultForStatus(CMSVerificationResult.VerificationStatus.FAILED_DEVICE_CHECK)).get(0)
                            .getCertificate();
        }

        if (device.getMDMCertificate() == null && signingCert != null)
        {
            device.setMDMCertificate(signingCert);
        }

        if (pushMagic != null && !pushMagic.isEmpty())
        {
            device.setPushMagic(pushMagic);
        }

        if (token != null && token.length > 0)
        {
            device.setApnToken(convertToken(token));
        }

        // Managed only when both an MDM certificate and a non-blank push token are stored after
        // the updates above.
        device.setManaged(device.getMDMCertificate() != null && StringUtils.isNotBlank(device.getPushToken()));

        UpdateMDMCommandQueue.clearFeedbackErrorsForDevice(device);

        // Inventory is also requested when the device enrolled after its last report, e.g.
        // enrolled at 2000 ms and last reported at 1000 ms.
        if (device.isInventoryUpdateNeeded()
                || device.getLastEnrolledDate().getTimeInMillis() > device.getLastReportDate()
                        .getTimeInMillis())
        {
            AppleTVHelper.requestInventoryUpdate(null, device);
        }

        MdmApnsConnectionHelper.sendCheckInNotification(device);

        return device.update(null);
    }

    /**
     * Returns false for a null device; otherwise it copies push data and the unlock token, saves,
     * clears feedback errors, may request inventory and always pushes a check-in.
     */
    @SuppressWarnings("unchecked")
    private boolean updateToken(MobileDevice md)
    {
        boolean success = false;

        if (md == null)
        {
            return success;
        }

        // Receiving push magic is what marks a mobile device as managed here.
        if (pushMagic != null && !pushMagic.isEmpty())
        {
            md.setPushMagic(pushMagic);
            md.setManaged(true);
        }

        if (token != null && token.length > 0)
        {
            md.setApnToken(convertToken(token));
        }

        if (unlockToken != null && !unlockToken.isEmpty())
        {
            md.setUnlockToken(unlockToken);
        }

        // update without a full recalculation
        CRUDHelper.UpdateCriteria[] noFullRecalc = CRUDHelper.UpdateCriteria.values();
        // Every update criterion except RECALCULATE is passed, so the save runs all other update
        // steps without a full recalculation.
        noFullRecalc = ArrayUtils.removeElement(noFullRecalc, CRUDHelper.UpdateCriteria.RECALCULATE);

        // The save happens before feedback clearing and the inventory request, and its result is
        // what the method returns.
        success = md.update(null, noFullRecalc);

        UpdateMDMCommandQueue.clearFeedbackErrorsForDevice(md);

        // Same enrolled-after-last-report rule as for Apple TVs; the watcher is registered only
        // when inventory is requested.
        if (md.isInventoryUpdateNeeded()
                || md.getLastEnrolledDate().getTimeInMillis() > md.getLastReportDate()
                        .getTimeInMillis())
        {
            MobileDeviceHelper.requestInventoryUpdate(null, md);
            // watch for new inventory to run triggers
            InitialInventoryWatcher.watchForInitialInventory(md);
        }

        MdmApnsConnectionHelper.sendCheckInNotification(md);

        return success;
    }

    /**
     * Turns bytes into lowercase hex in groups of eight characters separated by spaces; callers
     * pass only non-empty arrays, because an empty one makes the final substring(1, 0) throw.
     */
    protected String convertToken(byte[] b)
    {
        String result = "";
        for (int i = 0; i < b.length; i++)
        {
            // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: 0x0A
            // becomes "10a" and then "0a".
            result +=
                    Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }

        String hexString = result;

        // A space goes in front of every ninth position; "0123456789abcdef" becomes " 01234567
        // 89abcdef" after inserts at 0 and 9.
        for (int i = 0; i < hexString.length(); i++)
        {
            if (i % 9 == 0)
            {
                hexString =
                        hexString.substring(0, i) + " " + hexString.substring(i);
                // Skips past the inserted space so the same character is not counted again, which
                // keeps each group at eight hex digits.
                i++;
            }
        }
        // Drops the leading space from the insert at position 0, giving "01234567 89abcdef".
        return hexString.substring(1, hexString.length());
    }

    private void sendEventNotification(MobileDevice md)
    {
        // The event object is built only when some monitor is registered for enrollment events.
        if (JAMFEventNotificationCenter.getInstance()
                .areMonitorsRegisteredFor(EventType.EventTypeIdentifier.MobileDeviceEnrolled))
        {
            JAMFEventNotificationCenter.getInstance()
                    .eventOccurred(
                            new MobileDeviceEnrolled(md.getEventObject()));
        }
    }

    private void sendEventNotification(Computer computer)
    {
        // The true argument reports that the computer is now push capable; as above, it is sent
        // only to registered monitors.
        if (JAMFEventNotificationCenter.getInstance()
                .areMonitorsRegisteredFor(EventType.EventTypeIdentifier.ComputerPushCapabilityChanged))
        {
            JAMFEventNotificationCenter.getInstance()
                    .eventOccurred(
                            new ComputerPushCapabilityChanged(computer.getEventObject(), true));
        }
    }

    @Override
    public boolean isDeviceRequired()
    {
        // Lets a TokenUpdate arrive without a known device, which the invitation path needs in
        // order to create a new mobile device.
        return false;
    }

    /**
     * True only when the invitation is not blank and maps to an enrollment profile.
     */
    private boolean isEnrollmentInvitation()
    {
        return StringUtils.isNotBlank(invitation)
                && MobileDeviceEnrollmentProfileHelper.getInstance()
                        .getEnrollmentProfileByInvitation(invitation) != null;
    }

    /**
     * Returns false when no certificate passed or failed only the device check; otherwise it may
     * adopt the signing certificate on the stored record for the device type, then returns the
     * superclass verification result.
     */
    @Override
    public boolean verifySignature()
    {
        jamfLog.debug("Verify TokenUpdate signature for " + getDevice());

        CMSVerificationResultSet results =
                SecurityUtils.validateCMSSignature(this.mdmSignature, this.requestContent,
                        getDevice() == null ? null : getDevice().getMDMCertificate(),
                        getDevice() == null ? DeviceType.IOS : getDevice().getManageableType());

        X509Certificate signingCert;

        if (results.getResultForStatus(CMSVerificationResult.VerificationStatus.SUCCESS).size() != 0)
        {
            signingCert =
                    (results.getResultForStatus(CMSVerificationResult.VerificationStatus.SUCCESS)).get(0)
                            .getCertificate();
        }
        else if (results.getResultForStatus(CMSVerificationResult.VerificationStatus.FAILED_DEVICE_CHECK).size() != 0)
        {
            signingCert =
                    (results.getResultForStatus(CMSVerificationResult.VerificationStatus.FAILED_DEVICE_CHECK)).get(0)
                            .getCertificate();
        }
        else
        {
            jamfLog.debug("Message was not signed correctly");
            return false;
        }

        boolean certUpdated = false;

        // A missing device is handled as iOS, matching the device type passed to the CMS check
        // above.
        switch (getDevice() == null ? DeviceType.IOS : getDevice().getManageableType())
        {
            case COMPUTER:
            {
                Computer computer = this.getComputerFromRequest();
                if (computer == null)
                {
                    jamfLog.debug("Computer could not be created from TokenUpdate");
                    return false;
                }

                // A signing certificate that differs from the stored MDM certificate is adopted
                // when it equals the computer's device certificate.
                if (signingCert != null
                        && !signingCert.equals(computer.getMDMCertificate())
                        && signingCert.equals(computer.getDeviceCertificate()))
                {
                    computer.setMDMCertificate(signingCert);
                    computer.update(null);
                    jamfLog.debug("Cert updated from 9.24");
                    certUpdated =true;
                }
                else if (signingCert != null
                        && !signingCert.equals(computer.getMDMCertificate())
                        && StringUtils.isNotBlank(invitation)
                        && MDMInvitationHelper.isInvitationValid(invitation,
                                computer.getUdid()))
                {
                    // Otherwise adoption needs an invitation valid for this computer's UDID;
                    // invitations for that UDID are invalidated first, so a later request cannot
                    // use this one again.
                    MDMInvitationHelper.invalidateForUUID(computer.getUdid());
                    computer.setMDMCertificate(signingCert);
                    computer.update(null);
                    jamfLog.debug("Cert updated");
                    // if we update a cert, we consider the invitation used
                    // up
                    certUpdated = true;
                }
                break;
            }
            case IOS:
            {
                // With no request device this goes through getMobileDeviceFromRequest, which may
                // create a record from the invitation.
                MobileDevice md = this.getMobileDeviceFromRequest();

                // A mobile device takes a new certificate only when it has none yet, or when the
                // invitation maps to an enrollment profile.
                if (signingCert != null
                        && md != null
                        && !signingCert.equals(md.getMDMCertificate())
                        && (md.getMDMCertificate() == null || isEnrollmentInvitation()))
                {
                    md.setMDMCertificate(signingCert);
                    md.update(null);
                    certUpdated = true;
                    // clear out deployment queues
                    MDMHelper.clearEbookDeploymentQueue(md);
                    // After a certificate change both the ebook and general deployment queues are
                    // cleared for the device.
                    MDMHelper.clearDeploymentQueue(md);
                }
                break;
            }
            case USER:
            {
                // For a user push token the certificate belongs to the computer the token is
                // linked to, which is loaded in full by ID.
                Computer userComputer =
                        ComputerHelper.lookupDetailedComputer(((UserPushToken) this.getDevice()).getComputer().getID());
                if (userComputer == null)
                {
                    jamfLog.debug("Computer could not be created from TokenUpdate");
                    return false;
                }
                // Same two rules as the COMPUTER case, applied to the user's computer.
                if (signingCert != null
                        && !signingCert.equals(userComputer.getMDMCertificate())
                        && signingCert.equals(userComputer.getDeviceCertificate()))
                {
                    userComputer.setMDMCertificate(signingCert);
                    userComputer.update(null);
                    jamfLog.debug("User cert updated from 9.24");
                    certUpdated = true;
                }
                else if (signingCert != null
                        && !signingCert.equals(userComputer.getMDMCertificate())
                        && StringUtils.isNotBlank(invitation)
                        && MDMInvitationHelper.isInvitationValid(invitation, userComputer.getUdid()))
                {
                    MDMInvitationHelper.invalidateForUUID(userComputer.getUdid());
                    userComputer.setMDMCertificate(signingCert);
                    userComputer.update(null);
                    jamfLog.debug("User cert updated");
                    // if we update a cert, we consider the invitation
                    // used up
                    certUpdated = true;
                }
                break;
            }
            case IOS_USER:
                // A mobile user token adopts any signing certificate that differs from the one
                // stored on its device shell, with no invitation check.
                MobileDeviceShell userMd =
                        ((MobileUserPushToken) this.getDevice()).getMobileDeviceShell();
                if (signingCert != null
                        && !signingCert.equals(userMd.getMDMCertificate()))
                {
                    userMd.setMDMCertificate(signingCert);
                    userMd.update(null);
                    certUpdated = true;
                }
            default:
                break;
        }

        // Copies the adopted certificate to the request's device object before
        // super.verifySignature runs.
        if (certUpdated && this.getDevice() != null)
        {
            this.getDevice().setMDMCertificate(signingCert);
        }

        boolean verified = super.verifySignature();

        jamfLog.debug("TokenUpdate signature verified " + verified + " for " + getDevice());

        return verified;
    }
}
