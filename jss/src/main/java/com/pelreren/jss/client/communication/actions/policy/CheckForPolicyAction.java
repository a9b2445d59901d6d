/*
 * Answers a managed computer's request for the policies it should run now, and builds the full set
 * of instructions the client needs to run them. processContent records the client's reported
 * network and agent data on the computer, picks candidate policies either by an explicit policy id
 * or by trigger, and filters them for this computer, user, client time and network. It then hands
 * the survivors to fillInResponse, which turns each policy into response beans and adds the
 * current agent artifact versions, server lists and global settings. Three fields are shared
 * across these steps: the cached computer, the client OS version and the list of distribution
 * point settings. Because of that, clientOSVersion must be set in processContent before any
 * create*Info method runs, and createDistributionPoints must run after createPolicies has
 * registered every server that the packages and scripts reference.
 */
package com.pelreren.jss.client.communication.actions.policy;

import com.pelreren.communication.beans.ADmitMacBinding;
import com.pelreren.communication.beans.Accounts;
import com.pelreren.communication.beans.ActiveDirectoryBinding;
import com.pelreren.communication.beans.CentrifyBinding;
import com.pelreren.communication.beans.CheckForPoliciesRequest;
import com.pelreren.communication.beans.CheckForPoliciesResponse;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.ComputerInfo;
import com.pelreren.communication.beans.DeploymentPrinter;
import com.pelreren.communication.beans.DeploymentPrinters;
import com.pelreren.communication.beans.DirectoryBindings;
import com.pelreren.communication.beans.DiskEncryptionChangeRecoveryKey;
import com.pelreren.communication.beans.DiskEncryptionSettings;
import com.pelreren.communication.beans.DistributionPointSettings;
import com.pelreren.communication.beans.DistributionPoints;
import com.pelreren.communication.beans.DistributionSource;
import com.pelreren.communication.beans.DistributionSources;
import com.pelreren.communication.beans.DockItems;
import com.pelreren.communication.beans.FilesAndProcessesSettings;
import com.pelreren.communication.beans.FirmwareSettings;
import com.pelreren.communication.beans.JamfAgentInfo;
import com.pelreren.communication.beans.JamfBinaryInfo;
import com.pelreren.communication.beans.JamfHelperInfo;
import com.pelreren.communication.beans.JamfNotificationServiceInfo;
import com.pelreren.communication.beans.JamfSelfServiceInfo;
import com.pelreren.communication.beans.LikewiseBinding;
import com.pelreren.communication.beans.MacAddress;
import com.pelreren.communication.beans.MaintenanceSettings;
import com.pelreren.communication.beans.ManagementAccountSettings;
import com.pelreren.communication.beans.NetbootServerSettings;
import com.pelreren.communication.beans.NetbootServers;
import com.pelreren.communication.beans.OpenDirectoryBinding;
import com.pelreren.communication.beans.Packages;
import com.pelreren.communication.beans.Policies;
import com.pelreren.communication.beans.PolicyAccount;
import com.pelreren.communication.beans.PolicyDirectoryBinding;
import com.pelreren.communication.beans.PolicyDockItem;
import com.pelreren.communication.beans.PolicyDockItemAction;
import com.pelreren.communication.beans.PolicyPackage;
import com.pelreren.communication.beans.PolicyScript;
import com.pelreren.communication.beans.RebootSettings;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.ResponsePolicy;
import com.pelreren.communication.beans.ScriptParameters;
import com.pelreren.communication.beans.Scripts;
import com.pelreren.communication.beans.SoftwareUpdateServerSettings;
import com.pelreren.communication.beans.SoftwareUpdateServers;
import com.pelreren.eventnotifications.events.ComputerCheckIn;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.exceptions.communication.ContentProcessingException;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.ManagementFrameworkID;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurity;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollection;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.directorybinding.ADmitMac;
import com.pelreren.jss.objects.directorybinding.ActiveDirectory;
import com.pelreren.jss.objects.directorybinding.Centrify;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;
import com.pelreren.jss.objects.directorybinding.Likewise;
import com.pelreren.jss.objects.directorybinding.OpenDirectory;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.diskencryption.DiskEncryptionHelper;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKey;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKeyHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologySettingsHelper;
import com.pelreren.jss.objects.dockitem.DockItem;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.logs.UsageLogHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.netbootserver.NetbootServer;
import com.pelreren.jss.objects.netbootserver.NetbootServerHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.policy.option.LocalAccount;
import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServer;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServerHelper;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;
import com.pelreren.jss.server.ArtifactVersionManager;
import com.pelreren.jss.server.VersionedArtifact;
import com.pelreren.jss.server.VersionedArtifactType;
import com.pelreren.jss.server.bin.OSXVersionDetector;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.CollectionUtils;

import java.security.cert.CertificateEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Bound through ActionMapping to the check-for-policies request command. verifyContent rejects any
 * request whose device does not resolve to a detailed computer record, and nearly every builder
 * below reads from that record.
 */
@ActionMapping(command = "com.pelreren.jamf.checkforpoliciesrequest")
public class CheckForPolicyAction extends ClientCommunicationAction {

    /**
     * Fallback for the policy log size limit sent to the client, used when the
     * POLICY_MAX_LOG_BYTES knob has no value of its own: 1000000 bytes.
     */
    private static final long POLICY_MAX_LOG_BYTES_DEFAULT = 1000000L;
    private static final Logger jamfLog = Logger.getLogger(CheckForPolicyAction.class);

    /**
     * Detailed computer record, loaded by the first getComputer call and reused afterwards.
     * updateInfo changes this same object, so the response builders later see the updated MAC, IP
     * and binary version values.
     */
    private Computer computer = null;

    /**
     * OS version parsed from the User-Agent header in processContent. Every ArtifactVersionManager
     * lookup in this class is keyed by it, and it stays null until processContent assigns it.
     */
    private String clientOSVersion;

    /**
     * Builds the single check-for-policies response. The policy work runs only when the client's
     * reported binary version equals the current JAMF_BINARY artifact version for its OS, or when
     * that OS counts as legacy. Otherwise policiesToRun stays empty, but the response still
     * carries the current artifact versions and checksums. Example: a non-legacy client reports
     * version "X" while the artifact is "Y", so updateInfo and the policy lookup are skipped and
     * zero policies are returned.
     */
    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        List<Policy> policiesToRun = new ArrayList<>();

        RequestContent request = getRequestContent();
        CheckForPoliciesRequest checkForPolicies = request.getCommandData().getCheckForPolicies();

        boolean fromSelfServOrCaspRemote = false;
        boolean isLegacyOSXVersion = false;

        // Parsed first because both the legacy check on the next line and every artifact lookup
        // made while filling in the response depend on it.
        clientOSVersion = new OSXVersionDetector().osxVersionFromUserAgentString(getUserAgentHeader());
        isLegacyOSXVersion = ArtifactVersionManager.isLegacyVersion(clientOSVersion);

        // checkForPolicies and req are read from the same request command data, so both names
        // refer to one request bean.
        CheckForPoliciesRequest req = getRequestContent().getCommandData().getCheckForPolicies();

        // On the enrollmentComplete trigger, every self-service notification aimed at this
        // computer is marked deleted before any policy is looked up.
        if (checkForPolicies.getTrigger().equals("enrollmentComplete")) {
            SelfServiceNotificationHelper.updateNotificationsForTargetToDeleted(new DeployableTarget().setComputer(getComputer()));
        }

        // Only send Device Check-in on Login Trigger & Populated Username
        String localUsername = req.getUsername();
        // mdmCheckinTrigger only queues work on a thread pool, so this request never waits for the
        // push token lookup or the notification send.
        if (req.getTrigger().equals("login") && StringUtils.isNotBlank(localUsername)) {
            mdmCheckinTrigger(getComputer(), localUsername);
        }

