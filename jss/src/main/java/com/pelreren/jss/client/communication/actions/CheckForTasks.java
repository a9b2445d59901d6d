/*
 * Answers a computer's periodic check-in with what it should apply. The reply holds the restricted
 * software list for that device, global check-in, security and inventory preferences with an
 * enrollment state, self-service plugins, the local profiles flag and the latest management
 * framework change ID. verifyContent must pass first, because the reply builders read the device
 * and check-for-tasks data without null checks. The detailed Computer record is loaded lazily
 * through getComputer and cached for the rest of the request. Building enrollment information can
 * change the computer's MDM access rights. That sets computerUpdated, and generateResponseContent
 * then saves the computer after the reply is assembled. The enrollment decision itself is a static
 * function of seven flags.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.Blacklist;
import com.pelreren.communication.beans.BlacklistItem;
import com.pelreren.communication.beans.CheckForTasksRequest;
import com.pelreren.communication.beans.CheckForTasksResponse;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.EnrollmentInformation;
import com.pelreren.communication.beans.EnrollmentState;
import com.pelreren.communication.beans.GlobalPreferences;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.SelfServicePlugins;
import com.pelreren.communication.beans.WhitelistedUsers;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.exceptions.communication.ContentProcessingException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.ManagementFrameworkID;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckIn;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckInHelper;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurity;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollection;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServicePlugin;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServicePluginHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMAccessRights;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftware;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftwareHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@ActionMapping( command = "com.pelreren.jamf.checkfortasksrequest" )
public class CheckForTasks extends ClientCommunicationAction
{
    //~--- fields -------------------------------------------------------------
	private static final Logger jamfLog;
    /**
     * This holds the cached detailed record. It stays null until getComputer loads it or
     * setComputer supplies one.
     */
    private Computer computer = null;
    /**
     * Set only by getEnrollmentInformation when the stored access rights differ from the computed
     * ones. It triggers a single save at the end of generateResponseContent.
     */
    private boolean computerUpdated = false;

    //~--- constructors -------------------------------------------------------

    public CheckForTasks()
    {
    }

    //~--- methods ------------------------------------------------------------

    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        return generateResponseContent();
    }

    private List<ResponseContent> generateResponseContent() throws ContentProcessingException
    {
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_CHECKFORTASKSRESPONSE);

        CheckForTasksResponse checkForTasksResponse = new CheckForTasksResponse();

        // The blacklist and preferences are built before the computerUpdated check below, since
        // building preferences is what may set that flag.
        checkForTasksResponse.setBlacklist(getBlacklistedItems());
        checkForTasksResponse.setGlobalPrefs(getGlobalPreferences());
        checkForTasksResponse.setSelfServicePlugins(getSelfServicePlugins());
        checkForTasksResponse.setLocalProfilesEnabled(ClientCheckInHelper.getClientCheckIn().isEnableLocalConfigurationProfiles());
        try
        {
            // Only this call throws SQLException. It is wrapped so the method exposes a single
            // ContentProcessingException type.
            checkForTasksResponse.setLastManagementFrameworkChangeID(getLastMGMTFrameworkID());
        }
        catch (SQLException e)
        {
            throw new ContentProcessingException(e);
        }

        ResponseCommandData response = new ResponseCommandData();

        response.setCheckForTasks(checkForTasksResponse);
        getResponseContent().setCommandData(response);

        // The computer is saved only when its access rights changed during this check-in.
        // Otherwise the request writes nothing back.
        if (computerUpdated)
        {
            getComputer().update(null);
        }

        return CollectionUtils.arrayListWithObjects(getResponseContent());
    }

    private SelfServicePlugins getSelfServicePlugins()
    {
        SelfServicePlugins ssPlugins = new SelfServicePlugins();

        for (SelfServicePlugin plugin : SelfServicePluginHelper.getSelfServicePlugins())
        {
            com.pelreren.communication.beans.SelfServicePlugin commPlugin = new com.pelreren.communication.beans.SelfServicePlugin();

            // When the bundle name is null or empty, the filename falls back to the ID. For
            // example, plugin 7 with no bundle name becomes "7.plist".
            commPlugin.setFilename(StringUtils.isEmpty(plugin.getBundleName()) ? plugin.getID() + ".plist" : plugin.getBundleName());
            commPlugin.setId(plugin.getID());
            commPlugin.setName(plugin.getName());
            commPlugin.setPriority(plugin.getPriority());
            commPlugin.setVersion(plugin.getVersion());
            commPlugin.setDownloadURL(plugin.getDownloadURL());
            ssPlugins.getPlugin().add(commPlugin);
        }

        return ssPlugins;
    }

    private Computer getComputer()
    {
        // A record is looked up only for a ComputerShell device, and at most once per action. For
        // other devices, the method returns whatever setComputer stored, which is null by default.
        if ((computer == null) &&  (super.getDevice() instanceof ComputerShell))
        {
            computer = ComputerHelper.lookupDetailedComputer(super.getDevice().getID());
        }

        return computer;
    }

    private long getLastMGMTFrameworkID() throws SQLException
    {
        return ManagementFrameworkID.getCurrentID();
    }

    private GlobalPreferences getGlobalPreferences() throws ContentProcessingException
    {
        ClientCheckIn checkin = ClientCheckInHelper.getClientCheckIn();
        ClientSecurity security = ClientSecurityHelper.getJSSClientSecurity();
        ComputerInventoryCollection inventory = ComputerInventoryCollectionHelper.getComputerInventoryCollection();
        // The state is computed first because enrollment information is attached only for
        // MDM_ENROLL or JAMF_AND_MDM_ENROLL.
        EnrollmentState state = calculateEnrollmentState();

        GlobalPreferences globalPrefs = new GlobalPreferences();

        globalPrefs.setEnrollment(state);

        if ((state == EnrollmentState.MDM_ENROLL) || (state == EnrollmentState.JAMF_AND_MDM_ENROLL)) // setup enrollment
                                                                                                         // information
                                                                                                         // if we're enrolling
                                                                                                         // the MDM profile
        {
            globalPrefs.setEnrollmentInformation(getEnrollmentInformation());
        }

        globalPrefs.setBackgroundHooks(checkin.isBackgroundHooks());
        globalPrefs.setCheckinFrequency(checkin.getCheckInFrequency());
        globalPrefs.setCreateHooks(checkin.isCreateHooks());
        globalPrefs.setCreateStartupScript(checkin.isCreateStartupScript());
        globalPrefs.setHookDisplay(checkin.isHookDisplayStatus());
        globalPrefs.setHookHideRestore(checkin.isHookHideRestore());
        globalPrefs.setHookLog(checkin.isHookLog());
        globalPrefs.setHookMCX(checkin.isHookMCX());
        globalPrefs.setHookPolicies(checkin.isHookPolicies());
        globalPrefs.setJssUrl(SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps());
        globalPrefs.setMaxClockSkew(security.getMaxClockSkew());
        globalPrefs.setMonitorUsage(inventory.isMonitorApplicationUsage());
        // Beacons are monitored only when inventory collection enables it and this computer is BLE
        // capable.
        globalPrefs.setMonitorBeacons((inventory.isMonitorBeacons()) && (getComputer().isBleCapable()));
        globalPrefs.setStartupLog(checkin.isStartupLog());
        globalPrefs.setStartupMCX(checkin.isStartupMCX());
        globalPrefs.setStartupPolicies(checkin.isStartupPolicies());
        globalPrefs.setStartupSSH(checkin.isStartupSSH());
        globalPrefs.setValidCertificate(security.isCertificateValid());
        globalPrefs.setCheckinTrigger("CLIENT_CHECKIN");
        // The validation level is sent as its numeric value, not as the enum.
        globalPrefs.setPackageValidationLevel(security.getPackageValidationLevel().getValue());

        return globalPrefs;
    }

    private EnrollmentInformation getEnrollmentInformation() throws ContentProcessingException
    {
        EnrollmentInformation information = new EnrollmentInformation();
        ComputerShell computer = getComputer();
        // Access rights are recalculated from the computer at every check-in that enrolls MDM,
        // then compared with the stored value.
        int accessRights = MDMAccessRights.calculateAccessRights(computer);

        information.setAccessRights(accessRights);

        // fix access rights. If they are != the existing access rights then we need to do a save

        if (accessRights != computer.getMdmAccessRights())
        {
            // The new value is kept on the cached computer, and the flag makes
            // generateResponseContent persist it.
            computer.setMdmAccessRights(accessRights);
            computerUpdated = true;
        }

        PushNotificationKeystore keystore = PushNotificationKeystoreHelper.getMdmKeystore();

        try
        {
            // Any exception while reading the topic becomes a ContentProcessingException, which
            // fails the whole check-in.
            information.setTopic(keystore.getPushNotificationTopic());
        }
        catch (Exception e)
        {
            throw new ContentProcessingException("Unable to retrieve topic for MDM profile", e);
        }

        information.setUseDevelopmentAPNS(false);

        return information;
    }

    /**
     * @return The state of the enrollment; this is used to determine the type of actions needed to synchronize
     */
    protected EnrollmentState calculateEnrollmentState()
    {
        ClientSecurity security = ClientSecurityHelper.getJSSClientSecurity();
        // This reads the client's report of its MDM profile. verifyContent has already ensured the
        // check-for-tasks data exists.
        RequestContent request = getRequestContent();
        CheckForTasksRequest checkForTasksRequest = request.getCommandData().getCheckForTasks();
        boolean mdmProfileDetected = checkForTasksRequest.isMdmProfileDetected();
        boolean mdmProfileIncludesCACert = false;

        // The CA-cert and removal-disallowed flags are boxed and may be null if the client omitted
        // them. Null counts as false.
        if (checkForTasksRequest.isMdmProfileIncludesCACert() != null)
        {
            mdmProfileIncludesCACert = checkForTasksRequest.isMdmProfileIncludesCACert();
        }

        boolean mdmProfileRemovalDisallowed = false;
        if (checkForTasksRequest.isMdmProfileRemovalDisallowed() != null)
        {
            mdmProfileRemovalDisallowed = checkForTasksRequest.isMdmProfileRemovalDisallowed();
        }

        boolean certificateExists = getComputer().getDeviceCertificate() != null;
        boolean certificateShouldExist = security.isEnableCertificateCommunication();
        // MDM counts as present only if the server holds an MDM certificate for the computer and
        // the client also detected the profile.
        boolean mdmExists = ((getComputer().getMDMCertificate() != null) && (mdmProfileDetected));
        boolean mdmShouldExist = security.isEnablePushNotifications();

        return calculateEnrollmentState(mdmProfileDetected, mdmProfileIncludesCACert, mdmProfileRemovalDisallowed, certificateExists, certificateShouldExist, mdmExists, mdmShouldExist);
    }

    protected static EnrollmentState calculateEnrollmentState( boolean mdmProfileDetected,
                                                               boolean mdmProfileIncludesCACert,
                                                               boolean mdmProfileRemovalDisallowed,
                                                               boolean certificateExists,
                                                               boolean certificateShouldExist,
                                                               boolean mdmExists,
                                                               boolean mdmShouldExist )
    {
        // Removal is allowed when no profile was detected. It is also allowed when the detected
        // profile includes the CA cert and marks removal as disallowed. Any other detected profile
        // blocks removal.
        boolean mdmRemovalAllowed = false;

        if (!mdmProfileDetected)
        {
            mdmRemovalAllowed = true;
        }
        else if (mdmProfileDetected && mdmProfileIncludesCACert && mdmProfileRemovalDisallowed)
        {
            mdmRemovalAllowed = true;
        }

        // The device certificate needs enrolling when it is missing but certificate communication
        // is enabled.
        boolean jamfActionRequired = (!certificateExists && certificateShouldExist);
        // MDM needs enrolling when it is absent but push notifications are enabled.
        boolean mdmActionRequired = (!mdmExists && mdmShouldExist);
        // MDM is removed only when it is present, no longer wanted, and removal is allowed.
        boolean mdmRemovalRequired = (mdmExists && !mdmShouldExist && mdmRemovalAllowed);

        // Removal is checked first and wins over the enrollment cases. For example, mdmExists
        // true, mdmShouldExist false and no profile detected gives REMOVE_MDM. The same inputs
        // with a detected profile lacking the CA cert give NONE.
        if (mdmRemovalRequired)
        {
            return EnrollmentState.REMOVE_MDM;
        }

        // For example, no certificate with certificates enabled, and no MDM with push enabled,
        // gives JAMF_AND_MDM_ENROLL.
        if (jamfActionRequired && mdmActionRequired)
        {
            return EnrollmentState.JAMF_AND_MDM_ENROLL;
        }

        if (jamfActionRequired && !mdmActionRequired)
        {
            return EnrollmentState.JAMF_ENROLL;
        }

        if (!jamfActionRequired && mdmActionRequired)
        {
            return EnrollmentState.MDM_ENROLL;
        }

        // This is reached when neither enrollment nor removal is required.
        return EnrollmentState.NONE;
    }

    private Blacklist getBlacklistedItems()
    {
        Blacklist blacklist = new Blacklist();
        // The device is cast to ComputerShell, so this builder expects a computer device.
        ComputerShell computer = (ComputerShell)getDevice();
        try
        {
            List<RestrictedSoftware> restrictedSoftware = RestrictedSoftwareHelper.getRestrictedSoftwareTitlesForDevice((ComputerShell)getDevice());
            for (RestrictedSoftware rs : restrictedSoftware)
            {
                BlacklistItem bl = new BlacklistItem();

                bl.setDelete(rs.isDeleteExecutable());
                bl.setId(rs.getID());
                bl.setKill(rs.isKillProcess());
                // Notify is set only when the record has a non-blank message. A blank or null
                // message sends notify false and no message.
                if (org.apache.commons.lang.StringUtils.isNotBlank(rs.getDisplayMessageToUser()))
                {
                    bl.setNotify(true);
                    bl.setMessage(rs.getDisplayMessageToUser());
                }
                else
                {
                    bl.setNotify(false);
                }
                for (DeployableObject.Username username : rs.getExcludedUsernames())
                {
                    // The whitelist container is created on the first excluded username, so
                    // records with no exclusions leave it unset.
                    if(bl.getWhitelistedUsers() == null)
                    {
                        bl.setWhitelistedUsers(new WhitelistedUsers());
                    }
                    bl.getWhitelistedUsers().getUsername().add(username.getUsername());
                }
                bl.setProcess(rs.getProcess());
                bl.setRequireExactMatch(rs.isMatchExactProcess());
                bl.setName(rs.getName());
                blacklist.getBlacklisted().add(bl);
            }
        }
        catch (NamingException e)
        {
        	// A NamingException is logged and not rethrown. The check-in continues with whatever
        	// items were added before the failure, possibly none.
        	jamfLog.error("Error retrieving blacklist items for computer: " + computer.getID() + ". Message: " + e.getMessage());
        }

        return blacklist;
    }

    @Override
    public boolean isValidSignatureRequired()
    {
        // A valid signature is required for check-ins.
        return true;
    }

    @Override
    public void verifyContent( boolean isSignatureValid ) throws JSSCommunicationException
    {
        // The device is checked first, so a missing device raises DeviceNotFoundException before
        // any content check.
        if (super.getDevice() == null)
        {
            throw new DeviceNotFoundException();
        }

        // Each level is null-checked in order, which the reply builders rely on when they read the
        // check-for-tasks data.
        if ((getRequestContent() == null) || (getRequestContent().getCommandData() == null) || (getRequestContent().getCommandData().getCheckForTasks() == null))
        {
            throw new InvalidContentException();
        }
    }

    /**
     * Supplying a computer here preloads the cache that getComputer uses, so no lookup happens for
     * this action.
     */
    protected void setComputer( Computer computer )
    {
        this.computer = computer;
    }
    
    static
    {
        // The logger is set once when the class loads and is shared by all instances.
        jamfLog = Logger.getLogger(CheckForTasks.class);
    }
}
