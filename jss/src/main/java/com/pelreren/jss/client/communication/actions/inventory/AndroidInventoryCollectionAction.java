/*
 * Applies an Android inventory request to the stored device record. processContent reads the OS,
 * hardware, network, storage, security and profile sections from the request's command data and
 * loads the full device by the ID of the shell supplied by the base class. It copies the fields
 * onto that device, derives disk-fill percentages, rebuilds the installed-profile list while
 * keeping earlier install times, then creates a report and saves the device. debug dumps the raw
 * sections first when debug logging is on. main only assembles a message with fixed values in
 * memory.
 */
package com.pelreren.jss.client.communication.actions.inventory;

import com.pelreren.communication.beans.AndroidHardwareInformation;
import com.pelreren.communication.beans.AndroidInventoryRequest;
import com.pelreren.communication.beans.AndroidNetworkInformation;
import com.pelreren.communication.beans.AndroidOSInformation;
import com.pelreren.communication.beans.AndroidProfiles;
import com.pelreren.communication.beans.AndroidSecurityInformation;
import com.pelreren.communication.beans.AndroidStorageDetail;
import com.pelreren.communication.beans.AndroidStorageInformation;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.DeviceInformation;
import com.pelreren.communication.beans.JAMFApp;
import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.beans.MacAddress;
import com.pelreren.communication.beans.MacAddresses;
import com.pelreren.communication.beans.RequestCommandData;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Size;
import com.pelreren.communication.beans.SizeUnit;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceInstalledProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Ties this action to the android inventory request command name through the ActionMapping
 * annotation.
 */
@ActionMapping(command = "com.pelreren.jamf.androidinventoryrequest")
public class AndroidInventoryCollectionAction extends InventoryCollectionAction
{
    /**
     * Used only by debug, both for the inventory dump and for reporting a failure while building
     * it.
     */
    private static Logger jamfLog = Logger.getLogger(AndroidInventoryCollectionAction.class);

    /**
     * Returns a one-element list holding getResponseContent(), built only after the device has
     * been updated and saved; any exception thrown earlier means no response list is produced.
     */
    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        AndroidInventoryRequest inventory = this.getRequestContent().getCommandData().getAndroidInventory();
        DeviceInformation deviceInfo = this.getDeviceInformation();
        AndroidOSInformation osInfo = inventory.getOsInfo();
        AndroidHardwareInformation hardwareInfo = inventory.getHardwareInfo();
        AndroidNetworkInformation networkInfo = inventory.getNetworkInfo();
        // The storage section and both of its details are dereferenced without checks, so a
        // request must carry them; the security and profile sections may be null and are handled
        // below.
        AndroidStorageDetail internalStorage = inventory.getStorageInfo().getInternalStorage();
        AndroidStorageDetail externalStorage = inventory.getStorageInfo().getExternalStorage();
        AndroidSecurityInformation securityInfo = inventory.getSecurity();
        AndroidProfiles profileInformation = inventory.getProfiles();
    
        // Logging runs before the device lookup, so the incoming data is dumped even when the
        // device check below throws.
        this.debug(deviceInfo, osInfo, hardwareInfo, networkInfo, internalStorage, externalStorage, securityInfo,
            profileInformation);
        
        // Defaults to an empty list so the profile loop runs zero times when the request has no
        // profile section; existing profiles are still cleared in that case.
        List<String> profileUuids = new LinkedList<String>();
        
        if (profileInformation != null)
            profileUuids = profileInformation.getProfileUuids();
    
        // The base class's device must be a MobileDeviceShell; any other type is reported as a
        // missing device.
        if(!(this.getDevice() instanceof MobileDeviceShell)){
            throw new DeviceNotFoundException("The requested device could not be found");
        }
        Android droid = null;
        // The shell only provides the ID and location, so the full record is reloaded by ID from
        // the helper.
        MobileDevice device = MobileDeviceHelper.getDefaultInstance().getDevice(getDevice().getID());
    
        // Only an Android instance is cast and assigned.
        if (device instanceof Android){
            droid = (Android) device;
        } 
        
