/*
 * Handles the self service settings request from a mobile device. It stores or removes the app
 * push token, brings the stored system integrity and beacon and location flags up to date with
 * what the device reports, and answers with the self service app-update and login settings, a
 * fixed info map and whether beacons are available. The cached self service and inventory
 * collection settings are refreshed lazily when they are absent. Unlike the other actions,
 * verifyContent only checks for a mobile device and a valid signature.
 */
package com.pelreren.jss.client.communication.actions.selfserviceios;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.InfoMap;
import com.pelreren.communication.beans.InfoMap.Entry;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.SelfServiceSettingsRequest;
import com.pelreren.communication.beans.SelfServiceSettingsResponse;
import com.pelreren.communication.beans.UserLoginType;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.exceptions.communication.InvalidDeviceInformationException;
import com.pelreren.jss.objects.mobiledevice.ApplicationPushTokenHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSystemIntegrity;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollection;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfService;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.pushnotification.PushCapableApplication;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.selfservicesettingsrequest")
public class SelfServiceSettingsAction extends ClientCommunicationAction
{
    private static Logger jamfLog = Logger.getLogger(SelfServiceSettingsAction.class);
    /**
     * Set on each processContent call before the response reads its update and login settings.
     */
    private MobileDeviceSelfService mdss;

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        jamfLog.debug("Self Service Settings content processing.");

        // Refreshes the cached settings when none are loaded, so the read below gets a value.
        if (MobileDeviceSelfServiceHelper.getMobileDeviceSelfService() == null){
            (new MobileDeviceSelfServiceHelper()).refresh();
        }
        mdss = MobileDeviceSelfServiceHelper.getMobileDeviceSelfService();
        SelfServiceSettingsRequest request = getRequestContent().getCommandData().getSelfServiceSettings();

        // The info map is only read while debug logging is on; otherwise its contents are ignored.
        if(jamfLog.isDebugEnabled()){
            jamfLog.debug("device is iBeacon capable: "+ request.isIBeaconCapable());
            jamfLog.debug("device location services enabled: "+ request.isLocationServicesEnabled());
            InfoMap incomingInfoMap = request.getInfoMapRequest();
            List<Entry> entries = incomingInfoMap.getEntry();
            for (Entry entry : entries) {
                jamfLog.debug("infoMap from client <" + entry.getKey() + ", " + entry.getValue() + ">");
            }
        }

        /* process incoming push token */
        String pushToken = request.getPushToken();

        // A non-blank token is stored for the app type in the request. A blank or missing token
        // removes any token already stored for the device.
        if(StringUtils.isNotBlank(pushToken))
        {
            PushCapableApplication pca = PushCapableApplication.fromComm(request.getAppType());
            ApplicationPushTokenHelper.updateiOSSelfServicePushToken((MobileDevice) getDevice(), pushToken, pca);
        }
        else if (ApplicationPushTokenHelper.getiOSSelfServicePushToken((MobileDevice) getDevice()) != null)
        {
            ApplicationPushTokenHelper.removeiOSSelfServicePushToken((MobileDevice) getDevice());
        }

        /* update system integrity, if necessary */
        MobileDeviceHelper<MobileDevice> mobileDeviceHelper = MobileDeviceHelper.getInstance((MobileDevice)getDevice());

        // Integrity and flag changes are made to this freshly loaded record, not to the request's
        // device object.
        MobileDevice mobileDevice = mobileDeviceHelper.getMobileDeviceByID(getDevice().getID());
        MobileDeviceSystemIntegrity incomingValue = MobileDeviceSystemIntegrity.fromCommValue(request.getJailbroken());
        // The record is written only when the reported integrity differs, so repeated identical
        // requests cause no update.
        if(incomingValue != mobileDevice.getSystemIntegrity())
        {
            mobileDevice.setSystemIntegrity(incomingValue);
            mobileDevice.update(null);
        }

        /* update beacon and location services in the db, if necessary */
        if(this.differenceInIBeaconOrLocation(mobileDevice, request)){
            if (request.isIBeaconCapable() != null) {
                mobileDevice.setBleCapable(request.isIBeaconCapable());
            }
            if (request.isLocationServicesEnabled() != null) {
                mobileDevice.setLocationServicesEnabled(request.isLocationServicesEnabled());
            }
            mobileDeviceHelper.updateGeneral(mobileDevice);
        }
        // True only when beacon monitoring is on for mobile devices and at least one beacon is
        // defined.
        boolean beaconsAvailable = beaconMonitoringIsEnabledForMobileDevices() && !SpringBridge.beans().getIBeaconHelper().getIBeacons().isEmpty();

        SelfServiceSettingsResponse response = prepareResponse().getCommandData().getSelfServiceSettings();
        response.setAppStoreUpdates(mdss.isAllowExternalAppUpdates());
        response.setInHouseUpdates(mdss.isAllowInternalAppUpdates());
        response.setUserLoginType(UserLoginType.fromValue(mdss.getUserLoginLevel()));
        response.setInfoMapResponse(buildInfoMap());
        response.setBeaconsAvailable(beaconsAvailable );

        return Arrays.asList(getResponseContent());
    }

    /**
     * Reads the inventory collection settings, refreshing the cache first when it is empty.
     */
    private boolean beaconMonitoringIsEnabledForMobileDevices()
    {
        MobileDeviceInventoryCollection mdic = MobileDeviceInventoryCollectionHelper.getInventoryCollection();
        if (mdic == null){
            (new MobileDeviceInventoryCollectionHelper()).refresh();
            mdic = MobileDeviceInventoryCollectionHelper.getInventoryCollection();
        }
        boolean beaconMonitoringforiOSEnabled = mdic.isMonitorBeacons();
        return beaconMonitoringforiOSEnabled;
    }

    /* returns fixed placeholder data */
    private InfoMap buildInfoMap(){
        InfoMap infoMap = new InfoMap();
        Entry entry = new Entry();
        entry.setKey("Hi");
        entry.setValue("Alex & Sam");
        infoMap.getEntry().add(entry);
        return infoMap;
    }

    ResponseContent prepareResponse()
    {
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_SELFSERVICESETTINGSRESPONSE);
        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setSelfServiceSettings(new SelfServiceSettingsResponse());
        return getResponseContent();
    }

    @Override
    public boolean isValidSignatureRequired()
    {
        return true;
    }

    /**
     * A null field in the request counts as no difference, so a request sending neither flag never
     * triggers an update.
     */
    protected boolean differenceInIBeaconOrLocation(MobileDeviceShell mds, SelfServiceSettingsRequest request){
        return ((request.isIBeaconCapable() != null && mds.isBleCapable() != request.isIBeaconCapable())
                || (request.isLocationServicesEnabled() != null && mds.isLocationServicesEnabled() != request.isLocationServicesEnabled()));
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException
    {
        // Any mobile device with a valid signature passes; user and credentials are not checked
        // here. A null or non-mobile device raises DeviceNotFoundException.
        if(getDevice() != null && getDevice() instanceof MobileDevice){
            if (!isSignatureValid){
                throw new InvalidDeviceInformationException( "request signature is not valid for this device" );
            }
            return;
        } else {
            throw new DeviceNotFoundException();
        }
    }

}
