/*
 * Represents one MDM command queued for mobile devices, computers, or user push tokens, and
 * converts its stored state into display text. Instances are filled from a database row or from
 * parsed API XML pairs. For XML, set_mobile_device_command and set_computer_command send the
 * "general" section to field setters and the device or computer section to lookups that fill the
 * target lists. Each parse step returns an empty string on success or a message that stops further
 * parsing. Display text is computed once by a setCommandDisplay overload from name maps or object
 * lists, then read through getCommandDisplay. The direct create, read, update and delete entry
 * points are all refused.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.google.common.base.Optional;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.osupdates.OSUpdateProcessManager;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MobileDeviceManagementCommand extends AbstractCommand implements Cloneable {

    /**
     * Shared by instance code and the static clearAPNSNetworkConnectionErrors, which logs failures
     * here instead of throwing.
     */
    private static Logger jamfLog = Logger.getLogger(MobileDeviceManagementCommand.class);
    /**
     * Error domain value that clearAPNSNetworkConnectionErrors matches when it resets failed rows.
     */
    private static String apnsNetworkConnectionErrorDomain = "com.pelreren.apnsnetworkconnectionerror";
    
    private MobileDevice mobileDevice;
    private String passcode = "";
    private String deviceName = "";
    /**
     * Time captured at construction; getApnsResultStatusDisplay compares the last push time
     * against it to tell whether a push has gone out yet.
     */
    private GregorianCalendar notSent = new GregorianCalendar();
    /**
     * Package-private cache filled by setCommandDisplay; while it is blank, getCommandDisplay
     * falls back to the command name.
     */
    String commandDisplay = "";
    /**
     * The four target lists below are merged by getAppleMdmCapable; the XML parsers clear and
     * refill only devices and computers.
     */
    private List<MobileDevice> devices = new ArrayList<MobileDevice>();
    private List<Computer> computers = new ArrayList<Computer>();
    private List<UserPushToken> users = new ArrayList<UserPushToken>();
    private List<MobileUserPushToken> mobileUsers = new ArrayList<MobileUserPushToken>();
    /**
     * -1 marks that no computer user push token is linked; the ResultSet constructor overwrites it
     * from the row.
     */
    private int computerUserPushTokenID = -1;
    private int mobileUserPushTokenId = -1;
    private String userId = "";
    private String userShortName = "";
    private MDMCommandAttributes commandAttributes = new MDMCommandAttributes();
    private boolean fromSelfService = false;
    
    
    public MobileDeviceManagementCommand() {
        super();
        notSent = new GregorianCalendar();
    }

    public MobileDeviceManagementCommand(MDMCapableType mdmType) {
        this();
        setMdmType(mdmType);
    }

    /**
     * Builds the command from a query row whose columns include command, profile_id,
     * computer_profile_id, device_name and computer_user_pushtoken_id, after the superclass reads
     * its own columns.
     */
    public MobileDeviceManagementCommand(ResultSet rs) throws SQLException {
        super(rs);
        setCommand(rs.getString("command"));
        setProfileID(rs.getInt("profile_id"));
        // A profile_id of -1 means the row is for a computer profile, so the ID is taken from
        // computer_profile_id. Under JDBC a SQL NULL reads as 0, not -1, so NULL does not trigger
        // the fallback.
        if (getProfileID() == -1) {
            setProfileID(rs.getInt("computer_profile_id"));
        }
        setDeviceName(rs.getString("device_name"));
        setComputerUserPushTokenID(rs.getInt("computer_user_pushtoken_id"));
    }

    @Override
    protected void init() {
        super.init();
        humanReadableName = "Mobile Device Management Command";
        humanReadableNamePlural = "Mobile Device Management Commands";
    }

    /**
     * Returns a new list each call, with devices, then computers, then user tokens, then mobile
     * user tokens. isNotEmpty also tolerates a list that a setter replaced with null, so an
     * all-empty command yields an empty list.
     */
    public List<AppleMDMCapable> getAppleMdmCapable() {
        List<AppleMDMCapable> capable = new ArrayList<AppleMDMCapable>();
        if (CollectionUtils.isNotEmpty(getDevices())) {
            capable.addAll(getDevices());
        }
        if (CollectionUtils.isNotEmpty(getComputers())) {
            capable.addAll(getComputers());
        }
        if (CollectionUtils.isNotEmpty(getUsers())) {
            capable.addAll(getUsers());
        }
        if (CollectionUtils.isNotEmpty(getMobileUsers())) {
            capable.addAll(getMobileUsers());
        }
        return capable;
    }

    public List<MobileDevice> getDevices() {
        return devices;
    }

    /**
     * Keeps the caller's list rather than a copy, so later addDevice calls and the clear in
     * set_mobile_devices change that list.
     */
    public void setDevices(List<MobileDevice> devices) {
        this.devices = devices;
    }

    public void addDevice(MobileDevice device) {
        devices.add(device);
    }

    public List<Computer> getComputers() {
        return computers;
    }

    public void setComputers(List<Computer> computers) {
        this.computers = computers;
    }

    public void addComputer(Computer computer) {
        computers.add(computer);
    }

    public List<UserPushToken> getUsers() {
        return users;
    }

    public void setUsers(List<UserPushToken> users) {
        this.users = users;
    }

    public void addUser(UserPushToken user) {
        users.add(user);
    }
    
    public void addMobileUser(MobileUserPushToken user) {
        mobileUsers.add(user);
    }

    public List<MobileUserPushToken> getMobileUsers() {
        return mobileUsers;
    }

    public MobileDevice getMobileDevice() {
        return mobileDevice;
    }

    public void setMobileDevice(MobileDevice mobileDevice) {
        this.mobileDevice = mobileDevice;
    }

    /**
     * The overloads below wrap a Date or epoch milliseconds into a GregorianCalendar in the
     * default time zone and pass it to the inherited calendar setter.
     */
    public void setDateSent(Date date) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(date);
        this.setDateSent(c);
    }
    public void setDateSent(Long millis) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(millis);
        this.setDateSent(c);
    }
    public void setLastPushNotificationSent(Date date) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(date);
        this.setLastPushNotificationSent(c);
    }
    public void setDateCompleted(Date date) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(date);
        this.setDateCompleted(c);
    }
    public void setCommandValidAfter(Date date) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(date);
        this.setCommandValidAfter(c);
    }

    /**
     * A blank APNs status means no device reply yet. The text then depends only on whether the
     * last push time still equals the construction-time notSent value. Any non-blank status is
     * returned unchanged.
     */
    public String getApnsResultStatusDisplay() {
        if (getApnsResultStatus().equals("")) {
            if (getLastPushNotificationSent().equals(notSent)) {
                return "Waiting to send push notification";
            } else {
                return "Push notification sent";
            }
        } else {
            return getApnsResultStatus();
        }
    }

    /**
     * Maps the raw status to user text, for example "Acknowledged" to "Completed Successfully" and
     * "NotNow" to a retry note. Unknown statuses such as "Error" pass through unchanged.
     */
    public String getApnsResultStatusFormated() {
        if (getApnsResultStatus().equals("")) {
            return "Pending";
        } else if (getApnsResultStatus().equals("Acknowledged")) {
            return "Completed Successfully";
        } else if (getApnsResultStatus().equals("NotNow")) {
            return "Device was busy. Will try again.";
        } else {
            return getApnsResultStatus();
        }
    }

    /**
     * Returns the clone with ID -1 so it can be stored as a new command. The instance built on the
     * first line is returned only if clone throws. The command is re-set from its own value so the
     * clone goes through the setter once.
     */
    @Override
    public MobileDeviceManagementCommand getCopy() {
        MobileDeviceManagementCommand p = new MobileDeviceManagementCommand();
        try {
            p = (MobileDeviceManagementCommand) this.clone();
            p.setID(-1);
            p.setCommand(p.getCommand());
        } catch (CloneNotSupportedException e) {
        }
        return p;
    }

    /**
     * Returns the cached text from setCommandDisplay, or the command name when nothing was cached
     * or a branch left the cache blank.
     */
    public String getCommandDisplay() {
        if(commandDisplay.trim().equals("")) {
            return getCommandName();
        } else {
            return commandDisplay;
        }
    }

    /**
     * Chooses display text by command type. Profile, app and eBook commands look up their name in
     * the matching map by profile ID. The "no longer exists" fallbacks fire only while
     * commandDisplay is still empty, so the method expects an empty cache on entry. For example,
     * InstallApplication with profile ID 7 missing from appNames gives "Install App - App no
     * longer exists".
     */
    public void setCommandDisplay(Map<Integer, String> configProfileNames, Map<Integer, String> provisioningProfileNames, Map<Integer, String> appNames, Map<Integer, String> ebookNames) {
        if (getCommand() == MDMCommand.ClearPasscode) {
            commandDisplay = "Clear Passcode";
        } else if (getCommand() == MDMCommand.ClearRestrictionsPassword) {
            commandDisplay = "Clear Restrictions";
        } else if (getCommand() == MDMCommand.DeviceLock) {
            commandDisplay = "Lock Device";
        } else if (getCommand() == MDMCommand.DeviceName) {
            commandDisplay = "Set Device Name";
        } else if (getCommand() == MDMCommand.EraseDevice) {
            commandDisplay = "Erase Device";
        } else if (getCommand() == MDMCommand.UnmanageDevice) {
            commandDisplay = "Unenroll";
        } else if (getCommand() == MDMCommand.UpdateInventory) {
            commandDisplay = "Update Inventory";
        } else if (getCommand() == MDMCommand.InviteToProgram) {
            commandDisplay = "VPP Program Invitation";
        } else if (getCommand() == MDMCommand.InstallBYOProfile) {
            commandDisplay = "Install Personal Device Profile";
        } else if (getCommand() == MDMCommand.SettingsManagedAppConfiguration) {
            commandDisplay = "Managed App Configuration";
        } else if (getCommand() == MDMCommand.CertificateList) {
            commandDisplay = "Certificate List";
        } else if (getCommand() == MDMCommand.ProfileList) {
            commandDisplay = "Profile List";
        } else if (getCommand() == MDMCommand.InstalledApplicationList) {
            commandDisplay = "Installed App List";
        } else if (getCommand() == MDMCommand.RemoveProvisioningProfile || getCommand() == MDMCommand.InstallProvisioningProfile) {

            // Install and remove provisioning profiles share one lookup, and the wording is then
            // chosen by command.
            String name = provisioningProfileNames.get(getProfileID());
            if (StringUtils.isNotBlank(name)) {
                if (getCommand() == MDMCommand.InstallProvisioningProfile) {
                    commandDisplay = "Install Provisioning Profile " + name;
                } else {
                    commandDisplay = "Remove Provisioning Profile " + name;
                }
            }
            if (commandDisplay.equals("")) {
                if (getCommand() == MDMCommand.InstallProvisioningProfile) {
                    commandDisplay = "Install Provisioning Profile - Profile no longer exists";
                } else {
                    commandDisplay = "Remove Provisioning Profile - Profile no longer exists";
                }
            }
        } else if (getCommand() == MDMCommand.RemoveProfile || getCommand() == MDMCommand.InstallProfile) {
            // Some reserved profile IDs from MDMConstants stand for built-in profiles and get
            // fixed names before any lookup in configProfileNames.
            if (getProfileID() == MDMConstants.INSTALL_SELF_SERVICE_WEB_CLIP) {
                if (getCommand() == MDMCommand.InstallProfile) {
                    commandDisplay = "Install Self Service Web Clip";
                } else {
                    commandDisplay = "Remove Self Service Web Clip";
                }
            } else if (getProfileID() == MDMConstants.INSTALL_APP_LOCK_PROFILE) {
                if (getCommand() == MDMCommand.InstallProfile) {
                    commandDisplay = "Install App Lock Profile";
                } else {
                    commandDisplay = "Remove App Lock Profile";
                }
            } else if (getProfileID() == MDMConstants.INSTALL_APP_STORE_RESTRICTION) {
                // For the App Store restriction, installing the profile is shown as disabling the
                // store, and removing it as enabling the store.
                if (getCommand() == MDMCommand.InstallProfile) {
                    commandDisplay = "Disable App Store";
                } else {
                    commandDisplay = "Enable App Store";
                }
            } else if (getProfileID() == MDMConstants.INSTALL_PROFILE_EDU_WHITELIST) {
                if (getCommand() == MDMCommand.InstallProfile) {
                    commandDisplay = "Install App Usage Restrictions Profile";
                } else {
                    commandDisplay = "Remove App Usage Restrictions Profile";
                }    
            } else if (getProfileID() == MDMConstants.INSTALL_PROFILE_EDU_HOMESCREEN) {
                if (getCommand() == MDMCommand.InstallProfile) {
                    commandDisplay = "Install Home Screen Layout Profile";
                } else {
                    commandDisplay = "Remove Home Screen Layout Profile";
                }
            } else {
                String name = configProfileNames.get(getProfileID());
                if (StringUtils.isNotBlank(name)) {
                    if (getCommand() == MDMCommand.InstallProfile) {
                        commandDisplay = "Install Configuration Profile " + name;
                    } else {
                        commandDisplay = "Remove Configuration Profile " + name;
                    }
                }
                if (commandDisplay.equals("")) {
                    if (getCommand() == MDMCommand.InstallProfile) {
                        commandDisplay = "Install Configuration Profile - Profile no longer exists";
                    } else {
                        commandDisplay = "Remove Configuration Profile - Profile no longer exists";
                    }
                }
            }

        } else if (getCommand() == MDMCommand.InstallApplication || getCommand() == MDMCommand.RemoveApplication) {
            String name = appNames.get(getProfileID());
            if (StringUtils.isNotBlank(name)) {
                if (getCommand() == MDMCommand.InstallApplication) {
                    commandDisplay = "Install App - " + name;
                } else {
                    commandDisplay = "Remove App - " + name;
                }
            }
            if (commandDisplay.equals("")) {
                if (getCommand() == MDMCommand.InstallApplication) {
                    commandDisplay = "Install App - App no longer exists";
                } else {
                    commandDisplay = "Remove App - App no longer exists";
                }
            }
        } else if (getCommand() == MDMCommand.InstallMedia || getCommand() == MDMCommand.RemoveMedia) {
            String name = ebookNames.get(getProfileID());
            if (StringUtils.isNotBlank(name)) {
                if (getCommand() == MDMCommand.InstallMedia) {
                    commandDisplay = "Install eBook - " + name;
                } else {
                    commandDisplay = "Remove eBook - " + name;
                }
            }
            if (commandDisplay.equals("")) {
                if (getCommand() == MDMCommand.InstallMedia) {
                    commandDisplay = "Install eBook - eBook no longer exists";
                } else {
                    commandDisplay = "Remove eBook - eBook no longer exists";
                }
            }
        } else if (getCommand() == MDMCommand.ApplyRedemptionCode) {
            String name = appNames.get(getProfileID());
            if (StringUtils.isNotBlank(name)) {
                commandDisplay = "Apply Redemption Code for " + name;
            }
        } else if (getCommand() == MDMCommand.ScheduleOSUpdate) {
            // The profile ID is used as the key to find the OS update product key.
            Optional<String> productKey = OSUpdateProcessManager.getProductKey(getProfileID());
            // StringUtils.join writes a null element as an empty string, so a missing product key
            // gives "Schedule OS Update - ".
            commandDisplay = StringUtils.join(Arrays.asList("Schedule OS Update", productKey.orNull()), " - ");
        } else {
            commandDisplay = getCommandName();
        }
    }

    /**
     * Commands that target an app by profile ID, including redemption codes that take their app
     * name from the same app map.
     */
    public boolean isApplicationCommand() {
        return getCommand() == MDMCommand.InstallApplication || getCommand() == MDMCommand.RemoveApplication || getCommand() == MDMCommand.ApplyRedemptionCode;
    }

    /**
     * Computer-side display text, matched against OSXConfigurationProfile and MacApp objects by ID
     * instead of name maps. An app with no match leaves the cache empty, so the command name is
     * shown.
     */
    public void setCommandDisplay(List<OSXConfigurationProfile> configProfiles, List<MacApp> apps) {
        if (getCommand() == MDMCommand.ClearPasscode) {
            commandDisplay = "Clear Passcode";
        } else if (getCommand() == MDMCommand.ClearRestrictionsPassword) {
            commandDisplay = "Clear Restrictions";
        } else if (getCommand() == MDMCommand.DeviceLock) {
            commandDisplay = "Lock Device";
        } else if (getCommand() == MDMCommand.EraseDevice) {
            commandDisplay = "Erase Device";
        } else if (getCommand() == MDMCommand.UnmanageDevice) {
            commandDisplay = "Unenroll";
        } else if (getCommand() == MDMCommand.UpdateInventory) {
            commandDisplay = "Update Inventory";
        } else if (getCommand() == MDMCommand.InviteToProgram) {
            commandDisplay = "VPP Program Invitation";

        } else if (getCommand() == MDMCommand.DeviceInfoAccountHash) {
            commandDisplay = "iTunes Account Info";
        } else if (getCommand() == MDMCommand.DeviceInfoITunesActive) {
            commandDisplay = "iTunes Account Status";
        } else if (getCommand() == MDMCommand.DeviceInfoLastCloudBackupDate) {
            commandDisplay = "Last iCloud Backup Date";

        } else if (getCommand() == MDMCommand.InstallApplication || getCommand() == MDMCommand.RemoveApplication) {

            // The app loop has no break, so if several apps share the ID, the last one wins.
            for (MacApp app : apps) {
                if (app.getID() == this.getProfileID()) {
                    if (getCommand() == MDMCommand.InstallApplication) {
                        commandDisplay = "Install App - " + app.getName();
                    } else {
                        commandDisplay = "Remove App - " + app.getName();
                    }
                }
            }


        } else if (getCommand() == MDMCommand.RemoveProfile || getCommand() == MDMCommand.InstallProfile) {
            // This overload checks for -2 directly, not the MDMConstants values used by the
            // map-based overload.
            if (getProfileID() == -2) {
                if (getCommand() == MDMCommand.InstallProfile) {
                    commandDisplay = "Install Self Service Web Clip";
                } else {
                    commandDisplay = "Remove Self Service Web Clip";
                }
            } else {
                for (OSXConfigurationProfile mdcp : configProfiles) {
                    if (mdcp.getID() == getProfileID()) {
                        if (getCommand() == MDMCommand.InstallProfile) {
                            commandDisplay = "Install Configuration Profile " + mdcp.getName();
                        } else {
                            commandDisplay = "Remove Configuration Profile " + mdcp.getName();
                        }
                        // The first profile whose ID matches ends the search.
                        break;
                    }
                }


                if (commandDisplay.equals("")) {
                    if (getCommand() == MDMCommand.InstallProfile) {
                        commandDisplay = "Install Configuration Profile - Profile no longer exists";
                    } else {
                        commandDisplay = "Remove Configuration Profile - Profile no longer exists";
                    }
                }

            }

        } else {
            commandDisplay = getCommandName();
        }

    }

    /**
     * Lists the error code, domain, English text and localized text as attributes. The html flag
     * selects the writer's output format.
     */
    public String getErrorDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("Error Code", getErrorCode());
        description.addAttribute("Error Domain", getErrorDomain(), false);
        description.addAttribute("Error (US English)", getErrorEnglishDescription(), false);
        description.addAttribute("Error (Localized)", getErrorLocalizedDescription(), false);

        return description.toString();
    }

    /**
     * Resets the error fields and the APNs status on every stored command with the APNs network
     * connection error domain. Afterwards getApnsResultStatusFormated reports those rows as
     * "Pending". Failures are logged, not thrown, and the statement is closed in every case.
     */
    public static void clearAPNSNetworkConnectionErrors() {
        PreparedStatement ps = null;
        try {
            String sqlString = "UPDATE mobile_device_management_commands SET error_code = ?, error_domain = ?, error_localized_description = ?, error_english_description = ?, apns_result_status = ? WHERE error_domain = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
            ps.setInt(1, -1);
            ps.setString(2, "");
            ps.setString(3, "");
            ps.setString(4, "");
            ps.setString(5, "");
            ps.setString(6, apnsNetworkConnectionErrorDomain);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Error in clearAPNSNetworkConnectionErrors: " + e.getLocalizedMessage(), e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    public int getComputerUserPushTokenID() {
        return computerUserPushTokenID;
    }

    public void setComputerUserPushTokenID(int computerUserPushTokenID) {
        this.computerUserPushTokenID = computerUserPushTokenID;
    }

    public int getMobileUserPushTokenId() {
      return mobileUserPushTokenId;
    }

    public void setMobileUserPushTokenId(int mobileUserPushTokenId) {
      this.mobileUserPushTokenId = mobileUserPushTokenId;
    }

    
    public String getUserId() {
    	return userId;
    }
    
    public void setUserId(String userId) {
    	this.userId = userId;
    }
    
    public String getUserShortName() {
      return userShortName;
    }
    
    public void setUserShortName(String userShortName) {
      this.userShortName = userShortName;
    }

    /**
     * For computer lock and erase commands, only exactly six digits are accepted, because matches
     * needs the whole string to match. "123456" is stored, while "12345a" or "1234567" is logged
     * and the old passcode kept. Other commands store the value as given. The check reads the
     * command and MDM type, so set those first.
     */
    public void setPasscode(String computerpasscode) {
        
        if (isComputerPasscodeCommand()) {
            if (computerpasscode.matches("^([0-9]{6})")) {
                this.passcode = computerpasscode;
            } else {
                jamfLog.error("Passcode must be 6 numeric characters (6 digits). Note:This error can appear for any invalid passcode in the mdm command table.");
            }
        } else {
            this.passcode = computerpasscode;
        }
    }

    public String getPasscode() {
        return passcode;
    }

    

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Returns text only when the status is exactly "Error", preferring the localized description
     * over the English one. Any other status, or a blank one, gives an empty string.
     */
    public String getHumanReadableError() {
        if (StringUtils.isBlank(getApnsResultStatus())) {
            return "";
        } else if (getApnsResultStatus().equals("Error")) {
            if (StringUtils.isNotBlank(getErrorLocalizedDescription())) {//first preference to get this error
                return getErrorLocalizedDescription();
            } else if (StringUtils.isNotBlank(getErrorEnglishDescription())) {//second preference to get this error
                return getErrorEnglishDescription();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Passcodes are shown only for computer commands: lock needs the computer lock privilege and
     * erase needs the computer wipe privilege. A null user, a non-computer command or any other
     * command type returns false.
     */
    public boolean shouldShowPasscode(Account user) {
        if (user != null) {
            if (getMdmType() == MDMCapableType.Computer) {
                return (getMdmType() == MDMCapableType.Computer && ((getCommand() == MDMCommand.DeviceLock && user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_COMPUTER_LOCK)) ||
                    (getCommand() == MDMCommand.EraseDevice && user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_COMPUTER_WIPE))));    
            } 
        }
        return false;
    }

    /**
     * Selects which commands setPasscode holds to the six-digit rule, matching the commands where
     * shouldShowPasscode can reveal the passcode.
     */
    private boolean isComputerPasscodeCommand() {
        return getMdmType() == MDMCapableType.Computer && (getCommand() == MDMCommand.DeviceLock || getCommand() == MDMCommand.EraseDevice);
    }

    public MDMCommandAttributes getCommandAttributes() {
        return commandAttributes;
    }

    public void setCommandAttributes(MDMCommandAttributes commandAttributes) {
        this.commandAttributes = commandAttributes;
    }

    /**
     * Serialized form of the attribute object; the lock message and phone number setters below
     * write into the same object.
     */
    public String getCommandAttributesSerialized() {
        return getCommandAttributes().serialize();
    }

    /**
     * If the stored data cannot be deserialized to an object, the existing attributes, fresh by
     * default, are kept.
     */
    public void setCommandAttributesFromDatabase(String jsonData) {
        MDMCommandAttributes fromDB = MDMCommandAttributes.deserialize(jsonData);
        if (fromDB != null) {
            setCommandAttributes(fromDB);
        }
    }

    public void setLockMessage(String message) {
        getCommandAttributes().setIosDeviceLockMessage(message);
    }

    public String getLockMessage() {
        return getCommandAttributes().getIosDeviceLockMessage();
    }
    
    public void setPhoneNumber(String number) {
        getCommandAttributes().setIosDeviceLockPhoneNumber(number);
    }
    
    public String getPhoneNumber() {
        return getCommandAttributes().getIosDeviceLockPhoneNumber();
    }

    /**
     * Orders commands by sent date. The no-argument form is descending, so the newest come first,
     * because the multiplier -1 reverses compareTo.
     */
    public static class DateComparator implements Comparator<MobileDeviceManagementCommand> {

        private final boolean ascending;

        public DateComparator() {
            ascending = false;
        }

        public DateComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(MobileDeviceManagementCommand o1, MobileDeviceManagementCommand o2) {
            int multiplier = 1;
            if (!ascending) {
                multiplier = -1;
            }
            return multiplier * o1.getDateSent().compareTo(o2.getDateSent());
        }
    }

    /**
     * Orders commands by the priority rank of their command type, using the comparator defined on
     * MDMCommand.
     */
    public static final Comparator<MobileDeviceManagementCommand> PRIORITY_COMPARATOR = new Comparator<MobileDeviceManagementCommand>() {
        @Override
        public int compare(MobileDeviceManagementCommand left, MobileDeviceManagementCommand right) {
            return MDMCommand.MDM_COMMAND_PRIORITY_COMPARATOR.compare(left.getCommand(), right.getCommand());
        }
    };

    /**
     * Entry for a parsed mobile device command. The "general" section goes to set_general and
     * "mobile_devices" to set_mobile_devices. Other names are ignored. The first non-blank message
     * ends parsing and is returned, and an empty result means every section was accepted.
     */
    public String set_mobile_device_command(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("general".equals(fieldName)) {
                    worked = set_general((List<XMLObjectPair>) fieldValue);
                } else if ("mobile_devices".equals(fieldName)) {//collection
                    worked = set_mobile_devices((List<XMLObjectPair>) fieldValue);
                    //Break Loop on error
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with mobile_device_command";
            }
        }
        return worked;
    }

    /**
     * Applies the general fields in order. "id" is read but ignored, so an existing command cannot
     * be targeted by ID. A failing field stops the loop, so fields after it are not applied.
     */
    public String set_general(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("id".equals(fieldName)) {
                } else if ("command".equals(fieldName)) {
                    setCommand((String) fieldValue);
                } else if ("lock_message".equals(fieldName)) {
                    setLockMessage((String) fieldValue);
                } else if ("passcode".equals(fieldName)) {
                    // The trimmed value must be six characters long. The value is then passed
                    // untrimmed to setPasscode, which adds the digits-only rule for computer lock
                    // and erase.
                    String passcode = ((String) fieldValue).trim();
                    if (passcode.length() != 6) {
                        worked = "Invalid passcode";
                    } else {
                        setPasscode((String) fieldValue);
                    }
                } else if ("uuid".equals(fieldName) || "udid".equals(fieldName)) {
                    setUuid((String) fieldValue);
                } else if ("profile_id".equals(fieldName)) {
                    try {
                        setProfileID(Integer.parseInt((String) fieldValue));
                    } catch (Exception e) {
                        worked = "Problem with profile_id";
                    }
                } else if ("date_sent".equals(fieldName)) {
                    // The three date fields each fill the same sent date, so whichever comes last
                    // in the input wins. Blank values are skipped without error.
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            setDateSent(APIUtils.getStandardDateTime(((String) fieldValue)));
                        } catch (Exception e) {
                            worked = "Problem with date_sent, use format: yyyy-MM-dd HH:mm:ss";
                        }
                    }
                } else if ("date_sent_utc".equals(fieldName)) {
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            setDateSent(APIUtils.getUTCDateTime(((String) fieldValue)));
                        } catch (Exception e) {
                            worked = "Problem with date_sent_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
                        }
                    }
                } else if ("date_sent_epoch".equals(fieldName)) {
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            setDateSent(Long.parseLong((String) fieldValue));
                        } catch (Exception e) {
                            worked = "Problem with date_sent_epoch";
                        }
                    }
                } else if ("apns_result_status".equals(fieldName)) {
                    setApnsResultStatus((String) fieldValue);
                } else if ("profile_udid".equals(fieldName)) {
                    setProfileUDID((String) fieldValue);
                } 
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with general";
            }
        }
        return worked;
    }

    /**
     * Clears the device list first, so each parse replaces the targets rather than adding to them.
     * Each "mobile_device" entry is matched, and the first failure stops the loop.
     */
    public String set_mobile_devices(List<XMLObjectPair> fields) {
        String worked = "";
        getDevices().clear();
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("size".equals(fieldName)) {
                } else if ("mobile_device".equals(fieldName)) {//collection
                    worked = set_mobile_device((List<XMLObjectPair>) fieldValue);
                    //Break Loop on error
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with mobile_devices";
            }
        }
        return worked;
    }

    /**
     * Finds one device from the first recognized identifier field: id, name, mac_address,
     * serial_number or udid. That field ends the search even if its lookup returns null, so later
     * identifiers are not tried. A lookup that throws logs the error and moves on to the next
     * field.
     */
    public String set_mobile_device(List<XMLObjectPair> fields) {
        String worked = "";
        MobileDeviceShell mds = null;
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("id".equals(fieldName)) {
                    mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByName((String) fieldValue);
                } else if ("mac_address".equals(fieldName)) {
                    mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress((String) fieldValue);
                } else if ("serial_number".equals(fieldName)) {
                    mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceBySerialNumber((String) fieldValue);
                } else if ("udid".equals(fieldName)) {
                    mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID((String) fieldValue);
                } else {
                    continue;
                }

            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem matching mobile_device " + e;
                continue;
            }
            //only match first one
            break;
        }
        // The shell from the lookup gives only the ID. The full device is then reloaded by ID and
        // added only if the list does not already contain it, judged by equals.
        if (mds == null) {
            worked = "Unable to match mobile_device ";
        } else {
            MobileDevice md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(mds.getID());
            if (!getDevices().contains(md)) {
                addDevice(md);
            }
        }
        return worked;
    }

    /**
     * Computer version of set_mobile_device_command, sending "general" and "computers" with the
     * same stop-on-first-message rule.
     */
    public String set_computer_command(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("general".equals(fieldName)) {
                    worked = set_command_general((List<XMLObjectPair>) fieldValue);
                } else if ("computers".equals(fieldName)) {//collection
                    worked = set_computers((List<XMLObjectPair>) fieldValue);
                    //Break Loop on error
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with computer_command";
            }
        }
        return worked;
    }

    /**
     * Works like set_general but has no lock_message field and no length check on the passcode. It
     * relies on setPasscode, which enforces six digits only when a computer lock or erase command
     * is already set.
     */
    public String set_command_general(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("id".equals(fieldName)) {
                } else if ("command".equals(fieldName)) {
                    setCommand((String) fieldValue);
                } else if ("uuid".equals(fieldName) || "udid".equals(fieldName)) {
                    setUuid((String) fieldValue);
                } else if ("profile_id".equals(fieldName)) {
                    try {
                        setProfileID(Integer.parseInt((String) fieldValue));
                    } catch (Exception e) {
                        worked = "Problem with profile_id";
                    }
                } else if ("passcode".equals(fieldName)) {
                    setPasscode((String) fieldValue);
                } else if ("date_sent".equals(fieldName)) {
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            setDateSent(APIUtils.getStandardDateTime(((String) fieldValue)));
                        } catch (Exception e) {
                            worked = "Problem with date_sent, use format: yyyy-MM-dd HH:mm:ss";
                        }
                    }
                } else if ("date_sent_utc".equals(fieldName)) {
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            setDateSent(APIUtils.getUTCDateTime(((String) fieldValue)));
                        } catch (Exception e) {
                            worked = "Problem with date_sent_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
                        }
                    }
                } else if ("date_sent_epoch".equals(fieldName)) {
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            setDateSent(Long.parseLong((String) fieldValue));
                        } catch (Exception e) {
                            worked = "Problem with date_sent_epoch";
                        }
                    }
                } else if ("apns_result_status".equals(fieldName)) {
                    setApnsResultStatus((String) fieldValue);
                } else if ("profile_udid".equals(fieldName)) {
                    setProfileUDID((String) fieldValue);
                } 
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with general";
            }
        }
        return worked;
    }

    /**
     * Clears the computer list before parsing, so the request defines the full set of target
     * computers.
     */
    public String set_computers(List<XMLObjectPair> fields) {
        String worked = "";
        getComputers().clear();
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("size".equals(fieldName)) {
                } else if ("computer".equals(fieldName)) {//collection
                    worked = set_computer((List<XMLObjectPair>) fieldValue);
                    //Break Loop on error
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with computers";
            }
        }
        return worked;
    }

    /**
     * Same matching rule as set_mobile_device: the first recognized identifier field decides. A
     * match is expanded through lookupComputerOverview and added unless the list already contains
     * it.
     */
    public String set_computer(List<XMLObjectPair> fields) {
        String worked = "";
        ComputerShell computerShell = null;
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("id".equals(fieldName)) {
                    computerShell = ComputerHelper.getComputerByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    computerShell = ComputerHelper.getComputerByName((String) fieldValue);
                } else if ("mac_address".equals(fieldName)) {
                    computerShell = ComputerHelper.getComputerByMACAddress((String) fieldValue);
                } else if ("serial_number".equals(fieldName)) {
                    computerShell = ComputerHelper.getComputerBySerialNumber((String) fieldValue);
                } else if ("udid".equals(fieldName)) {
                    computerShell = ComputerHelper.getComputerByUDID((String) fieldValue);
                } else {
                    continue;
                }

            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem matching computer " + e;
                continue;
            }
            //only match first one
            break;
        }
        if (computerShell == null) {
            worked = "Unable to match computer ";
        } else {
            Computer computer = ComputerHelper.lookupComputerOverview(computerShell.getID());
            if (!getComputers().contains(computer)) {
                addComputer(computer);
            }
        }
        return worked;
    }
    
    /**
     * All four CRUD overrides refuse the operation by returning false or null, so commands cannot
     * be created, read, updated or deleted directly through this object.
     */
    @Override
    public boolean create(Account user) {
    	return false;//POST Not allowed
    }
    
    @Override
    public CRUDObject read(Account user) {
    	return null;//GET not allowed
    }
    
    @Override
    public boolean update(Account user) {
    	return false;//PUT not allowed
    }
    
    @Override
    public boolean delete(Account user) {
    	return false;//DELETE not allowed
    }

    /**
     * Marks whether the command was started from Self Service. It defaults to false and is neither
     * parsed nor loaded here.
     */
    public boolean isFromSelfService() {
      return fromSelfService;
    }

    public void setFromSelfService(boolean fromSelfService) {
      this.fromSelfService = fromSelfService;
    }
}