        droid.setLocationID(this.getDevice().getLocationID());
        String name = deviceInfo.getName();
        // A null or empty name keeps the stored name instead of blanking it.
        if (!StringUtils.isEmpty(name))
            droid.setName(name);
        
        droid.setOsCodename(osInfo.getCodeName());
        droid.setDeviceCodename(osInfo.getDevice());
    
        // Build number, manufacturer, phone number and IMEI are only written when present, so a
        // missing value keeps the previous one; the other OS fields are copied as given, nulls
        // included.
        if (osInfo.getBuildNumber() != null)
            droid.setBuildNumber(osInfo.getBuildNumber());
        
        droid.setIncrementalVersion(osInfo.getIncrementalVersion());
        droid.setAndroidModel(osInfo.getModel());
        droid.setProduct(osInfo.getProduct());
        droid.setOperatingSystemVersion(osInfo.getReleaseVersion());
        droid.setSdkVerison(osInfo.getSdkVersion());
    
        if (osInfo.getManufacturer() != null)
            droid.setManufacturer(osInfo.getManufacturer());
        
        // The baseband version fills both the baseband and modem-firmware fields.
        if (hardwareInfo.getBasebandVersion() != null){
            droid.setBasebandVersion(hardwareInfo.getBasebandVersion());
            droid.setModemFirmware(hardwareInfo.getBasebandVersion());
        }
    
        // The battery level arrives as a string; parseInt throws NumberFormatException on null or
        // non-numeric text, e.g. "42" gives 42.
        droid.setBatteryLevel(Integer.parseInt(hardwareInfo.getBatteryLevel()));
    
        if (networkInfo.getPhoneNumber() != null)
            droid.setPhoneNumber(networkInfo.getPhoneNumber());
        
        droid.setIpAddress(networkInfo.getWifiIpAddress());
    
        if (networkInfo.getImei() != null)
            droid.setImei(networkInfo.getImei());
        
        // Only the int value of each Size is used and stored as MB; the SizeUnit is not consulted.
        int extAvailable = externalStorage.getAvailable().getValue();
        int extSize = externalStorage.getTotal().getValue();
        
        droid.setExternalDiskAvailableMB(extAvailable);
        droid.setExternalDiskSizeMB(extSize);
        // With main's external values, 6058 - 5281 = 777 used, 777 / 6058 = 12.8%, rounded to 13.
        droid.setExternalDiskPercentFull(getPercentFull(extAvailable, extSize));
        
        int intAvailable = internalStorage.getAvailable().getValue();
        int intSize = internalStorage.getTotal().getValue();
        
        droid.setInternalDiskAvailableMB(intAvailable);
        droid.setInternalDiskSizeMB(intSize);
        // With main's internal values, 639 - 29 = 610 used, 610 / 639 = 95.5%, rounded to 95.
        droid.setInternalDiskPercentFull(getPercentFull(intAvailable, intSize));
        
        // Totals add internal and external, e.g. 29 + 5281 = 5310 available of 639 + 6058 = 6697,
        // so 1387 used gives 20.7%, rounded to 21.
        int totalAvailable = intAvailable + extAvailable;
        int totalSize = intSize + extSize;
        
        droid.setDiskAvailableMB(totalAvailable);
        droid.setDiskSizeMB(totalSize);
        droid.setDiskPercentFull(getPercentFull(totalAvailable, totalSize));
        
        // Profiles
        List<MobileDeviceInstalledProfile> oldProfiles = new LinkedList<MobileDeviceInstalledProfile>(droid.getInstalledConfigurationProfiles());
        // The copy is taken before clearProfiles so earlier install times survive; if the device
        // lists none, the profiles of the previous report are used instead.
        if (oldProfiles.isEmpty()) {
            // Try to carry them over from the previous report
            int lastReportID = MobileDeviceHelper.getPreviousReportID(droid.getID(), droid.getReportID());
            oldProfiles.addAll(MobileDeviceHelper.lookupConfigurationProfiles(lastReportID));
        }
        
