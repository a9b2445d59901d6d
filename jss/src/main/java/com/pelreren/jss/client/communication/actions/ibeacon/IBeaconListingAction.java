/*
 * Builds the iBeacon listing reply for a client device. processContent copies every iBeacon the
 * helper returns into a communication bean carrying its uuid, id and name, plus major and minor
 * values unless they hold -1. It then wraps the beans in a listing response inside new command
 * data. verifyContent screens the requesting device: iOS mobile devices go through the
 * self-service verifier, a null device is rejected, and other device types pass without checks.
 */
package com.pelreren.jss.client.communication.actions.ibeacon;

import com.pelreren.communication.beans.IBeaconListingResponse;
import com.pelreren.communication.beans.IBeacons;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.actions.selfserviceios.SelfServiceiOSActionRequestVerifier;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.objects.ibeacon.IBeacon;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.spring.SpringBridge;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Action to return the iBeacon listing to a client device.
 */
@ActionMapping(command = "com.pelreren.jamf.ibeaconlistingrequest")
public class IBeaconListingAction extends ClientCommunicationAction
{
    private static final Logger jamfLog = Logger.getLogger(IBeaconListingAction.class);

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {

        jamfLog.debug("processing iBeacon listing request...");

        IBeaconListingResponse response = new IBeaconListingResponse();
        IBeacons iBeacons = new IBeacons();


        // Each stored iBeacon becomes one bean, so an empty helper list gives an empty listing
        // rather than an error.
        for (IBeacon iBeacon : SpringBridge.beans().getIBeaconHelper().getIBeacons())
        {

            com.pelreren.communication.beans.IBeacon bean = new com.pelreren.communication.beans.IBeacon();
            bean.setUuid(iBeacon.getUuidString());
            bean.setJssId(iBeacon.getID());
            bean.setIdentifier(iBeacon.getName());

            // -1 marks an absent value, so the bean field stays unset; a beacon with major 5 and
            // minor -1 is sent with only major set.
            if (iBeacon.getMajorValue() != -1)
            {
                bean.setMajor(iBeacon.getMajorValue());
            }
            if (iBeacon.getMinorValue() != -1)
            {
                bean.setMinor(iBeacon.getMinorValue());
            }
            iBeacons.getIBeacon().add(bean);
        }

        response.setIBeacons(iBeacons);

        // New command data replaces any the response content held, so the listing is its only
        // payload.
        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setIBeaconListing(response);
        return Arrays.asList(getResponseContent());
    }

    @Override
    public boolean isValidSignatureRequired()
    {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException
    {
        // instanceof is false for null, so a missing device falls through to the null branch.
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
