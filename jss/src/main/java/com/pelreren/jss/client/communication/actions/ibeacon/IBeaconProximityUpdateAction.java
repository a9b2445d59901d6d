/*
 * Records the iBeacon proximities a client device reports and then recalculates that device.
 * processContent reads the first proximity group of the request and drops entries whose iBeacon id
 * no longer resolves. It turns the rest into proximity records tied to the requesting device and
 * hands them to the helper in one batch. It then recalculates the device through the helper for
 * its kind and answers with an empty acknowledgement. verifyContent sends iOS mobile devices
 * through the self-service verifier, rejects a null device and lets other device types pass
 * unchecked.
 */
package com.pelreren.jss.client.communication.actions.ibeacon;

import com.pelreren.communication.beans.EmptyAcknowledgement;
import com.pelreren.communication.beans.IBeaconProximity;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.actions.selfserviceios.SelfServiceiOSActionRequestVerifier;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.ibeacon.IBeacon;
import com.pelreren.jss.objects.ibeacon.IBeaconDeviceProximity;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.iosdevice.IOSDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.spring.SpringBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Processes the iBeacon proximity data reported by a client device and recalculates the device afterwards.
 */
@ActionMapping(command = "com.pelreren.jamf.ibeaconproximityupdaterequest")
public class IBeaconProximityUpdateAction extends ClientCommunicationAction
{
    private static final Logger jamfLog = Logger.getLogger(IBeaconProximityUpdateAction.class);

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        // getDevice() is dereferenced at once, so a null device would throw here; the null
        // rejection itself lives in verifyContent.
        jamfLog.debug("processing iBeacon proximity update for device id = " + getDevice().getID() +
                ", device type = " + getDevice().getObjectID());

        final IBeaconHelper iBeaconHelper = SpringBridge.beans().getIBeaconHelper();

        // Trim the proximity info to the iBeacons that still exist
        List<IBeaconProximity> incomingIBeaconProximities = getRequestContent().getCommandData().getIBeaconProximityUpdate().getIBeaconProximities().get(0).getIBeaconProximity();
        // Holds only proximities whose iBeacon still exists, in the order the client sent them.
        List<IBeaconDeviceProximity> iBeaconProximities = new ArrayList<>();

        // A null from the read skips that entry instead of failing the whole batch, so three
        // reported ids with one deleted beacon yield two records.
        for(IBeaconProximity iBeaconProximityBean : incomingIBeaconProximities) {
            IBeacon iBeacon = iBeaconHelper.read(iBeaconProximityBean.getJssId(), null);

            // Confirm the existence of the iBeacon object in our system before processing:
            if(iBeacon==null) {
                jamfLog.debug("ignoring iBeacon proximity update for iBeacon id = " + iBeaconProximityBean.getJssId());
                continue;
            }

            // The reported proximity value is stored as its string form and the timestamp as a
            // primitive long.
            iBeaconProximities.add(new IBeaconDeviceProximity(iBeacon, getDevice(), iBeaconProximityBean.getProximity().toString(), iBeaconProximityBean.getTimestamp().longValue()));
        }

        // Now process the incoming iBeacon proximities
        IBeaconHelper.processIBeaconUpdates(getDevice(), iBeaconProximities);

        // An iOS device is cast to MobileDevice to pick a helper, then re-read by its id before
        // recalculating; computer shells go to the computer helper, and other device types are not
        // recalculated.
        if (getDevice() instanceof IOSDevice)
        {
            MobileDeviceHelper<MobileDevice> mobileDeviceHelper = MobileDeviceHelper.getInstance((MobileDevice) getDevice());
            MobileDevice mobileIOSDevice = mobileDeviceHelper.getDevice(getDevice().getID());
            mobileDeviceHelper.recalculate(mobileIOSDevice);
        }

        else if (getDevice() instanceof ComputerShell)
        {
            ComputerHelper.recalculate((ComputerShell) getDevice());
        }

        EmptyAcknowledgement response = new EmptyAcknowledgement();
        // New command data carries only the empty acknowledgement, which confirms receipt without
        // returning data.
        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setIBeaconProximityUpdate(response);
        return Arrays.asList(getResponseContent());
    }

    /**
     * This method is overridden to return <code>true</code>, since clients are required to send a properly signed
     * request whenever issuing a request.
     *
     * @return true
     */
    @Override
    public boolean isValidSignatureRequired()
    {
        return(true);
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException
    {
        // The instanceof test is false for null, so a missing device reaches the
        // DeviceNotFoundException branch.
        if (getDevice() instanceof MobileIOSDevice)
        {
            SelfServiceiOSActionRequestVerifier.verify(isSignatureValid, getDevice(), getUser(), isCredentialsProvided());
        }
        else if (getDevice() == null)
        {
            throw new DeviceNotFoundException();
        }
    }
}
