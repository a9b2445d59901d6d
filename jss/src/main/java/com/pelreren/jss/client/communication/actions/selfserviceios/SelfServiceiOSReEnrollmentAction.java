/*
 * Answers a self-service request by queuing one MDM command for the requesting device and
 * returning nothing to the client. processContent builds a SettingsManagedAppConfiguration command
 * with a fixed profile ID and queues it for the device's shell. It then sends a check-in push so
 * the device can fetch the command. verifyContent applies the shared self-service device and login
 * checks.
 */
package com.pelreren.jss.client.communication.actions.selfserviceios;

import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.LinkedList;
import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.selfserviceiosreenrollmentrequest")
public class SelfServiceiOSReEnrollmentAction extends ClientCommunicationAction {

    public List<ResponseContent> processContent() throws JSSCommunicationException {

        // build a device management command to ask mdm
        // to send the enrollment re-installation command
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand();
        mdmc.setCommand(MDMCommand.SettingsManagedAppConfiguration);
        mdmc.setProfileID(-5);

        // send the request to mdm
        AppleMDMCapable device =
                MobileDeviceHelper.getDefaultInstance().getDeviceShell(getDevice().getID());
        MDMHelper.addToQueue(mdmc,
                CollectionUtils.linkedListWithObjects(new AppleMDMCapable[]{device})
                , 0);
        // Pushing after queueing means the check-in the push prompts can find the command already
        // waiting.
        PushNotificationUtility.sendCheckInNotification(device, false);

        // respond with an empty list - this is a fire-and-forget request
        return new LinkedList<ResponseContent>();
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // Same checks as the invitation action: a MobileDevice is required, and a user is required
        // when login is REQUIRED or when an ANONYMOUS login came with credentials.
        SelfServiceiOSActionRequestVerifier.verify(isSignatureValid, getDevice(), getUser(), isCredentialsProvided());
    }
}
