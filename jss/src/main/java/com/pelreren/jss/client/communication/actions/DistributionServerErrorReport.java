/*
 * Handles a distribution server's report that a queued management command failed. verifyContent
 * checks three things: the sender is a DistributionServer, the request has a non-blank uuid, and
 * its status code parses as an integer. processContent then fetches the command by that uuid,
 * marks it FAILED with the code, message and completion time, and writes it back to
 * DistributionServerCommandQueue. The reply is a fresh acknowledgement with StatusOK.
 * processContent parses the code again without catching errors, so it depends on the check in
 * verifyContent having passed.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.DistributionServerErrorResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.exceptions.communication.InvalidDeviceInformationException;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerCommandQueue;
import com.pelreren.jss.objects.distributionserver.DistributionServerManagementCommand;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@ActionMapping(command = "com.pelreren.jamf.distributionservererrorreportrequest")
public class DistributionServerErrorReport extends ClientCommunicationAction {

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        String uuid = getRequestContent().getUuid();
        // The status code arrives as a string value, so a code of "500" is stored as error code
        // 500 below.
        String codeString = getRequestContent().getStatus().getCode().value();
        String message = getRequestContent().getStatus().getMessage();
        // The request uuid tells the server which queued command the report refers to.
        DistributionServerManagementCommand command = DistributionServerCommandQueue.getManagementCommand(uuid);

        command.setStatus(DistributionServerManagementCommand.DSCommandStatus.FAILED);
        command.setErrorCode(Integer.parseInt(codeString));
        command.setErrorEnglishDescription(message);
        command.setDateCompleted(DateUtils.now());

        // Persists the changed status, error fields and completion date through the queue.
        DistributionServerCommandQueue.update(command);

        return CollectionUtils.arrayListWithObjects(getNewResponseContent());
    }

    /**
     * Builds the acknowledgement: an empty DistributionServerErrorResponse body, StatusOK with the
     * current time in milliseconds, and a new random uuid. This uuid is separate from the uuid of
     * the reported command.
     */
    private ResponseContent getNewResponseContent() {
        ResponseContent rc = new ResponseContent();
        rc.setCommandType(CommandType.COM_PELREREN_JAMF_DISTRIBUTIONSERVERERRORREPORTRESPONSE);
        rc.setCommandData(new ResponseCommandData());
        rc.getCommandData().setDistributionServerErrorResponse(new DistributionServerErrorResponse());

        Status status = new Status();
        status.setCode(StatusCode.StatusOK);
        status.setTimestamp(System.currentTimeMillis());

        rc.setStatus(status);

        rc.setUuid(UUID.randomUUID().toString());

        return rc;
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        if (getDevice() == null || !(getDevice() instanceof DistributionServer)) {
            throw new InvalidDeviceInformationException();
        }
        // A blank uuid cannot identify a queued command, so the request is rejected here.
        if (StringUtils.isBlank(getRequestContent().getUuid())) {
            throw new InvalidContentException();
        }
        try {
            // This parse only validates the code. A non-numeric code, or any exception on the way
            // to it such as a missing status, becomes InvalidContentException with the cause
            // attached.
            Integer.parseInt(getRequestContent().getStatus().getCode().value());
        } catch (Exception e) {
            throw new InvalidContentException("Unable to parse status code", e);
        }
    }
}
