/*
 * Sets a new management password on the requesting computer and saves it. verifyContent throws
 * DeviceNotFoundException when the device is not a ComputerShell or its record can't be loaded.
 * processContent expects that check to have run, because it calls getComputer() without a null
 * test. A failed save raises RemoteResetPasswordException, and success returns a response carrying
 * an empty reset body.
 */
package com.pelreren.jss.client.communication.actions.policy;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.RemoteResetPasswordRequest;
import com.pelreren.communication.beans.RemoteResetPasswordResponse;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.exceptions.communication.RemoteResetPasswordException;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.remoteresetpasswordrequest")
public class RemoteResetPasswordAction extends ClientCommunicationAction
{
    /**
     * Detailed record cached by getComputer and shared by verifyContent and processContent.
     */
    private Computer computer = null;

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        RequestContent request = getRequestContent();
        RemoteResetPasswordRequest resetReq = request.getCommandData().getRemoteResetPassword();

        getComputer().setManagementPassword(resetReq.getNewPassword());
        // If update returns false, the method throws before any response is built, so the client
        // never gets a success reply for an unsaved password.
        boolean updated = getComputer().update(null);
        if (!updated)
        {
            throw new RemoteResetPasswordException();
        }

        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_REMOTERESETPASSWORDRESPONSE);

        getResponseContent().setCommandData(new ResponseCommandData());
        ResponseCommandData response = getResponseContent().getCommandData();
        response.setRemoteResetPassword(new RemoteResetPasswordResponse());

        return CollectionUtils.arrayListWithObjects(getResponseContent());
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        if (getComputer() == null) throw new DeviceNotFoundException();
    }

    /**
     * Loads the record at most once per action instance. For a device that is not a ComputerShell,
     * nothing is loaded and null is returned on every call.
     */
    private Computer getComputer()
    {
        if (computer == null && getDevice() instanceof ComputerShell)
        {
            computer = ComputerHelper.lookupDetailedComputer(getDevice().getID());
        }
        return computer;
    }
}
