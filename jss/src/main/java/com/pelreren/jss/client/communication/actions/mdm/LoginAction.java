/*
 * Handles a login report from a computer. The stored logged-in username is updated when it differs
 * from the reported one. If the computer has a push token for its logged-in user, a ProfileList
 * command is queued for that token and a check-in notification is sent to it. A valid signature is
 * required, and requests whose device cannot be resolved are rejected.
 */
package com.pelreren.jss.client.communication.actions.mdm;

import com.pelreren.communication.beans.LoginRequest;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.loginrequest")
public class LoginAction extends ClientCommunicationAction
{
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        RequestContent request = getRequestContent();
        LoginRequest login = request.getCommandData().getLogin();

        Computer computer = ComputerHelper.lookupDetailedComputer( getDevice().getID() );

        // The computer is written only on a change, so repeated logins by the same user cause no
        // save. The minimal update also skips recalculation.
        if ( !computer.getLoggedInUsername().equals( login.getUsername() ) )
        {
            computer.setLoggedInUsername( login.getUsername() );
            ComputerHelper.updateMinimalInformationWithoutRecalculate( computer );
        }

        UserPushToken upt = computer.getLoggedInUserPushToken();
        // Without a logged-in user push token, nothing is queued or pushed, and the reply is the
        // same base response.
        if ( upt != null )
        {
            MDMHelper.addToQueue( upt, new MDMCommandRequest( MDMCommand.ProfileList ) );
            PushNotificationUtility.sendCheckInNotification( upt, false );
        }

        return CollectionUtils.arrayListWithObjects( getResponseContent() );
    }

    public boolean isValidSignatureRequired()
    {
        return true;
    }

    public void verifyContent( boolean isSignatureValid ) throws JSSCommunicationException
    {
        // processContent calls getDevice().getID() with no null check of its own, so this guard
        // keeps a missing device from reaching it.
        if ( getDevice() == null )
        {
            throw new DeviceNotFoundException();
        }
    }
}
