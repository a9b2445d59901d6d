/*
 * Turns a device's DeviceInformation query reply into fields and writes them onto the stored
 * computer or mobile device record. loadPlist reads the "QueryResponses" dictionary. It turns
 * missing strings into "", missing booleans into false and a missing date into the epoch, while
 * numeric values stay null when absent. processUpdate must run after loadPlist. It picks one of
 * three updateDeviceInfo overloads by the device's manageable type, and only the iOS path also
 * records the caller's IP address. When the reply reports lost mode, the report date is refreshed,
 * a DeviceLocation command is queued, report start and end and the override command are
 * suppressed, and the DB status update is forced.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.hotfix.HotfixIOS7SelfService;
import com.pelreren.jss.mdm.actions.responses.DeviceInformation;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.report.Report;
import com.pelreren.jss.objects.report.ReportHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds one parsed reply; the base InventoryResponse supplies the device, the plist and the report
 * and update-pending logic that the overrides below build on.
 */
public class QueryResponses extends InventoryResponse {

    /**
     * Capacities are kept as nullable Doubles so an absent key can be told apart from zero; they
     * are scaled by 1024 into megabytes when written.
     */
    private Double availableDeviceCapacity;
    private Double batteryLevel;
    private String bluetoothMAC;
    private String buildVersion;
    private Long cellularTechnology;
    private Double deviceCapacity;
    private String deviceName;
    private String model;
    private String modelName;
    private String osVersion;
    private String productName;
    private String serialNumber;
    private String udid;
    private String wiFiMAC;

    /**
     * Filled from the servlet request in processUpdate, so it stays null until then.
     */
    private String ipAddr;                    // Not from the MDM command

    private String imei;
    private String meid;
    private String modemFirmwareVersion;
    private String iccid;
    private String ethernetMAC;
    private String currentCarrierNetwork;
    private String simCarrierNetwork;
    private String subscriberCarrierNetwork;
    private String carrierSettingsVersion;
    private String phoneNumber;
    private boolean voiceRoamingEnabled;
    private boolean dataRoamingEnabled;
    private boolean diagnosticSubmissionEnabled;
    private boolean appAnalyticsEnabled;
    private boolean isRoaming;
    private String subscriberMCC;
    private String subscriberMNC;
    private String currentMCC;
    private String currentMNC;
    private String locales;
    private String languages;
    private String deviceID;
    private boolean isSupervised;

    private boolean isDeviceLocator;
    private boolean isDoNotDisturb;
    private boolean iTunesStoreAccountIsActive;
    /**
     * Raw value of the account-active key, kept beside the primitive so the user-token path can
     * tell "absent" from "false"; the primitive is false in both cases.
     */
    private Boolean iTunesStoreAccountIsActiveObject;

    private boolean isActivationLockEnabled;
    private boolean isCloudBackupEnabled;
    private String iTunesStoreAccountHash;
    /**
     * Never null once loadPlist has run, because getDate falls back to the epoch.
     */
    private GregorianCalendar lastCloudBackupDate;

    private boolean isMultiUser;
    private boolean isMDMLostModeEnabled;
    private Long maximumResidentUsers;

    /**
     * Everything is passed to InventoryResponse; the fields below keep their defaults until
     * loadPlist fills them.
     */
    public QueryResponses(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist) {
        super(mdmSignature, requestContent, device, plist);
    }