        // Must follow the copy above; clearing first would leave nothing to carry install times
        // from.
        droid.clearProfiles();
        
        List<MobileDeviceInstalledProfile> profiles = droid.getInstalledConfigurationProfiles();
        
        for (String uuid : profileUuids)
        {
            // Uppercased because getMDProfileForUuid compares with case-sensitive equals, and
            // incoming UUIDs may be lowercase, as the ones made in main are. The identifier is set
            // to the same value.
            uuid = uuid.toUpperCase();
            MobileDeviceInstalledProfile mdip = new MobileDeviceInstalledProfile();
            mdip.setUuid(uuid);
            mdip.setIdentifier(uuid);
            
            MobileDeviceInstalledProfile oldCP = getMDProfileForUuid(oldProfiles, uuid);
            // An earlier install epoch is kept unless no matching profile exists or it holds -1,
            // in which case the current time is used. Duplicate UUIDs in the request produce
            // duplicate entries.
            if (oldCP != null && oldCP.getLastInstallEpoch() != -1)
                mdip.setLastInstallEpoch(oldCP.getLastInstallEpoch());
            else
                mdip.setLastInstallEpoch(DateUtils.now());
            
            profiles.add(mdip);
        }
        
        // A missing security section sets all four flags to false rather than leaving the old
        // values.
        if (securityInfo != null)
        {
            droid.setDataProtected(securityInfo.isDeviceEncryptionEnabled());
            droid.setBlockLevelEncryptionCapable(securityInfo.isBlockEncryptionCapable());
            droid.setPasscodeIsCompliant(securityInfo.isPasscodeCompliant());
            droid.setPasscodeIsCompliantWithProfile(securityInfo.isPasscodeCompliantWithConfigProfile());
        }
        else
        {
            droid.setDataProtected(false);
            droid.setBlockLevelEncryptionCapable(false);
            droid.setPasscodeIsCompliant(false);
            droid.setPasscodeIsCompliantWithProfile(false);
        }
    
        droid.setInventoryCompleteAfterLastEnroll(true);
    
        // The report is created from the updated record before update(null) saves it.
        AndroidHelper.createReport(droid);
        droid.update(null);
        
