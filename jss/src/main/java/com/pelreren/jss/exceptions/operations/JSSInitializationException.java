/*
 * Communication exception for failed initialization, with no message or cause, identified by a
 * fixed status code.
 */
package com.pelreren.jss.exceptions.operations;

import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.exceptions.JSSCommunicationException;

public class JSSInitializationException extends JSSCommunicationException {
    private static final long serialVersionUID = 1L;

    @Override
    public StatusCode getStatusCode() {
        return StatusCode.JSSInitializationException;
    }
}