    @Override
    public boolean processUpdate(HttpServletRequest request, HttpServletResponse response) {
        // Stays false for any manageable type without a case here, and for a computer that can't
        // be found.
        boolean success = false;
        switch (getDevice().getManageableType()) {
            case IOS:
                MobileDevice md = MobileDeviceHelper.getDefaultInstance().getDevice(getDevice().getID());
                // Must be set before updateDeviceInfo, which copies it onto the record with
                // setIpAddress.
                ipAddr = request.getRemoteAddr();
                // Runs before the device write, so the last report date stamped on md here is
                // saved by md.update inside updateDeviceInfo.
                if (isMDMLostModeEnabled) {
                    updateReportForLostMode(md);
                }
                success = updateDeviceInfo(md);
                break;
            case COMPUTER:
                Computer comp = ComputerHelper.lookupDetailedComputer(getDevice().getID());
                // A missing computer record leaves success false rather than failing.
                if (comp != null) {
                    success = updateDeviceInfo(comp);
                }
                break;
            case USER:
                // A USER device is handled as a push token; it only reaches the computer when it
                // has a non-blank short name and a linked computer.
                UserPushToken upt = (UserPushToken) getDevice();
                if (StringUtils.isNotBlank(upt.getUserShortName()) && upt.getComputer() != null) {
                    comp = ComputerHelper.lookupDetailedComputer(upt.getComputer().getID());
                    if (comp != null) {
                        success = updateDeviceInfo(upt, comp);
                    }
                }
                break;
        }
        return success;
    }

    /**
     * Stamps the current time on both the device and its report; the report is saved at once, the
     * device later by its own update.
     */
    private void updateReportForLostMode(MobileDevice md) {
        ReportHelper reportHelper = new ReportHelper();
        Report report = reportHelper.read(md.getReportID());
        GregorianCalendar date = new GregorianCalendar();
        date.setTime(new Date());
        md.setLastReportDate(date);
        report.setDate(date);
        reportHelper.update(report);
    }

    /**
     * Nothing here sets updated, so as written it returns true and the computer is not saved.
     */
    private boolean updateDeviceInfo(Computer comp) {

        boolean updated = false;
        boolean recalculate = false;

        if (updated) {
            if (recalculate) {
                return comp.update(null, CRUDHelper.UpdateCriteria.RECALCULATE);
            } else {
                return comp.update(null);
            }
        } else {
            return true;
        }
    }

    /**
     * Copies only the account hash and active flag onto the user's computer and saves only when
     * something changed, asking for recalculation just when the active flag changed.
     */
    private boolean updateDeviceInfo(UserPushToken token, Computer comp) {

        boolean updated = false;
        boolean recalculate = false;

        // A blank hash, which is also what a missing key becomes, never overwrites the stored one
        // here.
        if (StringUtils.isNotBlank(iTunesStoreAccountHash)
                && !StringUtils.equals(iTunesStoreAccountHash, comp.getiTunesStoreAccountHash())) {

            comp.setiTunesStoreAccountHash(iTunesStoreAccountHash);
            updated = true;
        }

        // Skipped when the key was absent. Example: stored active true, reply false → active set
        // to false, hash cleared, and the save recalculates.
        if (iTunesStoreAccountIsActiveObject != null && comp.isiTunesStoreAccountActive() != iTunesStoreAccountIsActive) {
            comp.setiTunesStoreAccountActive(iTunesStoreAccountIsActive);
            if (!iTunesStoreAccountIsActive) {
                // Runs after the hash step above, so a new hash copied in the same reply is wiped
                // when the account turns inactive.
                comp.setiTunesStoreAccountHash("");
            }
            updated = true;
            recalculate = true;
        }

        if (updated) {
            if (recalculate) {
                return comp.update(null, CRUDHelper.UpdateCriteria.RECALCULATE);
            }
            return comp.update(null);
        }
        // No change means success with no database write.
        return true;
    }

