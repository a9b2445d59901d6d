/*
 * Records a computer's answer to the user-MDM enrollment prompt. The delayed-user-MDM flag is set
 * from the reported status and the computer is saved. On a cancel, every pending
 * install-application command for that computer is then marked failed. verifyContent rejects
 * requests whose device cannot be resolved, and the reply is the base response content unchanged.
 */
package com.pelreren.jss.client.communication.actions.mdm;

import com.pelreren.communication.beans.EnableUserMDMStatus;
import com.pelreren.communication.beans.EnableUserMDMStatusRequest;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.enableusermdmstatusrequest")
public class EnableUserMDMStatusAction extends ClientCommunicationAction
{
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        RequestContent request = getRequestContent();
        EnableUserMDMStatusRequest enableRequest = request.getCommandData().getEnableUserMDMStatus();
        Computer computer = ComputerHelper.lookupDetailedComputer( getDevice().getID() );
        // The flag is true only for USER_CANCELLED. Any other status writes false, so a later
        // non-cancel report clears an earlier cancel.
        computer.setDelayedUserMdm( enableRequest.getStatus() == EnableUserMDMStatus.USER_CANCELLED );

        // The save happens before the commands are touched, so the flag is already stored if
        // marking a command throws.
        new ComputerHelper().update( computer, null );

        if ( enableRequest.getStatus() == EnableUserMDMStatus.USER_CANCELLED )
        {
            List<MobileDeviceManagementCommand> pendingInstallApplicationCommands = ComputerHelper.lookupPendingComputerInstallApplicationCommands( computer.getID() );
            for ( MobileDeviceManagementCommand pendingInstallApplicationCommand : pendingInstallApplicationCommands )
            {
                // Each pending command gets result status "Error" with code 4 and the
                // user-cancelled text as both descriptions, recorded against this computer. An
                // empty pending list changes nothing.
                MDMHelper.enterAPNSResultStatusForCommand( pendingInstallApplicationCommand.getUuid(),
                        "Error", 4,
                        "com.pelreren.usercancelederror",
                        "User canceled enabling MDM for local user account.",
                        "User canceled enabling MDM for local user account.", computer );
            }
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
