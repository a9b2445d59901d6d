/*
 * Communication failure reporting InvalidMessageContentError, looked up once at construction; a
 * supplied message becomes the status's extended message, while the no-arg form falls back to the
 * superclass message, which is null.
 */
package com.pelreren.jss.exceptions.communication;

import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.exceptions.JSSCommunicationException;

public class InvalidContentException extends JSSCommunicationException {

    private static final long serialVersionUID = 1L;

    public InvalidContentException() {
        super();
    }

    public InvalidContentException(String message) {
        super(message);
    }

    public InvalidContentException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public StatusCode getStatusCode() {
        return StatusCode.InvalidMessageContentError;
    }

}