    /**
     * Copies every parsed field onto the mobile device without comparing; a missing string key
     * therefore stores "" and a missing boolean stores false, while null numbers are skipped.
     */
    private boolean updateDeviceInfo(MobileDevice md) {

        // MAC addresses go through the project's formatter before they are stored.
        bluetoothMAC = com.pelreren.jss.utils.StringUtils.formatMACAddress(bluetoothMAC);
        wiFiMAC = com.pelreren.jss.utils.StringUtils.formatMACAddress(wiFiMAC);

        if (availableDeviceCapacity != null) {
            // Scales to megabytes and rounds; for example 29.5 becomes 30208.
            md.setDiskAvailableMB((int) Math.round(availableDeviceCapacity * 1024));
        }
        if (batteryLevel != null) {
            // Scales a fraction to a percentage and truncates; for example 0.857 becomes 85.
            md.setBatteryLevel((int) (batteryLevel * 100));
        }

        md.setBluetoothMacAddress(bluetoothMAC);

        // Needs the stored version before the next lines overwrite it, so it gets the old and the
        // new OS version side by side.
        HotfixIOS7SelfService.apply(md, md.getOperatingSystemVersion(), osVersion);

        md.setOperatingSystemBuild(buildVersion);
        md.setOperatingSystemVersion(osVersion);
        if (cellularTechnology != null) {
            md.setCellularTechnology(cellularTechnology.intValue());
        }
        if (deviceCapacity != null) {
            md.setDiskSizeMB((int) Math.round(deviceCapacity * 1024));
        }
        md.setName(deviceName);
        md.setModelVersionNumber(model);
        md.setModelIdentifier(productName);
        md.setSerialNumber(serialNumber);
        md.setUdid(udid);
        md.setWifiMacAddress(wiFiMAC);
        md.setIpAddress(ipAddr);

        if (availableDeviceCapacity != null && deviceCapacity != null) {
            // Only when both capacities are present. Example: 8 of 32 free gives (1 - 0.25) * 100
            // = 75, truncated to an int.
            md.setDiskPercentFull((int) ((1 - availableDeviceCapacity / deviceCapacity) * 100));
        }
        md.setImei(imei);
        md.setMeid(meid);
        md.setModemFirmware(modemFirmwareVersion);
        md.setIccid(iccid);
        // The subscriber network wins, and the SIM network is used when the subscriber one is
        // blank.
        md.setCarrier(subscriberCarrierNetwork);
        if (StringUtils.isBlank(md.getCarrier()) && StringUtils.isNotBlank(simCarrierNetwork)) {
            md.setCarrier(simCarrierNetwork);
        }
        md.setNetwork(currentCarrierNetwork);
        md.setCarrierSettingsVersion(carrierSettingsVersion);
        md.setPhoneNumber(phoneNumber);
        // Voice roaming is stored as 1 or 0, unlike the neighbouring flags, which are stored as
        // booleans.
        md.setVoiceRoamingEnabled(voiceRoamingEnabled ? 1 : 0);
        md.setDataRoamingEnabled(dataRoamingEnabled);
        md.setDiagnosticSubmissionEnabled(diagnosticSubmissionEnabled);
        md.setAppAnalyticsEnabled(appAnalyticsEnabled);
        md.setRoaming(isRoaming);
        md.setHomeMobileCountryCode(subscriberMCC);
        md.setHomeMobileNetworkCode(subscriberMNC);
        md.setCurrentMobileCountryCode(currentMCC);
        md.setCurrentMobileNetworkCode(currentMNC);
        md.setLocales(locales);
        md.setLanguages(languages);
        md.setDeviceID(deviceID);
        md.setDeviceLocatorServiceEnabled(isDeviceLocator);
        md.setDoNotDisturbInEffect(isDoNotDisturb);
        md.setActivationLockEnabled(isActivationLockEnabled);
        md.setCloudBackupEnabled(isCloudBackupEnabled);
        // The epoch when the reply had no backup date.
        md.setLastCloudBackupDate(lastCloudBackupDate);
        md.setiTunesStoreAccountActive(iTunesStoreAccountIsActive);
        md.setiTunesStoreAccountHash(iTunesStoreAccountHash);
        md.setMDMLostModeEnabled(isMDMLostModeEnabled);
        if (maximumResidentUsers != null) {
            md.setMaximumResidentUsers(maximumResidentUsers.intValue());
        }

        // Each reply that reports lost mode queues a DeviceLocation command for this device.
        if (isMDMLostModeEnabled) {
            MDMCommandRequest mdmCommand = new MDMCommandRequest(MDMCommand.DeviceLocation, -1);
            MDMHelper.addToQueue(getDevice(), mdmCommand);
        }

        // Only a true value is written, so a reply reporting false or omitting the key leaves a
        // stored true unchanged.
        if (isSupervised) {
            md.setSupervised(isSupervised);
        }
        md.setMultiUser(isMultiUser);

        // isUpdatePending comes from the base class: if it is true the device gets a plain save,
        // otherwise MDM_RECALCULATE.
        if (isUpdatePending()) {
            return md.update(null);
        } else {
            return md.update(null, CRUDHelper.UpdateCriteria.MDM_RECALCULATE);
        }
    }

