/*
 * Answers a client's batch request for the status of MDM commands and returns one MDMStatus per
 * requested command in a single response. For each entry, checkStatus looks the command up by UUID
 * and reports its real status only if the command belongs to the requesting device. Computer and
 * iPhone commands must carry this device's id, and User commands must carry one of the user push
 * token ids linked to this device. getCommandStatus turns the stored APNs result string into a
 * CommandStatus. verifyContent rejects a request with no resolved device and runs the iOS Self
 * Service verifier when the device is a mobile device.
 */
package com.pelreren.jss.client.communication.actions.mdm;

import com.pelreren.communication.beans.CommandStatus;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.MDMStatus;
import com.pelreren.communication.beans.MDMStatusRequest;
import com.pelreren.communication.beans.MDMStatusResponse;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.StatusRequest;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.actions.selfserviceios.SelfServiceiOSActionRequestVerifier;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command="com.pelreren.jamf.mdmstatusrequest")
public class MDMStatusAction extends ClientCommunicationAction
{
    private static Logger jamfLog = Logger.getLogger(com.pelreren.jss.client.communication.actions.mdm.MDMStatusAction.class);

    @Override
    public List<ResponseContent> processContent()
            throws JSSCommunicationException
    {
        RequestContent request = getRequestContent();
        MDMStatusRequest statusRequest = request.getCommandData().getMdmStatus();
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_MDMSTATUSRESPONSE);
        ResponseCommandData response = new ResponseCommandData();
        MDMStatusResponse statusResponse = new MDMStatusResponse();

        List<StatusRequest> requests = statusRequest.getRequests();
        // The statuses are added in request order, so the response list lines up with the request
        // list, and an empty request list gives an empty status list.
        for (StatusRequest r : requests)
        {
            statusResponse.getStatus().add(checkStatus(r));
        }

        response.setMdmStatus(statusResponse);
        getResponseContent().setCommandData(response);
        return CollectionUtils.arrayListWithObjects(getResponseContent());
    }

    private MDMStatus checkStatus(StatusRequest request)
    {
        // A null result means no command has this UUID, which leaves validRequest false.
        MobileDeviceManagementCommand command = MDMCommandHelper.readByUuid(request.getCommandId());
        boolean validRequest = false;
        if (command != null)
        {
            switch (command.getMdmType())
            {
                case Computer:
                case iPhone:
                    // Computer and iPhone commands count only when the command's device id is this
                    // device's own id.
                    if (command.getDeviceId() == getDevice().getID())
                        validRequest = true;
                    break;

                case User:
                    // For User commands the stored device id is matched against the user push
                    // token ids linked to this device, not against the device id itself.
                    if (UserPushToken.lookupUserTokenIdsForDevice(getDevice().getID()).contains(command.getDeviceId()))
                        validRequest = true;
                    break;

                // Any other MDM type leaves validRequest false, so the command is reported as
                // ERROR.
                default:
                    break;
            }
        }

        MDMStatus status = new MDMStatus();
        if (validRequest)
        {
            // The command is never null here, because validRequest is set only inside the command
            // != null branch.
            status.setStatus(getCommandStatus(command.getApnsResultStatus()));
            // The error code and message are copied only for ERROR. COMMAND_FORMAT_ERROR and the
            // other statuses carry none.
            if (status.getStatus() == CommandStatus.ERROR)
            {
                status.setErrorCode(command.getErrorCode());
                status.setErrorMessage(command.getErrorLocalizedDescription());
            }
        }
        else status.setStatus(CommandStatus.ERROR);

        // The ids from the request are echoed back so the client can match each status to its
        // entry.
        status.setCommandId(request.getCommandId());
        status.setEntityId(request.getEntityId());
        status.setEntityType(request.getEntityType());
        jamfLog.debug("Returning: " + status.getStatus() + " for " + status.getCommandId());
        return status;
    }

    @Override
    public boolean isValidSignatureRequired()
    {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid)
            throws JSSCommunicationException
    {
        if (getDevice() == null) throw new DeviceNotFoundException();
        if (getDevice() instanceof MobileDevice)
        {
            SelfServiceiOSActionRequestVerifier.verify(
                    isSignatureValid,
                    getDevice(),
                    getUser(),
                    isCredentialsProvided());
        }
    }

    /**
     * Matching is exact and case-sensitive, so "acknowledged" maps to UNKNOWN. A null status
     * throws NullPointerException at the first equals call.
     */
    public static CommandStatus getCommandStatus(String status)
    {
        if (status.equals("Acknowledged"))
        {
            return CommandStatus.ACKNOWLEDGED;
        }
        else if (status.equals("Idle"))
        {
            return CommandStatus.IDLE;
        }
        else if (status.equals("NotNow"))
        {
            return CommandStatus.NOT_NOW;
        }
        else if (status.equals("Error"))
        {
            return CommandStatus.ERROR;
        }
        else if (status.equals("CommandFormatError"))
        {
            return CommandStatus.COMMAND_FORMAT_ERROR;
        }
        else return CommandStatus.UNKNOWN;
    }
}
