package com.pelreren.jss.exceptions.operations;

import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.exceptions.JSSCommunicationException;

/**
 * Thrown in the event that the create, read, update, or delete action was not successfully performed
 */
public class CRUDOperationException extends JSSCommunicationException {

    private static final long serialVersionUID = 1L;

    /**
     * Maps this failure to its own status code, with no message or cause carried.
     */
    @Override
    public StatusCode getStatusCode() {

        return StatusCode.CRUDOperationException;
    }
}