        // Ensure that only the most up-to-date jamf binary is allowed to check for policies
        // However if device is running version of OS X that is considered to be a "legacy" version, then dont check jamf binary version
        if (StringUtils.equals(getRequestContent().getCommandData().getCheckForPolicies().getVersion(), ArtifactVersionManager.getArtifact(VersionedArtifactType.JAMF_BINARY, this.clientOSVersion).getVersion()) || isLegacyOSXVersion) {

            String selfServiceUsername = req.getSelfServiceUsername();

            // Logged before updateInfo runs, so the computer shown here still carries the values
            // held before this check-in.
            jamfLog.debug("Check for policies for " + req.getTrigger() + " : " + getComputer() + " : " + localUsername + " : " + selfServiceUsername);

            // Chooses whose user record updateInfo attaches to the computer. The local username is
            // used when no self-service username came in or the trigger is login or logout. An
            // empty name is used on startup or networkStateChange. The self-service username is
            // used on every other trigger. Example: a recurring trigger that carries a
            // self-service username passes that self-service name.
            if (selfServiceUsername == null || req.getTrigger().equals("login") || req.getTrigger().equals("logout")) {
                updateInfo(localUsername);
            } else {
                if (req.getTrigger().equals("startup") || req.getTrigger().equals("networkStateChange")) {
                    updateInfo("");
                } else {
                    // launching from SS - pass in self service username if in use
                    updateInfo(selfServiceUsername);
                }
            }

            List<Policy> allPolicies;

            // An id above zero selects one specific policy instead of a trigger. If the
            // PolicyHelper lookup returns an empty list, the policy is read once through
            // PolicyHelper.read and added only when found. A null or non-positive id falls back to
            // the lookup by trigger.
            if (checkForPolicies.getId() != null && checkForPolicies.getId().intValue() > 0) {
                fromSelfServOrCaspRemote = true;
                allPolicies = PolicyHelper.getPolicies(checkForPolicies.getId());
                if (allPolicies.isEmpty()) {
                    Policy dbRead = new PolicyHelper().read(checkForPolicies.getId(), null);
                    if (dbRead != null) {
                        allPolicies.add(dbRead);
                    }
                }
            } else {
                allPolicies = PolicyHelper.getPolicies(checkForPolicies.getTrigger());
            }

            // get checkin Day, Hour, Minute
            String dayString = req.getDay();
            // Day, hour and minute come from the request, so filtering works from the time the
            // client reports rather than a clock read here; dayFromString converts the day text.
            PolicyHelper.Days day = PolicyHelper.Days.dayFromString(dayString);
            int clientHour = req.getHour();
            int clientMinute = req.getMinute();

            try {
                // filter out the correct ones
                // fromSelfServOrCaspRemote is set to true when it is from SS or Policy Command
                if (selfServiceUsername == null) {
                    // filterPolicies always receives an empty string rather than null for the
                    // self-service name.
                    selfServiceUsername = "";
                }
                // Filtering sees the computer after updateInfo has saved this check-in's MAC, IP,
                // binary version and network segment changes. The last flag tells it the request
                // named a policy id instead of a trigger.
                policiesToRun = PolicyHelper.filterPolicies(allPolicies, getComputer(), localUsername, selfServiceUsername, day, clientHour, clientMinute, req.getNetworkRequirement(), fromSelfServOrCaspRemote);
                jamfLog.debug("Found " + policiesToRun.size() + " policies for " + getComputer());
            } catch (NamingException e) {
                // On a NamingException the error is logged and policiesToRun keeps the empty list
                // created at the start, so the client gets a response with no policies rather than
                // an error.
                jamfLog.error("Error Looking up policies for computer: " + getComputer().getID() + ". Message: " + e.getMessage());
            }
        }

        // Runs on every path, including a version-gate miss and a filtering failure, so the client
        // always receives artifact versions and server data.
        fillInResponse(policiesToRun);

