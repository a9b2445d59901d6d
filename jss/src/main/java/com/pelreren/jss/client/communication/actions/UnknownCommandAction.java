/*
 * Fallback for commands without an action mapping. Both verifyContent and processContent throw
 * InvalidContentException naming the request's command type, so no response content is ever
 * produced.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;

import java.util.List;

/**
 * Handles unknown commands, or commands that do not have
 * an @ActionMapping.
 */
public class UnknownCommandAction extends ClientCommunicationAction {


    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        throw new InvalidContentException("Unknown command type: " + getRequestContent().getCommandType());
    }

    @Override
    public boolean isValidSignatureRequired() {
        // No signature is demanded here; verifyContent ignores isSignatureValid and throws for
        // every request.
        return false;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        throw new InvalidContentException("Unknown command type: " + getRequestContent().getCommandType());
    }
}