    /**
     * In lost mode no report is started or ended; otherwise the base class decides.
     */
    @Override
    protected boolean shouldStartReport() {
        return isMDMLostModeEnabled ? false : super.shouldStartReport();
    }

    @Override
    protected boolean shouldEndReport() {
        return isMDMLostModeEnabled ? false : super.shouldEndReport();
    }

    /**
     * The base class loads its part first; each key is the query string of the matching
     * DeviceInformationQueries constant.
     */
    @Override
    public void loadPlist(Plist plist) {
        super.loadPlist(plist);
        Dict dict = plist.getDict();
        Dict queryResponses = dict.getDict("QueryResponses");

        // Numbers are kept raw and may be null; strings and booleans are normalized by the helpers
        // further down.
        availableDeviceCapacity = queryResponses.getDouble(DeviceInformation.DeviceInformationQueries.AvailableDeviceCapacity.getQueryString());
        batteryLevel = queryResponses.getDouble(DeviceInformation.DeviceInformationQueries.BatteryLevel.getQueryString());
        bluetoothMAC = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.BluetoothMAC.getQueryString()));
        buildVersion = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.BuildVersion.getQueryString()));
        // getInteger's result goes into a Long field, and maximumResidentUsers below is read the
        // same way.
        cellularTechnology = queryResponses.getInteger(DeviceInformation.DeviceInformationQueries.CellularTechnology.getQueryString());
        deviceCapacity = queryResponses.getDouble(DeviceInformation.DeviceInformationQueries.DeviceCapacity.getQueryString());
        deviceName = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.DeviceName.getQueryString()));
        model = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.Model.getQueryString()));
        modelName = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.ModelName.getQueryString()));
        osVersion = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.OSVersion.getQueryString()));
        productName = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.ProductName.getQueryString()));
        serialNumber = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.SerialNumber.getQueryString()));
        udid = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.UDID.getQueryString()));
        wiFiMAC = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.WiFiMAC.getQueryString()));
        imei = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.IMEI.getQueryString()));
        meid = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.MEID.getQueryString()));
        modemFirmwareVersion = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.ModemFirmwareVersion.getQueryString()));
        iccid = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.ICCID.getQueryString()));
        ethernetMAC = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.EthernetMAC.getQueryString()));
        currentCarrierNetwork = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.CurrentCarrierNetwork.getQueryString()));
        simCarrierNetwork = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.SIMCarrierNetwork.getQueryString()));
        subscriberCarrierNetwork = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.SubscriberCarrierNetwork.getQueryString()));
        carrierSettingsVersion = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.CarrierSettingsVersion.getQueryString()));
        phoneNumber = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.PhoneNumber.getQueryString()));
        voiceRoamingEnabled = getBoolean(queryResponses.getBool(DeviceInformation.DeviceInformationQueries.VoiceRoamingEnabled.getQueryString()));
        dataRoamingEnabled = getBoolean(queryResponses.getBool(DeviceInformation.DeviceInformationQueries.DataRoamingEnabled.getQueryString()));
        diagnosticSubmissionEnabled = getBoolean(queryResponses.getBool(DeviceInformation.DeviceInformationQueries.DiagnosticSubmissionEnabled.getQueryString()));
        appAnalyticsEnabled = getBoolean(queryResponses.getBool(DeviceInformation.DeviceInformationQueries.AppAnalyticsEnabled.getQueryString()));
        isRoaming = getBoolean(queryResponses.getBool(DeviceInformation.DeviceInformationQueries.IsRoaming.getQueryString()));
        subscriberMCC = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.SubscriberMCC.getQueryString()));
        subscriberMNC = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.SubscriberMNC.getQueryString()));
        currentMCC = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.CurrentMCC.getQueryString()));
        currentMNC = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.CurrentMNC.getQueryString()));
        locales = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.Locales.getQueryString()));
        languages = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.Languages.getQueryString()));
        deviceID = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.DeviceID.getQueryString()));

        isDeviceLocator = getBoolean(queryResponses.getBool(DeviceInformation.DeviceInformationQueries.IsDeviceLocator.getQueryString()));
        isDoNotDisturb = getBoolean(queryResponses.getBool(DeviceInformation.DeviceInformationQueries.IsDoNotDisturb.getQueryString()));
        isSupervised = getBoolean(queryResponses.getBool(DeviceInformation.DeviceInformationQueries.IsSupervised.getQueryString()));
        isActivationLockEnabled = getBoolean(queryResponses.getBool(DeviceInformation.DeviceInformationQueries.IsActivationLockEnabled.getQueryString()));

        isCloudBackupEnabled = getBoolean(queryResponses.getBool(DeviceInformation.DeviceInformationQueries.IsCloudBackupEnabled.getQueryString()));

        // Absent dates become the epoch, not null.
        lastCloudBackupDate = getDate(queryResponses.getDate(DeviceInformation.DeviceInformationQueries.LastCloudBackupDate.getQueryString()));
        iTunesStoreAccountHash = getString(queryResponses.getString(DeviceInformation.DeviceInformationQueries.ITunesStoreAccountHash.getQueryString()));
        // The raw Boolean is stored before it is collapsed, so the user-token path can still see
        // whether the key was sent.
        iTunesStoreAccountIsActiveObject = queryResponses.getBool(DeviceInformation.DeviceInformationQueries.ITunesStoreAccountIsActive.getQueryString());
        iTunesStoreAccountIsActive = getBoolean(iTunesStoreAccountIsActiveObject);

        isMultiUser = getBoolean(queryResponses.getBool(DeviceInformation.DeviceInformationQueries.IsMultiUser.getQueryString()));
        isMDMLostModeEnabled = getBoolean(queryResponses.getBool(DeviceInformation.DeviceInformationQueries.IsMDMLostModeEnabled.getQueryString()));
        maximumResidentUsers = queryResponses.getInteger(DeviceInformation.DeviceInformationQueries.MaximumResidentUsers.getQueryString());
    }

    /**
     * Null counts as false.
     */
    private boolean getBoolean(Boolean bool) {
        return bool != null && bool;
    }

    /**
     * Null becomes "", so later blank checks treat a missing key and an empty value alike.
     */
    private String getString(String str) {
        return str == null ? "" : str;
    }

    /**
     * Builds a fresh calendar in the default time zone at the epoch and moves it to the date only
     * when one was given.
     */
    private GregorianCalendar getDate(Date date) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(0L);
        if (date != null) {
            gc.setTime(date);
        }
        return gc;
    }

    /**
     * The getters return the parsed values, which are null or false before loadPlist has run.
     */
    public Double getAvailableDeviceCapacity() {
        return availableDeviceCapacity;
    }

    public Double getBatteryLevel() {
        return batteryLevel;
    }

    public String getBluetoothMAC() {
        return bluetoothMAC;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public Long getCellularTechnology() {
        return cellularTechnology;
    }

    public Double getDeviceCapacity() {
        return deviceCapacity;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getModel() {
        return model;
    }

    public String getModelName() {
        return modelName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getProductName() {
        return productName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUdid() {
        return udid;
    }

    public String getWiFiMAC() {
        return wiFiMAC;
    }

    public String getImei() {
        return imei;
    }

    public String getMeid() {
        return meid;
    }

    public String getModemFirmwareVersion() {
        return modemFirmwareVersion;
    }

    public String getIccid() {
        return iccid;
    }

    public String getEthernetMAC() {
        return ethernetMAC;
    }

    public String getCurrentCarrierNetwork() {
        return currentCarrierNetwork;
    }

    public String getSimCarrierNetwork() {
        return simCarrierNetwork;
    }

    public String getSubscriberCarrierNetwork() {
        return subscriberCarrierNetwork;
    }

    public String getCarrierSettingsVersion() {
        return carrierSettingsVersion;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isVoiceRoamingEnabled() {
        return voiceRoamingEnabled;
    }

    public boolean isDataRoamingEnabled() {
        return dataRoamingEnabled;
    }

    public boolean isDiagnosticSubmissionEnabled() {
        return diagnosticSubmissionEnabled;
    }

    public boolean isAppAnalyticsEnabled() {
        return appAnalyticsEnabled;
    }

    public boolean isRoaming() {
        return isRoaming;
    }

    public String getSubscriberMCC() {
        return subscriberMCC;
    }

    public String getSubscriberMNC() {
        return subscriberMNC;
    }

    public String getCurrentMCC() {
        return currentMCC;
    }

    public String getCurrentMNC() {
        return currentMNC;
    }

    public boolean isDeviceLocator() {
        return isDeviceLocator;
    }

    /**
     * These setters replace parsed values; they only reach the stored record if called before
     * processUpdate.
     */
    public void setDeviceLocator(boolean deviceLocator) {
        isDeviceLocator = deviceLocator;
    }

    public boolean isDoNotDisturb() {
        return isDoNotDisturb;
    }

    public void setDoNotDisturb(boolean doNotDisturb) {
        isDoNotDisturb = doNotDisturb;
    }

    public boolean isCloudBackupEnabled() {
        return isCloudBackupEnabled;
    }

    public void setCloudBackupEnabled(boolean cloudBackupEnabled) {
        isCloudBackupEnabled = cloudBackupEnabled;
    }

    public GregorianCalendar getLastCloudBackupDate() {
        return lastCloudBackupDate;
    }

    public void setLastCloudBackupDate(GregorianCalendar lastCloudBackupDate) {
        this.lastCloudBackupDate = lastCloudBackupDate;
    }

    /**
     * Drives the lost-mode branches in processUpdate, the report hooks, shouldUpdateDBStatus and
     * getOverrideCommand.
     */
    public boolean isMDMLostModeEnabled() {
        return isMDMLostModeEnabled;
    }

    public void setMDMLostModeEnabled(boolean MDMLostModeEnabled) {
        isMDMLostModeEnabled = MDMLostModeEnabled;
    }

    public Long getMaximumResidentUsers() {
        return maximumResidentUsers;
    }

    public void setMaximumResidentUsers(Long maximumResidentUsers) {
        this.maximumResidentUsers = maximumResidentUsers;
    }

    /**
     * Identifies this reply as the answer to the DeviceInformation command.
     */
    @Override
    public MDMCommand getMDMCommand() {
        return MDMCommand.DeviceInformation;
    }

    /**
     * Lost mode always updates the DB status; otherwise the base class decides.
     */
    @Override
    public boolean shouldUpdateDBStatus() {
        boolean shouldUpdate = true;
        if (!isMDMLostModeEnabled()) {
            shouldUpdate = super.shouldUpdateDBStatus();
        }
        return shouldUpdate;
    }

    /**
     * In lost mode no override command is returned; otherwise the base class supplies one, which
     * may be null.
     */
    @Override
    public MobileDeviceManagementCommand getOverrideCommand() {
        MobileDeviceManagementCommand mdmc = null;

        if (!isMDMLostModeEnabled()) {
            mdmc = super.getOverrideCommand();
        }
        return mdmc;
    }
}