        // The result holds exactly one response content item, the one filled in above.
        return CollectionUtils.arrayListWithObjects(getResponseContent());
    }

    /**
     * Asks the device to check in over push, but only when client security has push notifications
     * enabled. The lookup and the send run later on ThreadPool as a PriorityRunnable. A
     * notification goes out only when a token record exists for this computer and username and its
     * token is not blank; otherwise the task ends without a send or an error.
     */
    private void mdmCheckinTrigger(ComputerShell c, String username) {
        if (ClientSecurityHelper.getJSSClientSecurity().isEnablePushNotifications()) {
            // Finals passed to Priority Runnable to make scoping easier
            final ComputerShell finalComputer = c;
            final String finalUsername = username;
            ThreadPool.submit(new PriorityRunnable() {
                @Override
                public void run() {
                    UserPushToken upt = UserPushToken.lookupUserTokensForDeviceAndUsername(finalComputer, finalUsername);
                    if (upt != null && StringUtils.isNotBlank(upt.getPushToken())) {
                        MdmApnsConnectionHelper.sendCheckInNotification(upt);
                    }
                }
            });
        }
    }

    /**
     * A valid request signature is required. verifyContent receives the result of that check but
     * itself only tests whether the computer resolves.
     */
    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // getComputer returns null both when the device is not a ComputerShell and when the
        // detailed lookup finds nothing, and either case ends the request here with
        // DeviceNotFoundException.
        if (getComputer() == null)
            throw new DeviceNotFoundException();
    }

    /**
     * Loads the detailed computer once and caches it in the field. Only ComputerShell devices are
     * looked up. For any other device, or while the lookup keeps returning null, the method
     * returns null and retries the lookup on the next call.
     */
    private Computer getComputer() {
        if (computer == null && getDevice() instanceof ComputerShell) {
            computer = ComputerHelper.lookupDetailedComputer(getDevice().getID());
        }

        return computer;
    }

    /**
     * Copies the client's reported network and agent data onto the cached computer and collects
     * the names of inventory criteria whose values changed. It then writes a usage log, reassigns
     * the network segment and saves through ComputerHelper.updateMinimalInformation with the user
     * found by username. Because changedCriteria is a set, a name such as "IP Address" or "MAC
     * Address" appears once even when two fields behind it both changed.
     */
    private void updateInfo(String username) {
        Set<String> changedCriteria = new HashSet<>();
        Computer comp = getComputer();

        List<MacAddress> macAddresses = getDeviceInformation().getMacAddresses().getMacAddress();

        // Only interfaces named en0 and en1 are recorded: en0 goes to the main MAC field and en1
        // to the alternate one. Other interfaces are ignored. When the list has no en0 or en1
        // entry, that stored address is left untouched.
        for (MacAddress macAddress : macAddresses) {
            if (macAddress.getBsdName().equals("en0")) {
                String beforeMacAddress = comp.getMacAddress();
                comp.setMacAddress(macAddress.getValue());
                // Null-safe change test. Null to null is no change, null to a value is a change,
                // and a value to a different value or to null is a change. Example: before "a",
                // after null gives !"a".equals(null), which is true, so the criterion is added.
                if (beforeMacAddress == null ? comp.getMacAddress() != null : !beforeMacAddress.equals(comp.getMacAddress())) {
                    changedCriteria.add("MAC Address");
                }
            } else if (macAddress.getBsdName().equals("en1")) {
                String beforeAltMacAddress = comp.getAltMacAddress();
                comp.setAltMacAddress(macAddress.getValue());
                if (beforeAltMacAddress == null ? comp.getAltMacAddress() != null : !beforeAltMacAddress.equals(comp.getAltMacAddress())) {
                    changedCriteria.add("MAC Address");
                }
            }
        }

        String beforeJamfVersion = comp.getJamfBinaryVersion();
        // Stored exactly as the client reports it. updateInfo only runs past the version gate in
        // processContent, so this is either the current binary version or the version sent by a
        // legacy-OS client.
        comp.setJamfBinaryVersion(getRequestContent().getCommandData().getCheckForPolicies().getVersion());
        if (beforeJamfVersion == null ? comp.getJamfBinaryVersion() != null : !beforeJamfVersion.equals(comp.getJamfBinaryVersion())) {
            changedCriteria.add("JAMF Binary Version");
        }

        String beforeReportedIpAddress = comp.getReportedIpAddress();
        // The reported IP is the address the client states about itself.
        comp.setReportedIpAddress(getRequestContent().getCommandData().getCheckForPolicies().getReportedIP());
        if (beforeReportedIpAddress == null ? comp.getReportedIpAddress() != null : !beforeReportedIpAddress.equals(comp.getReportedIpAddress())) {
            changedCriteria.add("IP Address");
        }


        String beforeIpAddress = comp.getIpAddress();
        // getRemoteIP is the address this request arrived from. It and the reported IP above both
        // map to the single "IP Address" criterion.
        comp.setIpAddress(getRemoteIP());
        if (beforeIpAddress == null ? comp.getIpAddress() != null : !beforeIpAddress.equals(comp.getIpAddress())) {
            changedCriteria.add("IP Address");
        }

        // A usage log entry of type "policy" is written on every call, whether or not anything
        // changed.
        UsageLogHelper.insertUsageLog(getComputer(), "policy", "");

        // Runs after the IP fields are set on the same cached computer object, so segment
        // assignment works from this check-in's addresses. Any criteria it returns join the set
        // before the save.
        changedCriteria.addAll(NetworkSegmentHelper.updateComputerNetworkSegmentRetrieveCriteria(getComputer()));

        // The user passed is whatever UserHelper returns for the chosen name, which is an empty
        // string on startup and networkStateChange triggers.
        ComputerHelper.updateMinimalInformation(comp, UserHelper.getUserByUsername(username), changedCriteria);
    }

    /**
     * Fills the shared response content in place with the command type and a new
     * CheckForPoliciesResponse. The order of the setters matters: createPolicies must run before
     * createDistributionPoints, because the packages and scripts of each policy register server
     * settings in serverSettingsList while they are converted.
     */
    private void fillInResponse(List<Policy> results) throws ContentProcessingException {
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_CHECKFORPOLICIESRESPONSE);
        getResponseContent().setCommandData(new ResponseCommandData());
        ResponseCommandData response = getResponseContent().getCommandData();

        CheckForPoliciesResponse checkForPolicies = new CheckForPoliciesResponse();

        try {
            // A database failure while reading the current management framework change id aborts
            // the whole response as a ContentProcessingException.
            checkForPolicies.setLastManagementFrameworkChangeID(ManagementFrameworkID.getCurrentID());
        } catch (SQLException e) {
            throw new ContentProcessingException(e);
        }

        checkForPolicies.setJamfBinaryInfo(createJamfBinaryInfo());
        checkForPolicies.setJamfAgentInfo(createJamfAgentInfo());
        checkForPolicies.setJamfHelperInfo(createJamfHelperInfo());
        checkForPolicies.setJamfNotificationServiceInfo(createJamfNotificationServiceInfo());

        // Self-service artifact info is included only when self service is set to install
        // automatically; otherwise that field stays unset.
        if (SelfServiceHelper.getSelfService().isInstallAutomatically()) {
            checkForPolicies.setJamfSelfServiceInfo(createJamfSelfServiceInfo());
        }

        checkForPolicies.setComputerInfo(createComputerInfo());
        checkForPolicies.setPolicies(createPolicies(results));
        // Must follow setPolicies. It reads the list that createPolicies filled as a side effect,
        // and the distribution sources already refer to entries of that list by index.
        checkForPolicies.setDistributionPoints(createDistributionPoints());
        checkForPolicies.setNetbootServers(createNetbootServers());
        checkForPolicies.setEnableUserLevelMdm(checkNeedsUserMdm());

        // add in iBeacon's extended stuff
        ComputerInventoryCollection cic = ComputerInventoryCollectionHelper.getComputerInventoryCollection();
        // If no inventory collection settings are cached, one refresh runs and the cached value is
        // read again.
        if (cic == null) {
            new ComputerInventoryCollectionHelper().refresh();
            cic = ComputerInventoryCollectionHelper.getComputerInventoryCollection();
        }

        IBeaconHelper iBeaconHelper = SpringBridge.beans().getIBeaconHelper();
        // -2 is sent when beacons are not monitored
        long updateBeaconsTimestamp = cic.isMonitorBeacons() ? iBeaconHelper.getLastRefreshEpoch() : -2L;
        checkForPolicies.setUpdateBeaconsTimestamp(updateBeaconsTimestamp);
        // end iBeacon stuff

        checkForPolicies.setHttpMaxRetryMillis(DistributionTechnologySettingsHelper.getDistributionTechnologySettings().getClientHttpMaxRetry());

        checkForPolicies.setPatchesAvailable(false);
        // The knob value, or 1000000 bytes when the knob has no value of its own.
        checkForPolicies.setMaxPolicyLogBytes(Knobs.getLongValue(SettingsKeys.POLICY_MAX_LOG_BYTES, POLICY_MAX_LOG_BYTES_DEFAULT));

        response.setCheckForPolicies(checkForPolicies);
    }

    /**
     * Returns true only when all of these hold: user MDM is not delayed, a logged-in username is
     * recorded, the computer is MDM capable, no usernames have push tokens for this computer, and
     * at least one pending command is InstallApplication. Example: a logged-in, MDM-capable
     * computer with no user tokens whose pending commands are all of other types yields false.
     */
    private boolean checkNeedsUserMdm() {
        boolean needsMdm = false;

        if (!getComputer().isDelayedUserMdm() && !StringUtils.isBlank(getComputer().getLoggedInUsername()) && getComputer().isMDMCapable()) {
            // For a moment needsMdm means only that no user token exists. It is then reset and
            // becomes true again only when the pending command scan finds an InstallApplication.
            needsMdm = UserPushToken.lookupUsernamesForDevice(getComputer().getID()).isEmpty();

            if (needsMdm) {
                needsMdm = false;

                for (MobileDeviceManagementCommand command : ComputerHelper.lookupPendingComputerInstallApplicationCommands(getComputer().getID())) {
                    if (command.getCommand() == MDMCommand.InstallApplication) {
                        needsMdm = true;
                        break;
                    }
                }
            }
        }

        return needsMdm;
    }

    /**
     * Version and checksum of the current binary artifact for clientOSVersion, the same artifact
     * the version gate in processContent compares against. The agent, helper, notification service
     * and self-service builders below follow this pattern, each with its own artifact type.
     */
    JamfBinaryInfo createJamfBinaryInfo() {
        JamfBinaryInfo jbi = new JamfBinaryInfo();

        VersionedArtifact binary = ArtifactVersionManager.getArtifact(VersionedArtifactType.JAMF_BINARY, this.clientOSVersion);

        jbi.setVersion(binary.getVersion());
        jbi.setChecksum(binary.getChecksum());

        return jbi;
    }

    JamfAgentInfo createJamfAgentInfo() {
        JamfAgentInfo jai = new JamfAgentInfo();
        VersionedArtifact agent = ArtifactVersionManager.getArtifact(VersionedArtifactType.JAMF_AGENT, this.clientOSVersion);

        jai.setVersion(agent.getVersion());
        jai.setChecksum(agent.getChecksum());

        return jai;
    }

    JamfHelperInfo createJamfHelperInfo() {
        JamfHelperInfo jhi = new JamfHelperInfo();
        VersionedArtifact helper = ArtifactVersionManager.getArtifact(VersionedArtifactType.JAMF_HELPER, this.clientOSVersion);

        jhi.setVersion(helper.getVersion());
        jhi.setChecksum(helper.getChecksum());

        return jhi;
    }

    JamfNotificationServiceInfo createJamfNotificationServiceInfo() {
        JamfNotificationServiceInfo jns = new JamfNotificationServiceInfo();
        VersionedArtifact notificationService = ArtifactVersionManager.getArtifact(VersionedArtifactType.JAMF_NOTIFICATION_SERVICE, this.clientOSVersion);

        jns.setVersion(notificationService.getVersion());
        jns.setChecksum(notificationService.getChecksum());

        return jns;
    }

    /**
     * Besides version and checksum, the self-service info carries the configured install location
     * and always has notifications enabled.
     */
    JamfSelfServiceInfo createJamfSelfServiceInfo() {
        JamfSelfServiceInfo jssi = new JamfSelfServiceInfo();

        VersionedArtifact ss = ArtifactVersionManager.getArtifact(VersionedArtifactType.OSX_SELF_SERVICE, this.clientOSVersion);
        jssi.setVersion(ss.getVersion());
        jssi.setChecksum(ss.getChecksum());

        jssi.setPath(SelfServiceHelper.getSelfService().getInstallLocation());
        jssi.setNotificationsEnabled(true);

        return jssi;
    }

    /**
     * Gives the client its own computer id and name plus its default netboot server id.
     */
    private ComputerInfo createComputerInfo() {
        ComputerInfo ci = new ComputerInfo();

        ci.setId(getComputer().getID());
        ci.setName(getComputer().getName());
        ci.setDefaultNetbootServerId(getComputer().getDefaultNetBootServerID());

        return ci;
    }

    /**
     * Converts each filtered policy into a ResponsePolicy, keeping the order of the list. Each
     * sub-builder reads from the same policy, and the remote account is always the computer's
     * management username. An empty result list yields an empty Policies container.
     */
    private Policies createPolicies(List<Policy> results) {
        Policies policies = new Policies();
        List<ResponsePolicy> policyList = policies.getPolicy();

        for (Policy p : results) {
            ResponsePolicy rp = new ResponsePolicy();

            // A new random UUID is made on every call, so the same policy sent in two responses
            // gets two different ids.
            rp.setPolicyResponseUUID(UUID.randomUUID().toString());
            rp.setId(p.getID());
            rp.setName(p.getName());
            rp.setAvailableOffline(p.isAvailableOffline());
            rp.setPackages(createPackages(p));
            rp.setTargetDrive(p.getTargetDrive());
            rp.setInstallAllCached(p.isInstallAllCached());
            rp.setInstallAllSus(p.isRunSWU());
            rp.setUseSusServerId(p.getSoftwareUpdateServerID());
            rp.setScripts(createScripts(p));
            rp.setPrinters(createPrinters(p));
            rp.setDockItems(createDockItems(p));
            rp.setAccounts(createAccounts(p));
            rp.setDirectoryBindings(createDirectoryBindings(p));
            rp.setManagementAccountSettings(createManagementAccountSettings(p));
            rp.setRemoteAccount(getComputer().getManagementUsername());
            rp.setFirmwareSettings(createFirmwareSettings(p));
            rp.setRebootSettings(createRebootSettings(p));
            rp.setMaintenanceSettings(createMaintenanceSettings(p));
            rp.setFilesAndProcessesSettings(createFilesAndProcessesSettings(p));
            rp.setDiskEncryption(createDiskEncryptionSettings(p));
            rp.setDiskEncryptionChangeRecoveryKey(createDiskEncryptionChangeRecoveryKey(p));
            rp.setSoftwareUpdateServers(createSoftwareUpdateServers(p));
            rp.setAllowUsersToDefer(p.isAllowUsersToDefer());

            // Start and finish messages are set only when not blank, so blank text leaves the
            // fields unset rather than sending empty strings.
            if (StringUtils.isNotBlank(p.getMessageStart())) {
                rp.setMessageStart(p.getMessageStart());
            }
            if (StringUtils.isNotBlank(p.getMessageFinish())) {
                rp.setMessageFinish(p.getMessageFinish());
            }

            // we only need to send the datetime when allow defer past checkbox is checked
            if (p.isAllowUsersToDefer()) {
                // The deferral deadline is sent as epoch milliseconds from the policy's calendar
                // value.
                rp.setAllowDeferralUntil(p.getAllowDeferralUntil().getTimeInMillis());
            }
            rp.setAvailableForSelfService(p.isUseForSelfService());

            policyList.add(rp);
        }

        return policies;
    }

    /**
     * Returns null unless the policy's disk encryption action is RemediateRecoveryKey and its key
     * type is INDIVIDUAL, INSTITUTIONAL or HYBRID. HYBRID runs both blocks on one object. The
     * first block sets the computer's individual recovery key; the second replaces the disk
     * encryption id with the institutional key id and adds its certificate, while keeping the
     * recovery key.
     */
    private DiskEncryptionChangeRecoveryKey createDiskEncryptionChangeRecoveryKey(Policy p) {
        DiskEncryptionChangeRecoveryKey decr = null;

        // if type is RK change - place in DiskEncryption section
        if (p.getDiskEncryptionAction() == PolicyHelper.DiskEncryptionAction.RemediateRecoveryKey) {

            if (p.getDiskEncryptionRemediateKeyType() == DiskEncryption.EncryptionKeyType.INDIVIDUAL || p.getDiskEncryptionRemediateKeyType() == DiskEncryption.EncryptionKeyType.HYBRID) {
                decr = new DiskEncryptionChangeRecoveryKey();
                String recoveryKey = "";

                // The id stays -1 and the recovery key stays "" when the computer has no stored
                // key ids.
                decr.setDiskEncryptionId(-1);

                List<Integer> computerKeyIds = FileVault2ComputerKeyHelper.getFileVault2ComputerKeyIDs(getComputer());
                if (!computerKeyIds.isEmpty()) {
                    // Only the first key id in the list is read, and its disk encryption id
                    // replaces the -1.
                    int computerKeyId = computerKeyIds.get(0);
                    FileVault2ComputerKey fv2Key = new FileVault2ComputerKey();
                    fv2Key.setID(computerKeyId);
                    fv2Key = fv2Key.read(null);
                    if (fv2Key.getIndividualKey() != null) {
                        recoveryKey = fv2Key.getIndividualKey();
                    }
                    decr.setDiskEncryptionId(fv2Key.getFileVault2Id());
                }

                decr.setKeyType(p.getDiskEncryptionRemediateKeyType().getValue());
                decr.setRecoveryKey(recoveryKey);
                decr.setManagementUsername(getComputer().getManagementUsername());
                decr.setManagementPassword(getComputer().getManagementPassword());
            }

            if (p.getDiskEncryptionRemediateKeyType() == DiskEncryption.EncryptionKeyType.INSTITUTIONAL || p.getDiskEncryptionRemediateKeyType() == DiskEncryption.EncryptionKeyType.HYBRID) {
                if (decr == null) {
                    decr = new DiskEncryptionChangeRecoveryKey();
                }

                // cert stays null when the configuration is missing, has no certificate, or fails
                // to encode; an encoding error is only logged and the object is still returned.
                byte[] cert = null;
                int institutionalKeyId = p.getDiskEncryptionInstitutionalKeyId();

                DiskEncryption de = DiskEncryptionHelper.getDiskEncryptionByID(institutionalKeyId);
                if (de != null && de.getFv2Certificate() != null) {
                    try {
                        cert = de.getFv2Certificate().getPublicCertificate().getEncoded();
                    } catch (CertificateEncodingException e) {
                        jamfLog.error("Error reading FileVault2 Certificate", e);
                    }
                }

                // For HYBRID this overwrites the id set by the individual block with the
                // institutional key id.
                decr.setDiskEncryptionId(institutionalKeyId);
                decr.setKeyType(p.getDiskEncryptionRemediateKeyType().getValue());
                decr.setCert(cert);
                decr.setManagementUsername(getComputer().getManagementUsername());
                decr.setManagementPassword(getComputer().getManagementPassword());
            }
        }

        return decr;
    }

    /**
     * Returns null unless the action is ApplyDiskEncryption, the disk encryption id is above zero
     * and that configuration exists. The management password is sent only when the configuration
     * enables the management account.
     */
    private DiskEncryptionSettings createDiskEncryptionSettings(Policy p) {
        DiskEncryptionSettings des = new DiskEncryptionSettings();
        if (p.getDiskEncryptionAction() == PolicyHelper.DiskEncryptionAction.ApplyDiskEncryption && p.getDiskEncryptionID() > 0) {
            DiskEncryption de = DiskEncryptionHelper.getDiskEncryptionByID(p.getDiskEncryptionID());
            if (de == null) {
                return null;
            }

            des.setId(de.getID());
            des.setManagementUsername(getComputer().getManagementUsername());
            if (de.isManagementAccountEnabled()) {
                des.setManagementPassword(getComputer().getManagementPassword());
            } else {
                des.setManagementPassword("");
            }

            des.setKeyType(de.getKeyType().getValue());
            if (de.getFv2Certificate() != null) {
                // Any failure while reading the certificate is logged with a short message at
                // error level and with the stack trace at debug level. The settings are still
                // returned, without a certificate.
                try {
                    des.setCert(de.getFv2Certificate().getPublicCertificate().getEncoded());
                } catch (CertificateEncodingException e) {
                    jamfLog.error("Error reading FileVault2 Certificate - " + e.toString());
                    jamfLog.debug("Error reading FileVault2 Certificate", e);
                } catch (Exception e) {
                    jamfLog.error("Error reading FileVault2 Certificate - " + e.toString());
                    jamfLog.debug("Error reading FileVault2 Certificate", e);
                }
            }
            des.setManagementAccountEnabled(de.isManagementAccountEnabled());
            des.setDefer(de.isDefer());
            // Both login and logout behaviour come from the policy, not from the disk encryption
            // configuration; authenticated restart is always false.
            des.setForceAtLogin(p.getLoginWithoutFileVaultLimit());

            des.setDontAskAtLogout(p.isAllowFileVaultAtLogout());
            des.setAuthRestart(false);
        } else {
            return null;
        }
        return des;
    }

    /**
     * Returns null when the policy's files payload is disabled, so the client receives no
     * files-and-processes section at all.
     */
    private FilesAndProcessesSettings createFilesAndProcessesSettings(Policy p) {
        FilesAndProcessesSettings faps = null;
        if (p.isFilesPayloadEnabled()) {
            faps = new FilesAndProcessesSettings();
            faps.setSearchForFile(p.getSearchForFile());
            faps.setDeleteIfFound(p.isDeleteFile());
            faps.setLocateFile(p.getLocateFile());
            faps.setSpotlightSearch(p.getSpotlightSearch());
            faps.setUpdateLocalDB(p.isUpdateLocateDatabase());
            faps.setSearchForProcess(p.getSearchForProcess());
            faps.setKillProcess(p.isKillProcess());
            faps.setRunCommand(p.getRunCommand());
        }
        return faps;
    }

    private MaintenanceSettings createMaintenanceSettings(Policy p) {
        MaintenanceSettings ms = new MaintenanceSettings();
        ms.setUpdateInventory(p.isUpdateInventory());
        ms.setResetComputerName(p.isResetComputerName());
        ms.setUpdatePrebindings(p.isUpdatePrebindings());
        ms.setFixPermissions(p.isFixPermissions());
        // Package self-heal is always sent as false, whatever the policy holds.
        ms.setSelfHealPackages(false);
        ms.setFixByHostFiles(p.isFixByHostFiles());
        ms.setFlushSystemCache(p.isFlushSystemCaches());
        ms.setFlushUserCache(p.isFlushUserCaches());
        ms.setVerifyDisk(p.isVerifyDisk());

        return ms;
    }

    /**
     * Turns the policy's two reboot codes into flags. Each test is independent, and a code matches
     * at most one test in its group, so at most one flag per group is set. A code outside the
     * handled values leaves that group's flags unset. For the logged-in case, 3 maps to
     * setUserRebootNow and 2 to setUserRebootIfRequired.
     */
    private RebootSettings createRebootSettings(Policy p) {
        RebootSettings rs = new RebootSettings();

        if (p.getRebootNoUserLoggedIn() == 0) {
            rs.setNoUserNoReboot(true);
        }
        if (p.getRebootNoUserLoggedIn() == 1) {
            rs.setNoUserReboot(true);
        }
        if (p.getRebootNoUserLoggedIn() == 2) {
            rs.setNoUserRebootIfRequired(true);
        }

        if (p.getRebootUserLoggedIn() == 0) {
            rs.setUserNoReboot(true);
        }
        if (p.getRebootUserLoggedIn() == 1) {
            rs.setUserReboot(true);
        }
        if (p.getRebootUserLoggedIn() == 3) {
            rs.setUserRebootNow(true);
        }
        if (p.getRebootUserLoggedIn() == 2) {
            rs.setUserRebootIfRequired(true);
        }

        rs.setRebootIn(p.getRebootIn());
        rs.setMessage(p.getMessageReboot());
        // alwaysDisplay is always sent as false.
        rs.setAlwaysDisplay(false);
        rs.setRebootTo(p.getRebootTo());
        rs.setRebootToSpecified(p.getRebootToSpecified());
        rs.setRebootToNetBootServer(p.getRebootToNetBootServerID());
        rs.setFileVault2Reboot(p.isFileVault2Reboot());

        // The recovery key is added only for a FileVault2 reboot, taken from the first stored key
        // id, and only when the key reads back with an individual key.
        if (p.isFileVault2Reboot()) {
            List<Integer> computerKeyIds = FileVault2ComputerKeyHelper.getFileVault2ComputerKeyIDs(getComputer());
            if (!computerKeyIds.isEmpty()) {
                int computerKeyId = computerKeyIds.get(0);
                FileVault2ComputerKey fv2Key = new FileVault2ComputerKey();
                fv2Key.setID(computerKeyId);
                fv2Key = fv2Key.read(null);

                if (fv2Key != null && fv2Key.getIndividualKey() != null) {
                    rs.setRecoveryKey(fv2Key.getIndividualKey());
                }
            }
        }

        return rs;
    }

    /**
     * The EFI password is sent only when the policy sets one; otherwise an empty string goes out,
     * while the mode is always sent.
     */
    private FirmwareSettings createFirmwareSettings(Policy p) {
        FirmwareSettings fs = new FirmwareSettings();

        fs.setSetEfiPassword(p.isSetEFIPassword());
        if (p.isSetEFIPassword()) {
            fs.setEfiPassword(p.getEfiPassword());
        } else {
            fs.setEfiPassword("");
        }

        fs.setEfiMode(p.getEfiMode());

        return fs;
    }

    /**
     * The policy password and the computer's management password are both sent only for
     * PASSWORD_SPECIFIED or FILEVAULT_ENABLE, and "" otherwise. Only FILEVAULT_ENABLE also carries
     * a stored disk-encryption key.
     */
    private ManagementAccountSettings createManagementAccountSettings(Policy p) {

        ManagementAccountSettings mas = new ManagementAccountSettings();
        mas.setPasswordAction(p.getManagedPasswordAction().getDbName());
        if (p.getManagedPasswordAction() == Policy.ManagementAccountAction.PASSWORD_SPECIFIED || p.getManagedPasswordAction() == Policy.ManagementAccountAction.FILEVAULT_ENABLE) {
            mas.setPassword(p.getManagedPassword());
        } else {
            mas.setPassword("");
        }

        mas.setRandomPasswordLength(p.getManagedPasswordRandomLength());

        if (p.getManagedPasswordAction() == Policy.ManagementAccountAction.FILEVAULT_ENABLE) {
            String key = "";

            // Keys are looked up by device id with a null second argument. The first key's
            // individual key is used, or "" when there are none.
            List<FileVault2ComputerKey> keys = FileVault2ComputerKeyHelper.getFileVault2ComputerKeys(getDevice().getID(), null);

            if (!keys.isEmpty()) {
                key = keys.get(0).getIndividualKey();
            }

            mas.setFileVaultKey(key);
        }

        if (p.getManagedPasswordAction() == Policy.ManagementAccountAction.PASSWORD_SPECIFIED || p.getManagedPasswordAction() == Policy.ManagementAccountAction.FILEVAULT_ENABLE) {
            mas.setManagementPassword(getComputer().getManagementPassword());
        } else {
            mas.setManagementPassword("");
        }

        return mas;
    }

    /**
     * Builds the package list for one policy. Null packages are skipped, and a package whose
     * processor requirement does not match is replaced by its switch-with package. If no such
     * replacement exists, the package is left out. The package validation level from client
     * security is the same for every package.
     */
    private Packages createPackages(Policy p) {
        Packages pckgs = new Packages();
        List<PolicyPackage> packages = pckgs.getPackage();

        // The processor string comes from the request and is read once for all packages of this
        // policy.
        String processor = getRequestContent().getCommandData().getCheckForPolicies().getProcessor();

        ClientSecurity security = ClientSecurityHelper.getJSSClientSecurity();

        for (Policy.PackageDeployment pd : p.getPackages()) {
            com.pelreren.jss.objects.packages.Package pkgObj = pd.getPackage();
            if (pkgObj == null) {
                jamfLog.debug("Package is null");
                continue;
            }

            // Example: requirement "x86" with processor "i386" matches, so the package stays;
            // requirement "PowerPC" with processor "x86_64" does not match, so the switch-with
            // package is looked up.
            if (!meetsProcessorRequirement(pkgObj.getRequiredProcessor(), processor)) {
                // replace the package when processor requirements differ
                int id = pkgObj.getSwitchWithPackageID();
                com.pelreren.jss.objects.packages.Package pkg = PackageHelper.getPackageByID(id);
                // A replacement is used only when found with an id above zero. It is not checked
                // again against the processor requirement.
                if (pkg != null && pkg.getId() > 0) {
                    jamfLog.debug("Switching package based on processor architecture");
                    pkgObj = pkg;
                } else {
                    continue;
                }
            }

            PolicyPackage pack = new PolicyPackage();

            pack.setId(pkgObj.getId());
            pack.setName(pkgObj.getName());
            pack.setAction(pd.getAction());
            pack.setFillExistingUsers(pd.isFeu());
            pack.setFillUserTemplate(pd.isFut());
            pack.setUpdateAutorun(pd.isUpdateAutorunData());
            pack.setFilename(pkgObj.getFileName());
            pack.setOsRequirement(pkgObj.getOsRequirements());
            pack.setIfSwu(pkgObj.isIfSWU());
            pack.setRebootRequired(pkgObj.isRebootRequired());
            pack.setIsAdobeInstall(pkgObj.isAdobeInstall());
            pack.setIsAdobeUpdater(pkgObj.isAdobeUpdater());
            pack.setSuppressFromDock(pkgObj.isSuppressFromDock());
            pack.setIgnoreConflicts(pkgObj.isIgnoreConflicts());
            pack.setIsOSInstall(pkgObj.isOSInstall());
            pack.setChecksum(pkgObj.getMD5());
            pack.setPackageValidationLevel(security.getPackageValidationLevel().getValue());

            // Building the sources registers each source's server settings in serverSettingsList,
            // which createDistributionPoints later turns into the distribution point list.
            pack.setDistributionSources(createDistributionSourcesList(p, pkgObj));

            packages.add(pack);
        }

        return pckgs;
    }

    /**
     * Wraps FileSourceHelper's sources for one file in response beans. A null source list is
     * logged and yields an empty container, so the file is still sent but with no place to fetch
     * it from.
     */
    private DistributionSources createDistributionSourcesList(Policy p, DeployableFile obj) {
        DistributionSources dss = new DistributionSources();
        List<DistributionSource> dsList = dss.getDistributionSource();

        List<FileDistributionSource.FileSource> sources = FileSourceHelper.createDistributionSourcesList(p, getComputer(), obj);
        if (sources == null) {
            jamfLog.debug("Could not find source for file " + obj.getDeployableFileName());
            return dss;
        }

        for (FileDistributionSource.FileSource fs : sources) {
            DistributionSource serverSource = new DistributionSource();
            // The settings id is the entry's index in serverSettingsList; identical settings share
            // one id.
            serverSource.setDistributionPointSettingsId(addDistributionPointSetting(fs.serverSettings));
            // A full URL takes precedence, and the relative path is sent only when the URL is null
            // or empty.
            if (fs.fullUrl != null && !fs.fullUrl.isEmpty())
                serverSource.setUrl(fs.fullUrl);
            else
                serverSource.setRelativePath(fs.relativePath);
            dsList.add(serverSource);
        }

        return dss;
    }


    /**
     * Decides whether a package's processor requirement fits the processor the client reports. Any
     * requirement text containing "86" is reduced to "86" first, and the test is a
     * case-insensitive substring match. Example: requirement "x86" becomes "86", processor
     * "x86_64" becomes "X86_64", which contains "86", so the result is true.
     */
    private boolean meetsProcessorRequirement(String requirement, String processor) {
        String proc = processor.toUpperCase();
        // A null, empty or "None" requirement (any letter case) always matches.
        if (requirement == null || requirement.equals("") || requirement.equalsIgnoreCase("None")) {
            return true;
        } else {
            String requirementCompare = requirement;
            if (requirementCompare.indexOf("86") != -1) {
                requirementCompare = "86";
            }

            // Only the processor is upper-cased up front; the requirement is upper-cased here, so
            // "ppc" and "PPC" compare the same.
            if (proc.indexOf(requirementCompare.toUpperCase()) != -1) {
                return true;
            } else {
                return false;
            }
        }
    }

    /*
     * Server settings referenced by the distribution sources of this response;
     * the index of an entry is its distribution point settings id.
     */
    private List<ServerSettings> serverSettingsList = null;

    /**
     * Converts one registered server settings entry into a bean, using its index in
     * serverSettingsList as its settings id. Username, password, certificate name and mount URL
     * are set only when present and not empty, so absent values stay unset rather than going out
     * as empty strings.
     */
    private DistributionPointSettings createDistributionPointSettings(int id, ServerSettings ss) {
        DistributionPointSettings dps = new DistributionPointSettings();

        dps.setDistributionPointSettingsId(id);
        dps.setDistributionPointId(ss.getId());
        dps.setDisplayName(ss.getDisplayName());

        // The connection type and auth method are sent as the toString text of their values.
        dps.setConnectionType(ss.getConnectionType().toString());
        dps.setAuthMethod(ss.getAuthType().toString());

        if (ss.getUsername() != null && !ss.getUsername().isEmpty()) {
            dps.setUsername(ss.getUsername());
        }

        if (ss.getPassword() != null && !ss.getPassword().isEmpty()) {
            dps.setPassword(ss.getPassword());
        }

        if (ss.getCertificateName() != null && !ss.getCertificateName().isEmpty()) {
            dps.setHttpCertificateName(ss.getCertificateName());
        }

        if (ss.getConnectionUrl() != null && !ss.getConnectionUrl().isEmpty()) {
            dps.setMountUrl(ss.getConnectionUrl());
        }

        return dps;
    }


    // Appends the settings to serverSettingsList if not already in it and returns their index.
    private int addDistributionPointSetting(ServerSettings ss) {
        // The list is created on first use, so it stays null when no package or script source was
        // built.
        if (serverSettingsList == null) {
            serverSettingsList = new ArrayList<>();
        }
        if (!serverSettingsList.contains(ss)) {
            serverSettingsList.add(ss);
        }
        // contains and indexOf both use equals. Example: settings A gets 0, B gets 1, and A again
        // gets 0 without being added twice.
        int id = serverSettingsList.indexOf(ss);


        return id;
    }

    /**
     * Emits one entry per index of serverSettingsList, so each settings id matches the id used by
     * the distribution sources. The list is empty when no sources were registered.
     */
    private DistributionPoints createDistributionPoints() {
        DistributionPoints distributionPoints = new DistributionPoints();
        List<DistributionPointSettings> dpList = distributionPoints.getDistributionPoint();

        if (serverSettingsList != null) {
            for (int i = 0; i < serverSettingsList.size(); i++) {
                dpList.add(createDistributionPointSettings(i, serverSettingsList.get(i)));
            }
        }

        return distributionPoints;
    }

    /**
     * Lists every netboot server, not only those referenced by the selected policies.
     */
    private NetbootServers createNetbootServers() {
        NetbootServers nbs = new NetbootServers();
        List<NetbootServerSettings> nbsList = nbs.getNetbootServer();

        for (NetbootServer ns : NetbootServerHelper.getNetbootServers()) {
            NetbootServerSettings nss = new NetbootServerSettings();
            nss.setId(ns.getID());
            nss.setDisplayName(ns.getName());
            nss.setAddress(ns.getAddress());
            nss.setArgs(ns.getBootArgs());
            nss.setFile(ns.getBootFile());
            nss.setDevice(ns.getBootDevice());

            nbsList.add(nss);
        }

        return nbs;
    }

    /**
     * Picks the update server by the policy's source code. Code 2 uses a distribution server's
     * base URL, code 3 a configured update server, and code 4 sets only a fixed id and name. Any
     * other code falls back to the computer's default update server.
     */
    private SoftwareUpdateServers createSoftwareUpdateServers(Policy p) {
        SoftwareUpdateServers suss = new SoftwareUpdateServers();
        SoftwareUpdateServerSettings sss = new SoftwareUpdateServerSettings();
        suss.setSoftwareUpdateServer(sss);

        DistributionServer ds;
        SoftwareUpdateServer sus;
        switch (p.getSwuSource()) {
            case 2:
                ds = DistributionServerHelper.getDistributionServerByID(p.getDistributionServerSoftwareUpdateID());
                sss.setId(ds.getID());
                sss.setDisplayName(ds.getName());
                sss.setAddress(ds.getBaseURL());
                // In the distribution server case the port is fixed at 80 and systemWide is always
                // true.
                sss.setPort(80);
                sss.setSystemWide(true);
                break;
            case 3:
                sus = SoftwareUpdateServerHelper.getSoftwareUpdateServerByID(p.getSoftwareUpdateServerID());
                sss.setId(sus.getID());
                sss.setDisplayName(sus.getName());
                sss.setAddress(sus.getAddress());
                sss.setPort(sus.getPort());
                sss.setSystemWide(sus.isSystemWide());
                break;
            case 4:
                sss.setId(-2);
                sss.setDisplayName("APPLE_SOFTWARE_UPDATE");
                break;
            default:
                // When the computer's default server is not found, only its id and the name
                // "Default" are sent, with address and port left unset.
                int defaultSusId = getComputer().getDefaultSoftwareUpdateServerID();
                sss.setId(defaultSusId);
                SoftwareUpdateServer defaultSus = SoftwareUpdateServerHelper.getSoftwareUpdateServerByID(defaultSusId);
                if (defaultSus == null) {
                    sss.setDisplayName("Default");
                } else {
                    sss.setDisplayName(defaultSus.getName());
                    sss.setAddress(defaultSus.getAddress());
                    sss.setPort(defaultSus.getPort());
                    sss.setSystemWide(defaultSus.isSystemWide());
                }
        }

        return suss;
    }

    /**
     * One account bean per local account action in the policy. Passwords are sent only for CREATE
     * and RESET; every other action sends "".
     */
    private Accounts createAccounts(Policy p) {
        Accounts accts = new Accounts();
        List<PolicyAccount> accounts = accts.getAccount();

        for (LocalAccount la : p.getLocalAccounts()) {
            PolicyAccount acct = new PolicyAccount();

            acct.setUsername(la.getUsername());
            acct.setAction(la.getAction().getDbName());
            acct.setRealname(la.getFullname());

            if (la.getAction() == LocalAccount.LocalAccountAction.CREATE || la.getAction() == LocalAccount.LocalAccountAction.RESET) {
                acct.setPassword(la.getPassword());
            } else {
                acct.setPassword("");
            }

            acct.setIsAdmin(la.isAdmin());
            acct.setHomeDirectory(la.getHomeDirectory());
            acct.setHint(la.getHint());
            acct.setPicture(la.getPicture());
            acct.setBackupHomeDirectoryTo(la.getBackupHomeDirectoryTo());
            acct.setDeleteHomeDirectory(la.isDeleteHomeDirectory());
            acct.setAddUserToFileVault(la.isFileVaultEnabled());

            // Accounts added to disk encryption also carry the first stored disk-encryption key of
            // this device, or "" when none exists.
            if (la.isFileVaultEnabled()) {
                String key = "";
                List<FileVault2ComputerKey> keys = FileVault2ComputerKeyHelper.getFileVault2ComputerKeys(getDevice().getID(), null);

                if (!keys.isEmpty()) {
                    key = keys.get(0).getIndividualKey();
                }

                acct.setFileVaultKey(key);
            }

            accounts.add(acct);
        }

        return accts;
    }

    /**
     * Chooses a builder by the runtime subclass of each binding. A binding of any other type is
     * skipped without a log entry. Every builder sets the same shared fields (id, name, priority,
     * domain, credentials) plus its own type string and settings.
     */
    private DirectoryBindings createDirectoryBindings(Policy p) {
        DirectoryBindings bindings = new DirectoryBindings();
        List<PolicyDirectoryBinding> dirBindings = bindings.getDirectoryBinding();

        for (Policy.DirectoryBindingDeployment dbd : p.getDirectoryBindings()) {
            DirectoryBinding db = dbd.getDirectoryBinding();

            if (db instanceof ActiveDirectory) {
                ActiveDirectory ad = (ActiveDirectory) db;
                dirBindings.add(createActiveDirectoryBinding(ad));
            } else if (db instanceof OpenDirectory) {
                OpenDirectory od = (OpenDirectory) db;
                dirBindings.add(createOpenDirectoryBinding(od));
            } else if (db instanceof ADmitMac) {
                ADmitMac adm = (ADmitMac) db;
                dirBindings.add(createADmitMacBinding(adm));
            } else if (db instanceof Centrify) {
                Centrify c = (Centrify) db;
                dirBindings.add(createCentrifyBinding(c));
            } else if (db instanceof Likewise) {
                Likewise l = (Likewise) db;
                dirBindings.add(createLikewiseBinding(l));
            }
        }

        return bindings;
    }

    private ActiveDirectoryBinding createActiveDirectoryBinding(ActiveDirectory ad) {
        ActiveDirectoryBinding adb = new ActiveDirectoryBinding();
        adb.setId(ad.getID());
        adb.setName(ad.getName());
        adb.setPriority(ad.getPriority());
        adb.setDomain(ad.getDomain());
        adb.setUsername(ad.getUsername());
        adb.setPassword(ad.getPassword());
        // Each builder sets its own fixed type string: "ad", "od", "admitmac", "centrify" or
        // "likewise".
        adb.setType("ad");

        adb.setForest(ad.getForest());
        adb.setOu(ad.getOu());
        adb.setCacheLastUser(ad.isCacheLastUser());
        adb.setRequireConfirmation(ad.isRequireConfirmation());
        adb.setLocalHome(ad.isLocalHome());
        adb.setUseUncPath(ad.isUseUNCPath());
        adb.setMountStyle(ad.getMountStyle());
        adb.setDefaultShell(ad.getDefaultShell());
        adb.setUid(ad.getMapUIDtoAttribute());
        adb.setUserGid(ad.getMapUserGIDtoAttribute());
        adb.setGid(ad.getMapGroupGIDtoAttribute());
        adb.setMultipleDomains(ad.isMultipleDomains());
        adb.setPreferredDomainServer(ad.getPreferredDomainServer());
        adb.setAdminGroups(ad.getAdminGroups());

        return adb;
    }

    private OpenDirectoryBinding createOpenDirectoryBinding(OpenDirectory od) {
        OpenDirectoryBinding odb = new OpenDirectoryBinding();
        odb.setId(od.getID());
        odb.setName(od.getName());
        odb.setPriority(od.getPriority());
        odb.setDomain(od.getDomain());
        odb.setUsername(od.getUsername());
        odb.setPassword(od.getPassword());
        odb.setType("od");

        odb.setEncryptUsingSSL(od.isEncryptUsingSSL());
        odb.setPerformSecureBind(od.isPerformSecureBind());
        odb.setUseForAuthentication(od.isUseForAuthentication());
        odb.setUseForContacts(od.isUseForContacts());

        return odb;
    }

    private ADmitMacBinding createADmitMacBinding(ADmitMac adm) {
        ADmitMacBinding admb = new ADmitMacBinding();
        admb.setId(adm.getID());
        admb.setName(adm.getName());
        admb.setPriority(adm.getPriority());
        admb.setDomain(adm.getDomain());
        admb.setUsername(adm.getUsername());
        admb.setPassword(adm.getPassword());
        admb.setType("admitmac");

        admb.setOu(adm.getOu());
        admb.setRequireConfirmation(adm.isRequireConfirmation());
        admb.setHomeDirectoryType(adm.getHomeDirectoryType());
        admb.setMountStyle(adm.getMountStyle());
        admb.setDefaultShell(adm.getDefaultShell());
        admb.setMountNetworkHome(adm.isMountNetworkHome());
        admb.setPlaceHomeFolders(adm.getPlaceHomeFolders());
        admb.setAddUserToLocal(adm.isAddUserToLocal());
        admb.setUsersOu(adm.getUsersOU());
        admb.setGroupsOu(adm.getGroupsOU());
        admb.setPrintersOu(adm.getPrintersOU());
        admb.setSharedFoldersOu(adm.getSharedFoldersOU());
        admb.setUid(adm.getMapUIDtoAttribute());
        admb.setUserGid(adm.getMapUserGIDtoAttribute());
        admb.setGid(adm.getMapGroupGIDtoAttribute());
        admb.setHomeDirectoryMap(adm.getMapHomeDirectoryToAttribute());
        admb.setAdminGroups(adm.getAdminGroup());
        admb.setCachedCredentials(adm.getCachedCredentials());

        return admb;
    }

    private CentrifyBinding createCentrifyBinding(Centrify c) {
        CentrifyBinding cb = new CentrifyBinding();
        cb.setId(c.getID());
        cb.setName(c.getName());
        cb.setPriority(c.getPriority());
        cb.setDomain(c.getDomain());
        cb.setUsername(c.getUsername());
        cb.setPassword(c.getPassword());
        cb.setType("centrify");

        cb.setOu(c.getOu());
        cb.setWorkstationMode(c.isWorkstationMode());
        cb.setZone(c.getZone());
        cb.setPreferredDomainServer(c.getPreferredDomainServer());
        cb.setOverwrite(c.isOverwrite());
        cb.setUpdatePAM(c.isUpdatePAM());

        return cb;
    }

    private LikewiseBinding createLikewiseBinding(Likewise l) {
        LikewiseBinding lb = new LikewiseBinding();
        lb.setId(l.getID());
        lb.setName(l.getName());
        lb.setPriority(l.getPriority());
        lb.setDomain(l.getDomain());
        lb.setUsername(l.getUsername());
        lb.setPassword(l.getPassword());
        lb.setType("likewise");

        lb.setOu(l.getOu());

        return lb;
    }

    /**
     * One script bean per script deployment, in the policy's order. Contents are sent inline when
     * script migration is complete; otherwise the script gets distribution sources, which also
     * register server settings.
     */
    private Scripts createScripts(Policy p) {
        Scripts scripts = new Scripts();
        List<PolicyScript> scriptList = scripts.getScript();

        for (Policy.ScriptDeployment sd : p.getScripts()) {
            PolicyScript sc = new PolicyScript();
            Script scriptObj = sd.getScript();

            sc.setFilename(sd.getName());
            sc.setPriority(sd.getPriority());
            ScriptParameters sp = new ScriptParameters();
            List<String> params = sp.getParameter();
            // Always exactly eight parameter slots in a fixed order, null or empty values
            // included, so each parameter keeps its position.
            params.add(sd.getParameter1());
            params.add(sd.getParameter2());
            params.add(sd.getParameter3());
            params.add(sd.getParameter4());
            params.add(sd.getParameter5());
            params.add(sd.getParameter6());
            params.add(sd.getParameter7());
            params.add(sd.getParameter8());
            sc.setParameters(sp);

            if (scriptObj != null) {
                sc.setOsRequirement(scriptObj.getOsRequirements());
                // send script contents once script migration to the JSS is complete, otherwise a distribution source
                if (DistributionTechnologySettingsHelper.getDistributionTechnologySettings().isScriptMigrationToJSSComplete()) {
                    sc.setContents(scriptObj.getScriptContents());
                } else {
                    sc.setDistributionSources(createDistributionSourcesList(p, scriptObj));
                }
            } else {
                // A missing script is still sent, with its name, priority and parameters, an empty
                // OS requirement, and neither contents nor sources.
                jamfLog.debug("Script is null");
                sc.setOsRequirement("");
            }


            scriptList.add(sc);
        }

        return scripts;
    }

    /**
     * Builds printer beans and skips any deployment without a printer object or without a name,
     * logging the printer id.
     */
    private DeploymentPrinters createPrinters(Policy p) {
        DeploymentPrinters printers = new DeploymentPrinters();
        List<DeploymentPrinter> printerList = printers.getPrinter();

        for (Policy.PrinterDeployment pd : p.getPrinters()) {
            DeploymentPrinter printer = new DeploymentPrinter();
            Printer printerObj = pd.getPrinter();

            if (printerObj == null || pd == null || StringUtils.isBlank(pd.getName())) {
                jamfLog.debug("Insufficient printer information, omitting printer id=" + (pd != null ? pd.getPrinterID() : "?"));
                continue;
            }

            printer.setId(pd.getPrinterID());
            printer.setName(pd.getName());
            printer.setAction(pd.getAction());
            printer.setMakeDefault(pd.isMakeDefault());

            if (printerObj != null) {
                // Null OS requirement, device URI, CUPS name and location become empty strings;
                // contents are passed as they are.
                printer.setOsRequirement(printerObj.getOsRequirements() == null ? "" : printerObj.getOsRequirements());
                printer.setDeviceUri(printerObj.getDeviceURI() == null ? "" : printerObj.getDeviceURI());
                printer.setCupsName(printerObj.getCupsName() == null ? "" : printerObj.getCupsName());
                printer.setLocation(printerObj.getLocation() == null ? "" : printerObj.getLocation());
                printer.setContents(printerObj.getContents());
            }

            printerList.add(printer);
        }

        return printers;
    }

    /**
     * One dock item bean per dock item deployment. The action is converted from its stored value
     * with PolicyDockItemAction.fromValue, and a missing dock item is sent with an empty type,
     * path and contents.
     */
    private DockItems createDockItems(Policy p) {
        DockItems dockItems = new DockItems();
        List<PolicyDockItem> itemList = dockItems.getDockItem();

        for (Policy.DockItemDeployment did : p.getDockItems()) {
            PolicyDockItem di = new PolicyDockItem();
            DockItem dockItemObj = did.getDockItem();

            di.setName(did.getName());
            di.setAction(PolicyDockItemAction.fromValue(did.getAction()));

            if (dockItemObj != null) {
                di.setType(dockItemObj.getType());
                di.setPath(dockItemObj.getPath());
                di.setContents(dockItemObj.getContents());
            } else {
                jamfLog.debug("DockItem is null");
                di.setType("");
                di.setPath("");
                di.setContents("");
            }

            itemList.add(di);
        }

        return dockItems;
    }

    /**
     * Builds the event raised before this action runs: a ComputerCheckIn carrying the computer's
     * event object, the request trigger and the local username.
     */
    @Override
    public EventType getBeforeEventNotification() {
        CheckForPoliciesRequest request = getRequestContent().getCommandData().getCheckForPolicies();
        return new ComputerCheckIn(getComputer().getEventObject(), request.getTrigger(), request.getUsername());
    }
}
