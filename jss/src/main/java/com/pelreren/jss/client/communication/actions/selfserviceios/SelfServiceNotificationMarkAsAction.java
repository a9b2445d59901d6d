/*
 * Handles a request to mark self service notifications. It reads the entries from the request and
 * hands them, with the requesting device wrapped as a deployment target, to the notification
 * helper, which applies the updates. No content is sent back. Verification first rejects any
 * device that is not a mobile device, then uses the shared self service verifier.
 * isValidSignatureRequired returns true.
 */
package com.pelreren.jss.client.communication.actions.selfserviceios;

import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.SelfServiceNotificationMarkAsEntry;
import com.pelreren.communication.beans.SelfServiceNotificationMarkAsRequest;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.communication.InvalidDeviceInformationException;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;

import java.util.LinkedList;
import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.selfservicenotificationmarkasrequest")
public class SelfServiceNotificationMarkAsAction extends ClientCommunicationAction
{
    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        SelfServiceNotificationMarkAsRequest request = getRequestContent().getCommandData().getSelfServiceNotificationMarkAs();
        List<SelfServiceNotificationMarkAsEntry> entries = request.getEntries();

        // The helper identifies the device through a target whose management shell is the
        // requesting device.
        DeployableTarget target = new DeployableTarget();
        target.setManagementShell(getDevice());

        SelfServiceNotificationHelper.updateNotificationsFromSelfServiceiOSCommRequest(target, entries);
        // An empty list means the action returns no response content.
        return new LinkedList<ResponseContent>();
    }

    @Override
    public boolean isValidSignatureRequired()
    {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException
    {
        // A null device also fails this test and gets the same exception.
        if(getDevice() instanceof MobileDevice){
            SelfServiceiOSActionRequestVerifier.verify(isSignatureValid, getDevice(),getUser(),isCredentialsProvided());
        } else {
            throw new InvalidDeviceInformationException( "only mobile devices currently are supported for this action" );
        }

    }
}
