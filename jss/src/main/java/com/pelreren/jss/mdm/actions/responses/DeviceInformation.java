/*
 * Builds the DeviceInformation command, which asks a device for a set of named attributes. The
 * constructor fills the query list from the nested enum. It keeps every query for non-personal
 * devices, but only the queries flagged as applying to personal devices otherwise. Callers can
 * then add, remove or clear queries before buildPlist writes each query's key string, in list
 * order, into the Command's Queries array.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.ArrayListArray;

import java.util.ArrayList;
import java.util.List;

public class DeviceInformation extends MDMResponsePlistAction {

    /**
     * Starts in enum declaration order. addQuery appends to the end and skips duplicates, so each
     * query appears at most once.
     */
    private final List<DeviceInformationQueries> deviceInformationQueries = new ArrayList<DeviceInformationQueries>();

    public DeviceInformation(String commandUUID, AppleMDMCapable device) {
        super(commandUUID, device);
        for (DeviceInformationQueries query : DeviceInformationQueries.values()) {
            // A null device leaves the list empty. For example, on a personal device IMEI (flag
            // false) is skipped, while SerialNumber (flag true) is kept.
            if (device != null && (!device.isPersonal() || query.isAppliedToPersonalDevices())) {
                deviceInformationQueries.add(query);
            }
        }
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.DeviceInformation;
    }

    @Override
    public Plist buildPlist() {
        Plist p = createPlistTemplate();
        Dict commandDict = p.getDict().getDict("Command");
        Array array = new ArrayListArray();
        // An emptied list still produces a Queries key holding an empty array; the key is not
        // dropped.
        for (DeviceInformationQueries d : getDeviceInformationQueries()) {
            array.addString(d.getQueryString());
        }
        commandDict.setArray("Queries", array);
        return p;
    }

    public void addQuery(DeviceInformationQueries query) {
        // The contains check keeps each query in the list at most once.
        if (!deviceInformationQueries.contains(query)) {
            deviceInformationQueries.add(query);
        }
    }

    public void removeQuery(DeviceInformationQueries query) {
        // Removing a query that is not in the list leaves it unchanged.
        deviceInformationQueries.remove(query);
    }

    /**
     * Warning, this will empty the list of queries for this command, making it useful only for commands to specifically override the query list.
     * Consider removing queries individually instead.
     */
    public void emptyQueries() {
        deviceInformationQueries.clear();
    }

    /**
     * Returns the field itself, so changes made through this list also change what buildPlist
     * sends.
     */
    public List<DeviceInformationQueries> getDeviceInformationQueries() {
        return deviceInformationQueries;
    }

    public enum DeviceInformationQueries {
        DeviceName("DeviceName", true),
        OSVersion("OSVersion", true),
        BuildVersion("BuildVersion", true),
        ModelName("ModelName", true),
        Model("Model", true),
        ProductName("ProductName", true),
        SerialNumber("SerialNumber", true),
        DeviceCapacity("DeviceCapacity", true),
        AvailableDeviceCapacity("AvailableDeviceCapacity", true),
        BatteryLevel("BatteryLevel", true),
        CellularTechnology("CellularTechnology", false),
        IMEI("IMEI", false),
        UDID("UDID", true),
        MEID("MEID", false),
        ModemFirmwareVersion("ModemFirmwareVersion", true),
        ICCID("ICCID", false),
        BluetoothMAC("BluetoothMAC", true),
        WiFiMAC("WiFiMAC", true),
        EthernetMAC("EthernetMAC", true),
        CurrentCarrierNetwork("CurrentCarrierNetwork", false),
        SIMCarrierNetwork("SIMCarrierNetwork", false),
        SubscriberCarrierNetwork("SubscriberCarrierNetwork", false),
        CarrierSettingsVersion("CarrierSettingsVersion", false),
        PhoneNumber("PhoneNumber", false),
        VoiceRoamingEnabled("VoiceRoamingEnabled", false),
        DataRoamingEnabled("DataRoamingEnabled", false),
        DiagnosticSubmissionEnabled("DiagnosticSubmissionEnabled", false),
        AppAnalyticsEnabled("AppAnalyticsEnabled", false),
        IsRoaming("IsRoaming", false),
        SubscriberMCC("SubscriberMCC", true),
        SubscriberMNC("SubscriberMNC", true),
        CurrentMCC("CurrentMCC", true),
        CurrentMNC("CurrentMNC", true),
        Languages("Languages", true),
        Locales("Locales", true),
        DeviceID("DeviceID", true),
        IsSupervised("IsSupervised", true),
        /**
         * Here, and on the next constant, the enum name differs from the query string. buildPlist
         * sends the string, not the name.
         */
        IsDeviceLocator("IsDeviceLocatorServiceEnabled", false),
        IsDoNotDisturb("IsDoNotDisturbInEffect", false),
        IsActivationLockEnabled("IsActivationLockEnabled", true),
        IsCloudBackupEnabled("IsCloudBackupEnabled", true),
        LastCloudBackupDate("LastCloudBackupDate", true),
        /**
         * The sent string starts with a lowercase letter, unlike the constant name.
         */
        ITunesStoreAccountIsActive("iTunesStoreAccountIsActive", true),
        ITunesStoreAccountHash("iTunesStoreAccountHash", true),
        AwaitingConfiguration("AwaitingConfiguration", false),
        IsMultiUser("IsMultiUser", false),
        IsMDMLostModeEnabled("IsMDMLostModeEnabled", false),
        MaximumResidentUsers("MaximumResidentUsers", false)
        ;

        private String queryString;
        /**
         * When false, the constructor leaves the query out for personal devices, although addQuery
         * can still add it afterwards.
         */
        private boolean appliesToPersonal;

        DeviceInformationQueries(String queryString, boolean appliesToPersonal) {
            this.queryString = queryString;
            this.appliesToPersonal = appliesToPersonal;
        }

        public String getQueryString() {
            return queryString;
        }

        public boolean isAppliedToPersonalDevices() {
            return this.appliesToPersonal;
        }
    }
}
