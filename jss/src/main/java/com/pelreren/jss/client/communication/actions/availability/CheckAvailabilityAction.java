/*
 * Reports whether the server can take client requests: AVAILABLE by default, ERROR when the data
 * source is unavailable, and SETUP_ASSISTANT when the setup-assistant flag is set in the servlet
 * context. The response carries only this state. No signature or content checks apply.
 */
package com.pelreren.jss.client.communication.actions.availability;

import com.pelreren.communication.beans.CheckAvailabilityResponse;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.JSSAvailabilityState;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.util.List;

/**
 * Checks if the server is available for requests from the Casper clients.
 */
@ActionMapping(command = "com.pelreren.jamf.checkavailabilityrequest")
public class CheckAvailabilityAction extends ClientCommunicationAction {

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_CHECKAVAILABILITYRESPONSE);
        CheckAvailabilityResponse response = new CheckAvailabilityResponse();

        // Default response
        response.setJssState(JSSAvailabilityState.AVAILABLE);

        // Error takes precedence
        if(!DataSource.isAvailable()) {
            // Because this branch is tested first, an unavailable database is reported even while
            // setup is also pending.
            response.setJssState(JSSAvailabilityState.ERROR);
        } else if(ServerUtils.getContext().getAttribute(InitializeServerThread.FLAG_SETUP_ASSISTANT_NECESSARY) != null) {
            // Only the presence of the context attribute matters; any non-null value selects this
            // state.
            response.setJssState(JSSAvailabilityState.SETUP_ASSISTANT);
        }

        // A fresh command-data wrapper holding only the availability result replaces whatever the
        // response content held before.
        ResponseCommandData responseCommandData = new ResponseCommandData();
        responseCommandData.setCheckAvailability(response);
        getResponseContent().setCommandData(responseCommandData);

        // The result is always a one-element list holding the shared response content.
        return CollectionUtils.arrayListWithObjects(getResponseContent());
    }

    @Override
    public boolean isValidSignatureRequired() {
        return false;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // No content to verify
    }
}