        return CollectionUtils.<ResponseContent> arrayListWithObjects(getResponseContent());
    }

    /**
     * Rounds used / total * 100 to the nearest int. A total of 0 with 0 available gives 0/0 = NaN,
     * which Math.round turns into 0; available larger than total yields a negative result.
     */
    private static int getPercentFull(int available, int total)
    {
        int used = total - available;

        return (int) Math.round(((double) used / total) * 100);
    }

    /**
     * Linear search returning the first profile whose UUID equals the given one exactly, or null
     * when none matches; a stored profile with a null UUID makes equals throw.
     */
    private MobileDeviceInstalledProfile getMDProfileForUuid(List<MobileDeviceInstalledProfile> profiles, String uuid)
    {
        for (MobileDeviceInstalledProfile profile : profiles)
            if (profile.getUuid().equals(uuid))
                return profile;
        return null;
    }

    /**
     * Builds a JAMFMessage carrying device information and one inventory request with fixed OS,
     * hardware, network, storage and profile values, then returns.
     */
    public static void main(String...strings)
    {
        JAMFMessage message = new JAMFMessage();
        message.setApplication(JAMFApp.COM_PELREREN_BYOANDROID);
        
        DeviceInformation deviceInfo = new DeviceInformation();
        MacAddresses macAddresses = new MacAddresses();
        MacAddress mac1 = new MacAddress();
        mac1.setBsdName("en0");
        mac1.setValue("60:03:08:9a:4a:92");
        MacAddress mac2 = new MacAddress();
        mac2.setBsdName("en1");
        mac2.setValue("60:03:08:9a:4a:93");
        
        // The first entry is what debug prints as the wifi MAC, the second as the bluetooth MAC.
        macAddresses.getMacAddress().add(mac1);
        macAddresses.getMacAddress().add(mac2);
        deviceInfo.setMacAddresses(macAddresses);
        deviceInfo.setUuid("B3F7443D-9A4A-53AD-9F4E-B65598F07E14");
        deviceInfo.setName("Android Test");
        deviceInfo.setSerialNumber("66666666666666666");
        
        message.setDevice(deviceInfo);
        message.setMessageTimestamp(DateUtils.now());
        
        RequestContent content = new RequestContent();
        RequestCommandData data = new RequestCommandData();
        
        AndroidOSInformation osInfo = new AndroidOSInformation();
        osInfo.setCodeName("REL");
        osInfo.setDevice("grouper");
        osInfo.setBuildNumber("KOT49H");
        osInfo.setIncrementalVersion("937116");
        osInfo.setModel("Nexus 7");
        osInfo.setProduct("nakasi");
        osInfo.setReleaseVersion("4.4.2");
        osInfo.setSdkVersion(19);
        
        AndroidHardwareInformation hardwareInfo = new AndroidHardwareInformation();
        hardwareInfo.setBasebandVersion("baseband version...");
        hardwareInfo.setBatteryLevel("42");
        
        AndroidNetworkInformation networkInfo = new AndroidNetworkInformation();
        networkInfo.setImei("990000862471854");
        networkInfo.setPhoneNumber("8675309");
        networkInfo.setWifiIpAddress("8.8.8.8");
        
        // Used is 639 - 29 = 610, matching total minus available.
        Size iTotal = new Size();
        iTotal.setValue(639);
        iTotal.setSizeUnit(SizeUnit.MB);
        
        Size iAvailable = new Size();
        iAvailable.setValue(29);
        iAvailable.setSizeUnit(SizeUnit.MB);

        Size iUsed = new Size();
        iUsed.setValue(610);
        iUsed.setSizeUnit(SizeUnit.MB);
        
        AndroidStorageDetail internal = new AndroidStorageDetail();
        internal.setTotal(iTotal);
        internal.setAvailable(iAvailable);
        internal.setUsed(iUsed);
        
        // Used is 6058 - 5281 = 777, matching total minus available.
        Size eTotal = new Size();
        eTotal.setValue(6058);
        eTotal.setSizeUnit(SizeUnit.MB);
        
        Size eAvailable = new Size();
        eAvailable.setValue(5281);
        eAvailable.setSizeUnit(SizeUnit.MB);

        Size eUsed = new Size();
        eUsed.setValue(777);
        eUsed.setSizeUnit(SizeUnit.MB);
        
        AndroidStorageDetail external = new AndroidStorageDetail();
        external.setTotal(eTotal);
        external.setAvailable(eAvailable);
        external.setUsed(eUsed);
        
        AndroidStorageInformation storageInfo = new AndroidStorageInformation();
        storageInfo.setInternalStorage(internal);
        storageInfo.setExternalStorage(external);
        
        AndroidProfiles profiles = new AndroidProfiles();
        // Random UUIDs come out lowercase; processContent uppercases them before matching.
        profiles.getProfileUuids().add(UUID.randomUUID().toString());
        profiles.getProfileUuids().add(UUID.randomUUID().toString());
        
        AndroidInventoryRequest inventory = new AndroidInventoryRequest();
        inventory.setOsInfo(osInfo);
        inventory.setHardwareInfo(hardwareInfo);
        inventory.setNetworkInfo(networkInfo);
        inventory.setStorageInfo(storageInfo);
        inventory.setProfiles(profiles);
        
        data.setAndroidInventory(inventory);
        content.setCommandData(data);
        
        content.setUuid("1608b6b9-d0fe-4182-8368-1920f1a9c356");
        content.setCommandType(CommandType.COM_PELREREN_JAMF_ANDROIDINVENTORYREQUEST);
        
        message.getContent().add(content);

    }
    
    /**
     * Builds one multi-line text block from every section and logs it at debug level; nothing is
     * evaluated when debug is off.
     */
    private void debug(DeviceInformation deviceInfo, AndroidOSInformation osInfo,
                       AndroidHardwareInformation hardwareInfo,
                       AndroidNetworkInformation networkInfo, AndroidStorageDetail internalStorage,
                       AndroidStorageDetail externalStorage, AndroidSecurityInformation securityInfo,
                       AndroidProfiles profileInfo)
    {
        if(!jamfLog.isDebugEnabled())
            return;
    
        try{
            String wifiMac;
            String bluetoothMac;
    
            // Each MAC lookup has its own try so a missing list or fewer than two entries gives
            // placeholder text instead of losing the whole dump.
            try{
                wifiMac = deviceInfo.getMacAddresses().getMacAddress().get(0).getValue();
            }catch(Exception e){
                wifiMac = "couldn't retrieve";
            }
    
            try{
                bluetoothMac = deviceInfo.getMacAddresses().getMacAddress().get(1).getValue();
            }catch(Exception e){
                bluetoothMac = "couldn't retrieve";
            }
    
            // The security and profile sections are dereferenced here, so when either is null the
            // outer catch logs an error instead of the dump.
            String report = "***** ANDROID INVENTORY ******\n" +
              "DEVICE\n" +
              " uuid: " + deviceInfo.getUuid() + "\n" +
              " wifi mac: " + wifiMac + "\n" +
              " bluetooth mac: " + bluetoothMac + "\n" +
              " serial number: " + deviceInfo.getSerialNumber() + "\n\n" +
              "OS\n" +
              " codeName: " + osInfo.getCodeName() + "\n" +
              " device: " + osInfo.getDevice() + "\n" +
              " buildNumber: " + osInfo.getBuildNumber() + "\n" +
              " model: " + osInfo.getModel() + "\n" +
              " product: " + osInfo.getProduct() + "\n" +
              " releaseVersion: " + osInfo.getReleaseVersion() + "\n" +
              " incrementalVersion: " + osInfo.getIncrementalVersion() + "\n" +
              " manufacturer: " + osInfo.getManufacturer() + "\n" +
              " sdkVersion: " + osInfo.getSdkVersion() + "\n\n" +
              "HARDWARE\n" +
              " basebandVersion: " + hardwareInfo.getBasebandVersion() + "\n" +
              " batteryLevel: " + hardwareInfo.getBatteryLevel() + "\n\n" +
              "NETWORK\n" +
              " wifiIpAddress: " + networkInfo.getWifiIpAddress() + "\n" +
              " imei: " + networkInfo.getImei() + "\n" +
              " phoneNumber: " + networkInfo.getPhoneNumber() + "\n\n" +
              "SECURITY\n" +
              " blockLevelEncryptionCapable: " + securityInfo.isBlockEncryptionCapable() + "\n" +
              " dataProtected: " + securityInfo.isDeviceEncryptionEnabled() + "\n" +
              " passcodeIsCompliant: " + securityInfo.isPasscodeCompliant() + "\n\n" +
              " passcodeIsCompliantWithProfile: " + securityInfo.isPasscodeCompliantWithConfigProfile() + "\n\n" +
              "STORAGE\n" +
              " Internal\n" +
              "  total: " + internalStorage.getTotal().getValue() + internalStorage.getTotal().getSizeUnit() + "\n" +
              "  available: " + internalStorage.getAvailable().getValue() + internalStorage.getAvailable().getSizeUnit() + "\n" +
              "  used: " + internalStorage.getUsed().getValue() + internalStorage.getUsed().getSizeUnit() + "\n" +
              " External\n" +
              "  total: " + externalStorage.getTotal().getValue() + externalStorage.getTotal().getSizeUnit() + "\n" +
              "  available: " + externalStorage.getAvailable().getValue() + externalStorage.getAvailable().getSizeUnit() + "\n" +
              "  used: " + externalStorage.getUsed().getValue() + externalStorage.getUsed().getSizeUnit() + "\n\n" +
              "PROFILES\n" +
              " profileUuids: " + profileInfo.getProfileUuids() + "\n";
    
            jamfLog.debug(report);
        }catch(Exception e){
            // Catching everything keeps a logging failure from stopping processContent, which
            // carries on after debug returns.
            jamfLog.error("failed android inventroy logging", e);
        }
    }
}
